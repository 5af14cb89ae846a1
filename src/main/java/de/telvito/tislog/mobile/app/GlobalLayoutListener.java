/*
 * Each global layout pass of the watched view schedules PostedTask code 10 on MobiApp's handler
 * after 500 ms, passing the view along.
 */
package de.telvito.tislog.mobile.app;

import android.view.View;
import android.view.ViewTreeObserver;

import de.telvito.tislog.mobile.util.PostedTask;

public final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final View view;
    public final MobiApp app;

    public GlobalLayoutListener(MobiApp app, View view) {
        this.app = app;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        // Every layout pass posts its own task, so several quick passes give several delayed runs.
        app.handler.postDelayed(new PostedTask(app, 10, view), 500);
    }
}
