/*
 * Robolectric tests of the Device plugin: each test starts a fresh TestApp, calls one plugin
 * method through the bridge, and checks the effect on the shadowed Android system, such as the
 * started intent, window attributes, activity manager, vibrator or web view layer. Build
 * properties, system properties, permissions and content providers are set before TestApp.start,
 * so they are in place when the plugin first reads them. The FileProvider cache is cleared before
 * each test, so content URIs are built from the current test's directories. Rejections are checked
 * by their error code, and events by listening first, then broadcasting and idling so the
 * receivers run.
 */
package de.telvito.tislog.mobile.device;

import static de.telvito.tislog.mobile.TestApp.json;
import static de.telvito.tislog.mobile.TestApp.rejected;
import static de.telvito.tislog.mobile.TestApp.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import de.telvito.tislog.mobile.TestApp;
import de.telvito.tislog.mobile.tisdeviceidentifier.DeviceIdentifier2;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginTest {

    /**
     * Authority of the app's FileProvider; file URIs passed to the plugin come back as content
     * URIs under it.
     */
    private static final String AUTHORITY = "de.telvito.tislog.mobile.vehicleCheck.fileprovider";

    /**
     * The Robolectric application, used for system services, the package manager and broadcasts
     * outside any single TestApp.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void forgetFileProviderRoots() {
        // Robolectric gives each test its own data directory, while FileProvider keeps the roots it read first
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private static void assertRejected(String code, JSONObject answer) throws Exception {
        // optString with a null default lets a rejection without a code compare as null instead of
        // throwing.
        assertEquals(code, rejected(answer).optString("code", null));
    }

    private static Intent started(TestApp app) {
        // Takes the next intent the activity started, or null if there is none; each call consumes
        // one intent.
        return shadowOf(app.activity).getNextStartedActivity();
    }

    private static File file(TestApp app, String name) throws Exception {
        File file = new File(app.activity.getCacheDir(), name);
        // createNewFile returns false if the file already exists, so the assertion requires a new
        // file.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void saveLogcatResolves() throws Exception {
        resolved(TestApp.start().call("Device", "saveLogcat", null));
    }

    @Test
    public void launchUriOpensAFileThroughTheFileProvider() throws Exception {
        TestApp app = TestApp.start();
        File report = file(app, "report.pdf");
        resolved(app.call("Device", "launchUri", json("uri", "file://" + report.getAbsolutePath(), "mimeType", "application/pdf")));
        Intent intent = started(app);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals(AUTHORITY, intent.getData().getAuthority());
        assertEquals("application/pdf", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void setScreenBrightnessLevelScalesToTheWindow() throws Exception {
        TestApp app = TestApp.start();
        resolved(app.call("Device", "setScreenBrightnessLevel", json("level", 250)));
        // level counts in thousandths: 250 becomes a window brightness of 0.25.
        assertEquals(0.25f, app.activity.getWindow().getAttributes().screenBrightness, 0.0001f);
        resolved(app.call("Device", "setScreenBrightnessLevel", json("level", -1)));
        // -1 passes through unchanged; it is the window's value for following the system
        // brightness.
        assertEquals(-1f, app.activity.getWindow().getAttributes().screenBrightness, 0.0001f);
        // 1001 is above the range and is rejected by its code.
        assertRejected("ILLEGAL_ARGUMENTS", app.call("Device", "setScreenBrightnessLevel", json("level", 1001)));
    }

    @Test
    public void killBackgroundProcessesNamesThePackage() throws Exception {
        TestApp app = TestApp.start();
        resolved(app.call("Device", "killBackgroundProcesses", json("packageName", "com.example.maps")));
        ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow activity manager records the last package passed to killBackgroundProcesses.
        assertEquals("com.example.maps", shadowOf(manager).getBackgroundPackage());
    }

    @Test
    public void openSystemSettingsOpensTheType() throws Exception {
        TestApp app = TestApp.start();
        resolved(app.call("Device", "openSystemSettings", json("type", "wifi")));
        assertEquals("android.settings.WIFI_SETTINGS", started(app).getAction());
        // An unsupported type is rejected, and no intent is started.
        assertRejected("ILLEGAL_ARGUMENTS", app.call("Device", "openSystemSettings", json("type", "nfc")));
        assertNull(started(app));
    }

    @Test
    public void launchProglovePairingOpensThePairingScreen() throws Exception {
        TestApp app = TestApp.start();
        resolved(app.call("Device", "launchProglovePairing", null));
        // The pairing screen is addressed by an explicit component in another package.
        assertEquals(new ComponentName("de.proglove.connect", "de.proglove.coreui.activities.PairingActivity"), started(app).getComponent());
    }

    @Test
    public void setScreenOrientationSetsTheActivity() throws Exception {
        TestApp app = TestApp.start();
        resolved(app.call("Device", "setScreenOrientation", json("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
    }

    @Test
    public void setKeepScreenOnEnabledSetsTheWindowFlag() throws Exception {
        TestApp app = TestApp.start();
        resolved(app.call("Device", "setKeepScreenOnEnabled", json("enabled", false)));
        // enabled false clears FLAG_KEEP_SCREEN_ON and true sets it; only that bit is checked.
        assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        resolved(app.call("Device", "setKeepScreenOnEnabled", json("enabled", true)));
        assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void installPackageAnswersWithTheInstallerResult() throws Exception {
        TestApp app = TestApp.start();
        JSONObject apk = json("uri", "file://" + file(app, "update.apk").getAbsolutePath());

        // installPackage answers only after the installer activity returns, so the call is posted
        // and awaited later.
        String call = app.post("Device", "installPackage", apk);
        app.idle();
        Intent install = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(AUTHORITY, install.getData().getAuthority());
        // RESULT_OK from the installer resolves the call.
        shadowOf(app.activity).receiveResult(install, Activity.RESULT_OK, null);
        resolved(app.await(call));

        call = app.post("Device", "installPackage", apk);
        app.idle();
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A canceled install still answers, with success false and the result code 0, which is
        // RESULT_CANCELED, in the message.
        JSONObject answer = app.await(call);
        assertFalse(answer.getBoolean("success"));
        assertEquals("Installation failed with code: 0", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void launchTLmBrowserPassesTheProfile() throws Exception {
        TestApp app = TestApp.start();
        resolved(app.call("Device", "launchTLmBrowser", json("url", "https://example.com/", "profileName", "yard",
                "whitelist", new JSONArray().put("example.com"), "downloadMode", "save", "keyboardButtonPosition", "left",
                "toolbar", new JSONArray().put("title").put("close"), "colors", json("toolbarBackground", "#FF0000"))));
        Intent intent = started(app);
        // The intent targets the browser package explicitly.
        assertEquals("de.telvito.tislog.mobile.browser", intent.getPackage());
        assertEquals("https://example.com/", intent.getDataString());
        assertEquals("yard", intent.getStringExtra("de.telvito.tislog.mobile.browser.extra.PROFILE_NAME"));
        assertEquals("example.com", intent.getStringArrayListExtra("whitelist").get(0));
        // String options are passed upper-cased: save becomes SAVE and left becomes LEFT.
        assertEquals("SAVE", intent.getStringExtra("downloadMode"));
        assertEquals("LEFT", intent.getStringExtra("keyboardButtonPosition"));
        // The toolbar array is sent as one int: the two entries give 3, and with no toolbar given
        // the default is 31, five set bits.
        assertEquals(3, intent.getIntExtra("toolbar", -1));
        // #FF0000 is parsed to an opaque ARGB int, 0xFFFF0000.
        assertEquals(0xFFFF0000, intent.getIntExtra("toolbarBackgroundColor", 0));
        // cachingEnabled is set to true even though the call did not pass it.
        assertTrue(intent.getBooleanExtra("cachingEnabled", false));
    }

    @Test
    public void launchTLmBrowserDefaultsToOpenDownloadsOnTheRight() throws Exception {
        TestApp app = TestApp.start();
        resolved(app.call("Device", "launchTLmBrowser", json("url", "https://example.com/")));
        Intent intent = started(app);
        assertEquals("OPEN", intent.getStringExtra("downloadMode"));
        assertEquals("RIGHT", intent.getStringExtra("keyboardButtonPosition"));
        assertEquals(31, intent.getIntExtra("toolbar", -1));
    }

    @Test
    public void setHardwareAccelerationEnabledSetsTheWebViewLayer() throws Exception {
        TestApp app = TestApp.start();
        resolved(app.call("Device", "setHardwareAccelerationEnabled", json("enabled", false)));
        // Disabled maps to a software layer and enabled to a hardware layer on the bridge's
        // WebView.
        assertEquals(View.LAYER_TYPE_SOFTWARE, app.bridge().getWebView().getLayerType());
        resolved(app.call("Device", "setHardwareAccelerationEnabled", json("enabled", true)));
        assertEquals(View.LAYER_TYPE_HARDWARE, app.bridge().getWebView().getLayerType());
    }

    @Test
    public void aZebraEt5xKeepsItsWebViewInSoftware() throws Exception {
        // Manufacturer and model are set before start, so the app sees this device from its first
        // check.
        ShadowBuild.setManufacturer("Zebra Technologies");
        ShadowBuild.setModel("ET5X");
        TestApp app = TestApp.start();
        assertEquals(View.LAYER_TYPE_SOFTWARE, app.bridge().getWebView().getLayerType());
        resolved(app.call("Device", "setHardwareAccelerationEnabled", json("enabled", true)));
        // On this model the request for hardware is ignored, and the layer stays software.
        assertEquals(View.LAYER_TYPE_SOFTWARE, app.bridge().getWebView().getLayerType());
    }

    @Test
    public void getDeviceInfoTellsTheModelAndItsSerialBasedId() throws Exception {
        ShadowBuild.setManufacturer("Zebra Technologies");
        ShadowBuild.setModel("MC40N0");
        // ro.serialno gets a four-character value, below the five that isValidSerial requires; the
        // answer below reports the Build serial instead.
        ShadowSystemProperties.override("ro.serialno", "1234");
        // READ_PHONE_STATE is granted, since Build.getSerial requires it.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Padded with spaces; the reported serialNo is trimmed to SER12345.
        ShadowBuild.setSerial(" SER12345 ");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB, that is 4294967296 bytes, which is reported unchanged as memorySize.
        memory.totalMem = 4L << 30;
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        JSONObject data = TestApp.start().call("Device", "getDeviceInfo", null).getJSONObject("data");
        assertEquals(1000, data.getInt("typeId"));
        assertEquals(1000, data.getInt("manufacturerId"));
        // The manufacturer appears shortened in deviceDescription, ahead of the model.
        assertEquals("Zebra MC40N0", data.getString("deviceDescription"));
        assertEquals("SER12345", data.getString("serialNo"));
        // uniqueDeviceNo is the fixed text MA1000SN followed by the trimmed serial.
        assertEquals("MA1000SNSER12345", data.getString("uniqueDeviceNo"));
        // The alternative id has a different fixed prefix, and the rest of it is not checked.
        assertTrue(data.getString("alternativeUniqueDeviceNo").startsWith("MA9999AI"));
        assertEquals(Build.DISPLAY, data.getString("osBuildNumber"));
        assertEquals("Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")", data.getString("osVersion"));
        assertEquals(4L << 30, data.getLong("memorySize"));
    }

    @Test
    public void aZebraWithoutSerialReadsItFromItsOemInfo() throws Exception {
        ShadowBuild.setManufacturer("Zebra Technologies");
        ShadowBuild.setModel("TC52");
        ShadowSystemProperties.override("ro.serialno", "1234");
        // A stand-alone provider under authority oem_info answers only the build_serial path, with
        // one padded row; every other path gets an empty cursor.
        ShadowContentResolver.registerProviderInternal("oem_info", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                MatrixCursor cursor = new MatrixCursor(new String[] {"build_serial"});
                if (uri.getPath().equals("/oem.zebra.secure/build_serial")) {
                    cursor.addRow(new Object[] {" ZEB12345 "});
                }
                return cursor;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
        TestApp app = TestApp.start();
        DeviceIdentifier2 identifier = ((DevicePlugin) app.bridge().getPlugin("Device").getInstance()).deviceIdentifier;
        // serialNumber reads unknown until the lookup has finished; the loop waits for it at most
        // 200 × 10 ms = 2 s.
        for (int i = 0; i < 200 && identifier.serialNumber.equals("unknown"); i++) {
            Thread.sleep(10);
        }
        // The provider's padded value is reported trimmed.
        assertEquals("ZEB12345", app.call("Device", "getDeviceInfo", null).getJSONObject("data").getString("serialNo"));
    }

    @Test
    public void aSerialNeedsFiveCharactersOnOneLine() {
        // Five characters on one line is the minimum; shorter text, line breaks, tabs, null and an
        // error text like uccomm: error -1 are all refused.
        assertTrue(DeviceIdentifier2.isValidSerial("SER12"));
        assertFalse(DeviceIdentifier2.isValidSerial("SER1"));
        assertFalse(DeviceIdentifier2.isValidSerial("SER12\n345"));
        assertFalse(DeviceIdentifier2.isValidSerial("SER12\t345"));
        assertFalse(DeviceIdentifier2.isValidSerial("uccomm: error -1"));
        assertFalse(DeviceIdentifier2.isValidSerial(null));
    }

    @Test
    public void getDeviceIdentifierLibVersionTellsTheVersion() throws Exception {
        assertEquals("11.08.00", TestApp.start().call("Device", "getDeviceIdentifierLibVersion", null).getJSONObject("data").getString("version"));
    }

    @Test
    public void launchPackageStartsTheFirstInstalledOne() throws Exception {
        ComponentName main = new ComponentName("com.example.scanner", "com.example.scanner.Main");
        // Only com.example.scanner gets a MAIN/LAUNCHER activity; com.example.missing is not
        // installed at all.
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(main, launcher);
        TestApp app = TestApp.start();

        // packageNames is tried in order: the missing first entry is skipped, and the scanner's
        // launcher activity is started.
        resolved(app.call("Device", "launchPackage", json("packageNames", new JSONArray().put("com.example.missing").put("com.example.scanner"))));
        assertEquals(main, started(app).getComponent());
        // A single packageName that is not installed is rejected with PACKAGE_NOT_FOUND.
        assertRejected("PACKAGE_NOT_FOUND", app.call("Device", "launchPackage", json("packageName", "com.example.missing")));
    }

    @Test
    public void vibrateRunsTheVibrator() throws Exception {
        TestApp app = TestApp.start();
        Vibrator vibrator = (Vibrator) app.activity.getSystemService(Context.VIBRATOR_SERVICE);
        resolved(app.call("Device", "vibrate", json("duration", 300)));
        assertTrue(shadowOf(vibrator).isVibrating());
        // The shadow records the duration requested, in milliseconds.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        // With no vibrator present, the call is rejected as UNSUPPORTED.
        shadowOf(vibrator).setHasVibrator(false);
        assertRejected("UNSUPPORTED", app.call("Device", "vibrate", json("duration", 300)));
    }

    @Test
    public void deviceBroadcastsAreSentAsEvents() throws Exception {
        TestApp app = TestApp.start();
        // Listeners are registered before the broadcasts, so no event is missed.
        String screenOff = app.listen("Device", "screenOff");
        String dock = app.listen("Device", "dockEvent");
        String velocity = app.listen("Device", "velocity");
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        application.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
        // A custom action that carries the speed as a double extra.
        application.sendBroadcast(new Intent("android.intent.action.VELOCITY2TLME").putExtra("speed", 12.5));
        // Idling runs the receivers, which pass each broadcast on as an event.
        app.idle();
        assertEquals(1, app.answers(screenOff).size());
        // The dock state extra is passed through unchanged.
        assertEquals(Intent.EXTRA_DOCK_STATE_CAR, app.answers(dock).get(0).getJSONObject("data").getInt("dockState"));
        assertEquals(12.5, app.answers(velocity).get(0).getJSONObject("data").getDouble("speed"), 1e-9);
    }
}
