package de.telvito.tislog.mobile.app;

import android.webkit.WebView;

import com.getcapacitor.c0;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LegacyStorageCleanupTask implements Runnable {

    public final int mode;
    public final AtomicBoolean flag;
    public final WebView view;
    public final c0 call;

    public LegacyStorageCleanupTask(AtomicBoolean flag, WebView view, c0 call, int mode) {
        this.mode = mode;
        this.flag = flag;
        this.view = view;
        this.call = call;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                if (!flag.getAndSet(true)) {
                    view.destroy();
                    call.g("Failed to clear legacy local storage", null, null);
                }
                break;
            case 1:
                if (!flag.getAndSet(true)) {
                    view.destroy();
                    call.g("Failed to get legacy local storage", null, null);
                }
                break;
            default:
                if (!flag.getAndSet(true)) {
                    view.destroy();
                    try {
                        call.h();
                    } catch (Exception e) {
                        call.g("Failed to clear legacy local storage: " + e.getMessage(), null, e);
                    }
                }
                break;
        }

    }
}
