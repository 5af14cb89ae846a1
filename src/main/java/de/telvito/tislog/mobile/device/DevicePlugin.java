/*
 * Acts as the Capacitor plugin registered as "Device", exposing device-level actions to the web
 * layer. Every JS-callable method does the same thing: it wraps the call in a DeviceCommand with
 * its own numeric code and passes it to AppStatics.runOn together with a handler bound to the main
 * looper. The work and the resolving of the call happen there, not in this class. load() records a
 * monotonic start time and builds the device identifier. On one model code it also runs an
 * OwnerTask on the UI thread, then registers a receiver for screen, time, dock, power-save and
 * app-specific broadcasts. jsonArrayToBundle is a static helper that turns a JSON list of typed
 * field descriptors into a Bundle.
 */
package de.telvito.tislog.mobile.device;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import de.telvito.tislog.mobile.tisdeviceidentifier.DeviceIdentifier2;
import de.telvito.tislog.mobile.util.AppReceiver;
import de.telvito.tislog.mobile.util.ReceiverCompat;
import de.telvito.tislog.mobile.util.OwnerTask;
import de.telvito.tislog.mobile.util.AppStatics;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The name given here is the one the web side uses to reach these methods; changing it breaks
 * every JS caller.
 */
@CapacitorPlugin(name = "Device")
public class DevicePlugin extends Plugin {

    /**
     * Built in the constructor with a back-reference to this plugin, so broadcasts it receives can
     * reach plugin state. It is registered only once load() runs.
     */
    public final AppReceiver eventReceiver;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread no matter
     * which thread invoked the plugin method.
     */
    public final Handler mainHandler;
    /**
     * Stays null until load() assigns it, so code that reads it before the plugin is loaded sees
     * null.
     */
    public DeviceIdentifier2 deviceIdentifier;

    /**
     * Starts false and is set to true in load() only when the identifier reports model code 1050;
     * nothing in this class clears it again.
     */
    public boolean isSpecialDevice = false;

    /**
     * Reads each entry as an object with "type", "name" and "value" and stores the value under
     * that name with the matching Bundle setter. Entries whose type matches none of the handled
     * strings add nothing. Because later puts overwrite earlier ones, a repeated name keeps the
     * last entry's value. An empty array gives an empty Bundle.
     */
    public static Bundle jsonArrayToBundle(JSONArray jsonArray) {
        Bundle readBundle = new Bundle();
        for (int i = 0; i < jsonArray.length(); i++) {
            // optJSONObject returns null for entries that are not objects, such as a bare number
            // or string; those entries are skipped and do not stop the loop.
            JSONObject jsonField = jsonArray.optJSONObject(i);
            if (jsonField != null) {
                String type = jsonField.optString("type");
                String name = jsonField.optString("name");
                if ("string".equals(type)) {
                    readBundle.putString(name, jsonField.optString("value"));
                } else if ("byte".equals(type)) {
                    // The narrowing cast keeps only the low 8 bits, so a value of 300 is stored as
                    // 44 (300 − 256), and a missing value becomes 0.
                    readBundle.putByte(name, (byte) jsonField.optInt("value"));
                } else if ("char".equals(type)) {
                    // The char is built from the numeric code, not from a string: a value of 65 is
                    // stored as 'A'.
                    readBundle.putChar(name, (char) jsonField.optInt("value"));
                } else if ("short".equals(type)) {
                    readBundle.putShort(name, (short) jsonField.optInt("value"));
                } else if ("int".equals(type)) {
                    readBundle.putInt(name, jsonField.optInt("value"));
                } else if ("long".equals(type)) {
                    readBundle.putLong(name, jsonField.optLong("value"));
                } else if ("float".equals(type)) {
                    // The value is parsed as double and then narrowed, so precision beyond float
                    // range is lost; a missing value yields NaN from optDouble.
                    readBundle.putFloat(name, (float) jsonField.optDouble("value"));
                } else if ("double".equals(type)) {
                    readBundle.putDouble(name, jsonField.optDouble("value"));
                } else if ("boolean".equals(type)) {
                    readBundle.putBoolean(name, jsonField.optBoolean("value"));
                } else if ("string[]".equals(type)) {
                    // For every array type, a missing "value" or one that is not a JSON array
                    // gives an empty array rather than leaving the key out. Elements are converted
                    // one by one with the same opt* defaults used for scalars.
                    JSONArray arr = jsonField.optJSONArray("value");
                    String[] result;
                    if (arr != null) {
                        result = new String[arr.length()];
                        for (int j = 0; j < result.length; j++) {
                            result[j] = arr.optString(j);
                        }
                    } else {
                        result = new String[0];
                    }
                    readBundle.putStringArray(name, result);
                } else if ("byte[]".equals(type)) {
                    JSONArray arr = jsonField.optJSONArray("value");
                    byte[] result;
                    if (arr != null) {
                        result = new byte[arr.length()];
                        for (int j = 0; j < result.length; j++) {
                            // Each element wraps the same way as the scalar byte case, e.g. 256
                            // becomes 0.
                            result[j] = (byte) arr.optInt(j);
                        }
                    } else {
                        result = new byte[0];
                    }
                    readBundle.putByteArray(name, result);
                } else if ("char[]".equals(type)) {
                    JSONArray arr = jsonField.optJSONArray("value");
                    char[] result;
                    if (arr != null) {
                        result = new char[arr.length()];
                        for (int j = 0; j < result.length; j++) {
                            result[j] = (char) arr.optInt(j);
                        }
                    } else {
                        result = new char[0];
                    }
                    readBundle.putCharArray(name, result);
                } else if ("short[]".equals(type)) {
                    JSONArray arr = jsonField.optJSONArray("value");
                    short[] result;
                    if (arr != null) {
                        result = new short[arr.length()];
                        for (int j = 0; j < result.length; j++) {
                            result[j] = (short) arr.optInt(j);
                        }
                    } else {
                        result = new short[0];
                    }
                    readBundle.putShortArray(name, result);
                } else if ("int[]".equals(type)) {
                    JSONArray arr = jsonField.optJSONArray("value");
                    int[] result;
                    if (arr != null) {
                        result = new int[arr.length()];
                        for (int j = 0; j < result.length; j++) {
                            result[j] = arr.optInt(j);
                        }
                    } else {
                        result = new int[0];
                    }
                    readBundle.putIntArray(name, result);
                } else if ("long[]".equals(type)) {
                    JSONArray arr = jsonField.optJSONArray("value");
                    long[] result;
                    if (arr != null) {
                        result = new long[arr.length()];
                        for (int j = 0; j < result.length; j++) {
                            result[j] = arr.optLong(j);
                        }
                    } else {
                        result = new long[0];
                    }
                    readBundle.putLongArray(name, result);
                } else if ("float[]".equals(type)) {
                    JSONArray arr = jsonField.optJSONArray("value");
                    float[] result;
                    if (arr != null) {
                        result = new float[arr.length()];
                        for (int j = 0; j < result.length; j++) {
                            result[j] = (float) arr.optDouble(j);
                        }
                    } else {
                        result = new float[0];
                    }
                    readBundle.putFloatArray(name, result);
                } else if ("double[]".equals(type)) {
                    JSONArray arr = jsonField.optJSONArray("value");
                    double[] result;
                    if (arr != null) {
                        result = new double[arr.length()];
                        for (int j = 0; j < result.length; j++) {
                            result[j] = arr.optDouble(j);
                        }
                    } else {
                        result = new double[0];
                    }
                    readBundle.putDoubleArray(name, result);
                } else if ("boolean[]".equals(type)) {
                    JSONArray arr = jsonField.optJSONArray("value");
                    boolean[] result;
                    if (arr != null) {
                        result = new boolean[arr.length()];
                        for (int j = 0; j < result.length; j++) {
                            result[j] = arr.optBoolean(j);
                        }
                    } else {
                        result = new boolean[0];
                    }
                    readBundle.putBooleanArray(name, result);
                }
            }
        }
        // The Bundle is always non-null, even when nothing in the input matched.
        return readBundle;
    }

    /**
     * Captured from elapsedRealtime in load(). That clock keeps counting through deep sleep and
     * ignores wall-clock changes, so durations measured from it are not skewed by the time and
     * timezone broadcasts registered below.
     */
    public long startElapsedTime;
    public long lastEventTime;

    /**
     * Plugin instances are created by the Capacitor bridge. The receiver and handler are made here
     * so that they can be final and ready before load() runs.
     */
    public DevicePlugin() {
        eventReceiver = new AppReceiver(this);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void load() {
        // Recorded first so that it marks the moment the plugin came up, before identifier
        // construction or receiver registration take any time.
        startElapsedTime = SystemClock.elapsedRealtime();
        // The activity is passed for both constructor parameters.
        deviceIdentifier = new DeviceIdentifier2(getActivity(), getActivity());
        // Only this exact model code turns on the special-device path; any other code leaves the
        // flag false.
        if (deviceIdentifier.modelCode == 1050) {
            isSpecialDevice = true;
        }
        if (isSpecialDevice) {
            // runOnUiThread runs the task at once if load() is already on the UI thread, and
            // otherwise queues it, so the task may complete after the receiver below is
            // registered.
            getActivity().runOnUiThread(new OwnerTask(13, this));
        }
        // Screen on/off broadcasts are delivered only to receivers registered at runtime, not to
        // ones declared in the manifest, so dynamic registration is required here.
        IntentFilter eventFilter = new IntentFilter();
        eventFilter.addAction(Intent.ACTION_SCREEN_ON);
        eventFilter.addAction(Intent.ACTION_SCREEN_OFF);
        eventFilter.addAction(Intent.ACTION_USER_PRESENT);
        eventFilter.addAction(Intent.ACTION_DATE_CHANGED);
        eventFilter.addAction(Intent.ACTION_TIME_CHANGED);
        eventFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        eventFilter.addAction(Intent.ACTION_DOCK_EVENT);
        eventFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        // Custom actions are matched as exact strings, so the senders must use these same action
        // names for the receiver to see them.
        eventFilter.addAction("de.telvito.tislog.mobile.phone.ACTION_CALL_DISCONNECTED");
        eventFilter.addAction("android.intent.action.VELOCITY2TLME");
        eventFilter.addAction("android.intent.action.VELOCITY2TLMEPLUGIN");
        // The activity is the registration context, so the receiver's delivery follows that
        // activity's lifetime.
        ReceiverCompat.register(getActivity(), eventReceiver, eventFilter, 2);
    }

    /**
     * Capacitor routes an activity result here only when the activity was launched for a result
     * with this method named as its callback.
     */
    @ActivityCallback
    private void installPackageCallback(PluginCall plgCall, ActivityResult result) {
        // Any code other than RESULT_OK counts as failure, including a user cancel.
        if (result.getResultCode() == Activity.RESULT_OK) {
            plgCall.resolve();
        } else {
            // A cancelled install gives RESULT_CANCELED, so the message reads "Installation failed
            // with code: 0".
            plgCall.reject("Installation failed with code: " + result.getResultCode(), null, null);
        }
    }

    @PluginMethod
    public void getDeviceIdentifierLibVersion(PluginCall plgCall) {
        // Like every plugin method below, this one returns at once; the PluginCall is left open
        // for DeviceCommand to resolve or reject.
        AppStatics.runOn(plgCall, mainHandler, new DeviceCommand(this, plgCall, 12));
    }

    @PluginMethod
    public void getDeviceInfo(PluginCall plgCall) {
        AppStatics.runOn(plgCall, mainHandler, new DeviceCommand(this, plgCall, 11));
    }

    @PluginMethod
    public void installPackage(PluginCall plgCall) {
        // The command code is the only thing that sets these methods apart, so each method must
        // keep a distinct code for DeviceCommand to take the intended path.
        AppStatics.runOn(plgCall, mainHandler, new DeviceCommand(this, plgCall, 8));
    }

    @PluginMethod
    public void killBackgroundProcesses(PluginCall plgCall) {
        AppStatics.runOn(plgCall, mainHandler, new DeviceCommand(this, plgCall, 3));
    }

    @PluginMethod
    public void launchPackage(PluginCall plgCall) {
        AppStatics.runOn(plgCall, mainHandler, new DeviceCommand(this, plgCall, 13));
    }

    @PluginMethod
    public void launchProglovePairing(PluginCall plgCall) {
        AppStatics.runOn(plgCall, mainHandler, new DeviceCommand(this, plgCall, 5));
    }

    @PluginMethod
    public void launchTLmBrowser(PluginCall plgCall) {
        AppStatics.runOn(plgCall, mainHandler, new DeviceCommand(this, plgCall, 9));
    }

    @PluginMethod
    public void launchUri(PluginCall plgCall) {
        AppStatics.runOn(plgCall, mainHandler, new DeviceCommand(this, plgCall, 1));
    }

    @PluginMethod
    public void openSystemSettings(PluginCall plgCall) {
        AppStatics.runOn(plgCall, mainHandler, new DeviceCommand(this, plgCall, 4));
    }

    @PluginMethod
    public void saveLogcat(PluginCall plgCall) {
        // Code 0 is sent for this method; the codes in this class cover 0 through 14 with no
        // repeats.
        AppStatics.runOn(plgCall, mainHandler, new DeviceCommand(this, plgCall, 0));
    }

    @PluginMethod
    public void setHardwareAccelerationEnabled(PluginCall plgCall) {
        AppStatics.runOn(plgCall, mainHandler, new DeviceCommand(this, plgCall, 10));
    }

    @PluginMethod
    public void setKeepScreenOnEnabled(PluginCall plgCall) {
        AppStatics.runOn(plgCall, mainHandler, new DeviceCommand(this, plgCall, 7));
    }

    @PluginMethod
    public void setScreenBrightnessLevel(PluginCall plgCall) {
        AppStatics.runOn(plgCall, mainHandler, new DeviceCommand(this, plgCall, 2));
    }

    @PluginMethod
    public void setScreenOrientation(PluginCall plgCall) {
        AppStatics.runOn(plgCall, mainHandler, new DeviceCommand(this, plgCall, 6));
    }

    @PluginMethod
    public void vibrate(PluginCall plgCall) {
        // Runs through the same main-handler path as the other methods, so its result reaches JS
        // only once DeviceCommand settles the call.
        AppStatics.runOn(plgCall, mainHandler, new DeviceCommand(this, plgCall, 14));
    }
}
