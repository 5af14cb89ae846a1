/*
 * Visibility listener that holds a MobiApp reference and does nothing when the system UI
 * visibility changes.
 */
package de.telvito.tislog.mobile.app;

import android.view.View;

public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {

    public final MobiApp app;

    public SystemUiVisibilityListener(MobiApp app) {
        this.app = app;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
    }
}
