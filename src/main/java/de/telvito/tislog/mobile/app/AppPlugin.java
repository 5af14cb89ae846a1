package de.telvito.tislog.mobile.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.fragment.app.k0;

import com.getcapacitor.b0;
import com.getcapacitor.c0;
import com.getcapacitor.g0;
import com.getcapacitor.v;
import com.getcapacitor.z;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Configure general app settings
 */
@com.getcapacitor.annotation.b(
    name = "App",
    permissions = {
        @com.getcapacitor.annotation.c(
            alias = "notification",
            strings = {Manifest.permission.POST_NOTIFICATIONS}
        ),
        @com.getcapacitor.annotation.c(
            alias = "overlay"
        ),
        @com.getcapacitor.annotation.c(
            alias = "manage-storage"
        ),
        @com.getcapacitor.annotation.c(
            alias = "storage",
            strings = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }
        ),
        @com.getcapacitor.annotation.c(
            alias = "camera",
            strings = {Manifest.permission.CAMERA}
        ),
        @com.getcapacitor.annotation.c(
            alias = "microphone",
            strings = {Manifest.permission.RECORD_AUDIO}
        ),
        @com.getcapacitor.annotation.c(
            alias = "location",
            strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }
        )
    }
)
public class AppPlugin extends b0 {

    /**
     * Handler of the main thread the plugin calls are run on
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * All current permission statuses
     */
    @Override
    public final HashMap a() {
        // Overlay and manage-storage declare no permission strings, so their status is set below
        // instead of coming from the default result.
        HashMap statuses = super.a();

        //Check notification permissions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Android 12 and lower have no runtime notification permission, so it is reported as
            // granted.
            statuses.put("notification", z.GRANTED);
        }

        //Check write access permissions if possible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            // Below Android 11 there is no all-files access setting, so storage management counts
            // as granted.
            statuses.put("manage-storage", z.PROMPT);
        } else {
            statuses.put("manage-storage", z.GRANTED);
        }

        //Check overlay permissions
        if (Settings.canDrawOverlays(a_2.b)) {
            statuses.put("overlay", z.GRANTED);
        } else {
            statuses.put("overlay", z.PROMPT);
        }

        return statuses;
    }

    /**
     * Event listener when activity goes into background
     */
    @Override
    public final void c() {
        f("paused", new v());
    }

    /**
     * Register a callback with the activity when the plugin is loaded
     */
    @Override
    public final void e() {
        a_2.b.g.a(a_2.b, new k0(this, true, 1));
    }

    /**
     * Event listener when activity resumes again
     */
    @Override
    public final void d() {
        f("resumed", new v());
    }

    /**
     * Handle permission requests that need special treatment before falling back to the default request
     */
    @Override
    public final void g(c0 call, String[] alias) {
        // Each special alias gets special handling only when requested alone. Combined with other
        // aliases, it takes the generic path below.
        if (alias.length == 1 && "notification".equals(alias[0]) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            //No permission prompt needed for Android 12 and lower for push notifications
            call.e.f("_callbackName", "checkPermissions");
            invokePermissionCallback(call, new androidx.activity.result.b(Activity.RESULT_OK, null));
        } else if (alias.length == 1 && "manage-storage".equals(alias[0])) {
            //Android requires special handling for MANAGE_EXTERNAL_STORAGE
            call.e.f("_callbackName", "checkPermissions");
            // The settings screen opens only on Android 11 or newer, while access is missing and
            // the N check on MANAGE_EXTERNAL_STORAGE passes. Otherwise the callback runs at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()
                    && com.google.android.datatransport.cct.internal.a.N(a_2.b, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                // A package: URI targets this app's own page in the settings screen.
                intent.setData(Uri.parse("package:" + a_2.b.getPackageName()));
                // The callback is named by string, so renaming invokePermissionCallback breaks
                // this.
                h(call, intent, "invokePermissionCallback");
            } else {
                invokePermissionCallback(call, new androidx.activity.result.b(Activity.RESULT_OK, null));
            }
        } else if (alias.length == 1 && "overlay".equals(alias[0])) {
            //Request overlay permissions
            call.e.f("_callbackName", "checkPermissions");
            if (!Settings.canDrawOverlays(a_2.b) && com.google.android.datatransport.cct.internal.a.N(a_2.b, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + a_2.b.getPackageName()));
                h(call, intent, "invokePermissionCallback");
            } else {
                invokePermissionCallback(call, new androidx.activity.result.b(Activity.RESULT_OK, null));
            }
        } else {
            //Check whether all requested permissions are already granted
            com.getcapacitor.annotation.b annotation = b.f;
            HashSet<String> aliases = new HashSet<>();
            for (com.getcapacitor.annotation.c perm : annotation.permissions()) {
                if (Arrays.asList(alias).contains(perm.alias())) {
                    aliases.addAll(Arrays.asList(perm.strings()));
                }
            }
            boolean permissionsGranted = true;
            for (String perm : aliases) {
                // Any non-zero result sends the whole request on to the default handler.
                if (androidx.core.app.f.a(a_2.b, perm) != 0) {
                    permissionsGranted = false;
                    break;
                }
            }

            //If all permissions are granted already, skip the request
            if (permissionsGranted) {
                call.e.f("_callbackName", "checkPermissions");
                invokePermissionCallback(call, new androidx.activity.result.b(Activity.RESULT_OK, null));
            } else {
                super.g(call, alias);
            }
        }
    }

    /**
     * Special wrapper for permission callbacks to retrieve the save call
     */
    @com.getcapacitor.annotation.a
    private void invokePermissionCallback(c0 call, androidx.activity.result.b result) {
        try {
            // Only a public method taking a c0 is found. A missing name or method, or any failure
            // inside it, is logged and not rethrown.
            Method callbackMethod = this.getClass().getMethod(call.f("_callbackName", null), c0.class);
            callbackMethod.setAccessible(true);
            callbackMethod.invoke(this, call);
        } catch (Exception ex) {
            Log.e("AppPlugin", "invokePermissionCallback(): Failed to invoke permission callback", ex);
        }
    }

    /**
     * Request to terminate the app
     * @param call Callback for success or error
     */
    @g0
    public void terminate(c0 call) {
        // Each command below goes to F together with mainHandler, and each method passes its own
        // number to AppCommand.
        com.google.android.gms.common.wrappers.a.F(call, mainHandler, new androidx.core.view.inputmethod.c(11, this));
    }

    /**
     * Request to get the version information
     * @param call Callback for success and error
     */
    @g0
    public void getVersion(c0 call) {
        com.google.android.gms.common.wrappers.a.F(call, mainHandler, new AppCommand(this, call, 7));
    }

    /**
     * Simulate a touch event
     * @param call Callback for success or error
     */
    @g0
    public void simulateTouch(c0 call) {
        com.google.android.gms.common.wrappers.a.F(call, mainHandler, new AppCommand(this, call, 2));
    }

    /**
     * Get the legacy local storage
     * @param call Callback for success and error
     */
    @g0
    public void getLegacyLocalStorage(c0 call) {
        com.google.android.gms.common.wrappers.a.F(call, mainHandler, new AppCommand(this, call, 5));
    }

    /**
     * Clear the legacy local storage
     * @param call Callback for success or error
     */
    @g0
    public void clearLegacyLocalStorage(c0 call) {
        com.google.android.gms.common.wrappers.a.F(call, mainHandler, new AppCommand(this, call, 1));
    }

    /**
     * Clear the user data
     * @param call Callback for success or error
     */
    @g0
    public void clearUserData(c0 call) {
        com.google.android.gms.common.wrappers.a.F(call, mainHandler, new AppCommand(this, call, 0));
    }

    /**
     * Enable or disable debugging
     * @param call Callback for success or error
     */
    @g0
    public void setDebuggingEnabled(c0 call) {
        com.google.android.gms.common.wrappers.a.F(call, mainHandler, new AppCommand(this, call, 3));
    }

    /**
     * Bring the app into the foreground
     * @param call Callback for success or error
     */
    @g0
    public void getIntoForeground(c0 call) {
        com.google.android.gms.common.wrappers.a.F(call, mainHandler, new AppCommand(this, call, 4));
    }

    /**
     * Move the app into the background
     * @param call Callback for success or error
     */
    @g0
    public void goToBackground(c0 call) {
        com.google.android.gms.common.wrappers.a.F(call, mainHandler, new AppCommand(this, call, 6));
    }

}
