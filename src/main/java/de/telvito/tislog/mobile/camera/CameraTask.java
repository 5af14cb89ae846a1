/*
 * Runs camera work chosen by kind, casting owner, first and second as that kind needs. Kinds 1 and
 * 3 run a PostedTask close on this same thread and then resolve the call held in first. Kind 4
 * captures a photo, with owner as the preview and second as the call. Other kinds do nothing.
 */
package de.telvito.tislog.mobile.camera;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.camera.v19.CameraPreview;
import de.telvito.tislog.mobile.util.PostedTask;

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
            case 1: { // FLIR stopPreview: the FLIR close, then resolve
                new PostedTask(owner, 11, second).run();
                ((PluginCall) first).resolve();
                break;
            }
            case 3: { // Scanbot stopPreview: the Scanbot close, then resolve
                new PostedTask(owner, 12, second).run();
                ((PluginCall) first).resolve();
                break;
            }
            case 4: { // Legacy takePicture: 5 s fallback when the autofocus never answers
                // getAndSet lets only the first setter of the shared flag go on, so the capture is
                // skipped when the flag was already set.
                if (!((AtomicBoolean) first).getAndSet(true)) {
                    ((CameraPreview) owner).capturePhoto((PluginCall) second);
                }
                break;
            }
        }
    }
}
