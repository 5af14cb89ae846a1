package com.getcapacitor;

import android.app.Activity;
import android.graphics.Point;
import android.media.Image;

import de.telvito.tislog.mobile.camera.preview.CameraPreviewFragment;
import de.telvito.tislog.mobile.camera.preview.ImageSaver;

/**
 * Result callbacks of the app parked by R8 under one class; the kind selects the work and the
 * casts of owner and arg.
 */
public final class l {

    public final Object b_2;
    public final int a;
    public final Object c_2;

    public l(Object b_2, int a, Object c_2) {
        this.b_2 = b_2;
        this.a = a;
        this.c_2 = c_2;
    }

    public void e(Object result) {
        switch (a) {
            case 6: { // Document corners of a preview frame: show them, then take the next frame
                CameraPreviewFragment fragment = ((ImageSaver) b_2).fragment;
                ((Image) c_2).close();
                Activity activity = fragment.getActivity();
                if (activity == null) {
                    fragment.settingsEnabled = false;
                    return;
                }
                activity.runOnUiThread(() -> {
                    fragment.updateDocumentOverlay((Point[]) result);
                    fragment.settingsEnabled = false;
                });
                break;
            }
        }
    }
}
