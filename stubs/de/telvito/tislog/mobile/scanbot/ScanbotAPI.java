// Stand-in for the Scanbot document scanner companion program (package de.telvito.tislog.mobile.scanbot), a licensed
// program the app loads by reflection (scanbot/api/ScanbotView) when it is signed like the app. The licence check
// stays in force: no key is accepted (nor the empty one), so configure refuses, and start and takePicture refuse
// while unlicensed; no frame, picture or auto-snap ever comes. The view calls work plainly.
package de.telvito.tislog.mobile.scanbot;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ScanbotAPI {

    private static boolean licensed;

    private final FrameLayout containerView;
    private boolean started;
    private boolean paused;
    private boolean fill;
    private float zoom;
    private boolean useFlash;
    private Runnable takePictureCallback;
    private Runnable autoSnappingCallback;
    private Bitmap takenPicture;

    private ScanbotAPI(Context context, ViewGroup parent) {
        containerView = new FrameLayout(context);
        parent.addView(containerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Checks the licence key; no key passes the check. */
    public static void configure(Context context, Bundle config) {
        licensed = false;
        throw new IllegalStateException("Scanbot licence refused: the key \"" + config.getString("licenseKey")
                + "\" is not valid for " + context.getPackageName());
    }

    public static Object create(Context context, Context packageContext, ViewGroup parent) {
        return new ScanbotAPI(context, parent);
    }

    private static void checkLicence() {
        if (!licensed) {
            throw new IllegalStateException("Scanbot is not licensed");
        }
    }

    public void start() {
        checkLicence();
        started = true;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void setFill(boolean fill) {
        this.fill = fill;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public void setUseFlash(boolean useFlash) {
        this.useFlash = useFlash;
    }

    public void takePicture() {
        checkLicence();
    }

    public Bitmap getTakenPicture() {
        return takenPicture;
    }

    public void setTakePictureCallback(Runnable callback) {
        takePictureCallback = callback;
    }

    public void setAutoSnappingCallback(Runnable callback) {
        autoSnappingCallback = callback;
    }

    public FrameLayout getContainerView() {
        return containerView;
    }
}
