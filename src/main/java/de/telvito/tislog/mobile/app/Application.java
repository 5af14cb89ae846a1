package de.telvito.tislog.mobile.app;

import android.content.ComponentCallbacks2;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;

import com.getcapacitor.JSObject;

import de.telvito.tislog.mobile.reporting.ReportingDispatcher;
import de.telvito.tislog.mobile.util.AppStatics;
import de.telvito.tislog.mobile.util.AppReceiver;

import java.io.File;

/**
 * The cache, crash, ANR and logcat steps each catch their own exceptions, so one failure does not
 * skip the rest.
 */
public class Application extends android.app.Application {

    public static final int defaultFlag = 0;

    /**
     * Set up reporting, cache cleanup, crash and ANR monitoring and the logcat writer
     */
    @Override
    public final void onCreate() {
        super.onCreate();

        //Init the reporting dispatcher
        ReportingDispatcher.init(this);
        // The version values reported here are fixed literals, not read from the installed
        // package.
        JSObject details = new JSObject();
        details.put("pid", android.os.Process.myPid());
        details.put("uid", android.os.Process.myUid());
        details.put("elapsedRealtime", SystemClock.elapsedRealtime());
        details.put("versionCode", 106010);
        details.put("versionName", "1.06.01");
        details.put("packageName", "com.example.mobile.vehicleCheck");
        details.put("buildType", "release");
        ReportingDispatcher.enqueueReport(1, "software", "android/Application", "onCreate", "Application created", details);

        //Disable all possible virtual machine exceptions like internal framework or SDK StrictMode violations at runtime
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        //Delete files in the external cache dir not modified for 14 days
        try {
            File cacheDir = getExternalCacheDir();
            if (cacheDir != null) {
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // 14 * 24 * 60 * 60 * 1000 = 1,209,600,000 ms, which still fits in an int.
                        // Only top-level entries are checked, and a directory is removed only if
                        // empty.
                        if (System.currentTimeMillis() - file.lastModified() > 14 * 24 * 60 * 60 * 1000) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("Application", "cleanExternalCacheDir(): Failed to clean external cache dir", ex);
        }

        //Init uncaught handler for crash logs
        try {
            Thread.UncaughtExceptionHandler exceptionHandler = new CrashReportHandler(this);
            // Replaces the default handler for every thread in the process.
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        } catch (Exception ex) {
            Log.e("Application", "initExceptionHandler(): Failed to set exception handler", ex);
        }

        //Init ANR timeout monitor
        try {
            AppStatics.anrReport = new AppTask(12, this);
            // The detector thread is started only once, while anrReport is replaced on every pass. mainHandler is
            // created before the thread starts.
            if (AppStatics.anrThread == null) {
                if (AppStatics.mainHandler == null) {
                    AppStatics.mainHandler = new Handler(Looper.getMainLooper());
                }
                AppStatics.anrThread = new Thread(new AnrDetector(), "AnrDetector");
                AppStatics.anrThread.start();
            }
        } catch (Exception ex) {
            Log.e("Application", "initAnrDetector(): Failed to start ANR detector", ex);
        }

        //Init logcat writer if activated even in background
        try {
            File cacheDir = getExternalCacheDir();
            // The writer runs only while a file named write-logcat exists. The earlier cleanup may
            // already have removed it, or logcat.txt, after 14 days untouched.
            if (cacheDir != null && new File(cacheDir, "write-logcat").isFile()) {
                File file = new File(cacheDir, "logcat.txt");

                //If log file exceeds 50 MB, start a new one
                if (file.isFile() && file.length() > 50 * 1024 * 1024) {
                    file.delete();
                }

                //Start logcat writer
                AppStatics.startLogcatWriter(file);
            }
        } catch (Exception ex) {
            Log.e("Application", "initLogcatWriter(): Failed to start logcat writer", ex);
        }

        //Register shutdown receiver
        registerReceiver(new AppReceiver(2, this), new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
    }

    /**
     * Forward calls to reporting dispatcher
     */
    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        ReportingDispatcher.log(4, "software", "android/Application", "onLowMemory", "Low memory detected");
    }

    /**
     * Forward calls to reporting dispatchers if high severity
     */
    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);

        //Transform the log level from the framework to a string
        String logMessage = "";
        String logCategory = "monitoring";
        // Level 1 means the message is not forwarded. That covers UI hidden, background, running
        // moderate and unknown levels.
        int logLevel = 1;
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            logMessage = "UI hidden";
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            logMessage = "background";
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
            logMessage = "running moderate";
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            logLevel = 3;
            logMessage = "running low";
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            logLevel = 4;
            logMessage = "running critical";
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            logLevel = 2;
            logMessage = "moderate";
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            logLevel = 3;
            logMessage = "complete";
        } else {
            logMessage = "unknown " + level;
        }

        //Forward to reporting dispatcher
        if (logLevel != 1) {
            ReportingDispatcher.log(logLevel, logCategory, "android/Application", "onTrimMemory", "Trim memory message from OS: " + logMessage);
        }
    }

}
