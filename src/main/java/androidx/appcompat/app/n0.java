package androidx.appcompat.app;

import de.telvito.tislog.mobile.location.LocationPlugin;
import de.telvito.tislog.mobile.location.LocationSnapshot;

/**
 * Tasks run on a handler or thread, by kind: 20 publishes a Location provider snapshot.
 */
public final class n0 implements Runnable {

    public final Object b_2;
    public final int a;
    public final Object c_2;

    public n0(Object owner, int kind, Object arg) {
        this.b_2 = owner;
        this.a = kind;
        this.c_2 = arg;
    }

    @Override
    public void run() {
        switch (a) {
            case 20: {
                // Only a snapshot that differs from the last one is stored and sent as "state"
                LocationPlugin plugin = (LocationPlugin) ((q0) b_2).b_2;
                LocationSnapshot snapshot = (LocationSnapshot) c_2;
                if (!snapshot.equals(plugin.snapshot)) {
                    plugin.snapshot = snapshot;
                    plugin.notifyListeners("state", snapshot.toJsObject());
                }
                break;
            }
        }
    }
}
