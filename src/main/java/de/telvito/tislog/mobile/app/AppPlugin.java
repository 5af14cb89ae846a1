package de.telvito.tislog.mobile.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import de.telvito.tislog.mobile.util.SystemHelpers;
import de.telvito.tislog.mobile.util.AppStatics;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Configure general app settings
 */
@CapacitorPlugin(
    name = "App",
    permissions = {
        @Permission(
            alias = "notification",
            strings = {Manifest.permission.POST_NOTIFICATIONS}
        ),
        @Permission(
            alias = "overlay"
        ),
        @Permission(
            alias = "manage-storage"
        ),
        @Permission(
            alias = "storage",
            strings = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }
        ),
        @Permission(
            alias = "camera",
            strings = {Manifest.permission.CAMERA}
        ),
        @Permission(
            alias = "microphone",
            strings = {Manifest.permission.RECORD_AUDIO}
        ),
        @Permission(
            alias = "location",
            strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }
        )
    }
)
public class AppPlugin extends Plugin {

    /**
     * Handler of the main thread the plugin calls are run on
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * All current permission statuses
     */
    @Override
    public final HashMap getPermissionStates() {
        // Overlay and manage-storage declare no permission strings, so their status is set below
        // instead of coming from the default result.
        HashMap statuses = super.getPermissionStates();

        //Check notification permissions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Android 12 and lower have no runtime notification permission, so it is reported as
            // granted.
            statuses.put("notification", PermissionState.GRANTED);
        }

        //Check write access permissions if possible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            // Below Android 11 there is no all-files access setting, so storage management counts
            // as granted.
            statuses.put("manage-storage", PermissionState.PROMPT);
        } else {
            statuses.put("manage-storage", PermissionState.GRANTED);
        }

        //Check overlay permissions
        if (Settings.canDrawOverlays(getActivity())) {
            statuses.put("overlay", PermissionState.GRANTED);
        } else {
            statuses.put("overlay", PermissionState.PROMPT);
        }

        return statuses;
    }

    /**
     * Event listener when activity goes into background
     */
    @Override
    public final void handleOnPause() {
        notifyListeners("paused", new JSObject());
    }

    /**
     * Register a callback with the activity when the plugin is loaded
     */
    @Override
    public final void load() {
        getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), new BackButtonCallback(this, true, 1));
    }

    /**
     * Event listener when activity resumes again
     */
    @Override
    public final void handleOnResume() {
        notifyListeners("resumed", new JSObject());
    }

    /**
     * Handle permission requests that need special treatment before falling back to the default request
     */
    @Override
    public final void requestPermissionForAliases(PluginCall call, String[] alias) {
        // Each special alias gets special handling only when requested alone. Combined with other
        // aliases, it takes the generic path below.
        if (alias.length == 1 && "notification".equals(alias[0]) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            //No permission prompt needed for Android 12 and lower for push notifications
            call.getData().put("_callbackName", "checkPermissions");
            invokePermissionCallback(call, new ActivityResult(Activity.RESULT_OK, null));
        } else if (alias.length == 1 && "manage-storage".equals(alias[0])) {
            //Android requires special handling for MANAGE_EXTERNAL_STORAGE
            call.getData().put("_callbackName", "checkPermissions");
            // The settings screen opens only on Android 11 or newer, while access is missing and
            // the N check on MANAGE_EXTERNAL_STORAGE passes. Otherwise the callback runs at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()
                    && SystemHelpers.declaresPermission(getActivity(), Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                // A package: URI targets this app's own page in the settings screen.
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                // The callback is named by string, so renaming invokePermissionCallback breaks
                // this.
                startActivityForResult(call, intent, "invokePermissionCallback");
            } else {
                invokePermissionCallback(call, new ActivityResult(Activity.RESULT_OK, null));
            }
        } else if (alias.length == 1 && "overlay".equals(alias[0])) {
            //Request overlay permissions
            call.getData().put("_callbackName", "checkPermissions");
            if (!Settings.canDrawOverlays(getActivity()) && SystemHelpers.declaresPermission(getActivity(), Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                startActivityForResult(call, intent, "invokePermissionCallback");
            } else {
                invokePermissionCallback(call, new ActivityResult(Activity.RESULT_OK, null));
            }
        } else {
            //Check whether all requested permissions are already granted
            CapacitorPlugin annotation = handle.pluginAnnotation;
            HashSet<String> aliases = new HashSet<>();
            for (Permission perm : annotation.permissions()) {
                if (Arrays.asList(alias).contains(perm.alias())) {
                    aliases.addAll(Arrays.asList(perm.strings()));
                }
            }
            boolean permissionsGranted = true;
            for (String perm : aliases) {
                // Any permission not granted sends the whole request on to the default handler.
                if (ContextCompat.checkSelfPermission(getActivity(), perm) != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }

            //If all permissions are granted already, skip the request
            if (permissionsGranted) {
                call.getData().put("_callbackName", "checkPermissions");
                invokePermissionCallback(call, new ActivityResult(Activity.RESULT_OK, null));
            } else {
                super.requestPermissionForAliases(call, alias);
            }
        }
    }

    /**
     * Special wrapper for permission callbacks to retrieve the save call
     */
    @ActivityCallback
    private void invokePermissionCallback(PluginCall call, ActivityResult result) {
        try {
            // Only a public method taking a PluginCall is found. A missing name or method, or any failure
            // inside it, is logged and not rethrown.
            Method callbackMethod = this.getClass().getMethod(call.getString("_callbackName", null), PluginCall.class);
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
    @PluginMethod
    public void terminate(PluginCall call) {
        // Each command below goes to F together with mainHandler, and each method passes its own
        // number to AppCommand.
        AppStatics.runOn(call, mainHandler, new AppTask(11, this));
    }

    /**
     * Request to get the version information
     * @param call Callback for success and error
     */
    @PluginMethod
    public void getVersion(PluginCall call) {
        AppStatics.runOn(call, mainHandler, new AppCommand(this, call, 7));
    }

    /**
     * Simulate a touch event
     * @param call Callback for success or error
     */
    @PluginMethod
    public void simulateTouch(PluginCall call) {
        AppStatics.runOn(call, mainHandler, new AppCommand(this, call, 2));
    }

    /**
     * Get the legacy local storage
     * @param call Callback for success and error
     */
    @PluginMethod
    public void getLegacyLocalStorage(PluginCall call) {
        AppStatics.runOn(call, mainHandler, new AppCommand(this, call, 5));
    }

    /**
     * Clear the legacy local storage
     * @param call Callback for success or error
     */
    @PluginMethod
    public void clearLegacyLocalStorage(PluginCall call) {
        AppStatics.runOn(call, mainHandler, new AppCommand(this, call, 1));
    }

    /**
     * Clear the user data
     * @param call Callback for success or error
     */
    @PluginMethod
    public void clearUserData(PluginCall call) {
        AppStatics.runOn(call, mainHandler, new AppCommand(this, call, 0));
    }

    /**
     * Enable or disable debugging
     * @param call Callback for success or error
     */
    @PluginMethod
    public void setDebuggingEnabled(PluginCall call) {
        AppStatics.runOn(call, mainHandler, new AppCommand(this, call, 3));
    }

    /**
     * Bring the app into the foreground
     * @param call Callback for success or error
     */
    @PluginMethod
    public void getIntoForeground(PluginCall call) {
        AppStatics.runOn(call, mainHandler, new AppCommand(this, call, 4));
    }

    /**
     * Move the app into the background
     * @param call Callback for success or error
     */
    @PluginMethod
    public void goToBackground(PluginCall call) {
        AppStatics.runOn(call, mainHandler, new AppCommand(this, call, 6));
    }

}
