// Stand-in for Capacitor's Bridge: registers the app's plugins, runs each call from the page on the plugins'
// own thread, keeps calls that wait for later answers, and loads the app's page into the WebView.
package com.getcapacitor;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.getcapacitor.cordova.MockCordovaInterfaceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;

public class Bridge {

    public static final String APP_URL = "https://localhost/";
    private static final String SERVER_BASE_PATH = "public";

    public final AppCompatActivity context;
    public final Fragment fragment;
    public final WebView webView;
    public final MockCordovaInterfaceImpl cordovaInterface;
    public final PluginManager pluginManager;
    public CordovaWebView cordovaWebView;
    public final CordovaPreferences preferences;
    public final CapConfig config;
    public BridgeWebViewClient webViewClient;
    public final App app = new App();
    public final MessageHandler msgHandler;
    public final HandlerThread handlerThread = new HandlerThread("CapacitorPlugins");
    private final Handler taskHandler;
    /** The registered plugins by id. */
    public final HashMap<String, PluginHandle> plugins = new HashMap<>();
    private final HashMap<String, PluginCall> savedCalls = new HashMap<>();
    /** The call that started the last activity for a result; restored after the activity is recreated. */
    public PluginCall pluginCallForLastActivity;
    public List webViewListeners = new ArrayList();

    public Bridge(AppCompatActivity context, Fragment fragment, WebView webView, List<Class<? extends Plugin>> initialPlugins,
            List<Plugin> pluginInstances, MockCordovaInterfaceImpl cordovaInterface, PluginManager pluginManager,
            CordovaPreferences preferences, CapConfig config) {
        this.context = context;
        this.fragment = fragment;
        this.webView = webView;
        this.cordovaInterface = cordovaInterface;
        this.pluginManager = pluginManager;
        this.preferences = preferences;
        this.config = config;

        handlerThread.start();
        taskHandler = new Handler(handlerThread.getLooper());

        WebSettings settings = webView.getSettings();
        // Only JavaScript and DOM storage are switched on here, while Capacitor's Bridge sets
        // further WebView options, some of them from its config.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        msgHandler = new MessageHandler(this, webView);
        webViewClient = new BridgeWebViewClient(this);
        webView.setWebViewClient(webViewClient);

        for (Class<? extends Plugin> pluginClass : initialPlugins) {
            try {
                registerPlugin(pluginClass.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | PluginLoadException ex) {
                Logger.error("Unable to load plugin " + pluginClass.getName(), ex);
            }
        }
        if (pluginInstances != null) {
            for (Plugin plugin : pluginInstances) {
                try {
                    registerPlugin(plugin);
                } catch (PluginLoadException ex) {
                    Logger.error("Unable to load plugin " + plugin.getClass().getName(), ex);
                }
            }
        }
        webView.loadUrl(APP_URL);
    }

    private void registerPlugin(Plugin plugin) throws PluginLoadException {
        PluginHandle handle = new PluginHandle(this, plugin);
        plugins.put(handle.getId(), handle);
    }

    public AppCompatActivity getActivity() {
        return context;
    }

    public Context getContext() {
        return context;
    }

    public WebView getWebView() {
        return webView;
    }

    /** Where the page's own files are served from: "public" stands for the app's assets. */
    public String getServerBasePath() {
        return SERVER_BASE_PATH;
    }

    /** Runs the task on the plugins' thread. */
    public void execute(Runnable runnable) {
        taskHandler.post(runnable);
    }

    public PluginHandle getPlugin(String pluginId) {
        return plugins.get(pluginId);
    }

    /** The plugin that asked for a legacy request code; this app's plugins use result launchers instead. */
    public PluginHandle getPluginWithRequestCode(int requestCode) {
        // This stub always gives null, while Capacitor's Bridge looks through the registered
        // plugins for one whose annotation claims the request code.
        return null;
    }

    /** Runs the plugin method that the call names on the plugins' thread. */
    public void callPluginMethod(PluginCall call) {
        PluginHandle plugin = getPlugin(call.getPluginId());
        if (plugin == null) {
            call.reject("Plugin " + call.getPluginId() + " is not registered", "UNIMPLEMENTED", null);
            return;
        }
        // A call that the method leaves kept alive is not saved here, while Capacitor's Bridge
        // saves such a call after invoking it, so later answers can find it by callback id.
        execute(() -> plugin.invoke(call));
    }

    public void saveCall(PluginCall call) {
        synchronized (savedCalls) {
            savedCalls.put(call.getCallbackId(), call);
        }
    }

    public PluginCall getSavedCall(String callbackId) {
        synchronized (savedCalls) {
            return callbackId == null ? null : savedCalls.get(callbackId);
        }
    }

    public void releaseCall(String callbackId) {
        synchronized (savedCalls) {
            savedCalls.remove(callbackId);
        }
    }

    /** What the activity gathers before it builds the bridge itself. */
    public static class Builder {

        public Object instanceState;
        public Object config;
        public final List<Class<? extends Plugin>> plugins = new ArrayList<>();
        public final List<Plugin> pluginInstances = new ArrayList<>();
        public final List webViewListeners = new ArrayList();
        public final AppCompatActivity activity;
        public Object fragment;
        public Object routeProcessor;
        public Object serverPath;

        public Builder(AppCompatActivity activity) {
            this.activity = activity;
        }

        public Builder addPlugins(List<Class<? extends Plugin>> plugins) {
            this.plugins.addAll(plugins);
            return this;
        }
    }
}
