package de.telvito.tislog.mobile.camera;

import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.camera.flir.FlirCameraController;
import de.telvito.tislog.mobile.camera.scanbot.ScanbotCameraBridge;
import de.telvito.tislog.mobile.camera.v19.CameraPreview;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera runnables by kind; the kind selects the work and the casts of the three arguments.
 */
public final class CameraTask implements Runnable {

    public final Object b;
    public final Object c;
    public final Object d;
    public final int kind;

    public CameraTask(Object b, Object c, Object d, int kind) {
        this.b = b;
        this.c = c;
        this.d = d;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: { // FLIR stopPreview: remove the fragment, resolve
                FlirCameraController controller = (FlirCameraController) b;
                if (controller.fragment != null) {
                    ((FragmentActivity) d).getSupportFragmentManager().beginTransaction().remove(controller.fragment).commitAllowingStateLoss();
                    controller.fragment = null;
                }
                ((PluginCall) c).resolve();
                break;
            }
            case 3: { // Scanbot stopPreview: remove the fragment, resolve
                ScanbotCameraBridge controller = (ScanbotCameraBridge) b;
                if (controller.fragment != null) {
                    ((FragmentActivity) d).getSupportFragmentManager().beginTransaction().remove(controller.fragment).commitAllowingStateLoss();
                    controller.fragment = null;
                }
                ((PluginCall) c).resolve();
                break;
            }
            case 4: { // Legacy takePicture: 5 s fallback when the autofocus never answers
                if (!((AtomicBoolean) c).getAndSet(true)) {
                    ((CameraPreview) b).capturePhoto((PluginCall) d);
                }
                break;
            }
        }
    }
}
