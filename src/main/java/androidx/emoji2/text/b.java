package androidx.emoji2.text;

import android.util.Log;

import com.google.android.gms.common.wrappers.a;

import de.telvito.tislog.mobile.app.ShutdownTask;

/**
 * The ANR detector: posts a tick to the main thread and reports when it was not run within the timeout.
 */
public final class b implements Runnable {

    public static final long TIMEOUT_MS = 5000;

    @Override
    public void run() {
        while (true) {
            a.n = false;
            a.k_2.post(new ShutdownTask(2));
            try {
                Thread.sleep(TIMEOUT_MS);
            } catch (InterruptedException ex) {
                return;
            }
            if (!a.n) {
                try {
                    a.m.execute();
                } catch (Exception ex) {
                    Log.e("AnrDetector", "Failed to report the ANR", ex);
                }
            }
        }
    }
}
