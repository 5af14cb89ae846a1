package de.telvito.tislog.mobile.camera.v19;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.PluginCall;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PictureResultCallback implements Camera.PictureCallback
{
    public final CameraPreview preview;
    public final AtomicBoolean fired;
    public final PluginCall call;

    public PictureResultCallback(CameraPreview preview, AtomicBoolean fired, PluginCall call)
    {
        this.preview = preview;
        this.fired = fired;
        this.call = call;
    }

    @Override
    public final void onPictureTaken(byte[] data, Camera camera)
    {
        // The shared flag is set before any processing, so a fallback that checks it sees the
        // picture as delivered. A picture after the 10 s fallback finds it set and answers nothing.
        if (fired.getAndSet(true))
        {
            preview.applyCameraConfiguration();
            return;
        }

        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        Matrix matrix = new Matrix();
        // Rotated by the same angle as the preview, so the image is upright the way it was shown.
        matrix.postRotate(preview.displayOrientation);
        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

        //  In cover mode the preview fills the whole frame, so parts of the camera image lie outside of it.
        //  Crop the image to the aspect ratio of the frame so it only contains what was visible in the frame.

        if (preview.fragment.cover)
        {
            int areaWidth;
            int areaHeight;
            int marginLeft;
            int marginTop;

            // Aspect ratios are compared by cross-multiplying. Example: frame 400x300 and image
            // 3000x4000 gives 400*4000 > 300*3000. Full width is kept, height becomes 300*3000/400
            // = 2250, and the top margin is (4000-2250)/2 = 875.
            if ((preview.fragment.previewWidth * bm.getHeight()) > (preview.fragment.previewHeight * bm.getWidth()))
            {
                areaWidth = bm.getWidth();
                areaHeight = (int) ((float) (preview.fragment.previewHeight * areaWidth) / preview.fragment.previewWidth);

                marginLeft = 0;
                marginTop = (bm.getHeight() - areaHeight) / 2;
            }
            else
            {
                areaHeight = bm.getHeight();
                areaWidth = (int) ((float) (preview.fragment.previewWidth * areaHeight) / preview.fragment.previewHeight);

                marginLeft = (bm.getWidth() - areaWidth) / 2;
                marginTop = 0;
            }

            bm = Bitmap.createBitmap(bm, marginLeft, marginTop, areaWidth, areaHeight);
        }

        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        // The camera always delivers quality 100. settings.quality is applied only by this
        // recompression.
        bm.compress(Bitmap.CompressFormat.JPEG, preview.fragment.settings.quality, bout);

        try
        {
            JSObject ret = new JSObject();

            byte[] binaryJpeg = bout.toByteArray();
            String base64Jpeg = Base64.encodeToString(binaryJpeg, Base64.NO_WRAP);

            ret.put("image", "data:image/jpeg;base64," + base64Jpeg);
            call.resolve(ret);
        }
        catch (Exception e)
        {
            Log.e("PreviewFragment", "An error occurred", e);
            call.reject("Failed to send result", null, null);
        }

        // takePicture stops the preview. This restarts it and restores the continuous focus mode.
        preview.applyCameraConfiguration();
    }
}
