package de.telvito.tislog.mobile.sqlite;

import com.getcapacitor.b0;
import com.getcapacitor.c0;
import com.getcapacitor.g0;

import java.util.HashMap;
import java.util.Iterator;

@com.getcapacitor.annotation.b(name = "SQLite")
public class SQLitePlugin extends b0 {
    /**
     * One worker per database name; the map is not thread-safe, so callers hold this plugin's
     * lock.
     */
    public final HashMap<String, SQLiteWorker> workers = new HashMap<>();

    /**
     * Stops all workers and removes them.
     */
    @Override
    public final void b() {
        synchronized (this) {
            Iterator iterator = this.workers.values().iterator();

            while (iterator.hasNext()) {
                ((SQLiteWorker) iterator.next()).stop();
                // Removing through the iterator avoids a ConcurrentModificationException while
                // clearing the map.
                iterator.remove();
            }
        }
    }

    @g0
    public void close(c0 call) {
        // Command types: 0 export, 1 open, 2 execute, 3 delete, 4 close.
        com.google.android.gms.common.wrappers.a.G(call, new CloseCommandRunnable(this, call, 4));
    }

    @g0
    public void delete(c0 call) {
        com.google.android.gms.common.wrappers.a.G(call, new CloseCommandRunnable(this, call, 3));
    }

    @g0(returnType = "callback")
    public void execute(c0 call) {
        com.google.android.gms.common.wrappers.a.G(call, new CloseCommandRunnable(this, call, 2));
    }

    @g0
    public void export(c0 call) {
        com.google.android.gms.common.wrappers.a.G(call, new CloseCommandRunnable(this, call, 0));
    }

    /**
     * Callers must hold this plugin's lock. With create false, returns null when no worker exists
     * for the name.
     */
    public final SQLiteWorker getWorker(String databaseName, boolean create) {
        SQLiteWorker worker = this.workers.get(databaseName);
        if (worker == null && create) {
            worker = new SQLiteWorker(this, databaseName);

            // start the worker thread
            if (worker.thread != null) {
                throw new IllegalStateException("Already started");
            }
            worker.thread = new Thread(worker, "SQLiteWorker " + worker.name);
            worker.thread.start();

            // The worker is registered only after its thread has started.
            this.workers.put(databaseName, worker);
        }

        return worker;
    }

    @g0
    public void open(c0 call) {
        com.google.android.gms.common.wrappers.a.G(call, new CloseCommandRunnable(this, call, 1));
    }
}
