/*
 * Identifies the Android device the app runs on. It gathers build data, system properties, memory,
 * telephony and package-feature data into public fields, then maps manufacturer, brand and model
 * strings to numeric vendor and model codes and a readable display name. The constructor resolves
 * a Context and, when there is one, calls collectDeviceInfo. That method uses getSystemProperty
 * and isValidSerial to pick a serial, checkPhonePermission to decide whether telephony may be
 * queried, and readImei (which can fall back to queryOemValue) to fill the IMEI. Its steps read
 * back fields that earlier steps wrote, so their order matters: phoneType comes before vendorCode,
 * and vendorCode before the model table. The result is uniqueId: "MA", the model code, a
 * two-letter source tag and the source value.
 */
package de.telvito.tislog.mobile.tisdeviceidentifier;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds the collected device facts in public, mutable fields. The constructor fills them once;
 * collectDeviceInfo is public too and, when called again, rewrites the same fields and appends to
 * displayName before the model table may replace it.
 */
public final class DeviceIdentifier2 {
    /**
     * Passed to checkPhonePermission. When it is null, the permission check goes through context
     * instead of reflection on the activity. Because it is final, every call of collectDeviceInfo
     * checks against the activity given at construction.
     */
    public final Activity activity;
    /**
     * Used for every system service, resource and content resolver lookup in collectDeviceInfo. It
     * is the second constructor argument, or the first argument's application context when that is
     * null. collectDeviceInfo dereferences it without a null check.
     */
    public Context context;
    /**
     * Stays null when there is no context. collectDeviceInfo then leaves memoryInfo null, which
     * the memory-size test in one model branch checks for.
     */
    public ActivityManager activityManager;
    public ActivityManager.MemoryInfo memoryInfo;
    /**
     * Built at the end of collectDeviceInfo from "MA", the model code, a source tag (AI, IM or SN)
     * and the source value, e.g. "MA1006SN" followed by the serial. It is an empty string until
     * collectDeviceInfo runs.
     */
    public String uniqueId;
    /**
     * Starts empty and is first built by appending the brand or manufacturer and then the model.
     * Many model-table branches replace it outright, while branches that set only modelCode keep
     * the appended text.
     */
    public String displayName;
    public String osRelease;
    /**
     * ANDROID_ID from Settings.Secure. It feeds the AI form of uniqueId and every fallbackId. If
     * it is null, string concatenation inserts the text "null".
     */
    public String androidId;
    public String kernelVersion;
    /**
     * TelephonyManager phone type (0 none, 1 GSM, 2 CDMA), or -1 when the phone-state permission
     * is missing or no TelephonyManager exists. Model branches rewrite it, e.g. turning 2 into 1
     * or 1 into 0.
     */
    public int phoneType;
    /**
     * Numeric vendor code. It is 9999 when no manufacturer or brand rule matches, and it decides
     * which model-table branches can match.
     */
    public int vendorCode;
    /**
     * Numeric model code from the model table, 9999 when no branch matches. It supplies the digits
     * after "MA" in uniqueId.
     */
    public int modelCode;
    /**
     * Filled by readImei. It is null when telephony was not queried, phoneType is 0 or no value
     * was found. A null IMEI turns IMEI-based identification into the Android ID fallback.
     */
    public String imei;
    /**
     * Hardware serial, or the literal "unknown" when no source passed isValidSerial. Later steps
     * compare against that literal to detect a missing serial, so it must stay the marker.
     */
    public String serialNumber;
    /**
     * Read with "unknown" as default; getSystemProperty yields null instead when reflection fails.
     * In one model branch, any value other than "unknown" selects the cellular variant.
     */
    public String basebandVersion;
    /**
     * Read with "unknown" as default. The fallback heuristics use it as the serial for one
     * product, and for vendor code 9001 it is filled from serialNumber when the property gave
     * "unknown".
     */
    public String rilSerial;
    public String brand;
    public String board;
    public String device;
    public String display;
    public String fingerprint;
    public String manufacturer;
    public String model;
    public String product;
    public String securityPatch;
    /**
     * True when phoneType is 1 or the GSM feature flag is 1; a CDMA type alone does not set it.
     * Model branches change it together with phoneType, so the two stay consistent.
     */
    public boolean hasCellular;
    /**
     * Tri-state flag: 1 feature present, 0 absent, -1 when the package manager was unavailable or
     * the query threw.
     */
    public int hasTelephonyFeature;
    /**
     * Same tri-state as hasTelephonyFeature. It is forced to 0 whenever hasTelephonyFeature is 0.
     */
    public int hasGsmFeature;
    /**
     * Value parsed from CpuInfo.maxFrequency(). It is -1 when that returns null or when no context
     * was available to run collectDeviceInfo.
     */
    public long resourceLimit;
    /**
     * Identifier built only from the Android ID with the fixed model code 9999, e.g. "MA9999AI"
     * followed by the ID. It is empty until collectDeviceInfo runs.
     */
    public String fallbackId;

    static {
        "0123456789abcdef".toCharArray();
    }

    /**
     * Both parameters may be null. The second one becomes the context, and if it is null the first
     * argument's application context is used. The fields that collectDeviceInfo appends to, or
     * that act as defaults, are set first. With no context at all, uniqueId, displayName and
     * fallbackId stay empty and resourceLimit stays -1.
     */
    public DeviceIdentifier2(AppCompatActivity activity, AppCompatActivity applicationContext) {
        this.activityManager = null;
        this.resourceLimit = -1L;
        this.uniqueId = "";
        this.displayName = "";
        this.fallbackId = "";
        this.activity = activity;
        this.context = applicationContext;
        // The activity's application context is used only when no explicit context was given.
        if (this.context == null && activity != null) {
            this.context = activity.getApplicationContext();
        }

        String packageName;
        // The assignment inside the condition lets the log line include the package name only when
        // one is available.
        if (this.context != null && (packageName = this.context.getPackageName()) != null) {
            Log.v("TLmEDeviceIdentifier", "Constructor called (lib version 11.08.00) (running in package '" + packageName + "')");
        } else {
            Log.v("TLmEDeviceIdentifier", "Constructor called (lib version 11.08.00)");
        }

        // collectDeviceInfo needs a non-null context, so it runs only here. The activity manager
        // must be set first, because collectDeviceInfo reads memory information through it.
        if (this.context != null) {
            this.activityManager = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);
            this.collectDeviceInfo();
        }

    }

    /**
     * Rejects null, any string shorter than 5 characters, any string containing a newline,
     * carriage return or tab, and any string containing the error text tested last. For example,
     * "AB12" fails on length while "AB123" passes. It is applied to every serial candidate,
     * whether from system properties, Build or the RIL property.
     */
    public static boolean isValidSerial(String serial) {
        if (serial == null) {
            return false;
        } else if (serial.length() < 5) {
            return false;
        } else if (serial.indexOf('\n') >= 0) {
            return false;
        } else if (serial.indexOf('\r') >= 0) {
            return false;
        } else if (serial.indexOf('\t') >= 0) {
            return false;
        } else {
            return !serial.contains("uccomm: error -1");
        }
    }

    /**
     * Looks for the interface named wlan0, ignoring case, and formats its hardware address as
     * upper-case hex pairs joined by colons. It returns null when no such interface exists, when
     * the interface has no hardware address, or when any exception occurs.
     */
    public static String getWifiMacAddress() {
        try {
            // Collections.list copies the enumeration so that a for-each loop can be used. A null
            // enumeration throws inside it, and the catch below turns that into null.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = ni.getHardwareAddress();
                    if (macBytes == null) {
                        return null;
                    }

                    StringBuilder builder = new StringBuilder();

                    // With a Byte argument, %02X prints the unsigned value, so the byte -85
                    // becomes "AB" and not a sign-extended number. The bytes 0x1A, 0x2B, 0x3C,
                    // 0x4D, 0x5E, 0x6F give "1A:2B:3C:4D:5E:6F:" before the trailing colon is
                    // removed.
                    for (int index = 0; index < macBytes.length; index++) {
                        builder.append(String.format("%02X:", macBytes[index]));
                    }

                    // Drops the trailing colon. The guard keeps a zero-length hardware address
                    // from failing; in that case the result is an empty string, not null.
                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }

                    return builder.toString();
                }
            }
        } catch (Throwable e) {
            return null;
        }

        return null;
    }

    /**
     * Calls the hidden android.os.SystemProperties.get(String, String) through reflection and
     * passes defaultValue through to it. Any failure, such as the class or method being
     * unavailable, is logged and returns null rather than the default. Callers that compare the
     * result with "unknown" therefore also see null when reflection fails.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> klass = Class.forName("android.os.SystemProperties");
            Method method = klass.getMethod("get", String.class, String.class);
            // get is static, so reflection ignores the receiver passed to invoke.
            return (String)method.invoke(klass, key, defaultValue);
        } catch (Throwable e) {
            Log.e("TLmEDeviceIdentifier", "Exception reading system property '" + key + "' ('" + e.getMessage() + "')");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Queries a content provider URI and returns the string in the column named valueName. It
     * returns null when the URI is null, when the query gives no cursor or no rows, when a row has
     * no columns, or when no column matches. Exceptions while building the cursor are logged and
     * also give null.
     */
    public static String queryOemValue(Context context, String uriString, String valueName) {
        Cursor cursor;
        String value;

        try {
            Uri uri = Uri.parse(uriString);
            if (uri == null) {
                return null;
            }

            // Requests every column, with no selection, arguments or sort order.
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            // A missing or empty cursor is reported as having no access to the provider. Any
            // cursor is closed before returning.
            if (cursor == null || cursor.getCount() < 1) {
                if (cursor != null) {
                    cursor.close();
                }
                Log.e("TLmEDeviceIdentifier", "Error: This app ('" + context.getPackageName() + "') does not have access to call OEM service (URI '" + uriString + "').");
                return null;
            }

            // value starts as null, so a result set without the requested column returns null.
            value = null;
        } catch (Throwable e) {
            String errorMsg = "Error: exception '" + e.getMessage() + "'";
            e.printStackTrace();
            Log.e("TLmEDeviceIdentifier", errorMsg);
            return null;
        }

        // Every row is scanned. The break below only leaves the column loop, so a later row that
        // also has the column replaces the value, and the last matching row wins.
        while(cursor.moveToNext()) {
            // A row with zero columns is taken to mean that the URI does not exist on this device.
            if (cursor.getColumnCount() == 0) {
                Log.e("TLmEDeviceIdentifier", "Error: '" + uriString + "' does not exist on this device");
                cursor.close();
                return null;
            }

            // All columns are logged at verbose level until the match is found in the current row.
            for(int i = 0; i < cursor.getColumnCount(); ++i) {
                String columnName = cursor.getColumnName(i);
                Log.v("TLmEDeviceIdentifier", "column name (" + i + ") = '" + columnName + "'");

                try {
                    // The index is looked up from the name just read. For distinct names it equals
                    // i; if two columns share a name, the first one's index is returned.
                    int columnIndex = cursor.getColumnIndex(columnName);
                    if (columnIndex >= 0) {
                        String columnData = cursor.getString(columnIndex);
                        Log.v("TLmEDeviceIdentifier", "column data (" + i + ") = '" + columnData + "'");
                        // Column names are matched case-sensitively.
                        if (valueName.equals(columnName)) {
                            value = columnData;
                            break;
                        }
                    }
                } catch (Throwable e) {
                    // A failure reading one column is logged, and the scan continues with the next
                    // column.
                    Log.e("TLmEDeviceIdentifier", "Exception '" + e.getMessage() + "' reading data for column " + columnName);
                }
            }
        }

        // On the normal path the cursor is closed here, and the value from the last matching row,
        // or null, is returned.
        cursor.close();
        return value;
    }

    /**
     * Returns 1 when READ_PHONE_STATE is granted and 0 when it is not. It returns -1 when the
     * activity has no checkSelfPermission method, -2 for other errors on the activity path and -3
     * for errors on the context path. collectDeviceInfo only tells 1 apart from all other results.
     */
    public final int checkPhonePermission(Activity activity) {
        Integer resultValue;
        // With no activity, the check uses context directly. A null context there throws, which is
        // caught and gives -3.
        if (activity == null) {
            try {
                // Any value other than PERMISSION_GRANTED is treated as denied.
                resultValue = this.context.checkSelfPermission("android.permission.READ_PHONE_STATE");
                if (resultValue == PackageManager.PERMISSION_GRANTED) {
                    return 1;
                } else {
                    Log.w("TLmEDeviceIdentifier", "checkSelfPermissionProxy on M: permission denied for 'android.permission.READ_PHONE_STATE' (" + resultValue + ")");
                    return 0;
                }
            } catch (Throwable e) {
                Log.e("TLmEDeviceIdentifier", "checkSelfPermissionProxy on M: Exception '" + e.getMessage() + "'");
                e.printStackTrace();
                return -3;
            }
        } else {
            try {
                // Use reflection to check if method exists
                Method method = activity.getClass().getMethod("checkSelfPermission", new Class[]{String.class});
                // The reflective call returns a boxed Integer. The null check keeps a null result
                // from throwing during unboxing in the comparison, and a null result counts as
                // denied.
                resultValue = (Integer) method.invoke(activity, new Object[]{"android.permission.READ_PHONE_STATE"});
                if (resultValue != null && resultValue == PackageManager.PERMISSION_GRANTED) {
                    return 1;
                } else {
                    Log.w("TLmEDeviceIdentifier", "checkSelfPermissionProxy on M: permission denied for 'android.permission.READ_PHONE_STATE' (" + resultValue + ")");
                    return 0;
                }
            } catch (NoSuchMethodException e) {
                // Method not found
                Log.e("TLmEDeviceIdentifier", "'checkSelfPermissionProxy' - no such method checkSelfPermission");
                return -1;
            } catch (Throwable e) {
                Log.e("TLmEDeviceIdentifier", "checkSelfPermissionProxy: exception '" + e.getMessage() + "'");
                return -2;
            }
        }
    }

    /**
     * Fills the device fields in a fixed order. It reads build data and system properties, then
     * memory and CPU data, checks the permission and resolves the serial. Next come telephony and
     * the IMEI, package features, the display name, the vendor code and the model table. Fallback
     * heuristics follow, and uniqueId and fallbackId are built last. Later steps read fields
     * written by earlier ones, so the steps cannot be reordered freely. A non-null context is
     * required.
     */
    public final void collectDeviceInfo() {
        int phonePermissionCheckResult = 0;
        // Source of the unique ID: 0 = Android ID, 1 = IMEI, 2 = serial number, 3 = Wi-Fi MAC address,
        // -1 = not available, -2 = fall back to Android ID
        int identMethod = 0;
        // These Build values are copied into the public fields that the vendor and model tables
        // compare as plain strings later on.
        this.osRelease = Build.VERSION.RELEASE;
        this.board = Build.BOARD;
        String bootloader = Build.BOOTLOADER;
        this.brand = Build.BRAND;
        this.device = Build.DEVICE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BuildFields.socManufacturer();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BuildFields.socModel();
        }

        this.display = Build.DISPLAY;
        this.fingerprint = Build.FINGERPRINT;
        String tags = Build.TAGS;
        String hardware = Build.HARDWARE;
        String buildId = Build.ID;
        this.manufacturer = Build.MANUFACTURER;
        this.model = Build.MODEL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BuildFields.sku();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BuildFields.odmSku();
        }

        this.product = Build.PRODUCT;
        String type = Build.TYPE;
        long time = Build.TIME;
        List<String> abiList = Arrays.asList(Build.SUPPORTED_ABIS);
        if (abiList != null) {
            int abiCount = abiList.size();
            if (abiCount != 0) {
                for(int j = 0; j < abiCount; ++j) {
                    String abiName = abiList.get(j);
                }
            }
        }

        int apiLevel = Build.VERSION.SDK_INT;
        this.securityPatch = Build.VERSION.SECURITY_PATCH;

        String buildDate = getSystemProperty("ro.build.date", "unknown");
        String buildDescription = getSystemProperty("ro.build.description", "unknown");
        String buildVersion = getSystemProperty("ro.build.sw.version", "unknown");
        // Baseband and RIL serial are read with the literal "unknown" as default, the same literal
        // that later tests compare against.
        this.basebandVersion = getSystemProperty("gsm.version.baseband", "unknown");
        this.rilSerial = getSystemProperty("ril.serialnumber", "unknown");
        // memoryInfo is created only when an activity manager exists. Otherwise it stays null, and
        // the memory test in the model table is skipped.
        if (this.activityManager != null) {
            this.memoryInfo = new ActivityManager.MemoryInfo();
            this.activityManager.getMemoryInfo(this.memoryInfo);
        }

        int numberOfProcessors = Runtime.getRuntime().availableProcessors();
        this.resourceLimit = -1L;
        // resourceLimit starts at -1 and is replaced only by a non-null string from
        // CpuInfo.maxFrequency(). Long.parseLong throws NumberFormatException on non-numeric text,
        // and nothing in this method catches it.
        String strResourceLimit = CpuInfo.maxFrequency();
        if (strResourceLimit != null) {
            this.resourceLimit = Long.parseLong(strResourceLimit);
        }

        CpuInfo.probe();
        Point displaySize = new Point();
        WindowManager windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        defaultDisplay.getSize(displaySize);
        float xdpi = this.context.getResources().getDisplayMetrics().xdpi;
        int densityDpi = this.context.getResources().getConfiguration().densityDpi;
        // Taken from the JVM property os.version, which is null if the property is unset.
        this.kernelVersion = System.getProperty("os.version");
        String osArch = System.getProperty("os.arch");
        // Read before any identity logic, because fallbackId always uses it and uniqueId uses it
        // on the Android ID paths.
        this.androidId = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
        // The result is remapped below: 1 (granted) becomes 0, and every other result, including
        // the error codes -1 to -3, becomes -1. From then on, 0 means Build.getSerial and
        // telephony may be queried.
        phonePermissionCheckResult = this.checkPhonePermission(this.activity);
        Log.i("TLmEDeviceIdentifier", "Phone state permission check result is " + phonePermissionCheckResult);
        if (phonePermissionCheckResult != 1) {
            phonePermissionCheckResult = -1;
        } else {
            phonePermissionCheckResult = 0;
        }

        // imei and phoneType are reset so that a repeated call starts from "not known". phoneType
        // stays -1 when telephony is not queried.
        this.imei = null;
        this.phoneType = -1;
        String serialValue = null;
        String buildSerial = Build.SERIAL;
        // Serial sources are tried in order until one passes isValidSerial: the ro.serialno
        // property, then Build.SERIAL trimmed, then Build.getSerial() on API 26+ with permission.
        // A null or invalid property value becomes the literal "unknown", which each later step
        // tests before trying its own source.
        this.serialNumber = getSystemProperty("ro.serialno", "unknown");
        if (!isValidSerial(this.serialNumber)) {
            this.serialNumber = "unknown";
        }

        String trimmedSerial;
        if (this.serialNumber.equals("unknown")) {
            // Build.SERIAL is compared with "unknown" before it is trimmed, then trimmed and
            // validated. For example, "  AB123 " becomes "AB123" and is accepted.
            if (buildSerial != null && !buildSerial.equals("unknown")) {
                trimmedSerial = buildSerial.trim();
                if (isValidSerial(trimmedSerial)) {
                    this.serialNumber = trimmedSerial;
                }
            }
        }

        // Build.getSerial needs the phone-state permission, so it is attempted only when the
        // remapped result is 0. A SecurityException is logged, and the serial stays "unknown".
        if (this.serialNumber.equalsIgnoreCase("unknown")) {
            if (apiLevel >= Build.VERSION_CODES.O) {
                if (phonePermissionCheckResult == 0) {
                    try {
                        serialValue = Build.getSerial();
                        if (serialValue != null && !serialValue.equals("unknown")) {
                            trimmedSerial = serialValue.trim();
                            if (isValidSerial(trimmedSerial)) {
                                this.serialNumber = trimmedSerial;
                            }
                        }
                    } catch (SecurityException e) {
                        Log.w("TLmEDeviceIdentifier", "Security exception calling 'getSerial()': '" + e.getMessage() + "'");
                        e.printStackTrace();
                    } catch (Throwable e) {
                        Log.w("TLmEDeviceIdentifier", "Exception calling 'getSerial()': '" + e.getMessage() + "'");
                        e.printStackTrace();
                    }
                }
            }
        }

        // On API 29+, for one manufacturer string, a serial that is still missing is handed to an
        // OemInfoTask on a new thread together with this object. collectDeviceInfo does not wait
        // for that thread, so the uniqueId built at the end uses serialNumber as it is at that
        // moment. A failure to start the thread is ignored.
        if (this.serialNumber.equals("unknown")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this.manufacturer != null && this.manufacturer.equalsIgnoreCase("Zebra Technologies")) {
                try {
                    Thread serialThread = new Thread(new OemInfoTask(9, this));
                    serialThread.start();
                } catch (Throwable e) {
                }
            }
        }

        // Telephony is queried only with permission. Without it, phoneType stays -1 and imei stays
        // null.
        if (phonePermissionCheckResult == 0) {
            TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                this.phoneType = telephonyManager.getPhoneType();
                // Negative phone types are clamped to 0, so later tests only see 0 or higher.
                if (this.phoneType < 0) {
                    this.phoneType = 0;
                }

                // A zero phone type is overridden for six manufacturer, brand, model or product
                // pairs. Three pairs are forced to 1 unconditionally; the other three become 1
                // only if readImei finds an IMEI. For that second group readImei can run twice,
                // here and again below.
                if (this.phoneType == 0) {
                    if (this.manufacturer.equals("alps") && this.model.equals("Nautiz X2") || this.brand.equals("Advantech") && this.model.equals("ADVANTECH_TREK722") || this.manufacturer.equals("Intel") && this.product.equals("AIM8I-WWAN")) {
                        this.phoneType = 1;
                    } else if (this.brand.equals("Unitech") && this.model.equals("PA720") || this.manufacturer.equalsIgnoreCase("TomTom Telematics") && this.model.equalsIgnoreCase("PRO 8375") || this.manufacturer.equalsIgnoreCase("Zebra Technologies") && this.model.equalsIgnoreCase("ET5X")) {
                        this.readImei(telephonyManager);
                        if (this.imei != null) {
                            this.phoneType = 1;
                            Log.i("TLmEDeviceIdentifier", "Phone type changed to " + this.phoneType);
                        }
                    }
                }

                // Any non-zero phone type triggers the IMEI read. A zero type leaves imei null.
                if (this.phoneType != 0) {
                    this.readImei(telephonyManager);

                    String line1Number = null;
                    String deviceSoftwareVersion = null;

                    try {
                        deviceSoftwareVersion = telephonyManager.getDeviceSoftwareVersion();
                    } catch (Throwable e) {
                        Log.e("TLmEDeviceIdentifier", "'getDeviceSoftwareVersion' exception '" + e.getMessage() + "'");
                    }

                    try {
                        line1Number = telephonyManager.getLine1Number();
                    } catch (Throwable e) {
                        Log.e("TLmEDeviceIdentifier", "'getLine1Number' exception '" + e.getMessage() + "'");
                    }
                } else {
                    this.imei = null;
                }
            } else {
                // A missing TelephonyManager is handled like missing permission: phoneType -1 and
                // no IMEI.
                Log.e("TLmEDeviceIdentifier", "Failed to get Telephony service manager !!!");
                this.phoneType = -1;
                this.imei = null;
            }
        } else {
            this.phoneType = -1;
            this.imei = null;
        }

        // Both flags start at -1, so a missing package manager or a thrown exception stays
        // distinguishable from an absent feature (0).
        this.hasTelephonyFeature = -1;
        this.hasGsmFeature = -1;

        try {
            PackageManager packageManager = this.context.getPackageManager();
            if (packageManager != null) {
                // All feature queries share one try block. An exception leaves any flag not yet
                // assigned at -1, and only the telephony and GSM results are stored.
                this.hasTelephonyFeature = packageManager.hasSystemFeature("android.hardware.telephony") ? 1 : 0;
                boolean hasTelephonyDataFeature = packageManager.hasSystemFeature("android.hardware.telephony.data");
                this.hasGsmFeature = packageManager.hasSystemFeature("android.hardware.telephony.gsm") ? 1 : 0;
                boolean hasCdmaFeature = packageManager.hasSystemFeature("android.hardware.telephony.cdma");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    boolean hasTelephonyEuiccFeature = packageManager.hasSystemFeature("android.hardware.telephony.euicc");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        boolean hasTelephonyEuiccMepFeature = packageManager.hasSystemFeature("android.hardware.telephony.euicc.mep");
                    }
                }
            }
        } catch (Throwable e) {
        }

        // Without the telephony feature the GSM flag is forced to 0. This keeps hasCellular and
        // the IMEI fallback rule from relying on GSM alone.
        if (this.hasTelephonyFeature == 0) {
            this.hasGsmFeature = 0;
        }

        // Walk the release string up to the first and second '.'
        byte[] releaseBytes = this.osRelease.getBytes();
        int releaseLength = releaseBytes.length;
        int firstDot = 0;

        while(firstDot < releaseLength && releaseBytes[firstDot] != '.') {
            ++firstDot;
        }

        int secondDot;
        for(secondDot = firstDot + 1; secondDot < releaseLength && releaseBytes[secondDot] != '.'; ++secondDot) {
        }

        for(int position = secondDot + 1; position < releaseLength; ++position) {
            byte releaseByte = releaseBytes[position];
        }

        String sdCardPath = null;
        String dataPath = null;
        String downloadPath = null;

        try {
            File sdCardDir = Environment.getExternalStorageDirectory();
            if (sdCardDir != null) {
                sdCardPath = sdCardDir.getAbsolutePath();
            }
        } catch (Throwable e) {
        }

        try {
            dataPath = Environment.getDataDirectory().getAbsolutePath();
        } catch (Throwable e) {
        }

        try {
            downloadPath = Environment.getDownloadCacheDirectory().getAbsolutePath();
        } catch (Throwable e) {
        }

        try {
            downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        } catch (Throwable e) {
        }

        // vendorCode restarts at 9999. The display-name prefix is the brand, unless the brand is
        // "unknown", one of the two generic platform strings, or identical to the model. In that
        // case the manufacturer is used under similar rules, and otherwise "<unknown>". The prefix
        // is appended to displayName, which is empty on the first call. Example: brand "Acme" with
        // model "X1" gives "Acme X1".
        this.vendorCode = 9999;
        if (this.brand != null && !this.brand.equals("unknown") && !this.brand.equals("Android") && !this.brand.equals("Android-x86") && !this.brand.equals(this.model)) {
            this.displayName += this.brand + " ";
        } else if (this.manufacturer != null && !this.manufacturer.equals("unknown") && !this.manufacturer.equals("Android") && !this.manufacturer.equals("Android-x86")) {
            this.displayName += this.manufacturer + " ";
        } else {
            this.displayName += "<unknown> ";
        }

        // The model is appended directly after the trailing space left by the prefix, or
        // "<unknown>" is appended when the model is null or "unknown".
        if (this.model != null && !this.model.equals("unknown")) {
            this.displayName += this.model;
        } else {
            this.displayName += "<unknown>";
        }

        // First vendor lookup, by manufacturer string. The nested negated tests work like a flat
        // if/else chain in which each listed name sets its code; some names are matched exactly,
        // others ignoring case. An unmatched or "unknown" manufacturer leaves 9999.
        if (this.manufacturer != null && !this.manufacturer.equals("unknown")) {
            if (!this.manufacturer.equals("Motorola Solutions") && !this.manufacturer.equals("Zebra Technologies")) {
                if (!this.manufacturer.equals("Honeywell, Inc.") && !this.manufacturer.equals("Honeywell")) {
                    if (this.manufacturer.equals("Intermec")) {
                        this.vendorCode = 1200;
                    } else if (this.manufacturer.equals("PANASONIC")) {
                        this.vendorCode = 1300;
                    } else if (!this.manufacturer.equals("Unitech") && !this.manufacturer.equals("Unitech_Electronics")) {
                        if (this.manufacturer.equals("CASIO COMPUTER CO., LTD.")) {
                            this.vendorCode = 1904;
                        } else if (this.manufacturer.equals("POINTMOBILE")) {
                            this.vendorCode = 1905;
                        } else if (!this.manufacturer.equals("M3 Mobile") && !this.manufacturer.equals("M3Mobile")) {
                            if (this.manufacturer.equals("ARBOR")) {
                                this.vendorCode = 1902;
                            } else if (this.manufacturer.equalsIgnoreCase("CipherLab")) {
                                this.vendorCode = 1900;
                            } else if (this.manufacturer.equalsIgnoreCase("Datalogic")) {
                                this.vendorCode = 1906;
                            } else if (this.manufacturer.equalsIgnoreCase("FENDELIN") || this.manufacturer.equalsIgnoreCase("FENDELIN CORPORATION")) {
                                this.vendorCode = 1907;
                            } else if (this.manufacturer.equalsIgnoreCase("Bluebird")) {
                                this.vendorCode = 1908;
                            } else if (this.manufacturer.equalsIgnoreCase("Cat")) {
                                this.vendorCode = 1909;
                            } else if (this.manufacturer.equalsIgnoreCase("Urovo")) {
                                this.vendorCode = 1910;
                            } else if (!this.manufacturer.equalsIgnoreCase("Isafe") && !this.manufacturer.equals("isafemobile")) {
                                if (this.manufacturer.equals("Topicon")) {
                                    this.vendorCode = 1913;
                                } else if (this.manufacturer.equalsIgnoreCase("lenovo")) {
                                    this.vendorCode = 2230;
                                } else if (this.manufacturer.equalsIgnoreCase("motorola")) {
                                    this.vendorCode = 9000;
                                } else if (this.manufacturer.equalsIgnoreCase("Sony")) {
                                    this.vendorCode = 9003;
                                } else if (this.manufacturer.equalsIgnoreCase("Google")) {
                                    this.vendorCode = 8000;
                                } else if (this.manufacturer.equalsIgnoreCase("Samsung")) {
                                    this.vendorCode = 9001;
                                } else if (this.manufacturer.equals("HTC")) {
                                    this.vendorCode = 9002;
                                } else if (this.manufacturer.equalsIgnoreCase("Oneplus")) {
                                    this.vendorCode = 9006;
                                } else if (this.manufacturer.equalsIgnoreCase("WIKO")) {
                                    this.vendorCode = 9008;
                                } else if (this.manufacturer.equalsIgnoreCase("HUAWEI")) {
                                    this.vendorCode = 9007;
                                } else if (this.manufacturer.equalsIgnoreCase("HMD Global")) {
                                    this.vendorCode = 9005;
                                } else if (this.manufacturer.equalsIgnoreCase("Gigaset")) {
                                    this.vendorCode = 9010;
                                } else if (this.manufacturer.equalsIgnoreCase("OPPO")) {
                                    this.vendorCode = 9011;
                                } else if (this.manufacturer.equalsIgnoreCase("Xiaomi")) {
                                    this.vendorCode = 9012;
                                } else if (this.manufacturer.equalsIgnoreCase("TomTom Telematics") || this.manufacturer.equalsIgnoreCase("TomTom")) {
                                    this.vendorCode = 2200;
                                } else if (this.manufacturer.equalsIgnoreCase("RuggedPad")) {
                                    this.vendorCode = 2110;
                                } else if (this.manufacturer.equalsIgnoreCase("DLog GmbH")) {
                                    this.vendorCode = 2001;
                                } else if (this.manufacturer.equalsIgnoreCase("MiTAC")) {
                                    this.vendorCode = 2210;
                                }
                            } else {
                                this.vendorCode = 1911;
                            }
                        } else {
                            this.vendorCode = 1901;
                        }
                    } else {
                        this.vendorCode = 1903;
                    }
                } else {
                    this.vendorCode = 1100;
                }
            } else {
                this.vendorCode = 1000;
            }
        }

        // Second vendor lookup, by brand. It runs after the manufacturer lookup and overwrites
        // that result whenever a brand matches, so a device whose brand and manufacturer map to
        // different codes ends with the brand's code.
        if (this.brand != null && !this.brand.equals("unknown")) {
            if (this.brand.equals("MotorolaSolutionsInc.")) {
                this.vendorCode = 1000;
            } else if (this.brand.equalsIgnoreCase("Honeywell")) {
                this.vendorCode = 1100;
            } else if (this.brand.equalsIgnoreCase("Intermec")) {
                this.vendorCode = 1200;
            } else if (this.brand.equalsIgnoreCase("Handheld")) {
                this.vendorCode = 1400;
            } else if (this.brand.equalsIgnoreCase("panasonic")) {
                this.vendorCode = 1300;
            } else if (this.brand.equalsIgnoreCase("Unitech")) {
                this.vendorCode = 1903;
            } else if (this.brand.equalsIgnoreCase("CASIO")) {
                this.vendorCode = 1904;
            } else if (this.brand.equalsIgnoreCase("Advantech")) {
                this.vendorCode = 2000;
            } else if (this.brand.equalsIgnoreCase("RugGear")) {
                this.vendorCode = 2120;
            } else if (this.brand.equalsIgnoreCase("qti")) {
                this.vendorCode = 2130;
            } else if (this.brand.equalsIgnoreCase("google")) {
                // This brand sets its code only if the manufacturer lookup left 9999, so a
                // recognised manufacturer keeps its own code.
                if (this.vendorCode == 9999) {
                    this.vendorCode = 8000;
                }
            } else if (this.brand.equalsIgnoreCase("CipherLab")) {
                this.vendorCode = 1900;
            } else if (this.brand.equals("M3")) {
                this.vendorCode = 1901;
            } else if (this.brand.equalsIgnoreCase("FENDELIN")) {
                this.vendorCode = 1907;
            } else if (this.brand.equalsIgnoreCase("lenovo")) {
                this.vendorCode = 2230;
            } else if (this.brand.equalsIgnoreCase("motorola")) {
                this.vendorCode = 9000;
            } else if (this.brand.equalsIgnoreCase("Sony")) {
                this.vendorCode = 9003;
            } else if (this.brand.equalsIgnoreCase("Samsung")) {
                this.vendorCode = 9001;
            } else if (this.brand.equals("htc_wwe")) {
                this.vendorCode = 9002;
            } else if (this.brand.equalsIgnoreCase("Oneplus")) {
                this.vendorCode = 9006;
            } else if (this.brand.equalsIgnoreCase("Nokia")) {
                this.vendorCode = 9005;
            } else if (this.brand.equalsIgnoreCase("Android") && this.product.startsWith("sdk_google_phone_")) {
                this.vendorCode = 8000;
            }
        }

        // Computed before the model table, because several branches test it or reset it together
        // with phoneType.
        this.hasCellular = this.phoneType == 1 || this.hasGsmFeature == 1;
        if (this.vendorCode == 1000) {
            String patchVersion1 = getSystemProperty("persist.sys.cfe.patchver", "unknown");
            String patchVersion2 = getSystemProperty("ro.device.patch.version", "unknown");
        } else if (this.vendorCode == 9001 && this.rilSerial.equals("unknown") && this.serialNumber != null && !this.serialNumber.isEmpty()) {
            // For vendor code 9001, a RIL serial of "unknown" is replaced by the resolved serial
            // when that is non-empty; the resolved serial can itself be "unknown".
            this.rilSerial = this.serialNumber;
        }

        // Model table: one if/else chain keyed on vendorCode plus the model, or sometimes the
        // device, product, board or fingerprint. Each branch sets modelCode, usually displayName,
        // and identMethod. Only the first matching branch runs, so a startsWith test placed above
        // an exact test would absorb every model sharing its prefix.
        if (this.vendorCode == 1000 && this.model.equals("MC40N0")) {
            this.modelCode = 1000;
            this.displayName = "Zebra MC40N0";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("MC67NA")) {
            this.modelCode = 1001;
            this.displayName = "Zebra MC67NA";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC51")) {
            this.modelCode = 1006;
            this.displayName = "Zebra TC51";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC52")) {
            this.modelCode = 1016;
            this.displayName = "Zebra TC52";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC52X")) {
            this.modelCode = 1026;
            this.displayName = "Zebra TC52X";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equalsIgnoreCase("TC52AX")) {
            this.modelCode = 1036;
            this.displayName = "Zebra TC52AX";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC53")) {
            this.modelCode = 1037;
            this.displayName = "Zebra TC53";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC55")) {
            this.modelCode = 1002;
            this.displayName = "Zebra TC55";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC56")) {
            this.modelCode = 1007;
            this.displayName = "Zebra TC56";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC57")) {
            this.modelCode = 1017;
            this.displayName = "Zebra TC57";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC57X")) {
            this.modelCode = 1027;
            this.displayName = "Zebra TC57X";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC58")) {
            this.modelCode = 1038;
            this.displayName = "Zebra TC58";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC700H")) {
            this.modelCode = 1004;
            this.displayName = "Zebra TC70";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC70x")) {
            this.modelCode = 1008;
            this.displayName = "Zebra TC70X";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC72")) {
            this.modelCode = 1018;
            this.displayName = "Zebra TC72";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC73")) {
            this.modelCode = 1040;
            this.displayName = "Zebra TC73";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC75")) {
            this.modelCode = 1003;
            this.displayName = "Zebra TC75";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC75x")) {
            this.modelCode = 1009;
            this.displayName = "Zebra TC75X";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC77")) {
            this.modelCode = 1019;
            this.displayName = "Zebra TC77";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC78")) {
            this.modelCode = 1041;
            this.displayName = "Zebra TC78";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("ET5X")) {
            // A system property picks the variant here. One value gets its own model code and
            // name; any other value returned by getSystemProperty is placed after the vendor
            // prefix as it is.
            this.modelCode = 1050;
            identMethod = 2;
            String modelVariant = getSystemProperty("sys.product.model_variant", null);
            if (modelVariant != null && modelVariant.equals("ET55GE")) {
                this.modelCode = 1051;
                this.displayName = "Zebra ET55GE";
            } else {
                this.displayName = "Zebra " + modelVariant;
            }
        } else if (this.vendorCode == 1000 && this.model.startsWith("ET51")) {
            this.modelCode = 1052;
            identMethod = 2;
            this.displayName = "Zebra ET51";
        } else if (this.vendorCode == 1000 && this.model.startsWith("ET56")) {
            this.modelCode = 1053;
            identMethod = 2;
            this.displayName = "Zebra ET56";
        } else if (this.vendorCode == 1000 && this.model.startsWith("ET40")) {
            this.modelCode = 1054;
            identMethod = 2;
            this.displayName = "Zebra ET40";
        } else if (this.vendorCode == 1000 && this.model.startsWith("ET45")) {
            this.modelCode = 1055;
            identMethod = 2;
            this.displayName = "Zebra ET45";
        } else if (this.vendorCode == 1000 && this.model.startsWith("ET60")) {
            this.modelCode = 1056;
            identMethod = 2;
            this.displayName = "Zebra ET60";
        } else if (this.vendorCode == 1000 && this.model.startsWith("ET65")) {
            this.modelCode = 1057;
            identMethod = 2;
            this.displayName = "Zebra ET65";
        } else if (this.vendorCode == 1000 && this.model.startsWith("L10A")) {
            this.modelCode = 1080;
            identMethod = 2;
            this.displayName = "Zebra L10A";
        } else if (this.vendorCode == 1000 && this.model.equals("TC8000")) {
            this.modelCode = 1005;
            this.displayName = "Zebra TC8000";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC8300")) {
            this.modelCode = 1015;
            this.displayName = "Zebra TC8300";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC20")) {
            this.modelCode = 1010;
            this.displayName = "Zebra TC20";
            identMethod = 2;
            // The fingerprint is searched for the variant text. A match replaces the code and the
            // name set just above.
            if (this.fingerprint.contains("TC20K")) {
                this.modelCode = 1012;
                this.displayName = "Zebra TC20K";
            }
        } else if (this.vendorCode == 1000 && this.model.equals("TC21")) {
            this.modelCode = 1030;
            this.displayName = "Zebra TC21";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC22")) {
            this.modelCode = 1043;
            this.displayName = "Zebra TC22";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC25")) {
            this.modelCode = 1011;
            this.displayName = "Zebra TC25";
            identMethod = 2;
            if (this.fingerprint.contains("TC25K")) {
                this.modelCode = 1013;
                this.displayName = "Zebra TC25K";
            }
        } else if (this.vendorCode == 1000 && this.model.equals("TC26")) {
            this.modelCode = 1031;
            this.displayName = "Zebra TC26";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC27")) {
            this.modelCode = 1044;
            this.displayName = "Zebra TC27";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TC15")) {
            this.modelCode = 1039;
            this.displayName = "Zebra TC15";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("TN28")) {
            this.modelCode = 1042;
            this.displayName = "Zebra TN28";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("MC33")) {
            this.modelCode = 1014;
            this.displayName = "Zebra MC3300";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("MC93")) {
            this.modelCode = 1020;
            this.displayName = "Zebra MC9300";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equalsIgnoreCase("MC3300x")) {
            this.modelCode = 1025;
            this.displayName = "Zebra MC3300X";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equalsIgnoreCase("MC3300ax")) {
            this.modelCode = 1035;
            this.displayName = "Zebra MC3300AX";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equalsIgnoreCase("MC2200")) {
            this.modelCode = 1033;
            this.displayName = "Zebra MC2200";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equalsIgnoreCase("MC2700")) {
            this.modelCode = 1034;
            this.displayName = "Zebra MC2700";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("EC30")) {
            this.modelCode = 1021;
            this.displayName = "Zebra EC30";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("EC50")) {
            this.modelCode = 1070;
            this.displayName = "Zebra EC50";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("EC55")) {
            this.modelCode = 1071;
            this.displayName = "Zebra EC55";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("WT6000")) {
            this.modelCode = 1022;
            this.displayName = "Zebra WT6000";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("WT6300")) {
            this.modelCode = 1032;
            this.displayName = "Zebra WT6300";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("WS50")) {
            this.modelCode = 1060;
            this.displayName = "Zebra WS50";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equalsIgnoreCase("VC80x")) {
            this.modelCode = 1023;
            this.displayName = "Zebra VC80X";
            identMethod = 2;
        } else if (this.vendorCode == 1000 && this.model.equals("VC8300")) {
            this.modelCode = 1024;
            this.displayName = "Zebra VC8300";
            identMethod = 2;
        } else if (this.vendorCode == 1100 && this.model.equals("D7800AD")) {
            this.modelCode = 1100;
            this.displayName = "Honeywell Dolphin 7800";
            identMethod = 1;
        } else if (this.vendorCode == 1100 && this.model.equals("Dolphin 70e Black")) {
            this.modelCode = 1101;
            this.displayName = "Honeywell Dolphin 70e Black";
            identMethod = 2;
        } else if (this.vendorCode == 1100 && this.model.equals("CT50")) {
            this.modelCode = 1110;
            this.displayName = "Honeywell CT50";
            identMethod = 2;
        } else if (this.vendorCode == 1100 && this.model.equals("CT60")) {
            // For this group, the cellular variant needs both a non-zero phone type and the
            // telephony feature. Otherwise the Wi-Fi code is used, and a non-zero phoneType is
            // reset to 0 with hasCellular cleared, so the flags agree with the chosen variant.
            identMethod = 2;
            if (this.phoneType != 0 && this.hasTelephonyFeature == 1) {
                this.modelCode = 1112;
                this.displayName = "Honeywell CT60";
            } else {
                this.modelCode = 1114;
                this.displayName = "Honeywell CT60 (Wifi)";
                if (this.phoneType != 0) {
                    this.phoneType = 0;
                    Log.i("TLmEDeviceIdentifier", "Phone type changed to " + this.phoneType);
                    this.hasCellular = false;
                }
            }
        } else if (this.vendorCode == 1100 && this.model.equals("CT40")) {
            identMethod = 2;
            if (this.phoneType != 0 && this.hasTelephonyFeature == 1) {
                this.modelCode = 1115;
                this.displayName = "Honeywell CT40";
            } else {
                this.modelCode = 1116;
                this.displayName = "Honeywell CT40 (Wifi)";
                if (this.phoneType != 0) {
                    this.phoneType = 0;
                    Log.i("TLmEDeviceIdentifier", "Phone type changed to " + this.phoneType);
                    this.hasCellular = false;
                }
            }
        } else if (this.vendorCode == 1100 && this.model.equals("CT45")) {
            identMethod = 2;
            if (this.phoneType != 0 && this.hasTelephonyFeature == 1) {
                this.modelCode = 1133;
                this.displayName = "Honeywell CT45";
            } else {
                this.modelCode = 1134;
                this.displayName = "Honeywell CT45 (Wifi)";
                if (this.phoneType != 0) {
                    this.phoneType = 0;
                    Log.i("TLmEDeviceIdentifier", "Phone type changed to " + this.phoneType);
                    this.hasCellular = false;
                }
            }
        } else if (this.vendorCode == 1100 && this.model.equals("CT45P")) {
            identMethod = 2;
            if (this.phoneType != 0 && this.hasTelephonyFeature == 1) {
                this.modelCode = 1160;
                this.displayName = "Honeywell CT45XP";
            } else {
                this.modelCode = 1161;
                this.displayName = "Honeywell CT45XP (Wifi)";
                if (this.phoneType != 0) {
                    this.phoneType = 0;
                    Log.i("TLmEDeviceIdentifier", "Phone type changed to " + this.phoneType);
                    this.hasCellular = false;
                }
            }
        } else if (this.vendorCode == 1100 && this.model.equals("CT47")) {
            identMethod = 2;
            if (this.phoneType != 0 && this.hasTelephonyFeature == 1) {
                this.modelCode = 1164;
                this.displayName = "Honeywell CT47";
            } else {
                this.modelCode = 1165;
                this.displayName = "Honeywell CT47 (Wifi)";
                // Unlike its neighbours, this branch also resets when hasCellular is true with
                // phoneType 0, e.g. when only the GSM feature flag had set hasCellular.
                if (this.hasCellular || this.phoneType != 0) {
                    this.phoneType = 0;
                    Log.i("TLmEDeviceIdentifier", "Phone type changed to " + this.phoneType);
                    this.hasCellular = false;
                }
            }
        } else if (this.vendorCode == 1100 && this.model.equals("CT30P")) {
            identMethod = 2;
            if (this.phoneType != 0 && this.hasTelephonyFeature == 1) {
                this.modelCode = 1162;
                this.displayName = "Honeywell CT30XP";
            } else {
                this.modelCode = 1163;
                this.displayName = "Honeywell CT30XP (Wifi)";
                if (this.phoneType != 0) {
                    this.phoneType = 0;
                    Log.i("TLmEDeviceIdentifier", "Phone type changed to " + this.phoneType);
                    this.hasCellular = false;
                }
            }
        } else if (this.vendorCode == 1100 && this.model.equals("CN80")) {
            // Without a phone type, this branch switches to Android ID identification and leaves
            // modelCode and displayName as they were before the branch.
            identMethod = 2;
            if (this.phoneType != 0) {
                this.modelCode = 1117;
                this.displayName = "Honeywell CN80";
            } else {
                identMethod = 0;
            }
        } else if (this.vendorCode == 1100 && this.model.equals("CN85")) {
            identMethod = 2;
            if (this.phoneType != 0) {
                this.modelCode = 1130;
                this.displayName = "Honeywell CN85";
            } else {
                identMethod = 0;
            }
        } else if (this.vendorCode == 1100 && this.model.equals("CW45")) {
            this.modelCode = 1190;
            this.displayName = "Honeywell CW45";
            identMethod = 2;
        } else if (this.vendorCode == 1100 && this.model.equals("ScanPal EDA50")) {
            this.modelCode = 1120;
            this.displayName = "Honeywell ScanPal EDA50 (Wifi)";
            identMethod = 0;
            if (this.phoneType != 0) {
                this.modelCode = 1121;
                this.displayName = "Honeywell ScanPal EDA50 (3G)";
                identMethod = 1;
            }
        } else if (this.vendorCode == 1100 && this.model.equals("EDA50")) {
            this.modelCode = 1120;
            this.displayName = "Honeywell ScanPal EDA50 (Wifi)";
            identMethod = 0;
            if (this.phoneType != 0) {
                this.modelCode = 1121;
                this.displayName = "Honeywell ScanPal EDA50 (3G)";
                identMethod = 1;
            }
        } else if (this.vendorCode == 1100 && (this.model.equals("ScanPal EDA50K") || this.model.equals("EDA50K"))) {
            this.modelCode = 1122;
            this.displayName = "Honeywell ScanPal EDA50K";
            identMethod = 1;
        } else if (this.vendorCode == 1100 && this.model.equals("EDA51")) {
            identMethod = 2;
            if (this.phoneType != 0) {
                this.modelCode = 1126;
                this.displayName = "Honeywell ScanPal EDA51 (WWAN)";
            } else {
                this.modelCode = 1125;
                this.displayName = "Honeywell ScanPal EDA51 (Wifi)";
            }
        } else if (this.vendorCode == 1100 && this.model.equals("EDA52")) {
            identMethod = 2;
            if (this.phoneType != 0) {
                this.modelCode = 1136;
                this.displayName = "Honeywell ScanPal EDA52 (WWAN)";
            } else {
                this.modelCode = 1135;
                this.displayName = "Honeywell ScanPal EDA52 (Wifi)";
            }
        } else if (this.vendorCode == 1100 && this.model.equalsIgnoreCase("EDA5S")) {
            identMethod = 2;
            if (this.phoneType != 0) {
                this.modelCode = 1138;
                this.displayName = "Honeywell ScanPal EDA5S (WWAN)";
            } else {
                this.modelCode = 1137;
                this.displayName = "Honeywell ScanPal EDA5S (Wifi)";
            }
        } else if (this.vendorCode == 1100 && this.model.equals("EDA56")) {
            // Here the cellular case sets no model code and falls back to Android ID
            // identification, while the Wi-Fi case gets its code and name.
            identMethod = 2;
            if (this.phoneType != 0) {
                identMethod = 0;
            } else {
                this.modelCode = 1139;
                this.displayName = "Honeywell ScanPal EDA56 (Wifi)";
            }
        } else if (this.vendorCode == 1100 && this.model.equals("EDA57")) {
            identMethod = 2;
            if (this.phoneType != 0) {
                this.modelCode = 1166;
                this.displayName = "Honeywell ScanPal EDA57 (5G)";
            } else {
                identMethod = 0;
            }
        } else if (this.vendorCode == 1100 && this.model.equals("EDA51K")) {
            this.modelCode = 1131;
            this.displayName = "Honeywell ScanPal EDA51K";
            identMethod = 2;
        } else if (this.vendorCode == 1100 && this.model.equals("EDA61K")) {
            this.modelCode = 1132;
            this.displayName = "Honeywell ScanPal EDA61K";
            identMethod = 2;
        } else if (this.vendorCode == 1100 && (this.model.equals("ScanPal EDA60K") || this.model.equals("EDA60K"))) {
            this.modelCode = 1127;
            this.displayName = "Honeywell ScanPal EDA60K";
            identMethod = 1;
        } else if (this.vendorCode == 1100 && this.model.equals("EDA70")) {
            this.modelCode = 1123;
            this.displayName = "Honeywell ScanPal EDA70 (Wifi)";
            identMethod = 0;
            if (this.phoneType != 0) {
                this.modelCode = 1124;
                this.displayName = "Honeywell ScanPal EDA70 (4G)";
                identMethod = 1;
            }
        } else if (this.vendorCode == 1100 && this.model.startsWith("EDA71")) {
            identMethod = 2;
            if (this.phoneType != 0) {
                this.modelCode = 1129;
                this.displayName = "Honeywell ScanPal EDA71 (4G)";
            } else {
                this.modelCode = 1128;
                this.displayName = "Honeywell ScanPal EDA71 (Wifi)";
            }
        } else if (this.vendorCode == 1100 && this.model.startsWith("EDA10A")) {
            identMethod = 2;
            if (this.phoneType != 0) {
                this.modelCode = 1170;
                this.displayName = "Honeywell ScanPal EDA10A (WWAN)";
            } else {
                this.modelCode = 1169;
                this.displayName = "Honeywell ScanPal EDA10A (Wifi)";
            }
        } else if (this.vendorCode == 1100 && device.equals("CK75")) {
            this.modelCode = 1113;
            this.displayName = "Honeywell CK75";
            identMethod = 2;
        } else if (this.vendorCode == 1100 && this.model.equals("CK65")) {
            this.modelCode = 1118;
            this.displayName = "Honeywell CK65";
            identMethod = 2;
            // A GSM phone type is reset to 0 for this model and hasCellular is cleared.
            if (this.phoneType == 1) {
                this.phoneType = 0;
                Log.i("TLmEDeviceIdentifier", "Phone type changed to " + this.phoneType);
                this.hasCellular = false;
            }
        } else if (this.vendorCode == 1100 && (this.model.startsWith("RT10A") || this.model.startsWith("TA60A"))) {
            // Cellular versus Wi-Fi is decided from the baseband property. Any value other than
            // "unknown" selects the cellular code and lifts phoneType 0 to 1. "unknown" or null
            // selects the Wi-Fi code and drops phoneType 1 to 0.
            if (this.basebandVersion != null && !this.basebandVersion.equals("unknown")) {
                this.modelCode = 1141;
                this.displayName = "Honeywell RT10A";
                identMethod = 2;
                if (this.phoneType == 0) {
                    this.phoneType = 1;
                    Log.i("TLmEDeviceIdentifier", "Phone type changed to " + this.phoneType);
                    this.hasCellular = true;
                }
            } else {
                this.modelCode = 1140;
                this.displayName = "Honeywell RT10A (Wifi)";
                identMethod = 2;
                if (this.phoneType == 1) {
                    this.phoneType = 0;
                    Log.i("TLmEDeviceIdentifier", "Phone type changed to " + this.phoneType);
                    this.hasCellular = false;
                }
            }
        } else if (this.vendorCode == 1100 && this.model.startsWith("MT10")) {
            this.modelCode = 1142;
            this.displayName = "Honeywell MT10 (" + this.model + ")";
            identMethod = 2;
        } else if (this.vendorCode == 1100 && this.model.equals("VM1A")) {
            this.modelCode = 1150;
            this.displayName = "Honeywell VM1A";
            identMethod = 2;
        } else if (this.vendorCode == 1100 && this.model.equals("VM3A")) {
            this.modelCode = 1151;
            this.displayName = "Honeywell VM3A";
            identMethod = 2;
        } else if (this.vendorCode == 1200 && (this.model.equals("CN51") || this.model.equals("CN51 NCU"))) {
            this.modelCode = 1111;
            this.displayName = "Honeywell CN51";
            this.vendorCode = 1100;
            identMethod = 2;
        } else if (this.vendorCode == 1300 && this.model.equals("FZ-X1")) {
            this.modelCode = 1300;
            this.displayName = "Panasonic FZ-X1";
            identMethod = 0;
        } else if (this.vendorCode == 1300 && this.model.equals("FZ-N1")) {
            identMethod = 2;
            // The product prefix selects a sub-variant, and within it more than 3072 MiB of total
            // memory picks a further code. Example: totalMem 4294967296 bytes / 1048576 = 4096
            // MiB, which is above 3072, so the code is 1305; a null memoryInfo keeps 1304.
            if (this.product.startsWith("FZ_N1E")) {
                this.modelCode = 1304;
                this.displayName = "Panasonic FZ-N1E";
                if (this.memoryInfo != null && this.memoryInfo.totalMem / 1048576L > 3072L) {
                    this.modelCode = 1305;
                    this.displayName = "Panasonic FZ-N1mk3";
                }
            } else {
                this.modelCode = 1301;
                this.displayName = "Panasonic FZ-N1";
            }
        } else if (this.vendorCode == 1300 && this.model.equals("FZ-B2D")) {
            this.modelCode = 1302;
            this.displayName = "Panasonic FZ-B2";
            identMethod = 2;
        } else if (this.vendorCode == 1300 && this.model.equals("FZ-T1")) {
            this.modelCode = 1303;
            this.displayName = "Panasonic FZ-T1";
            identMethod = 2;
        } else if (this.vendorCode == 1300 && this.model.equals("FZ-L1")) {
            this.modelCode = 1380;
            this.displayName = "Panasonic FZ-L1";
            identMethod = 2;
        } else if (this.vendorCode == 1300 && this.model.equals("FZ-A3")) {
            this.modelCode = 1381;
            this.displayName = "Panasonic FZ-A3";
            identMethod = 2;
        } else if (this.vendorCode == 1300 && this.model.startsWith("FZ-S1")) {
            this.modelCode = 1382;
            this.displayName = "Panasonic FZ-S1";
            identMethod = 2;
        } else if (this.vendorCode == 1903 && this.model.equals("PA720")) {
            identMethod = 0;
            // The IMEI is used only for phone type 1. Other types keep Android ID identification
            // and the non-GSM code.
            if (this.phoneType == 1) {
                identMethod = 1;
                this.modelCode = 1932;
            } else {
                this.modelCode = 1933;
            }

            this.displayName = "Unitech PA720";
        } else if (this.vendorCode == 1903 && this.model.equals("WD100")) {
            this.modelCode = 1939;
            this.displayName = "Unitech WD100";
            identMethod = 2;
        } else if (this.vendorCode == 1904 && this.model.equals("IT-G400")) {
            this.modelCode = 1940;
            this.displayName = "Casio IT-G400";
            identMethod = 2;
        } else if (this.vendorCode == 1904 && this.model.equals("IT-G600")) {
            this.modelCode = 1942;
            this.displayName = "Casio IT-G600";
            identMethod = 2;
        } else if (this.vendorCode == 1904 && this.model.equals("IT-G650")) {
            this.modelCode = 1943;
            this.displayName = "Casio IT-G650";
            identMethod = 2;
        } else if (this.vendorCode == 1904 && this.model.equals("DT-X400")) {
            this.modelCode = 1941;
            this.displayName = "Casio DT-X400";
            identMethod = 2;
        } else if (this.vendorCode == 1904 && (this.model.equals("DT-X450") || this.model.equals("DT-X400/X450"))) {
            this.modelCode = 1944;
            this.displayName = "Casio DT-X450";
            identMethod = 2;
        } else if (this.vendorCode == 1900 && this.model.equals("CipherLab RS30")) {
            this.modelCode = 1900;
            this.displayName = "CipherLab RS30";
            identMethod = 2;
        } else if (this.vendorCode == 1900 && this.model.equals("RS31")) {
            this.modelCode = 1901;
            this.displayName = "CipherLab RS31";
            identMethod = 2;
        } else if (this.vendorCode == 1900 && this.model.equals("RS35")) {
            this.modelCode = 1906;
            this.displayName = "CipherLab RS35";
            identMethod = 2;
        } else if (this.vendorCode == 1900 && this.model.equals("RS36")) {
            this.modelCode = 1908;
            this.displayName = "CipherLab RS36";
            identMethod = 2;
        } else if (this.vendorCode == 1900 && this.model.equals("RS50")) {
            this.modelCode = 1902;
            this.displayName = "CipherLab RS50";
            identMethod = 2;
        } else if (this.vendorCode == 1900 && this.model.startsWith("RS51")) {
            this.modelCode = 1907;
            this.displayName = "CipherLab RS51";
            identMethod = 2;
        } else if (this.vendorCode == 1900 && this.model.equals("RK25")) {
            this.modelCode = 1903;
            this.displayName = "CipherLab RK25";
            identMethod = 2;
        } else if (this.vendorCode == 1900 && this.model.equals("RK95")) {
            this.modelCode = 1905;
            this.displayName = "CipherLab RK95";
            identMethod = 2;
        } else if (this.vendorCode == 1900 && this.model.equals("9700A")) {
            this.modelCode = 1904;
            this.displayName = "CipherLab 9700A";
            identMethod = 2;
        } else if (this.vendorCode == 1901 && this.model.equals("M3SM10")) {
            this.modelCode = 1910;
            this.displayName = "M3Mobile SM10";
            identMethod = 1;
        } else if (this.vendorCode == 1901 && this.model.equals("M3SM10_LTE")) {
            this.modelCode = 1911;
            this.displayName = "M3Mobile SM10 LTE";
            identMethod = 2;
        } else if (this.vendorCode == 1901 && this.model.equals("M3SM15N")) {
            this.modelCode = 1912;
            this.displayName = "M3Mobile SM15N";
            identMethod = 2;
        } else if (this.vendorCode == 1901 && this.model.equals("M3SM15X")) {
            this.modelCode = 1914;
            this.displayName = "M3Mobile SM15X";
            identMethod = 2;
        } else if (this.vendorCode == 1901 && this.model.equals("M3SM15W")) {
            this.modelCode = 1913;
            this.displayName = "M3Mobile SM15W";
            identMethod = 2;
        } else if (this.vendorCode == 1901 && this.model.equals("M3SM20X")) {
            this.modelCode = 1916;
            this.displayName = "M3Mobile SM20X";
            identMethod = 2;
        } else if (this.vendorCode == 1901 && this.model.equals("M3SM20W")) {
            this.modelCode = 1915;
            this.displayName = "M3Mobile SM20W";
            identMethod = 2;
        } else if (this.vendorCode == 1906 && this.model.equalsIgnoreCase("MEMOR 10")) {
            this.modelCode = 1960;
            identMethod = 2;
            // For this model, a CDMA phone type with a non-empty IMEI also counts as cellular, a
            // case the general hasCellular rule (type 1 or GSM feature) leaves false.
            if (!this.hasCellular && this.phoneType == 2 && this.imei != null && !this.imei.isEmpty()) {
                this.hasCellular = true;
            }
        } else if (this.vendorCode == 1906 && this.model.equalsIgnoreCase("Memor 11")) {
            this.modelCode = 1968;
            identMethod = 2;
        } else if (this.vendorCode == 1906 && this.model.equalsIgnoreCase("Memor 20")) {
            this.modelCode = 1964;
            identMethod = 2;
        } else if (this.vendorCode == 1906 && this.model.equalsIgnoreCase("Memor 1")) {
            this.modelCode = 1965;
            identMethod = 2;
        } else if (this.vendorCode == 1906 && this.model.equalsIgnoreCase("Memor K")) {
            this.modelCode = 1966;
            identMethod = 2;
        } else if (this.vendorCode == 1906 && this.model.equalsIgnoreCase("Skorpio X5")) {
            this.modelCode = 1967;
            identMethod = 2;
        } else if (this.vendorCode == 1906 && this.model.equalsIgnoreCase("Skorpio-X4")) {
            this.modelCode = 1961;
            identMethod = 2;
            if (this.phoneType == 1) {
                this.phoneType = 0;
                Log.i("TLmEDeviceIdentifier", "Phone type changed to " + this.phoneType);
                this.hasCellular = false;
            }
        } else if (this.vendorCode == 1906 && this.model.equalsIgnoreCase("Falcon-X4")) {
            this.modelCode = 1962;
            identMethod = 2;
        } else if (this.vendorCode == 1906 && this.model.equalsIgnoreCase("DL-Axist")) {
            this.modelCode = 1963;
            identMethod = 2;
        } else if (this.vendorCode == 1907 && this.model.equalsIgnoreCase("BTA700")) {
            this.modelCode = 1820;
            identMethod = 2;
        } else if (this.vendorCode == 1907 && this.model.equalsIgnoreCase("BTA500")) {
            this.modelCode = 1821;
            identMethod = 2;
        } else if (this.vendorCode == 1907 && this.model.equalsIgnoreCase("DX-A400")) {
            this.modelCode = 1822;
            identMethod = 2;
        } else if (this.vendorCode == 1907 && this.model.equalsIgnoreCase("DX-A600")) {
            this.modelCode = 1823;
            identMethod = 2;
        } else if (this.vendorCode == 1905 && this.model.equalsIgnoreCase("PM90")) {
            this.modelCode = 1800;
            identMethod = 2;
        } else if (this.vendorCode == 1905 && this.model.equalsIgnoreCase("PM75")) {
            this.modelCode = 1801;
            identMethod = 2;
        } else if (this.vendorCode == 1905 && this.model.equalsIgnoreCase("PM86")) {
            this.modelCode = 1802;
            identMethod = 2;
        } else if (this.vendorCode == 2200 && this.model.equalsIgnoreCase("PRO 8375")) {
            this.modelCode = 2200;
            this.displayName = "TomTom PRO 8375";
            identMethod = 2;
        } else if (this.vendorCode == 2200 && this.model.equalsIgnoreCase("TomTom Hub")) {
            this.modelCode = 2201;
            this.displayName = "TomTom Hub";
            identMethod = 2;
        } else if (this.vendorCode == 2110 && this.model.equalsIgnoreCase("RD81PTE")) {
            this.modelCode = 2110;
            this.displayName = "RuggedPad RD81PTE";
            identMethod = 2;
        } else if (this.vendorCode == 2120 && this.model.equalsIgnoreCase("RG910")) {
            this.modelCode = 2120;
            this.displayName = "RugGear RG910";
            identMethod = 2;
            // A CDMA type is rewritten to GSM and hasCellular is set, so these models count as
            // cellular in the flags read by callers.
            if (this.phoneType == 2) {
                this.phoneType = 1;
                Log.i("TLmEDeviceIdentifier", "Phone type changed to " + this.phoneType);
                this.hasCellular = true;
            }
        } else if (this.vendorCode == 2120 && this.model.equalsIgnoreCase("RG930i")) {
            this.modelCode = 2121;
            this.displayName = "RugGear RG930i";
            identMethod = 2;
            if (this.phoneType == 2) {
                this.phoneType = 1;
                Log.i("TLmEDeviceIdentifier", "Phone type changed to " + this.phoneType);
                this.hasCellular = true;
            }
        } else if (this.vendorCode == 2120 && this.model.equalsIgnoreCase("RG935")) {
            this.modelCode = 2122;
            this.displayName = "RugGear RG935";
            identMethod = 2;
            if (this.phoneType == 2) {
                this.phoneType = 1;
                Log.i("TLmEDeviceIdentifier", "Phone type changed to " + this.phoneType);
                this.hasCellular = true;
            }
        } else if (this.vendorCode == 1911 && this.model.equalsIgnoreCase("IS930")) {
            this.modelCode = 1410;
            this.displayName = "i.safe Mobile IS930.1";
            identMethod = 2;
            if (this.phoneType == 2) {
                this.phoneType = 1;
                Log.i("TLmEDeviceIdentifier", "Phone type changed to " + this.phoneType);
                this.hasCellular = true;
            }
        } else if (this.vendorCode == 2130 && this.model.equalsIgnoreCase("Device") && this.board.equals("msm8953")) {
            // Besides vendor code and model, the board string must match exactly for this branch.
            this.modelCode = 2130;
            this.displayName = "Qualcomm MSM8953 'Device'";
            identMethod = 2;
            if (this.phoneType == 2) {
                this.phoneType = 1;
                Log.i("TLmEDeviceIdentifier", "Phone type changed to " + this.phoneType);
                this.hasCellular = true;
            }
        } else if (this.vendorCode == 1913 && this.model.equalsIgnoreCase("Paceblade MDT-801")) {
            this.modelCode = 2140;
            this.displayName = "Paceblade MDT-801";
            identMethod = 2;
        } else if (this.manufacturer.equals("Amobile") && this.model.equals("GT-500")) {
            this.vendorCode = 1902;
            this.modelCode = 1921;
            this.displayName = "Arbor Gladius GT-500";
            identMethod = 2;
        } else if (this.manufacturer.equals("alps") && this.model.equals("Nautiz X2")) {
            this.vendorCode = 1400;
            this.modelCode = 1400;
            this.displayName = "Handheld Nautiz X2";
            identMethod = 1;
        } else if (this.vendorCode == 1908 && this.model.equals("EF501R")) {
            this.modelCode = 1980;
            this.displayName = "Bluebird EF501R";
            identMethod = 2;
        } else if (this.vendorCode == 1909 && this.model.equals("S62 Pro")) {
            this.modelCode = 1990;
            this.displayName = "Cat S62 Pro";
            identMethod = 2;
        } else if (this.vendorCode == 1909 && this.model.equals("S42")) {
            this.modelCode = 1991;
            this.displayName = "Cat S42";
            identMethod = 2;
        } else if (this.vendorCode == 1909 && this.model.equals("S52")) {
            this.modelCode = 1993;
            this.displayName = "Cat S52";
            identMethod = 2;
        } else if (this.vendorCode == 1909 && this.model.equals("S53")) {
            this.modelCode = 1992;
            this.displayName = "Cat S53";
            identMethod = 2;
        } else if (this.vendorCode == 1909 && this.model.equals("S22 FLIP")) {
            this.modelCode = 1994;
            this.displayName = "Cat S22 FLIP";
            identMethod = 2;
        } else if (this.vendorCode == 1909 && this.model.equals("S62")) {
            this.modelCode = 1995;
            this.displayName = "Cat S62";
            identMethod = 2;
        } else if (this.vendorCode == 1909 && this.model.equals("S75")) {
            this.modelCode = 1996;
            this.displayName = "Cat S75";
            identMethod = 2;
        } else if (this.vendorCode == 1400 && this.model.equals("Algiz RT7")) {
            this.modelCode = 1401;
            this.displayName = "Handheld Algiz RT7";
            identMethod = 2;
            // For this model, a dedicated system property supplies the serial and replaces the one
            // resolved earlier, but only when it passes isValidSerial.
            String serialNumberHw = getSystemProperty("ro.device.unitserialno", "unknown");
            if (!serialNumberHw.equals("unknown") && isValidSerial(serialNumberHw)) {
                this.serialNumber = serialNumberHw;
            }
        } else if (this.vendorCode == 8000 && this.model.equals("Pixel 3")) {
            this.modelCode = 4001;
            this.displayName = "Google Pixel 3";
            identMethod = 2;
        } else if (this.vendorCode == 8000 && this.model.equals("Pixel 6a")) {
            this.modelCode = 4002;
            this.displayName = "Google Pixel 6a";
            identMethod = 2;
        } else if (this.vendorCode == 8000 && (this.model.contains("AOSP") && this.model.contains("Emulator") || this.product.startsWith("sdk_") && this.product.endsWith("_x86") || this.product.endsWith("_x86_64") || this.product.endsWith("_x86_arm") || this.product.endsWith("_x86_arm64") || this.product.endsWith("_x86_armv7"))) {
            this.modelCode = 4099;
            this.displayName = "Google Emulated Device";
            identMethod = 2;
        } else if (this.vendorCode == 8000 && this.product.equals("tango")) {
            this.modelCode = 4000;
            this.displayName = "Google Project 'Tango'";
            identMethod = 2;
        } else if (this.vendorCode == 9001 && this.model.equals("SM-T360")) {
            this.modelCode = 3000;
            this.displayName = "Samsung Tab Active (SM-T360)";
            identMethod = 2;
        } else if (this.vendorCode == 9001 && this.model.equals("SM-T365")) {
            this.modelCode = 3001;
            this.displayName = "Samsung Tab Active (SM-T365)";
            identMethod = 2;
        } else if (this.vendorCode == 9001 && this.model.equals("SM-T390")) {
            this.modelCode = 3004;
            this.displayName = "Samsung Tab Active2 (SM-T390)";
            identMethod = 2;
        } else if (this.vendorCode == 9001 && (this.model.startsWith("SM-T395") || this.model.startsWith("SM-T397"))) {
            this.modelCode = 3005;
            this.displayName = "Samsung Tab Active2 (" + this.model + ")";
            identMethod = 2;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-T540")) {
            this.modelCode = 3006;
            this.displayName = "Samsung Tab Active Pro (" + this.model + ")";
            identMethod = 2;
        } else if (this.vendorCode == 9001 && (this.model.startsWith("SM-T545") || this.model.startsWith("SM-T547"))) {
            this.modelCode = 3007;
            this.displayName = "Samsung Tab Active Pro (" + this.model + ")";
            identMethod = 2;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-T570")) {
            this.modelCode = 3010;
            this.displayName = "Samsung Tab Active3 (" + this.model + ")";
            identMethod = 2;
        } else if (this.vendorCode == 9001 && (this.model.startsWith("SM-T575") || this.model.startsWith("SM-T577"))) {
            this.modelCode = 3011;
            this.displayName = "Samsung Tab Active3 (" + this.model + ")";
            identMethod = 2;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-T630")) {
            this.modelCode = 3014;
            this.displayName = "Samsung Tab Active3 (" + this.model + ")";
            identMethod = 2;
        } else if (this.vendorCode == 9001 && (this.model.startsWith("SM-T636") || this.model.startsWith("SM-T638"))) {
            this.modelCode = 3015;
            this.displayName = "Samsung Tab Active3 (" + this.model + ")";
            identMethod = 2;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-T820")) {
            this.modelCode = 3008;
            this.displayName = "Samsung Tab S3 Wifi (" + this.model + ")";
            identMethod = 2;
        } else if (this.vendorCode == 9001 && (this.model.startsWith("SM-T825") || this.model.startsWith("SM-T827"))) {
            this.modelCode = 3009;
            this.displayName = "Samsung Tab S3 LTE (" + this.model + ")";
            identMethod = 2;
        } else if (this.vendorCode == 9001 && this.model.equals("SM-T210")) {
            this.modelCode = 3002;
            identMethod = 2;
            this.rilSerial.equals("unknown");

            this.displayName = "Samsung Tab 3 7.0 (SM-T210)";
        } else if (this.vendorCode == 9001 && this.model.equals("SM-T211")) {
            this.modelCode = 3003;
            this.displayName = "Samsung Tab 3 7.0 (SM-T211)";
            identMethod = 2;
        } else if (this.vendorCode == 9001 && (this.model.startsWith("SM-T500") || this.model.startsWith("SM-T505") || this.model.startsWith("SM-T507"))) {
            this.modelCode = 3012;
            this.displayName = "Samsung Tab A7 (" + this.model + ")";
            identMethod = 2;
        } else if (this.vendorCode == 9001 && (this.model.startsWith("SM-T580") || this.model.startsWith("SM-T585") || this.model.startsWith("SM-T587"))) {
            this.modelCode = 3013;
            this.displayName = "Samsung Tab A10-2016 (" + this.model + ")";
            identMethod = 2;
        } else if (this.vendorCode == 9001 && this.model.equals("SM-G900F")) {
            this.modelCode = 9002;
            this.displayName = "Samsung Galaxy S5 (SM-G900F)";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-G388F")) {
            this.modelCode = 9004;
            this.displayName = "Samsung Galaxy Xcover 3 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-G389F")) {
            this.modelCode = 9006;
            this.displayName = "Samsung Galaxy Xcover 3 VE (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-G390F")) {
            this.modelCode = 9007;
            this.displayName = "Samsung Galaxy Xcover 4 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && device.equalsIgnoreCase("xcover4s")) {
            this.modelCode = 9009;
            if (this.model.startsWith("SM-G398FZKD")) {
                this.modelCode = 9010;
            }

            this.displayName = "Samsung Galaxy Xcover 4s (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-G525")) {
            this.modelCode = 9027;
            this.displayName = "Samsung Galaxy Xcover 5 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-G715F")) {
            this.modelCode = 9021;
            this.displayName = "Samsung Galaxy Xcover Pro (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-G736")) {
            this.modelCode = 9044;
            this.displayName = "Samsung Galaxy Xcover 6 Pro (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-G889F")) {
            this.modelCode = 9015;
            this.displayName = "Samsung Galaxy Xcover FieldPro (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-A320F")) {
            this.modelCode = 9011;
            this.displayName = "Samsung Galaxy A3-2017 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-J320F")) {
            this.modelCode = 9012;
            this.displayName = "Samsung Galaxy J3-2016 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-J330F")) {
            this.modelCode = 9013;
            this.displayName = "Samsung Galaxy J3-2017 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-A520")) {
            this.modelCode = 9038;
            this.displayName = "Samsung Galaxy A5-2017 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && (this.model.startsWith("SM-G920") || this.model.startsWith("SM-G925") || this.model.startsWith("SM-G928") || this.model.startsWith("SM-G890"))) {
            this.modelCode = 9014;
            this.displayName = "Samsung Galaxy S6 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && (this.model.startsWith("SM-G970") || this.model.startsWith("SM-G973") || this.model.startsWith("SM-G975") || this.model.startsWith("SM-G977") || this.model.startsWith("SM-G770"))) {
            this.modelCode = 9016;
            this.displayName = "Samsung Galaxy S10 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-A405")) {
            this.modelCode = 9025;
            this.displayName = "Samsung Galaxy A40 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-A415")) {
            this.modelCode = 9024;
            this.displayName = "Samsung Galaxy A41 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-A505")) {
            this.modelCode = 9026;
            this.displayName = "Samsung Galaxy A50 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-A515")) {
            this.modelCode = 9022;
            this.displayName = "Samsung Galaxy A51 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-A215")) {
            this.modelCode = 9028;
            this.displayName = "Samsung Galaxy A21 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-A217")) {
            this.modelCode = 9029;
            this.displayName = "Samsung Galaxy A21s (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-A12")) {
            this.modelCode = 9048;
            this.displayName = "Samsung Galaxy A12 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-A22")) {
            this.modelCode = 9033;
            this.displayName = "Samsung Galaxy A22 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-A32")) {
            this.modelCode = 9030;
            this.displayName = "Samsung Galaxy A32 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-A52")) {
            this.modelCode = 9031;
            this.displayName = "Samsung Galaxy A52 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && this.model.startsWith("SM-A72")) {
            this.modelCode = 9032;
            this.displayName = "Samsung Galaxy A72 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && (this.model.startsWith("SM-G980") || this.model.startsWith("SM-G981") || this.model.startsWith("SM-G985") || this.model.startsWith("SM-G986") || this.model.startsWith("SM-G888"))) {
            this.modelCode = 9020;
            this.displayName = "Samsung Galaxy S20 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && (this.model.startsWith("SM-G950") || this.model.startsWith("SM-G955") || this.model.startsWith("SM-G875") || this.model.startsWith("SM-G892"))) {
            this.modelCode = 9017;
            this.displayName = "Samsung Galaxy S8 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && (this.model.startsWith("SM-G960") || this.model.startsWith("SM-G965"))) {
            this.modelCode = 9018;
            this.displayName = "Samsung Galaxy S9 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9001 && (this.model.startsWith("SM-G930") || this.model.startsWith("SM-G935") || this.model.startsWith("SM-G891"))) {
            this.modelCode = 9019;
            this.displayName = "Samsung Galaxy S7 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9000 && this.model.equals("XT1068")) {
            this.modelCode = 9003;
            this.displayName = "Lenovo Motorola G2 (XT1068)";
            identMethod = 1;
        } else if (this.vendorCode == 9003 && (this.model.startsWith("J8210") || this.model.startsWith("J8270") || this.model.startsWith("J9210"))) {
            this.modelCode = 9023;
            this.displayName = "Sony Xperia 5 (" + this.model + ")";
            identMethod = 1;
        } else if (this.vendorCode == 9005 && this.model.equals("Nokia X10")) {
            // These branches use the model string itself as the display name.
            this.modelCode = 9034;
            this.displayName = this.model;
            identMethod = 2;
        } else if (this.vendorCode == 9005 && this.model.equals("Nokia X11")) {
            this.modelCode = 9041;
            this.displayName = this.model;
            identMethod = 2;
        } else if (this.vendorCode == 9005 && this.model.equals("Nokia X20")) {
            this.modelCode = 9035;
            this.displayName = this.model;
            identMethod = 2;
        } else if (this.vendorCode == 9005 && this.model.equals("Nokia X21")) {
            this.modelCode = 9042;
            this.displayName = this.model;
            identMethod = 2;
        } else if (this.vendorCode == 9005 && this.model.equals("Nokia X30 5G")) {
            this.modelCode = 9045;
            this.displayName = this.model;
            identMethod = 2;
        } else if (this.vendorCode == 9005 && this.model.equals("Nokia G10")) {
            this.modelCode = 9036;
            this.displayName = this.model;
            identMethod = 2;
        } else if (this.vendorCode == 9005 && this.model.equals("Nokia G11")) {
            this.modelCode = 9040;
            this.displayName = this.model;
            identMethod = 2;
        } else if (this.vendorCode == 9005 && this.model.equals("Nokia G20")) {
            this.modelCode = 9037;
            this.displayName = this.model;
            identMethod = 2;
        } else if (this.vendorCode == 9005 && this.model.equals("Nokia G21")) {
            this.modelCode = 9039;
            this.displayName = this.model;
            identMethod = 2;
        } else if (this.vendorCode == 9005 && this.model.equals("Nokia G50")) {
            this.modelCode = 9043;
            this.displayName = this.model;
            identMethod = 2;
        } else if (this.vendorCode == 9005 && this.model.equals("Nokia G60 5G")) {
            this.modelCode = 9046;
            this.displayName = this.model;
            identMethod = 2;
        } else if (this.vendorCode == 9012 && this.model.equals("M2006C3MNG")) {
            this.modelCode = 9047;
            this.displayName = "Xiaomi Redmi 9C (" + this.model + ")";
            identMethod = 2;
        } else if (this.vendorCode == 9007 && this.model.equals("MediaPad T1 8.0 Pro")) {
            // No display name is set here, so the earlier brand-or-manufacturer plus model text
            // remains.
            this.modelCode = 2300;
            identMethod = 2;
        } else if (this.vendorCode == 9007 && this.model.equals("DUB-LX1")) {
            this.modelCode = 9049;
            this.displayName = "Huawei Y7 (2019)";
            identMethod = 2;
        } else if (this.vendorCode == 9007 && this.model.equals("DRA-L21")) {
            this.modelCode = 9050;
            this.displayName = "Huawei Y5 (2018)";
            identMethod = 2;
        } else if (this.vendorCode == 9010 && device.equals("GS4")) {
            this.modelCode = 9057;
            this.displayName = "Gigaset GS4";
            identMethod = 2;
        } else if (this.vendorCode == 9010 && device.equals("GX4")) {
            this.modelCode = 9051;
            this.displayName = "Gigaset GX4";
            identMethod = 2;
        } else if (this.vendorCode == 9010 && device.equals("GX4_PRO")) {
            this.modelCode = 9055;
            this.displayName = "Gigaset GX4 PRO";
            identMethod = 2;
        } else if (this.vendorCode == 9010 && device.equals("GS5")) {
            this.modelCode = 9054;
            this.displayName = "Gigaset GS5";
            identMethod = 2;
        } else if (this.vendorCode == 9010 && device.equals("GS5_PRO")) {
            this.modelCode = 9052;
            this.displayName = "Gigaset GS5 PRO";
            identMethod = 2;
        } else if (this.vendorCode == 9010 && device.equals("GX6")) {
            this.modelCode = 9056;
            this.displayName = "Gigaset GX6";
            identMethod = 2;
        } else if (this.vendorCode == 9010 && device.equals("GX6_PRO")) {
            this.modelCode = 9053;
            this.displayName = "Gigaset GX6 PRO";
            identMethod = 2;
        } else if (this.vendorCode == 2210 && this.model.equals("N635")) {
            this.modelCode = 2210;
            identMethod = 2;
        } else if (this.vendorCode == 2001 && this.model.equals("DLT-V72")) {
            identMethod = 2;
            this.modelCode = 2010;
            this.displayName = "DLog " + this.model;
            // On API 28+ with no serial, identification switches to IMEI. Without an IMEI, that in
            // turn falls back to the Android ID below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && this.serialNumber.equals("unknown")) {
                identMethod = 1;
            }
        } else {
            // No rule matched: model code 9999 and Android ID identification, which the heuristics
            // below may still refine.
            this.modelCode = 9999;
            identMethod = 0;
        }

        // Fallback heuristics for unmatched devices. The display string, brand/product/model
        // combinations or a manufacturer/product pair assign vendor and model codes directly.
        // Anything still unmatched switches to IMEI identification when phoneType is 1 or the GSM
        // feature is present.
        if (this.modelCode == 9999) {
            if (this.display.startsWith("TREK733")) {
                this.vendorCode = 2000;
                this.modelCode = 2001;
                this.displayName = "Advantech TREK 733L";
                identMethod = 1;
            } else if (!this.brand.equals("qcom") || !this.product.equals("EA600") || !this.model.equals("EA600-QAWFUMSG") && !this.model.equals("EA600")) {
                if ((this.brand.equals("qcom") || this.brand.equals("AIM8Q")) && (this.product.equals("msm8974") || this.product.equals("AIM8Q")) && (this.model.equals("msm8974") || this.model.equals("apq8074") || this.model.equals("AIM8Q"))) {
                    this.vendorCode = 2000;
                    this.modelCode = 2002;
                    this.displayName = "Advantech DLOG AIM-Q8";
                    identMethod = 2;
                } else if (this.manufacturer.equals("Intel") && this.product.equals("AIM8I-WWAN")) {
                    this.vendorCode = 2000;
                    this.modelCode = 2003;
                    this.displayName = "Advantech DLOG AIM-8I";
                    identMethod = 2;
                } else if (this.vendorCode == 2000 && this.model.equals("AIM75-LTE")) {
                    this.vendorCode = 2000;
                    this.modelCode = 2004;
                    this.displayName = "Advantech DLOG " + this.model;
                    identMethod = 2;
                } else if (this.vendorCode == 2000 && this.model.equals("AIM75-WIFI")) {
                    this.vendorCode = 2000;
                    this.modelCode = 2005;
                    this.displayName = "Advantech DLOG " + this.model;
                    identMethod = 2;
                } else {
                    // An unmatched device with a GSM phone type or the GSM feature tries IMEI
                    // identification, which becomes the Android ID if no IMEI was read.
                    if (this.phoneType == 1 || this.hasGsmFeature == 1) {
                        identMethod = 1;
                    }
                }
            } else {
                this.vendorCode = 1903;
                this.modelCode = 1930;
                this.displayName = "Unitech EA600";
                identMethod = 1;
                if (!this.rilSerial.equals("unknown") && isValidSerial(this.rilSerial)) {
                    this.serialNumber = this.rilSerial;
                }
            }
        } else if (this.vendorCode == 1000 && (this.modelCode == 1006 || this.modelCode == 1016 || this.modelCode == 1026 || this.modelCode == 1036 || this.modelCode == 1037 || this.modelCode == 1004 || this.modelCode == 1008 || this.modelCode == 1018 || this.modelCode == 1040 || this.modelCode == 1010 || this.modelCode == 1012 || this.modelCode == 1030 || this.modelCode == 1043 || this.modelCode == 1005 || this.modelCode == 1015 || this.modelCode == 1033 || this.modelCode == 1014 || this.modelCode == 1025 || this.modelCode == 1035 || this.modelCode == 1054 || this.modelCode == 1052 || this.modelCode == 1056) && this.phoneType != 0) {
            // For the listed vendor-1000 model codes, a non-zero phone type is forced to 0 and
            // hasCellular cleared. This check runs only when the model table matched, since it is
            // the else of the 9999 test.
            this.phoneType = 0;
            Log.i("TLmEDeviceIdentifier", "Phone type changed to " + this.phoneType);
            this.hasCellular = false;
        }

        // uniqueId starts with "MA" and the model code, e.g. "MA1006". A requested IMEI that is
        // null, or a requested serial still equal to "unknown" ignoring case, downgrades the
        // method to -2, which uses the Android ID just like method 0.
        this.uniqueId = "MA" + this.modelCode;
        if (identMethod == 1 && this.imei == null) {
            identMethod = -2;
        } else if (identMethod == 2 && this.serialNumber.equalsIgnoreCase("unknown")) {
            identMethod = -2;
        }

        // Worked results: method 2 with serial "AB123" and model code 1006 gives "MA1006SNAB123".
        // Method 1 gives "MA", the code, "IM" and the IMEI. Method -2 or 0 gives "MA", the code,
        // "AI" and the Android ID. The model code stays in the ID even after a fallback.
        if (identMethod == -2) {
            this.uniqueId = this.uniqueId + "AI";
            this.uniqueId = this.uniqueId + this.androidId;
        } else if (identMethod == -1) {
            this.uniqueId = "<unique ID not available>";
        } else if (identMethod == 0) {
            this.uniqueId = this.uniqueId + "AI";
            this.uniqueId = this.uniqueId + this.androidId;
        } else if (identMethod == 1) {
            this.uniqueId = this.uniqueId + "IM";
            this.uniqueId = this.uniqueId + this.imei;
        } else if (identMethod == 2) {
            this.uniqueId = this.uniqueId + "SN";
            this.uniqueId = this.uniqueId + this.serialNumber;
        } else if (identMethod == 3) {
            String macAddress = getWifiMacAddress();
            if (macAddress != null && !macAddress.isEmpty()) {
                this.uniqueId = this.uniqueId + "MW";
                this.uniqueId = this.uniqueId + macAddress;
            } else {
                this.uniqueId = this.uniqueId + "AI";
                this.uniqueId = this.uniqueId + this.androidId;
            }
        }

        // fallbackId ignores the model table and the method: it is "MA9999AI" followed by the
        // Android ID, so an Android ID "abc" gives "MA9999AIabc".
        this.fallbackId = "MA";
        this.fallbackId = this.fallbackId + "9999";
        this.fallbackId = this.fallbackId + "AI";
        this.fallbackId = this.fallbackId + this.androidId;
    }

    /**
     * Tries IMEI sources until one gives an acceptable value. The order is getPrimaryImei on API
     * 34+, then getImei (API 26+) or getDeviceId, then on API 29+ for one manufacturer an OEM
     * content-provider query, then a scan of every phone slot. After the first two steps a value
     * counts only if it is non-null, exactly 15 characters and not fifteen zeros. The last two
     * steps accept any non-empty string.
     */
    public final void readImei(TelephonyManager telephonyManager) {
        boolean imeiReadOk = false;
        // getPrimaryImei exists only from API 34. On older versions the method starts with getImei
        // or getDeviceId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                this.imei = telephonyManager.getPrimaryImei();
                imeiReadOk = true;
            } catch (Throwable e) {
                Log.e("TLmEDeviceIdentifier", "Exception reading IMEI by 'getPrimaryImei': '" + e.getMessage() + "'");
            }
        }

        boolean imeiLookupDone = false;

        // imeiReadOk only says that the call returned without throwing. A null or wrong-length
        // result still fails this check.
        if (imeiReadOk) {
            imeiLookupDone = false;
            if (this.imei != null && this.imei.length() == 15 && !this.imei.equals("000000000000000")) {
                imeiLookupDone = true;
            }
        }

        // The second source runs only when the first was skipped, threw or gave an unacceptable
        // value. If it throws, imei keeps what the first source left.
        if (!imeiLookupDone) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The API level decides between getImei and the older getDeviceId.
                    // collectDeviceInfo calls this method only after the phone-state permission
                    // was granted.
                    this.imei = telephonyManager.getImei();
                } else {
                    this.imei = telephonyManager.getDeviceId();
                }

                imeiReadOk = true;
            } catch (Throwable e) {
                Log.e("TLmEDeviceIdentifier", "Exception reading IMEI by 'getImei'/'getDeviceId': '" + e.getMessage() + "'");
            }
        }

        // The acceptability check is repeated on whatever imei now holds, from either source.
        imeiLookupDone = false;
        if (imeiReadOk && this.imei != null && this.imei.length() == 15 && !this.imei.equals("000000000000000")) {
            imeiLookupDone = true;
        }

        if (!imeiLookupDone) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this.manufacturer != null && this.manufacturer.equalsIgnoreCase("Zebra Technologies")) {
                // A non-empty provider value is taken without the length check and ends the method
                // early, skipping the slot scan.
                String queriedImei = queryOemValue(this.context, "content://oem_info/wan/imei", "imei");
                if (queriedImei != null && !queriedImei.isEmpty()) {
                    this.imei = queriedImei;
                    return;
                }
            }

            try {
                // Slots are scanned from index 0, and the first non-empty IMEI is kept; later
                // slots are still queried but do not replace it. If no slot yields a value, or
                // phoneCount is 0, imei keeps its previous value.
                int phoneCount = telephonyManager.getPhoneCount();
                if (phoneCount > 0) {
                    String firstImei = null;

                    for(int phoneId = 0; phoneId < phoneCount; ++phoneId) {
                        String curImei;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            curImei = telephonyManager.getImei(phoneId);
                        } else {
                            curImei = telephonyManager.getDeviceId(phoneId);
                        }

                        if (firstImei == null && curImei != null && !curImei.isEmpty()) {
                            firstImei = curImei;
                        }
                    }

                    if (firstImei != null) {
                        this.imei = firstImei;
                    }
                }
            } catch (Throwable e) {
                Log.e("TLmEDeviceIdentifier", "Exception reading IMEI: '" + e.getMessage() + "'");
            }
        }

    }
}
