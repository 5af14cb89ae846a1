package de.telvito.tislog.mobile.app;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.n0;

public final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final View view;
    public final MobiApp app;

    public GlobalLayoutListener(MobiApp app, View view) {
        this.app = app;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        app.handler.postDelayed(new n0(app, 10, view), 500);
    }
}
