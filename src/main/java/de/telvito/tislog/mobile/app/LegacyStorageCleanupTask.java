/*
 * Finishes a legacy-storage PluginCall at most once, using the AtomicBoolean shared with the
 * WebView callbacks: modes 0 and 1 are the timeouts of the clear and get requests, and any other
 * mode is the successful end of a clear.
 */
package de.telvito.tislog.mobile.app;

import android.webkit.WebView;

import com.getcapacitor.PluginCall;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LegacyStorageCleanupTask implements Runnable {

    public final int mode;
    public final AtomicBoolean flag;
    public final WebView view;
    public final PluginCall call;

    public LegacyStorageCleanupTask(AtomicBoolean flag, WebView view, PluginCall call, int mode) {
        this.mode = mode;
        this.flag = flag;
        this.view = view;
        this.call = call;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // getAndSet returns the old value, so only the first task to reach the flag
                // destroys the WebView and answers the call.
                if (!flag.getAndSet(true)) {
                    view.destroy();
                    call.reject("Failed to clear legacy local storage", null, null);
                }
                break;
            case 1:
                if (!flag.getAndSet(true)) {
                    view.destroy();
                    call.reject("Failed to get legacy local storage", null, null);
                }
                break;
            default:
                if (!flag.getAndSet(true)) {
                    view.destroy();
                    try {
                        // Resolving is wrapped so that an exception from it still leads to a
                        // reject carrying its message.
                        call.resolve();
                    } catch (Exception e) {
                        call.reject("Failed to clear legacy local storage: " + e.getMessage(), null, e);
                    }
                }
                break;
        }

    }
}
