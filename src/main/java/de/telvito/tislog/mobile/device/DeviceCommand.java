/*
 * Carries out one native device action for a Capacitor plugin call, chosen by an integer command
 * id. The actions are dumping logcat, opening URIs or settings screens, launching apps or the
 * companion browser, changing window brightness, orientation or keep-screen-on, reporting device
 * information, and vibrating. The constructor only stores the plugin, the call and the id, and all
 * work happens in execute, whose switch runs exactly one branch. Every branch reads its arguments
 * from the call's JSON data, works through the bridge activity and then resolves the call. Package
 * installation is the exception: it hands the call to the plugin's activity-result path instead.
 * Failures leave execute as thrown exceptions, either a PluginException with an error code or the
 * platform exception itself.
 */
package de.telvito.tislog.mobile.device;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.browser.api.BrowserApiConfig;
import de.telvito.tislog.mobile.util.PluginException;
import de.telvito.tislog.mobile.util.ThrowingTask;
import de.telvito.tislog.mobile.util.AppHelpers;
import de.telvito.tislog.mobile.util.AppStatics;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one command of {@link DevicePlugin}, selected by {@code commandId}.
 */
public final class DeviceCommand implements ThrowingTask {

    /**
     * The call whose data supplies every argument and which each branch resolves. Case 8 instead
     * passes it to startActivityForResult so the named result callback can finish it.
     */
    public final PluginCall call;
    /**
     * Supplies the bridge, its activity and WebView, plus per-device state read by the branches:
     * deviceIdentifier, isSpecialDevice and startElapsedTime.
     */
    public final DevicePlugin plugin;
    /**
     * Selects the switch branch in execute. Values 0 to 13 have their own branches, and any other
     * value, negative ones included, falls through to the default vibration branch.
     */
    public final int commandId;

    /**
     * Only stores its arguments. Nothing is validated here, so an unknown command id or a missing
     * argument shows up only when execute runs.
     */
    public DeviceCommand(DevicePlugin plugin, PluginCall call, int commandId) {
        this.commandId = commandId;
        this.plugin = plugin;
        this.call = call;
    }

    /**
     * Nothing is caught here, so an exception from any branch leaves execute before call.resolve
     * is reached. Each branch therefore either resolves the call or throws.
     */
    @Override
    public final void execute() throws Exception {
        switch (commandId) {
            case 0 -> {
                // getExternalCacheDir returns null when shared storage is unavailable; that case
                // is reported as INTERNAL_ERROR and nothing is written elsewhere.
                File dataDir = plugin.getBridge().getActivity().getExternalCacheDir();
                if (dataDir == null) {
                    throw new PluginException("External files directory not available", "INTERNAL_ERROR");
                }
                // The log always goes to the same fixed file name, and the resolved call carries
                // no path, so readers must know this name.
                File logPath = new File(dataDir, "tlme-logcat.txt");
                AppStatics.dumpLogcat(logPath);
                call.resolve();
            }
            case 1 -> {
                // Holds the failure of the most recent package attempt. It stays null when no
                // package list is given, and it is reset once any package starts.
                ActivityNotFoundException lastError = null;
                JSObject options = call.getData();
                Uri uri = Uri.parse(options.getString("uri"));
                String mimeType = options.optString("mimeType");
                JSONArray extras = options.optJSONArray("extras");
                ArrayList<String> packageNames = new ArrayList<>();
                // A packageNames array takes precedence. The single packageName key is consulted
                // only when the array is absent or empty, and an empty name is not added, which
                // leaves the intent without a package restriction.
                JSONArray pNames = options.optJSONArray("packageNames");
                if (pNames != null) {
                    for (int i = 0; i < pNames.length(); i++) {
                        packageNames.add(pNames.optString(i));
                    }
                }
                if (packageNames.isEmpty()) {
                    String name = options.optString("packageName");
                    if (!name.isEmpty()) {
                        packageNames.add(name);
                    }
                }
                // Plain file URIs are turned into content URIs through the app's FileProvider so
                // the receiving app can read them under the granted permission. If the path lies
                // outside the provider's configured roots, getUriForFile throws, and the original
                // file URI is used unchanged.
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    // The MIME type is guessed from the extension only when the call gave none.
                    // For example, a path ending in .pdf yields the type MimeTypeMap maps pdf to,
                    // while an unknown extension yields null, which is handled below.
                    if (mimeType.isEmpty()) {
                        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                        if (extension != null) {
                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        }
                    }
                    try {
                        Context context = plugin.getBridge().getActivity();
                        String path = uri.getPath();
                        uri = FileProvider.getUriForFile(context, "de.telvito.tislog.mobile.vehicleCheck.fileprovider", new File(path));
                    } catch (Exception ignored) {
                    }
                }
                Intent intent = new Intent("android.intent.action.VIEW");
                // NEW_TASK lets the target activity open in its own task, and the read grant lets
                // it open a content URI produced above.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A null type can come from the extension lookup and an empty one from the call;
                // in either case only the data is set and no type is forced on the intent.
                if (mimeType == null || mimeType.isEmpty()) {
                    intent.setData(uri);
                } else {
                    intent.setDataAndType(uri, mimeType);
                }
                if (extras != null) {
                    // Extras are converted by DevicePlugin.jsonArrayToBundle and stay on the same
                    // intent for every package attempt.
                    intent.putExtras(DevicePlugin.jsonArrayToBundle(extras));
                }
                if (!packageNames.isEmpty()) {
                    // Try each package in turn; fail only if none of them can handle the intent
                    for (String item : packageNames) {
                        try {
                            // The same intent is reused, so each attempt only swaps its target
                            // package. For example, with packages a and b where only b handles the
                            // VIEW action, a throws, b starts, and lastError is reset to null
                            // before the loop breaks.
                            intent.setPackage(item);
                            plugin.getBridge().getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            lastError = e;
                            continue;
                        }
                        lastError = null;
                        break;
                    }
                    // Reached only when every listed package threw ActivityNotFoundException; the
                    // last of those exceptions is rethrown unchanged.
                    if (lastError != null) {
                        throw lastError;
                    }
                } else {
                    // Without a package list the system picks the handler, and an
                    // ActivityNotFoundException propagates directly when there is none.
                    plugin.getBridge().getActivity().startActivity(intent);
                }
                call.resolve();
            }
            case 2 -> {
                // The level is in thousandths. A value of -1 hands control back to the system
                // setting, and 0 to 1000 map to a window brightness of 0.0 to 1.0, so 500 becomes
                // 0.5f. Any other value is rejected before the window changes.
                int level = call.getData().getInt("level");
                Window window = plugin.getBridge().getActivity().getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                if (level == -1) {
                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                } else if (level >= 0 && level <= 1000) {
                    lp.screenBrightness = level / 1000f;
                } else {
                    throw new PluginException("Invalid brightness level: " + level, "ILLEGAL_ARGUMENTS");
                }
                // The attributes object is edited in place but takes effect only once it is set
                // back on the window. The change applies to this activity's window, not to the
                // system brightness setting.
                window.setAttributes(lp);
                call.resolve();
            }
            case 3 -> {
                String pkg = call.getData().getString("packageName");
                final ActivityManager am = (ActivityManager) plugin.getBridge().getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                // killBackgroundProcesses ends only those processes of the named package that the
                // system treats as background, and it needs the kill-background-processes
                // permission. It returns nothing, so the call resolves whether or not anything was
                // killed.
                am.killBackgroundProcesses(pkg);
                call.resolve();
            }
            case 4 -> {
                // Each supported type maps to one settings action. An absent type reads as an
                // empty string and, like any unknown value, is rejected with ILLEGAL_ARGUMENTS.
                String item = call.getData().optString("type");
                Intent intent;
                if ("general".equals(item)) {
                    intent = new Intent("android.settings.SETTINGS");
                } else if ("sound".equals(item)) {
                    intent = new Intent("android.settings.SOUND_SETTINGS");
                } else if ("dataRoaming".equals(item)) {
                    intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
                } else if ("display".equals(item)) {
                    intent = new Intent("android.settings.DISPLAY_SETTINGS");
                } else if ("print".equals(item)) {
                    intent = new Intent("android.settings.ACTION_PRINT_SETTINGS");
                } else if ("date".equals(item)) {
                    intent = new Intent("android.settings.DATE_SETTINGS");
                } else if ("deviceInfo".equals(item)) {
                    intent = new Intent("android.settings.DEVICE_INFO_SETTINGS");
                } else if ("wifi".equals(item)) {
                    intent = new Intent("android.settings.WIFI_SETTINGS");
                } else if ("bluetooth".equals(item)) {
                    intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
                } else if ("accessibility".equals(item)) {
                    intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
                } else if ("applicationDetails".equals(item)) {
                    intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    // The application details screen needs a package URI, and here it always
                    // targets this app's own package rather than one supplied by the caller.
                    Uri uri = Uri.fromParts("package", plugin.getBridge().getActivity().getPackageName(), null);
                    intent.setData(uri);
                } else {
                    throw new PluginException("Unsupported type: " + item, "ILLEGAL_ARGUMENTS");
                }
                // If the device offers no activity for the chosen settings action, startActivity
                // throws ActivityNotFoundException, which propagates out of execute.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                plugin.getBridge().getActivity().startActivity(intent);
                call.resolve();
            }
            case 5 -> {
                // Opens a fixed pairing activity in a fixed external package. The explicit class
                // name decides the target, and REORDER_TO_FRONT brings an existing instance
                // forward instead of stacking a new one.
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                intent.setPackage("de.proglove.connect");
                intent.setClassName("de.proglove.connect", "de.proglove.coreui.activities.PairingActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                plugin.getBridge().getActivity().startActivity(intent);
                call.resolve();
            }
            case 6 -> {
                // The integer is passed to setRequestedOrientation unchecked, so callers must send
                // one of the ActivityInfo screen-orientation constants.
                int orientation = call.getData().getInt("orientation");
                plugin.getBridge().getActivity().setRequestedOrientation(orientation);
                call.resolve();
            }
            case 7 -> {
                // Keep-screen-on is a window flag. It holds only while this activity's window is
                // showing and is undone by clearing the same flag.
                boolean enable = call.getData().getBoolean("enabled");
                if (enable) {
                    plugin.getBridge().getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    plugin.getBridge().getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                call.resolve();
            }
            case 8 -> {
                // Only the path component of the given URI is used, so both file URIs and bare
                // paths work. The file must lie under a FileProvider root, or getUriForFile
                // throws.
                String path = Uri.parse(call.getData().getString("uri")).getPath();
                File file = new File(path);
                Uri uri = FileProvider.getUriForFile(plugin.getBridge().getActivity(), "de.telvito.tislog.mobile.vehicleCheck.fileprovider", file);
                Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
                intent.setData(uri);
                // setFlags replaces any existing flags with exactly these two, and the read grant
                // lets the installer open the content URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
                // The call is not resolved here. The plugin keeps it and finishes it in
                // installPackageCallback after the installer activity returns.
                plugin.startActivityForResult(call, intent, "installPackageCallback");
            }
            case 9 -> {
                final JSONObject params = call.getData();
                String urlStr = params.optString("url");
                // An empty url leaves the URI null, so the browser is started without data and
                // receives only the extras below.
                Uri uri = !urlStr.isEmpty() ? Uri.parse(urlStr) : null;
                // Defaults come from BrowserApiConfig, and each is replaced, never merged, when
                // the call supplies the matching array.
                List<String> whitelist = BrowserApiConfig.pending;
                List<String> preferredNetworks = BrowserApiConfig.history;
                int downloadMode = BrowserApiConfig.open;
                int keyboardPosition = 3;
                String profileName = params.optString("profileName");
                if (profileName.isEmpty()) {
                    profileName = "";
                }
                String title = params.optString("title", "");
                if (title.isEmpty()) {
                    title = "";
                }
                // Whitelist entries are copied one by one, empty ones included, whereas
                // preferredNetworks below skips empty entries.
                JSONArray _whitelist = params.optJSONArray("whitelist");
                if (_whitelist != null) {
                    whitelist = new ArrayList<>();
                    for (int i = 0; i < _whitelist.length(); i++) {
                        whitelist.add(_whitelist.optString(i, ""));
                    }
                }
                boolean acceptInvalidCertificates;
                // Each optional flag has a fixed default, used both when the key is absent and
                // when its value is not a boolean. The defaults are: invalid certificates
                // rejected, caching on, fullscreen off, progress bar on and keyboard button off.
                if (params.has("acceptInvalidCertificates")) {
                    acceptInvalidCertificates = params.optBoolean("acceptInvalidCertificates", false);
                } else {
                    acceptInvalidCertificates = false;
                }
                boolean cachingEnabled;
                if (params.has("cachingEnabled")) {
                    cachingEnabled = params.optBoolean("cachingEnabled", true);
                } else {
                    cachingEnabled = true;
                }
                JSONArray _preferredNetworks = params.optJSONArray("preferredNetworks");
                if (_preferredNetworks != null) {
                    preferredNetworks = new ArrayList<>();
                    for (int i = 0; i < _preferredNetworks.length(); i++) {
                        String network = _preferredNetworks.optString(i, "");
                        if (!network.isEmpty()) {
                            preferredNetworks.add(network);
                        }
                    }
                }
                // Known names map to numeric modes 1 to 4, which downloadModeName turns back into
                // text for the extra. An unknown or empty name keeps the default from
                // BrowserApiConfig.open.
                String _downloadMode = params.optString("downloadMode", "");
                if (!_downloadMode.isEmpty()) {
                    if ("disable".equals(_downloadMode)) {
                        downloadMode = 1;
                    } else if ("save".equals(_downloadMode)) {
                        downloadMode = 2;
                    } else if ("save_open".equals(_downloadMode)) {
                        downloadMode = 4;
                    } else if ("open".equals(_downloadMode)) {
                        downloadMode = 3;
                    }
                }
                boolean fullscreen = false;
                if (params.has("fullscreen")) {
                    fullscreen = params.optBoolean("fullscreen", false);
                }
                // Unlike the boolean options, a refreshInterval that is present must be numeric,
                // because getInt throws and aborts the whole launch. An absent value means 0.
                int refreshInterval = params.has("refreshInterval") ? params.getInt("refreshInterval") : 0;
                boolean progressBar = true;
                if (params.has("progressBar")) {
                    progressBar = params.optBoolean("progressBar", true);
                }
                boolean keyboardButton = false;
                if (params.has("keyboardButton")) {
                    keyboardButton = params.optBoolean("keyboardButton", false);
                }
                // Position codes 1, 2 and 3 correspond to left, center and right and are sent as
                // text via buttonPositionName. The default 3 is the same as right, and unknown
                // names keep it.
                String keyboardButtonLabelPosition = params.optString("keyboardButtonPosition", "");
                if (!keyboardButtonLabelPosition.isEmpty()) {
                    if ("left".equals(keyboardButtonLabelPosition)) {
                        keyboardPosition = 1;
                    } else if ("center".equals(keyboardButtonLabelPosition)) {
                        keyboardPosition = 2;
                    } else if ("right".equals(keyboardButtonLabelPosition)) {
                        keyboardPosition = 3;
                    }
                }
                // Sent as -1 when absent; a present value that is not numeric throws from getInt.
                int orientation = -1;
                if (params.has("orientation")) {
                    orientation = params.getInt("orientation");
                }
                JSONArray _toolbar = params.optJSONArray("toolbar");
                // Bit mask: 1 title, 2 close, 4 refresh, 8 back, 16 forward
                int toolbar = 31;
                if (_toolbar != null) {
                    // An empty array keeps all five buttons (31), while a non-empty one starts
                    // from 0 and sets only the listed bits, so title and back give 1|8 = 9. The
                    // entry none clears the mask, later entries still add bits back, and unknown
                    // entries are ignored.
                    toolbar = _toolbar.length() >= 1 ? 0 : toolbar;
                    for (int i = 0; i < _toolbar.length(); i++) {
                        final String item = _toolbar.optString(i, "");
                        if ("title".equals(item)) {
                            toolbar |= 1;
                        } else if ("close".equals(item)) {
                            toolbar|=2;
                        } else if ("refresh".equals(item)) {
                            toolbar|=4;
                        } else if ("back".equals(item)) {
                            toolbar|=8;
                        } else if ("forward".equals(item)) {
                            toolbar|=16;
                        } else if ("none".equals(item)) {
                            toolbar = 0;
                        }
                    }
                }
                // Colour defaults are ARGB ints. Each colour string goes through Color.parseColor,
                // which accepts #RRGGBB, #AARRGGBB and a set of colour names, and an unparsable
                // value falls back to the same default instead of failing the call.
                int toolbarBackgroundColor = 0xFF0068AE;
                int toolbarForegroundColor = Color.WHITE;
                JSONObject _colors = params.optJSONObject("colors");
                int progressBarColor = 0xFF192951;
                int keyboardButtonColor = 0xFF0068AE;
                if (_colors != null) {
                    String backgroundColorStr = _colors.optString("toolbarBackground", "");
                    if (!backgroundColorStr.isEmpty()) {
                        try {
                            toolbarBackgroundColor = Color.parseColor(backgroundColorStr);
                        } catch (Exception e) {
                            toolbarBackgroundColor = 0xFF0068AE;
                        }
                    }
                    String fontColorStr = _colors.optString("toolbarForeground", "");
                    if (!fontColorStr.isEmpty()) {
                        try {
                            toolbarForegroundColor = Color.parseColor(fontColorStr);
                        } catch (Exception e) {
                            toolbarForegroundColor = Color.WHITE;
                        }
                    }
                    // fontColorStr is reused for the progress bar and keyboard button colours;
                    // only the key being read changes.
                    fontColorStr = _colors.optString("progressBar", "");
                    if (!fontColorStr.isEmpty()) {
                        try {
                            progressBarColor = Color.parseColor(fontColorStr);
                        } catch (Exception e) {
                            progressBarColor = 0xFF192951;
                        }
                    }
                    fontColorStr = _colors.optString("keyboardButton", "");
                    if (!fontColorStr.isEmpty()) {
                        try {
                            keyboardButtonColor = Color.parseColor(fontColorStr);
                        } catch (Exception e) {
                            keyboardButtonColor = 0xFF0068AE;
                        }
                    }
                }
                // Scanner defaults are enabled, picklist mode off, and empty prefix and suffix. A
                // picklistModeEnabled value that is present but not a boolean reads as true.
                JSONObject _scanner = params.optJSONObject("scanner");
                boolean scannerEnabled = true;
                boolean scannerPicklistModeEnabled = false;
                String scanPrefix = "";
                String scanSuffix = "";
                if (_scanner != null) {
                    if (_scanner.has("enabled")) {
                        scannerEnabled = _scanner.optBoolean("enabled", true);
                    }
                    if (_scanner.has("picklistModeEnabled")) {
                        scannerPicklistModeEnabled = _scanner.optBoolean("picklistModeEnabled", true);
                    }
                    scanPrefix = _scanner.optString("prefix", "");
                    if (scanPrefix.isEmpty()) {
                        scanPrefix = "";
                    }
                    scanSuffix = _scanner.optString("suffix", "");
                    if (scanSuffix.isEmpty()) {
                        scanSuffix = "";
                    }
                }
                // Script strings are passed on as extras unchanged, and missing keys give empty
                // strings.
                JSONObject _scripts = params.optJSONObject("scripts");
                String scriptGeneral = "";
                String scriptOnPageFinished = "";
                if (_scripts != null) {
                    scriptGeneral = _scripts.optString("general", "");
                    if (scriptGeneral.isEmpty()) {
                        scriptGeneral = "";
                    }
                    scriptOnPageFinished = _scripts.optString("onPageFinished", "");
                    if (scriptOnPageFinished.isEmpty()) {
                        scriptOnPageFinished = "";
                    }
                }
                // All settings travel as intent extras to one fixed browser package. If that
                // package is not installed, startActivity throws ActivityNotFoundException and the
                // call stays unresolved.
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                intent.setPackage("de.telvito.tislog.mobile.browser");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("de.telvito.tislog.mobile.browser.extra.PROFILE_NAME", profileName);
                intent.putExtra("orientation", orientation);
                intent.putExtra("toolbar", toolbar);
                intent.putExtra("toolbarBackgroundColor", toolbarBackgroundColor);
                intent.putExtra("toolbarForegroundColor", toolbarForegroundColor);
                intent.putExtra("progressBar", progressBar);
                intent.putExtra("progressBarColor", progressBarColor);
                intent.putExtra("keyboardButton", keyboardButton);
                intent.putExtra("keyboardButtonPosition", AppHelpers.buttonPositionName(keyboardPosition));
                intent.putExtra("keyboardButtonColor", keyboardButtonColor);
                intent.putExtra("fullscreen", fullscreen);
                intent.putExtra("refreshInterval", refreshInterval);
                intent.putExtra("title", title);
                // putStringArrayListExtra needs an ArrayList, and the defaults are typed only as
                // List, so both lists are copied into new ArrayLists.
                intent.putStringArrayListExtra("whitelist", new ArrayList<>(whitelist));
                intent.putExtra("acceptInvalidCertificates", acceptInvalidCertificates);
                intent.putExtra("cachingEnabled", cachingEnabled);
                intent.putStringArrayListExtra("preferredNetworks", new ArrayList<>(preferredNetworks));
                intent.putExtra("downloadMode", AppHelpers.downloadModeName(downloadMode));
                intent.putExtra("scannerEnabled", scannerEnabled);
                intent.putExtra("scannerPicklistModeEnabled", scannerPicklistModeEnabled);
                intent.putExtra("scanPrefix", scanPrefix);
                intent.putExtra("scanSuffix", scanSuffix);
                intent.putExtra("scriptGeneral", scriptGeneral);
                intent.putExtra("scriptOnPageFinished", scriptOnPageFinished);
                plugin.getBridge().getActivity().startActivity(intent);
                call.resolve();
            }
            case 10 -> {
                boolean enabled = call.getData().getBoolean("enabled");
                // On devices flagged isSpecialDevice the WebView's layer type is left unchanged,
                // but the call still resolves successfully.
                if (!plugin.isSpecialDevice) {
                    plugin.getBridge().getWebView().setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
                }
                call.resolve();
            }
            case 11 -> {
                // Identity values come from the plugin's deviceIdentifier and are normalised so
                // the result never holds null strings. Codes below 1 or equal to 9999 become -1,
                // null strings become empty, and the unavailable-ID placeholder text becomes empty
                // too.
                int typeId = plugin.deviceIdentifier.modelCode;
                int manufacturerId = plugin.deviceIdentifier.vendorCode;
                String deviceDescription = plugin.deviceIdentifier.displayName;
                String uniqueId = plugin.deviceIdentifier.uniqueId;
                String alternativeUniqueDeviceNo = plugin.deviceIdentifier.fallbackId;
                String serialNo = plugin.deviceIdentifier.serialNumber;
                if (typeId < 1 || typeId == 9999) {
                    typeId = -1;
                }
                if (manufacturerId < 1 || manufacturerId == 9999) {
                    manufacturerId = -1;
                }
                if (deviceDescription == null) {
                    deviceDescription = "";
                }
                if (uniqueId == null || uniqueId.equals("<unique ID not available>")) {
                    uniqueId = "";
                }
                if (alternativeUniqueDeviceNo == null || alternativeUniqueDeviceNo.equals("<unique ID not available>")) {
                    alternativeUniqueDeviceNo = "";
                }
                if (serialNo == null) {
                    serialNo = "";
                }
                int sdkVersion = Build.VERSION.SDK_INT;
                // For example, release 13 on SDK 33 gives the text Android 13 (33).
                String osVersion = "Android " + plugin.deviceIdentifier.osRelease + " (" + sdkVersion + ")";
                plugin.getBridge().getActivity().getSharedPreferences("TLmEDeviceControlPlugin", Context.MODE_PRIVATE).getString("SavedUniqueDeviceId", "");
                // getMemoryInfo fills the object passed to it. Its totalMem is reported as
                // memorySize in bytes, and memoryClass is the per-app heap limit in megabytes.
                ActivityManager activityManager = (ActivityManager) plugin.getBridge().getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                String webViewPackageName = "";
                String webViewVersionName = "";
                // From API 26 WebView.getCurrentWebViewPackage is public. It can return null,
                // which leaves both names empty.
                if (sdkVersion >= Build.VERSION_CODES.O) {
                    PackageInfo webViewInfo = WebView.getCurrentWebViewPackage();
                    if (webViewInfo != null) {
                        webViewPackageName = webViewInfo.packageName;
                        webViewVersionName = webViewInfo.versionName;
                    }
                } else {
                    // Before API 26 the loaded WebView package is only reachable through the hidden factory
                    Class clazz = Class.forName("android.webkit.WebViewFactory");
                    Method method = clazz.getMethod("getLoadedPackageInfo");
                    PackageInfo webViewInfo = (PackageInfo) method.invoke(null);
                    if (webViewInfo != null) {
                        webViewPackageName = webViewInfo.packageName;
                        webViewVersionName = webViewInfo.versionName;
                    }
                }
                JSObject result = new JSObject();
                // Both uptimes use elapsedRealtime, which includes deep sleep, and integer
                // division truncates, so 90500 ms gives 90 seconds. secondsSinceCreation is
                // measured from the plugin's startElapsedTime.
                result.put("secondsSinceBoot", SystemClock.elapsedRealtime() / 1000L);
                result.put("secondsSinceCreation", (SystemClock.elapsedRealtime() - plugin.startElapsedTime) / 1000L);
                result.put("typeId", typeId);
                result.put("manufacturerId", manufacturerId);
                result.put("deviceDescription", deviceDescription);
                result.put("uniqueDeviceNo", uniqueId);
                result.put("alternativeUniqueDeviceNo", alternativeUniqueDeviceNo);
                result.put("serialNo", serialNo);
                result.put("cpuCores", Runtime.getRuntime().availableProcessors());
                // The identifier's resourceLimit is multiplied by 1000 as a long before being
                // reported.
                result.put("cpuFrequency", plugin.deviceIdentifier.resourceLimit * 1000L);
                result.put("memorySize", memoryInfo.totalMem);
                result.put("memoryClass", activityManager.getMemoryClass());
                // storageSize sums the total capacity, not the free space, of the system and data
                // partitions, each computed as block count times block size.
                String rootDir = Environment.getRootDirectory().getAbsolutePath();
                StatFs rootStatFs = new StatFs(rootDir);
                rootDir = Environment.getDataDirectory().getAbsolutePath();
                StatFs dataStatFs = new StatFs(rootDir);
                // BigInteger keeps the products from overflowing a long before the sum is
                // converted to a double for JSON. For example, 1,000,000 blocks of 4096 bytes give
                // 4,096,000,000.
                BigInteger storageSize = BigInteger.valueOf(rootStatFs.getBlockCountLong());
                storageSize = storageSize.multiply(BigInteger.valueOf(rootStatFs.getBlockSizeLong()));
                storageSize = storageSize.add(BigInteger.valueOf(dataStatFs.getBlockCountLong()).multiply(BigInteger.valueOf(dataStatFs.getBlockSizeLong())));
                result.put("storageSize", storageSize.doubleValue());
                result.put("osVersion", osVersion);
                result.put("osBuildNumber", plugin.deviceIdentifier.display);
                result.put("osKernelVersion", plugin.deviceIdentifier.kernelVersion);
                result.put("osSecurityPatch", plugin.deviceIdentifier.securityPatch);
                result.put("webViewPackageName", webViewPackageName);
                result.put("webViewVersionName", webViewVersionName);
                call.resolve(result);
            }
            case 12 -> {
                JSObject result = new JSObject();
                // The version is a constant string in the code, not read from the package manager.
                result.put("version", "11.08.00");
                call.resolve(result);
            }
            case 13 -> {
                JSObject options = call.getData();
                Intent intent = null;
                ArrayList<String> packageNames = new ArrayList<>();
                JSONArray pNames = options.optJSONArray("packageNames");
                if (pNames != null) {
                    for (int i = 0; i < pNames.length(); i++) {
                        packageNames.add(pNames.optString(i));
                    }
                }
                // Unlike case 1, the single packageName is added even when it is empty, so the
                // loop always has at least one entry to try.
                if (packageNames.isEmpty()) {
                    packageNames.add(options.optString("packageName"));
                }
                JSONArray extras = options.optJSONArray("extras");
                // The first package with a launch intent wins, and later ones are not checked.
                // getLaunchIntentForPackage returns null for packages that are not installed, not
                // visible to this app or without a launcher activity.
                for (String item : packageNames) {
                    intent = plugin.getBridge().getActivity().getPackageManager().getLaunchIntentForPackage(item);
                    if (intent != null) {
                        break;
                    }
                }
                if (intent == null) {
                    throw new PluginException("Package not found", "PACKAGE_NOT_FOUND");
                }
                // The launch intent comes from the package manager, so flags and extras are added
                // to it here. putExtras merges the extras into whatever the launch intent already
                // carries.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (extras != null) {
                    intent.putExtras(DevicePlugin.jsonArrayToBundle(extras));
                }
                plugin.getBridge().getActivity().startActivity(intent);
                call.resolve();
            }
            default -> {
                JSONObject options = call.getData();
                // The duration is required and in milliseconds. Every command id without its own
                // branch ends up here.
                int duration = options.getInt("duration");
                Vibrator vibrator = (Vibrator) plugin.getBridge().getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                // Devices without a vibrator fail with UNSUPPORTED instead of silently resolving.
                if (vibrator.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From API 26 a VibrationEffect carries the amplitude, and a missing
                        // amplitude is passed to VibrationCompat.oneShot as -1. Older versions
                        // receive only the duration, and the amplitude is never read.
                        int amplitude = options.optInt("amplitude", -1);
                        VibrationEffect effect = VibrationCompat.oneShot(amplitude, duration);
                        vibrator.vibrate(effect);
                    } else {
                        vibrator.vibrate(duration);
                    }
                    call.resolve();
                } else {
                    throw new PluginException("Device has no vibrator", "UNSUPPORTED");
                }
            }
        }
    }
}
