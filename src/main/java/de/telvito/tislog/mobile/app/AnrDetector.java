/*
 * Runs forever on its own thread. Each round clears the shared tick flag, posts a tick task to the
 * main handler and sleeps for the timeout. If the flag is still clear after the sleep, the stored
 * report task runs. Only an interrupt during the sleep ends the loop.
 */
package de.telvito.tislog.mobile.app;

import android.util.Log;

import de.telvito.tislog.mobile.util.AppStatics;

/**
 * The ANR detector: posts a tick to the main thread and reports when it was not run within the timeout.
 */
public final class AnrDetector implements Runnable {

    public static final long TIMEOUT_MS = 5000;

    @Override
    public void run() {
        while (true) {
            // Cleared before the post, so only a tick that runs during this round can set it
            // again.
            AppStatics.anrTicked = false;
            AppStatics.mainHandler.post(new ShutdownTask(2));
            try {
                Thread.sleep(TIMEOUT_MS);
            } catch (InterruptedException ex) {
                return;
            }
            if (!AppStatics.anrTicked) {
                try {
                    // A failing report is logged and the loop goes on.
                    AppStatics.anrReport.execute();
                } catch (Exception ex) {
                    Log.e("AnrDetector", "Failed to report the ANR", ex);
                }
            }
        }
    }
}
