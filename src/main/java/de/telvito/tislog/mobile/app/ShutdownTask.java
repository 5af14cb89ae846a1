package de.telvito.tislog.mobile.app;

import de.telvito.tislog.mobile.reporting.ReportingDispatcher;

public final class ShutdownTask implements Runnable {

    public final int code;
    public ShutdownTask(int code) {
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 0:
                ReportingDispatcher.flush();
                System.exit(0);
                break;
            case 1:
                ReportingDispatcher.flush();
                break;
            default:
                com.google.android.gms.common.wrappers.a.n = true;
                break;
        }
    }
}
