/*
 * Runs one of two actions chosen by kind, casting owner to what that kind needs. Kind 11
 * broadcasts the quit action to this app's package only. Kind 12 captures the main thread's
 * current stack and queues it as a report. Other kinds do nothing.
 */
package de.telvito.tislog.mobile.app;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;

import de.telvito.tislog.mobile.reporting.ReportingDispatcher;
import de.telvito.tislog.mobile.util.ThrowingTask;

/**
 * App tasks by kind; kind 13 only holds the activity.
 */
public final class AppTask implements ThrowingTask {

    public final int kind;
    public final Object owner;

    public AppTask(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void execute() {
        switch (kind) {
            case 11: {
                // Ask the app to quit; its quit receiver ends it
                AppPlugin plugin = (AppPlugin) owner;
                Intent intent = new Intent("de.telvito.tislog.mobile.action.ACTION_QUIT");
                // setPackage limits delivery to receivers in this app.
                intent.setPackage(plugin.getContext().getPackageName());
                plugin.getContext().sendBroadcast(intent);
                break;
            }
            case 12: {
                // The main thread did not answer in time
                JSObject details = new JSObject();
                StringBuilder stack = new StringBuilder();
                // Reads the main looper thread's stack from whichever thread runs this task, with
                // one frame per line.
                for (StackTraceElement element : Looper.getMainLooper().getThread().getStackTrace()) {
                    stack.append(element).append('\n');
                }
                details.put("stackTrace", stack.toString());
                // The report is queued with level 4, and the joined stack text goes in its
                // details.
                ReportingDispatcher.enqueueReport(4, "software", "android/Application", "anrDetector", "Application not responding", details);
                break;
            }
        }
    }
}
