/*
 * Runnable that ends or flushes app state depending on the code it was given.
 */
package de.telvito.tislog.mobile.app;

import de.telvito.tislog.mobile.reporting.ReportingDispatcher;
import de.telvito.tislog.mobile.util.AppStatics;

public final class ShutdownTask implements Runnable {

    public final int code;
    public ShutdownTask(int code) {
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 0:
                // Queued reports are flushed before exiting with status 0.
                ReportingDispatcher.flush();
                System.exit(0);
                break;
            case 1:
                ReportingDispatcher.flush();
                break;
            default:
                // Any code other than 0 or 1 only sets AppStatics.anrTicked.
                AppStatics.anrTicked = true;
                break;
        }
    }
}
