// Stand-in for Cordova's CordovaWebView (bundled with Capacitor): the lifecycle calls the activity hands on.
package org.apache.cordova;

import android.content.Intent;

public interface CordovaWebView {
    void handleStart();

    void handleStop();

    void handleResume(boolean keepRunning);

    void handlePause(boolean keepRunning);

    void handleDestroy();

    void onNewIntent(Intent intent);
}
