// Stand-in for the FLIR thermal camera companion program (package de.telvito.tislog.mobile.flir), which the app
// loads by reflection (flir/api/FLIRView). The thermal camera is a device that can't be had here: a started camera
// takes its picture as a frame of the configured size (maxWidth x maxHeight, the sensor's 640 x 480 where -1) with
// the configured target box (targetX/targetY centre and targetSize, fractions of the frame) drawn on it, keeps it
// as a Bitmap and as JPEG data, and reports it through the take-picture callback on the main looper.
package de.telvito.tislog.mobile.flir;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;

public class FLIRAPI {

    private static final int SENSOR_WIDTH = 640;
    private static final int SENSOR_HEIGHT = 480;

    private static Bundle config = new Bundle();

    private final FrameLayout containerView;
    private boolean started;
    private boolean paused;
    private Runnable takePictureCallback;
    private Bitmap takenPicture;
    private byte[] takenPictureData;

    private FLIRAPI(Context context, ViewGroup parent) {
        containerView = new FrameLayout(context);
        parent.addView(containerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static void configure(Context context, Bundle bundle) {
        config = bundle;
    }

    public static Object create(Context context, Context packageContext, ViewGroup parent) {
        return new FLIRAPI(context, parent);
    }

    public void start() {
        started = true;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    /** False while the camera is not started or paused. */
    public Boolean takePicture() {
        if (!started || paused) {
            return false;
        }
        int width = config.getInt("maxWidth", -1) > 0 ? config.getInt("maxWidth") : SENSOR_WIDTH;
        int height = config.getInt("maxHeight", -1) > 0 ? config.getInt("maxHeight") : SENSOR_HEIGHT;
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(40, 0, 90));
        float size = config.getFloat("targetSize", -1);
        if (size > 0) {
            float x = config.getFloat("targetX", 0.5f) >= 0 ? config.getFloat("targetX") * width : width / 2f;
            float y = config.getFloat("targetY", 0.5f) >= 0 ? config.getFloat("targetY") * height : height / 2f;
            float half = size * Math.min(width, height) / 2;
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(x - half, y - half, x + half, y + half, paint);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        takenPicture = frame;
        takenPictureData = jpeg.toByteArray();
        Runnable callback = takePictureCallback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback);
        }
        return true;
    }

    public Bitmap getTakenPicture() {
        return takenPicture;
    }

    public byte[] getTakenPictureData() {
        return takenPictureData;
    }

    public void setTakePictureCallback(Runnable callback) {
        takePictureCallback = callback;
    }

    public FrameLayout getContainerView() {
        return containerView;
    }
}
