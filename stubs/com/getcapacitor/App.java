// Stand-in for Capacitor's App: the bridge's record of whether the activity is in the foreground.
package com.getcapacitor;

public class App {

    /**
     * No method here ever sets this, so it stays false, while Capacitor's App sets it through
     * fireStatusChange.
     */
    public boolean isActive = false;

    /** Told of foreground changes; the app sets none. */
    public Object statusChangeListener;
}
