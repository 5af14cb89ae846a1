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

    public final Object owner;
    public final Object first;
    public final Object second;
    public final int kind;

    public CameraTask(Object owner, Object first, Object second, int kind) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: { // FLIR stopPreview: remove the fragment, resolve
                FlirCameraController controller = (FlirCameraController) owner;
                if (controller.fragment != null) {
                    ((FragmentActivity) second).getSupportFragmentManager().beginTransaction().remove(controller.fragment).commitAllowingStateLoss();
                    controller.fragment = null;
                }
                ((PluginCall) first).resolve();
                break;
            }
            case 3: { // Scanbot stopPreview: remove the fragment, resolve
                ScanbotCameraBridge controller = (ScanbotCameraBridge) owner;
                if (controller.fragment != null) {
                    ((FragmentActivity) second).getSupportFragmentManager().beginTransaction().remove(controller.fragment).commitAllowingStateLoss();
                    controller.fragment = null;
                }
                ((PluginCall) first).resolve();
                break;
            }
            case 4: { // Legacy takePicture: 5 s fallback when the autofocus never answers
                if (!((AtomicBoolean) first).getAndSet(true)) {
                    ((CameraPreview) owner).capturePhoto((PluginCall) second);
                }
                break;
            }
        }
    }
}
