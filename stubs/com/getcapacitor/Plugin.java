// Stand-in for Capacitor's Plugin: the base of every native plugin. It holds the bridge, answers the page's
// listener calls, reports and requests the permissions of the plugin's @Permission aliases, and routes
// activity results to the plugin's @ActivityCallback methods.
package com.getcapacitor;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class Plugin {

    public Bridge bridge;
    public PluginHandle handle;
    /** The call waiting for a permission result. */
    public PluginCall savedLastCall;
    /** The id of the call waiting for an activity result; the bridge keeps the call. */
    public String lastPluginCallId;

    private final Map<String, List<PluginCall>> eventListeners = new HashMap<>();
    private final Map<String, ActivityResultLauncher<Intent>> activityLaunchers = new HashMap<>();
    private ActivityResultLauncher<String[]> permissionLauncher;

    public void load() {
    }

    public void handleOnPause() {
    }

    public void handleOnResume() {
    }

    public void handleOnDestroy() {
    }

    public Bridge getBridge() {
        return bridge;
    }

    public AppCompatActivity getActivity() {
        return bridge.getActivity();
    }

    public android.content.Context getContext() {
        return bridge.getContext();
    }

    /** Registers the result launchers; the activity takes them only before it is started. */
    void registerLaunchers() {
        AppCompatActivity activity = getActivity();
        for (Class<?> type = getClass(); type != Plugin.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(ActivityCallback.class)) {
                    method.setAccessible(true);
                    activityLaunchers.put(method.getName(), activity.registerForActivityResult(
                            new ActivityResultContracts.StartActivityForResult(), result -> onActivityResult(method, result)));
                }
            }
        }
        permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), result -> onPermissionResult());
    }

    private void onActivityResult(Method method, ActivityResult result) {
        // Only the bridge's saved calls are looked up here, while Capacitor's Plugin falls back to
        // the bridge's pluginCallForLastActivity when the saved call is gone, as after the
        // activity is recreated.
        PluginCall call = bridge.getSavedCall(lastPluginCallId);
        bridge.releaseCall(lastPluginCallId);
        bridge.pluginCallForLastActivity = null;
        if (call == null) {
            Logger.error("No saved call for the activity result of " + method.getName());
            return;
        }
        try {
            method.invoke(this, call, result);
        } catch (ReflectiveOperationException ex) {
            call.reject("Unable to handle the activity result", null, ex);
        }
    }

    private void onPermissionResult() {
        PluginCall call = savedLastCall;
        savedLastCall = null;
        if (call != null) {
            checkPermissions(call);
        }
    }

    /** Sends the event to every call the page registered with addListener for its name. */
    public void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> listeners;
        synchronized (eventListeners) {
            listeners = eventListeners.get(eventName);
            listeners = listeners == null ? new ArrayList<>() : new ArrayList<>(listeners);
        }
        for (PluginCall call : listeners) {
            call.resolve(data);
        }
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName", null);
        if (eventName == null) {
            call.reject("Must provide an eventName", null, null);
            return;
        }
        call.setKeepAlive(true);
        synchronized (eventListeners) {
            eventListeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
        }
    }

    @PluginMethod
    public void removeAllListeners(PluginCall call) {
        synchronized (eventListeners) {
            eventListeners.clear();
        }
        call.resolve();
    }

    /** The state of each alias: granted when all of its permissions are granted (or it has none). */
    public HashMap getPermissionStates() {
        HashMap<String, PermissionState> states = new HashMap<>();
        for (Permission permission : handle.getPluginAnnotation().permissions()) {
            // Each alias reads only granted or prompt here, so a permission that the user refused
            // still reads prompt. Capacitor's Plugin can report it as denied.
            PermissionState state = PermissionState.GRANTED;
            for (String name : permission.strings()) {
                if (ContextCompat.checkSelfPermission(getContext(), name) != PackageManager.PERMISSION_GRANTED) {
                    state = PermissionState.PROMPT;
                }
            }
            states.put(permission.alias(), state);
        }
        return states;
    }

    @PluginMethod
    public void checkPermissions(PluginCall call) {
        Map<?, ?> states = getPermissionStates();
        JSObject result = new JSObject();
        for (Map.Entry<?, ?> entry : states.entrySet()) {
            result.put((String) entry.getKey(), entry.getValue().toString());
        }
        call.resolve(result);
    }

    @PluginMethod
    public void requestPermissions(PluginCall call) {
        Set<String> known = new LinkedHashSet<>();
        for (Permission permission : handle.getPluginAnnotation().permissions()) {
            known.add(permission.alias());
        }
        JSONArray requested = call.getData().optJSONArray("permissions");
        List<String> aliases = new ArrayList<>();
        if (requested == null) {
            aliases.addAll(known);
        } else {
            for (int i = 0; i < requested.length(); i++) {
                String alias = requested.optString(i);
                if (!known.contains(alias)) {
                    call.reject("Unknown permission alias: " + alias, null, null);
                    return;
                }
                aliases.add(alias);
            }
        }
        requestPermissionForAliases(call, aliases.toArray(new String[0]));
    }

    /** Asks the user for the permissions of the aliases; the result answers the call as checkPermissions. */
    public void requestPermissionForAliases(PluginCall call, String[] aliases) {
        Set<String> names = new LinkedHashSet<>();
        for (Permission permission : handle.getPluginAnnotation().permissions()) {
            for (String alias : aliases) {
                if (alias.equals(permission.alias())) {
                    names.addAll(java.util.Arrays.asList(permission.strings()));
                }
            }
        }
        if (names.isEmpty()) {
            checkPermissions(call);
            return;
        }
        savedLastCall = call;
        permissionLauncher.launch(names.toArray(new String[0]));
    }

    /** Starts the activity; its result goes to the @ActivityCallback method of that name with the call. */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        ActivityResultLauncher<Intent> launcher = activityLaunchers.get(callbackName);
        if (launcher == null) {
            call.reject("No activity callback named " + callbackName, null, null);
            return;
        }
        bridge.saveCall(call);
        bridge.pluginCallForLastActivity = call;
        lastPluginCallId = call.getCallbackId();
        launcher.launch(intent);
    }
}
