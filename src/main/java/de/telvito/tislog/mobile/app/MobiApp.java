package de.telvito.tislog.mobile.app;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.getcapacitor.Bridge;
import com.getcapacitor.CapConfig;
import com.getcapacitor.CapacitorWebView;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginLoadException;
import com.getcapacitor.cordova.MockCordovaInterfaceImpl;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;

import de.telvito.tislog.mobile.audio.AudioPlugin;
import de.telvito.tislog.mobile.battery.BatteryPlugin;
import de.telvito.tislog.mobile.camera.CameraPlugin;
import de.telvito.tislog.mobile.device.DevicePlugin;
import de.telvito.tislog.mobile.keyboard.KeyboardPlugin;
import de.telvito.tislog.mobile.location.LocationPlugin;
import de.telvito.tislog.mobile.network.NetworkPlugin;
import de.telvito.tislog.mobile.reporting.ReportingDispatcher;
import de.telvito.tislog.mobile.reporting.ReportingPlugin;
import de.telvito.tislog.mobile.sqlite.SQLitePlugin;
import de.telvito.tislog.mobile.vehicleCheck.R;
import de.telvito.tislog.mobile.util.AppReceiver;
import de.telvito.tislog.mobile.util.PostedTask;
import de.telvito.tislog.mobile.util.PluginRef;
import de.telvito.tislog.mobile.util.AppHelpers;
import de.telvito.tislog.mobile.util.ReceiverCompat;
import de.telvito.tislog.mobile.util.SystemHelpers;

import java.lang.ref.WeakReference;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.cordova.PluginManager;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;

public class MobiApp extends AppCompatActivity
{
    private static final String TAG = "MobiApp";

    /**
     * Holds the most recently created instance weakly, so the next onCreate can find and finish an
     * earlier live instance without keeping it from being collected.
     */
    public static WeakReference activityRef;

    /**
     * Registered in onCreate for the quit action. onDestroy unregisters it and sets it to null.
     */
    public AppReceiver quitReceiver;

    /**
     * Incremented in handleStart and decremented, floored at zero, in handleStop. bridge.app is
     * marked inactive only when the count reaches zero.
     */
    public int startedCount = 0;

    /**
     * Passed to bridgeBuilder.addPlugins in initBridge, after the built-in classes and those
     * loaded through PluginRef.
     */
    public final ArrayList plugins = new ArrayList<>();

    public Handler handler;
    public Bridge bridge;
    /**
     * Collects plugins, instance state and listeners. initBridge reads its fields directly and
     * constructs the Bridge itself.
     */
    public final Bridge.Builder bridgeBuilder = new Bridge.Builder(this);

    /**
     * Set in initBridge from the custom web view's last URL. onNewIntent rebuilds deep-link
     * reloads from it and does nothing while it is null.
     */
    public String lastUrl;

    public boolean bridgeReady = false;

    /**
     * Credentials that onPause hands to pendingCertRequest.proceed when privateKey is set.
     */
    public X509Certificate[] certificates;
    public PrivateKey privateKey;

    /**
     * Answered in onPause, either directly with the stored key or through a background task, and
     * then cleared.
     */
    public ClientCertRequest pendingCertRequest;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // The pid and instance hash let reports tie each lifecycle event to one process and one
        // activity instance.
        JSObject props = new JSObject();
        props.put("pid", android.os.Process.myPid());
        props.put("hashCode", hashCode());
        ReportingDispatcher.enqueueReport(1, "software", "android/MobiApp", "onCreate", "Activity created", props);

        if(activityRef != null)
        {
            // Previously an instance already existed - Finish.
            Activity other = (MobiApp) activityRef.get();
            // Only a still-live earlier instance is finished. A collected reference, or an
            // instance already finishing or destroyed, is left alone.
            if(other != null && !other.isFinishing() && !other.isDestroyed())
            {
                Log.w(TAG, "onCreate(): Duplicate activity detected");

                other.finish();

                JSObject props2 = new JSObject();
                props2.put("oldHashCode", other.hashCode());

                ReportingDispatcher.enqueueReport(3, "software", "android/MobiApp", "onCreate", "Duplicate activity detected; Finishing it", props2);
            }
        }
        // Replaced only after the check, so the check always sees the previous instance and never
        // this one.
        activityRef = new WeakReference(this);

        // These classes are added before initBridge, which appends the PluginRef-loaded classes
        // and the plugins field to the same builder.
        bridgeBuilder.addPlugins(Arrays.asList(
                AppPlugin.class,
                AudioPlugin.class,
                BatteryPlugin.class,
                CameraPlugin.class,
                DevicePlugin.class,
                KeyboardPlugin.class,
                LocationPlugin.class,
                NetworkPlugin.class,
                ReportingPlugin.class,
                SQLitePlugin.class));

        // initBridge also performs super.onCreate and setContentView, so it must run before the
        // view lookups below.
        initBridge(savedInstanceState);

        handler = new Handler();

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));

        {
            ViewGroup content = findViewById(android.R.id.content);
            // The first child of the content frame is the root of the layout inflated in
            // initBridge.
            View rootView = content.getChildAt(0);
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this, rootView));
        }

        {
            Window window = getWindow();

            // Clearing the translucent flag and enabling system bar backgrounds is what lets the
            // black status bar colour apply.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);

            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        StartupService.start(this);

        // Unregistered in onDestroy. Any failure there is ignored.
        quitReceiver = new AppReceiver(3, this);
        ReceiverCompat.register(this, quitReceiver, new IntentFilter("de.telvito.tislog.mobile.action.ACTION_QUIT"), 4);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        handleConfigurationChanged(newConfig);
    }

    @Override
    public final void onDestroy()
    {
        JSObject props = new JSObject();
        props.put("pid", android.os.Process.myPid());
        props.put("hashCode", hashCode());
        ReportingDispatcher.enqueueReport(1, "software", "android/MobiApp", "onDestroy", "Activity destroyed", props);

        // Flushes the dispatcher right after queuing the destroy report.
        ReportingDispatcher.flush();

        Intent intent = new Intent(this, StartupService.class);
        // Stops the service that onCreate, onPause, onStop and onTrimMemory start.
        stopService(intent);

        if(quitReceiver != null)
        {
            // An unregister failure, for example for a receiver that is no longer registered, is
            // swallowed. The field is cleared either way, so a later call skips the unregister.
            try
            {
                unregisterReceiver(quitReceiver);
            }
            catch(Exception ex)
            {
                /* nothing to do */
            }
            quitReceiver = null;
        }

        // A NullPointerException from the bridge teardown is logged and not rethrown, so onDestroy
        // itself completes.
        try
        {
            handleDestroy();
        }
        catch(NullPointerException ex)
        {
            Log.w(TAG, "onDestroy(): Internal error", ex);
        }
    }

    @Override
    public final void onDetachedFromWindow()
    {
        releaseWebView();
    }

    @Override
    public final void onNewIntent(Intent intent)
    {
        // Plugins and the Cordova web view see the intent before any deep-link reload.
        handleNewIntent(intent);

        // Nothing is reloaded until initBridge has set both bridge and lastUrl. On first creation
        // initBridge calls this method before lastUrl is set, and applies the launch deep link
        // itself.
        if(intent != null && bridge != null && lastUrl != null)
        {
            String action = intent.getAction();
            Uri referrerUri = intent.getData();

            if(referrerUri != null && "tislog".equals(referrerUri.getScheme()) && "tlme".equals(referrerUri.getHost()))
            {
                boolean reload = true;

                // Only the exact value "true" suppresses the reload. Any other value, or none,
                // reloads.
                String noReload = referrerUri.getQueryParameter("noReload");
                if("true".equals(noReload))
                {
                    reload = false;
                }

                if(reload)
                {
                    // Reload the last URL with the deep link's query
                    Uri loadUri = Uri
                        .parse(lastUrl)
                        .buildUpon()
                        .encodedQuery(referrerUri.getEncodedQuery())
                        .build();
                    // The deep link's query replaces lastUrl's whole query; the two are not
                    // merged. For example, lastUrl with query x=1 and a link with query a=b&c=d
                    // load lastUrl's scheme, host and path with query a=b&c=d.
                    String url = loadUri.toString();

                    bridge.webView.loadUrl(url);
                }
            }
        }
    }

    @Override
    public final void onPause()
    {
        ReportingDispatcher.log(1, "software", "android/MobiApp", "onPause", "Activity paused");

        if(pendingCertRequest != null)
        {
            try
            {
                // With a stored key the request proceeds on this thread. Otherwise it is handed to
                // a PostedTask on AsyncTask's shared thread pool.
                if(privateKey != null)
                {
                    pendingCertRequest.proceed(privateKey, certificates);
                }
                else
                {
                    Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
                    Runnable runnable = new PostedTask(this, 9, pendingCertRequest);

                    executor.execute(runnable);
                }
            }
            catch(Exception ex)
            {
                Log.e(TAG, "An error occurred", ex);
            }
            // Cleared even after a failure, so this method answers a given request at most once.
            pendingCertRequest = null;
        }

        // Started here, as in onStop and onTrimMemory.
        StartupService.start(this);
        handlePause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        handlePermissions(requestCode, permissions, grantResults);
    }

    @Override
    public final void onRestart()
    {
        handleRestart();
    }

    @Override
    public final void onResume()
    {
        ReportingDispatcher.log(1, "software", "android/MobiApp", "onResume", "Activity resumed");

        handleResume();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        // Also calls super.onSaveInstanceState before adding the plugin-call keys.
        saveLastPluginCall(outState);
    }

    @Override
    public final void onStart()
    {
        handleStart();
    }

    @Override
    public final void onStop()
    {
        StartupService.start(this);
        handleStop();
    }

    @Override
    public final void onTrimMemory(int level)
    {
        // Only the two most severe trim levels restart the service. super runs for every level.
        if(level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        {
            StartupService.start(this);
        }

        super.onTrimMemory(level);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    public final void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Before the bridge exists, results are dropped and super never sees them.
        if(bridge == null)
            return;

        boolean handled = false;

        // A request code that a bridge plugin registered maps back to that plugin's handle.
        PluginHandle plugin = bridge.getPluginWithRequestCode(requestCode);
        if(plugin != null && plugin.instance != null)
        {
            Plugin mgr = plugin.instance;
            // The call restored in initBridge is attached only if the manager has none. bridge.pluginCallForLastActivity
            // is then cleared so the restored call is used once.
            if(mgr.savedLastCall == null)
            {
                PluginCall lastCall = bridge.pluginCallForLastActivity;
                if(lastCall != null)
                    mgr.savedLastCall = lastCall;
            }

            bridge.pluginCallForLastActivity = null;

            // Any plugin that claims the code counts as handled, even if no call was attached, so
            // super does not receive the result.
            handled = true;
        }
        else
        {
            Logger.shouldLog();

            // Request codes that no bridge plugin claims go to bridge.cordovaInterface. Only if it does not
            // handle them does super see them.
            handled = bridge.cordovaInterface.onActivityResult(requestCode, resultCode, data);
        }

        if(!handled)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final void handleConfigurationChanged(Configuration newConfig)
    {
        // super runs first and still runs before the bridge exists.
        super.onConfigurationChanged(newConfig);

        Bridge bridge = this.bridge;
        if(bridge == null)
            return;

        HashMap plugins = bridge.plugins;
        Iterator itr = plugins.values().iterator();
        while(itr.hasNext())
        {
            PluginHandle handle = (PluginHandle) itr.next();
            Plugin mgr = handle.instance;
            // Only dereferences each plugin instance, so every handle must carry a non-null
            // instance.
            mgr.getClass();
        }
    }

    public final void handlePermissions(int requestCode, String[] permissions, int[] grantResults)
    {
        Bridge bridge = this.bridge;
        // Before the bridge exists, permission results are dropped and super never sees them.
        if(bridge == null)
            return;

        PluginHandle plugin = bridge.getPluginWithRequestCode(requestCode);

        boolean handled = false;

        // Codes that no plugin claims go to the Cordova interface. A JSONException leaves handled
        // false, so super gets the result.
        if(plugin == null)
        {
            Logger.shouldLog();

            try
            {
                handled = bridge.cordovaInterface.handlePermissionResult(requestCode, permissions, grantResults);
            }
            catch(JSONException ex)
            {
                ex.getMessage();
                Logger.shouldLog();
            }
        }
        else
        {
            // Only plugins without pluginAnnotation are processed here. An annotated plugin leaves
            // handled false and falls through to super.
            if(plugin.pluginAnnotation == null)
            {
                Plugin mgr = plugin.instance;

                // Reject the saved call if a requested permission is not declared in the manifest
                boolean allDeclared = true;
                // Stops at the first undeclared permission. The full list is rebuilt below only
                // for the message.
                for(String permission : permissions)
                {
                    if(!SystemHelpers.declaresPermission(mgr.getActivity(), permission))
                    {
                        allDeclared = false;
                        break;
                    }
                }

                if(!allDeclared)
                {
                    // Each undeclared permission goes on its own line. With two missing
                    // permissions the message is the header plus two lines, and the saved call is
                    // rejected with it and cleared.
                    StringBuilder builder = new StringBuilder("Missing the following permissions in AndroidManifest.xml:\n");
                    String[] missing = SystemHelpers.undeclaredPermissions(mgr.getActivity(), permissions);
                    for(String permission : missing)
                    {
                        builder.append(permission + "\n");
                    }
                    mgr.savedLastCall.reject(builder.toString(), null, null);
                    mgr.savedLastCall = null;
                }

                // Set even when every permission is declared and nothing is resolved here, so
                // super is skipped for every claimed code.
                handled = true;
            }
        }

        if(!handled)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public final void handleRestart()
    {
        // super runs first, then each plugin instance is dereferenced.
        super.onRestart();

        HashMap plugins = bridge.plugins;
        Iterator itr = plugins.values().iterator();
        while(itr.hasNext())
        {
            PluginHandle handle = (PluginHandle) itr.next();
            Plugin mgr = handle.instance;
            mgr.getClass();
        }

        Logger.shouldLog();
    }

    public final void handleResume()
    {
        super.onResume();

        {
            // Marks the Capacitor app active before plugins resume. handleStop marks it inactive
            // once startedCount reaches zero.
            com.getcapacitor.App p = bridge.app;
            p.isActive = true;
            AppHelpers.ignore(p.statusChangeListener);
        }

        Bridge bridge = this.bridge;

        HashMap plugins = bridge.plugins;
        Iterator itr = plugins.values().iterator();
        while(itr.hasNext())
        {
            PluginHandle handle = (PluginHandle) itr.next();
            Plugin mgr = handle.instance;
            mgr.getClass();
            // Each plugin is told of the resume, in the HashMap's iteration order, which is
            // unspecified.
            mgr.handleOnResume();
        }

        CordovaWebView cWebView = bridge.cordovaWebView;
        if(cWebView != null)
        {
            String KEY_KEEP_RUNNING = "KeepRunning";
            // KeepRunning defaults to true when config.xml does not set it.
            boolean keepRunning = bridge.preferences.getBoolean(KEY_KEEP_RUNNING, true);

            cWebView.handleResume(keepRunning);
        }

        Logger.shouldLog();
    }

    public final void saveLastPluginCall(Bundle outState)
    {
        // super runs first, so the framework's state is in outState before the plugin-call keys
        // are added.
        super.onSaveInstanceState(outState);

        Bridge bridge = this.bridge;
        bridge.getClass();

        Logger.shouldLog();

        // Only a call waiting for an activity result is saved. The keys below are the ones
        // initBridge reads back.
        PluginCall call = bridge.pluginCallForLastActivity;
        if(call != null)
        {
            HashMap plugins = bridge.plugins;
            String pluginId = call.getPluginId();

            PluginHandle plugin = (PluginHandle) plugins.get(pluginId);
            if(plugin != null)
            {
                Bundle bundle = null;

                Plugin mgr = plugin.instance;
                // A bundle is made only if the plugin's bridge still holds its saved call for
                // lastPluginCallId. That call's data JSON goes under _json.
                PluginCall savedCall = mgr.bridge.getSavedCall(mgr.lastPluginCallId);
                if(savedCall != null)
                {
                    bundle = new Bundle();
                    JSObject data = savedCall.getData();
                    if(data != null)
                    {
                        bundle.putString("_json", data.toString());
                    }
                }

                String pluginMethodName = call.getMethodName();

                // All four keys are written together or not at all. With no saved call, only an
                // error is logged.
                if(bundle != null)
                {
                    outState.putString("capacitorLastActivityPluginId", pluginId);
                    outState.putString("capacitorLastActivityPluginMethod", pluginMethodName);
                    // The pending call's own options are stored here, not those of the saved call.
                    // initBridge rebuilds pluginCallForLastActivity from them.
                    outState.putString("capacitorLastPluginCallOptions", call.getData().toString());
                    outState.putBundle("capacitorLastPluginCallBundle", bundle);
                }
                else
                {
                    String msg = String.format("Couldn't save last %s's Plugin %s call", pluginId, pluginMethodName);
                    Logger.error(msg);
                }
            }
        }
    }

    public final void handleStart()
    {
        super.onStart();

        // Balanced by the decrement in handleStop, so the count tracks starts that have not yet
        // been stopped.
        ++startedCount;

        Bridge bridge = this.bridge;

        HashMap plugins = bridge.plugins;
        Iterator itr = plugins.values().iterator();
        while(itr.hasNext())
        {
            PluginHandle handle = (PluginHandle) itr.next();
            Plugin mgr = handle.instance;
            mgr.getClass();
        }

        CordovaWebView cWebView = bridge.cordovaWebView;
        if(cWebView != null)
        {
            cWebView.handleStart();
        }

        Logger.shouldLog();
    }

    public final void handleStop()
    {
        super.onStop();

        // Floored at zero. For example, two starts and three stops give 1, then 0, then 0, and the
        // app is marked inactive on the second and third stops.
        startedCount = Math.max(0, startedCount - 1);
        if(startedCount == 0)
        {
            com.getcapacitor.App p = bridge.app;
            p.isActive = false;
            AppHelpers.ignore(p.statusChangeListener);
        }

        Bridge bridge = this.bridge;

        HashMap plugins = bridge.plugins;
        Iterator itr = plugins.values().iterator();
        while(itr.hasNext())
        {
            PluginHandle handle = (PluginHandle) itr.next();
            Plugin mgr = handle.instance;
            mgr.getClass();
        }

        CordovaWebView cWebView = bridge.cordovaWebView;
        if(cWebView != null)
        {
            cWebView.handleStop();
        }

        Logger.shouldLog();
    }

    public final void initBridge(Bundle savedInstanceState)
    {
        // Performs super.onCreate, so this method must run only once, from onCreate.
        super.onCreate(savedInstanceState);

        // Stored on the builder because the Cordova interface restore and the last-call restore
        // below read it from there.
        bridgeBuilder.instanceState = savedInstanceState;

        // The theme is set on both the application and the activity before setContentView, so the
        // layout inflates with it.
        getApplication().setTheme(R.style.AppTheme_NoActionBar);
        setTheme(R.style.AppTheme_NoActionBar);
        setContentView(R.layout.bridge_layout_main);

        AssetManager assets = this.getAssets();
        // Classes it returns are added to the builder. A PluginLoadException is logged, and
        // startup continues with the plugins already added.
        PluginRef manager = new PluginRef(19, assets);
        try
        {
            bridgeBuilder.addPlugins(manager.loadPluginClasses());
        }
        catch(PluginLoadException ex)
        {
            Logger.error("Error loading plugins.", ex);
        }

        CustomWebView wv = findViewById(R.id.webview);
        // Loading stays disabled until the bridge and its WebView client are in place. It is
        // re-enabled just before the initial loadUrl at the end.
        wv.setLoadingDisabled(true);

        Logger.shouldLog();

        bridgeBuilder.addPlugins(plugins);

        // With config null, the Bridge below receives a null CapConfig.
        bridgeBuilder.config = null;

        // Cordova preferences and plugin entries come from the app's config.xml parsed here, and
        // are used by both the Cordova web view and the Bridge.
        ConfigXmlParser configParser = new ConfigXmlParser();
        configParser.parse(bridgeBuilder.activity.getApplicationContext());
        bridgeBuilder.activity.getIntent().getExtras();

        CordovaPreferences preferences = configParser.getPreferences();
        preferences.getClass();

        ArrayList cordovaPluginEntries = configParser.getPluginEntries();

        AppCompatActivity activity = bridgeBuilder.activity;
        MockCordovaInterfaceImpl cordovaInterface = new MockCordovaInterfaceImpl(activity);

        Bundle bundle = (Bundle) bridgeBuilder.instanceState;
        if(bundle != null)
        {
            // The Cordova interface restores its own saved state only when a Bundle was passed to
            // onCreate.
            cordovaInterface.restoreInstanceState(bundle);
        }

        Fragment fragment = (Fragment) bridgeBuilder.fragment;

        WebView cwv;
        {
            // With a fragment on the builder, the web view is looked up in the fragment's view;
            // otherwise it is looked up in the activity. Both look up R.id.webview.
            if(fragment != null)
            {
                View fragmentView = fragment.getView();
                cwv = fragmentView.findViewById(R.id.webview);
            }
            else
            {
                cwv = activity.findViewById(R.id.webview);
            }
        }

        Context context = bridgeBuilder.activity.getApplicationContext();
        MockCordovaWebViewImpl cWebView = new MockCordovaWebViewImpl(context);

        // The Cordova web view wraps the same WebView. Its plugin manager is then handed back to
        // the interface and to the Bridge.
        cWebView.init(cordovaInterface, cordovaPluginEntries, preferences, cwv);
        PluginManager pluginManager = cWebView.getPluginManager();

        cordovaInterface.onCordovaInit(pluginManager);

        AppCompatActivity activity2 = bridgeBuilder.activity;

        AppHelpers.ignore(bridgeBuilder.serverPath);
        Fragment fragment2 = (Fragment) bridgeBuilder.fragment;

        List pluginList = bridgeBuilder.plugins;
        List postInstanceStateCallbacks = bridgeBuilder.pluginInstances;
        CapConfig config2 = (CapConfig) bridgeBuilder.config;
        Bridge bridge2 = new Bridge(activity2, fragment2, cwv, pluginList, postInstanceStateCallbacks, cordovaInterface, pluginManager, preferences, config2);

        // A CapacitorWebView needs its bridge reference.
        if(cwv instanceof CapacitorWebView)
        {
            ((CapacitorWebView) cwv).setBridge(bridge2);
        }

        bridge2.cordovaWebView = cWebView;

        List postCordovaWebViewCallbacks = bridgeBuilder.webViewListeners;
        bridge2.webViewListeners = postCordovaWebViewCallbacks;

        AppHelpers.ignore(bridgeBuilder.routeProcessor);
        Bundle savedState = (Bundle) bridgeBuilder.instanceState;

        // Reads the keys written by saveLastPluginCall. The options become a PluginCall with a
        // dangling callback id, which handleActivityResult later attaches to the plugin. A JSON
        // parse failure is logged and leaves it unset.
        if(savedState != null)
        {
            String pluginId = savedState.getString("capacitorLastActivityPluginId");
            String pluginMethodName = savedState.getString("capacitorLastActivityPluginMethod");
            String pluginCallJSONString = savedState.getString("capacitorLastPluginCallOptions");
            if(pluginId != null)
            {
                if(pluginCallJSONString != null)
                {
                    try
                    {
                        JSObject options = new JSObject(pluginCallJSONString);
                        bridge2.pluginCallForLastActivity = new PluginCall(bridge2.msgHandler, pluginId, PluginCall.CALLBACK_ID_DANGLING, pluginMethodName, options);
                    }
                    catch(JSONException ex)
                    {
                        Logger.error("Unable to restore plugin call, unable to parse persisted JSON object", ex);
                    }
                }
                Bundle pluginCallBundle = savedState.getBundle("capacitorLastPluginCallBundle");
                PluginHandle possiblePlugin = bridge2.plugins.get(pluginId);
                // Here the bundle and the plugin's presence only decide whether an error is
                // logged.
                if(pluginCallBundle != null && possiblePlugin != null)
                {
                    Plugin mgr = possiblePlugin.instance;
                    mgr.getClass();
                }
                else
                {
                    Logger.error("Unable to restore last plugin call");
                }
            }
        }

        // The field is assigned only here, so the null checks in other handlers see null until
        // construction finishes.
        bridge = bridge2;

        Bridge bridge = this.bridge;

        {
            String KEY_KEEP_RUNNING = "KeepRunning";
            bridge.preferences.getBoolean(KEY_KEEP_RUNNING, true);
        }

        // Passes the launch intent to plugins and Cordova. lastUrl is still null on first
        // creation, so no reload happens there.
        onNewIntent(getIntent());

        // The client with its AppTask is set on both the bridge and the WebView, so the two agree
        // on the active client.
        ClientCertWebViewClient wvClient = new ClientCertWebViewClient(bridge);
        AppTask backgroundHandler;
        backgroundHandler = new AppTask(13, this);
        wvClient.appHolder = backgroundHandler;

        this.bridge.webViewClient = wvClient;
        this.bridge.webView.setWebViewClient(wvClient);

        String url = wv.getLastUrl();
        this.lastUrl = url;

        Uri referrerUri = getIntent().getData();
        String initialUrl = url;
        // Applies the same query replacement as onNewIntent, but noReload is not checked, so a
        // launch deep link always shapes the first load.
        if(referrerUri != null && "tislog".equals(referrerUri.getScheme()) && "tlme".equals(referrerUri.getHost()))
        {
            Uri loadUri = Uri
                    .parse(initialUrl)
                    .buildUpon()
                    .encodedQuery(referrerUri.getEncodedQuery())
                    .build();

            initialUrl = loadUri.toString();
        }

        // Loading is re-enabled only now, after the bridge, client and URL are ready.
        wv.setLoadingDisabled(false);
        wv.loadUrl(initialUrl);
    }

    public final void handleDestroy()
    {
        // super runs first. Each plugin is then destroyed before the bridge's handler thread quits
        // and the Cordova web view is torn down.
        super.onDestroy();

        HashMap plugins = bridge.plugins;
        Iterator itr = plugins.values().iterator();
        while(itr.hasNext())
        {
            PluginHandle handle = (PluginHandle) itr.next();
            Plugin mgr = handle.instance;
            mgr.handleOnDestroy();
        }

        // quitSafely lets messages already due finish and drops those scheduled for later.
        bridge.handlerThread.quitSafely();

        CordovaWebView cWebView = bridge.cordovaWebView;
        if(cWebView != null)
        {
            cWebView.handleDestroy();
        }

        Logger.shouldLog();
    }

    public final void handleNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Bridge bridge = this.bridge;
        // With no bridge or a null intent, only super sees the intent.
        if(bridge == null || intent == null)
            return;

        HashMap plugins = bridge.plugins;
        Iterator itr = plugins.values().iterator();
        while(itr.hasNext())
        {
            PluginHandle handle = (PluginHandle) itr.next();
            Plugin mgr = handle.instance;
            mgr.getClass();
        }

        CordovaWebView cWebView = bridge.cordovaWebView;
        if(cWebView != null)
        {
            cWebView.onNewIntent(intent);
        }
    }

    public final void handlePause()
    {
        super.onPause();

        Bridge bridge = this.bridge;

        HashMap plugins = bridge.plugins;
        Iterator itr = plugins.values().iterator();
        while(itr.hasNext())
        {
            PluginHandle handle = (PluginHandle) itr.next();
            Plugin mgr = handle.instance;
            mgr.getClass();
            mgr.handleOnPause();
        }

        CordovaWebView cWebView = bridge.cordovaWebView;
        if(cWebView != null)
        {
            String KEY_KEEP_RUNNING = "KeepRunning";
            // Forced true while the Cordova interface holds an activity-result callback, even if
            // KeepRunning is false.
            boolean keepRunning = bridge.preferences.getBoolean(KEY_KEEP_RUNNING, true)
                || bridge.cordovaInterface.getActivityResultCallback() != null;

            cWebView.handlePause(keepRunning);
        }

        Logger.shouldLog();
    }

    public final void releaseWebView()
    {
        // Runs each time the activity's window detaches; super is called first.
        super.onDetachedFromWindow();

        Bridge bridge = this.bridge;
        WebView webView = bridge.webView;
        // Child views are removed before destroy. After this, bridge.webView must not be used for
        // loading.
        webView.removeAllViews();
        webView.destroy();
    }

}
