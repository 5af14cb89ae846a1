package androidx.appcompat.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.telvito.tislog.mobile.app.MobiApp;
import de.telvito.tislog.mobile.app.ShutdownTask;
import de.telvito.tislog.mobile.reporting.ReportingDispatcher;

/**
 * The app's broadcast receivers, by kind.
 */
public final class d0 extends BroadcastReceiver {

    public final int a;
    public final Object b;

    public d0(int kind, Object owner) {
        this.a = kind;
        this.b = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (a) {
            case 2:
                // The device shuts down: store the queued reports
                ReportingDispatcher.log(2, "software", "android/Application", "onReceive", "Device shutdown");
                new ShutdownTask(1).run();
                break;
            case 3:
                // Quit request: close the activity and end the app
                ((MobiApp) b).finishAndRemoveTask();
                new ShutdownTask(0).run();
                break;
        }
    }
}
