/*
 * Exposes open, close, delete, export and execute to JavaScript under the name SQLite. Each method
 * wraps its call in a CloseCommandRunnable with its command type and hands it to AppStatics.run.
 * Databases are served by one SQLiteWorker thread per name, kept in workers and created lazily by
 * getWorker. The plugin instance itself is the lock guarding that map.
 */
package de.telvito.tislog.mobile.sqlite;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import de.telvito.tislog.mobile.util.AppStatics;

import java.util.HashMap;
import java.util.Iterator;

@com.getcapacitor.annotation.CapacitorPlugin(name = "SQLite")
public class SQLitePlugin extends Plugin {
    /**
     * Keyed by database name; read and written only while holding this plugin's monitor.
     */
    public final HashMap<String, SQLiteWorker> workers = new HashMap<>();

    /**
     * Stops all workers and removes them.
     */
    @Override
    public final void handleOnDestroy() {
        synchronized (this) {
            Iterator iterator = this.workers.values().iterator();

            while (iterator.hasNext()) {
                ((SQLiteWorker) iterator.next()).stop();
                // Removing each stopped worker means a later open or export starts a fresh thread
                // instead of reusing a stopped one.
                iterator.remove();
            }
        }
    }

    @PluginMethod
    public void close(PluginCall call) {
        AppStatics.run(call, new CloseCommandRunnable(this, call, 4));
    }

    @PluginMethod
    public void delete(PluginCall call) {
        AppStatics.run(call, new CloseCommandRunnable(this, call, 3));
    }

    /**
     * RETURN_CALLBACK marks execute as callback-style, so the JavaScript side receives results
     * through a callback rather than a promise.
     */
    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void execute(PluginCall call) {
        AppStatics.run(call, new CloseCommandRunnable(this, call, 2));
    }

    @PluginMethod
    public void export(PluginCall call) {
        AppStatics.run(call, new CloseCommandRunnable(this, call, 0));
    }

    /**
     * Callers must hold this plugin's lock. With create false it returns null for an unknown name;
     * with create true it starts a thread named, for example, "SQLiteWorker main.db" and registers
     * the worker.
     */
    public final SQLiteWorker getWorker(String databaseName, boolean create) {
        SQLiteWorker worker = this.workers.get(databaseName);
        if (worker == null && create) {
            worker = new SQLiteWorker(this, databaseName);

            // start the worker thread
            if (worker.thread != null) {
                throw new IllegalStateException("Already started");
            }
            worker.thread = new Thread(worker, "SQLiteWorker " + worker.dbName);
            worker.thread.start();

            this.workers.put(databaseName, worker);
        }

        return worker;
    }

    @PluginMethod
    public void open(PluginCall call) {
        AppStatics.run(call, new CloseCommandRunnable(this, call, 1));
    }
}
