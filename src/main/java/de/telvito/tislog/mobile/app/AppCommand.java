/*
 * Carries out one plugin request, choosing the work by an integer action code and answering the
 * stored PluginCall. Codes 0, 2, 3, 4 and 6 and the default finish inside execute and resolve the
 * call directly. Codes 1 and 5 only start the work: they load a hidden WebView, and the call is
 * answered later either by LegacyStorageWebViewClient and StorageResultCallback or by a
 * LegacyStorageCleanupTask posted as a 10 s timeout. Both of those paths share one AtomicBoolean,
 * so the call is answered once. Exceptions from execute propagate to the ThrowingTask caller; this
 * class never rejects the call for them.
 */
package de.telvito.tislog.mobile.app;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.util.ThrowingTask;
import pl.com.salsoft.sqlitestudioremote.RemoteDebugging;
import pl.com.salsoft.sqlitestudioremote.internal.RemoteServer;
import pl.com.salsoft.sqlitestudioremote.internal.ClientConnection;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppCommand implements ThrowingTask {

    public final AppPlugin plugin;
    public final PluginCall call;
    /**
     * Chooses the switch branch in execute; any value outside 0 to 6 falls to the default branch,
     * which returns package information.
     */
    public final int action;

    public AppCommand(AppPlugin plugin, PluginCall call, int action) {
        this.action = action;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public void execute() throws PendingIntent.CanceledException, PackageManager.NameNotFoundException, JSONException {
        Plugin plugin = this.plugin;
        PluginCall call = this.call;
        switch (action) {
            case 0:
                ((ActivityManager) plugin.getActivity().getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
                call.resolve();
                break;
            case 1: {
                // Clear the legacy local storage in a temporary WebView, failing after a timeout
                AtomicBoolean done = new AtomicBoolean(false);
                // Shared with both the page client and the timeout task, so whichever of them
                // calls getAndSet first answers the call and destroys the WebView.
                WebView webView = new WebView(plugin.getActivity());
                // Mode 1 is not MODE_GET, so the client runs localStorage.clear() once the page
                // has finished loading.
                webView.setWebViewClient(new LegacyStorageWebViewClient(this.plugin, webView, done, call, 1));
                webView.setWebChromeClient(new WebChromeClient());
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setJavaScriptEnabled(true);
                // An empty document is loaded under the bundled index page's URL, so the
                // localStorage that scripts reach is the storage of that file origin.
                webView.loadDataWithBaseURL("file:///android_asset/www/index.html", "", "text/html", "UTF8", null);
                // After 10000 ms, cleanup mode 0 rejects with the clear-failure message, but only
                // if the flag has not already been set.
                this.plugin.mainHandler.postDelayed(new LegacyStorageCleanupTask(done, webView, call, 0), 10000L);
                break;
            }
            case 2: {
                JSONObject map1 = call.getData();
                int x = map1.getInt("x");
                int y = map1.getInt("y");
                // The JSON coordinates are scaled by density to get pixels, for example x = 100 at
                // density 2.5 gives 250 px; getInt throws JSONException when "x" or "y" is
                // missing.
                float density = plugin.getActivity().getResources().getDisplayMetrics().density;
                View webView = plugin.getBridge().getWebView();
                // A DOWN event followed by an UP event at the same point, both with the current
                // uptime and meta state 0, forms a synthetic tap.
                MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, x*density, y*density, 0);
                // The events go straight to the bridge WebView, not through the activity's input
                // pipeline.
                webView.dispatchTouchEvent(ev);
                ev = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, x*density, y*density, 0);
                webView.dispatchTouchEvent(ev);
                call.resolve();
                break;
            }
            case 3:
                JSONObject map = call.getData();
                // getBoolean throws JSONException if "enabled" is absent, so neither branch runs.
                boolean enabled = map.getBoolean("enabled");
                if (enabled)
                {
                    // Enable the WebView JavaScript debugging bridge
                    WebView.setWebContentsDebuggingEnabled(true);
                    // The singleton is created lazily in both branches, so
                    // RemoteDebugging.instance is never null after either branch.
                    if (RemoteDebugging.instance == null) {
                        RemoteDebugging.instance = new RemoteDebugging();
                    }
                    RemoteDebugging sqliteStudioRemote = RemoteDebugging.instance;
                    Context appContext = plugin.getActivity().getApplicationContext();

                    // The started flag stops a second enable from creating another server and
                    // thread; the server is set up with database null and the singleton's port,
                    // password and address.
                    if (!sqliteStudioRemote.started) {
                        RemoteServer server = new RemoteServer(appContext);
                        sqliteStudioRemote.server = server;
                        server.port = sqliteStudioRemote.port;
                        server.database = null;
                        server.password = sqliteStudioRemote.password;
                        server.address = sqliteStudioRemote.address;

                        // The server runs as a Runnable on its own thread, and started is set only
                        // after the thread has been started.
                        sqliteStudioRemote.serverThread = new Thread(sqliteStudioRemote.server);
                        sqliteStudioRemote.serverThread.start();
                        sqliteStudioRemote.started = true;
                    }
                } else {
                    // Disable the WebView JavaScript debugging bridge
                    WebView.setWebContentsDebuggingEnabled(false);
                    if (RemoteDebugging.instance == null) {
                        RemoteDebugging.instance = new RemoteDebugging();
                    }
                    RemoteDebugging sqliteStudioRemote = RemoteDebugging.instance;
                    // Teardown runs only while started is true, so disabling twice does nothing
                    // the second time.
                    if (sqliteStudioRemote.started) {
                        RemoteServer server = sqliteStudioRemote.server;
                        // The server's running flag is cleared before its socket is closed;
                        // closing a ServerSocket makes a blocked accept throw, which lets the
                        // server loop see the cleared flag.
                        synchronized (server) {
                            server.running = false;
                            if (server.serverSocket != null) {
                                try {
                                    server.serverSocket.close();
                                } catch (IOException ignored) {}
                                server.serverSocket = null;
                            }

                            // Shuts down the executor so it takes no new tasks, closes every
                            // client socket so blocked reads end, then waits at most 10 s for the
                            // executor.
                            if (server.executor != null && server.connections != null) {
                                server.executor.shutdown();
                                Iterator<ClientConnection> iter =
                                        ((CopyOnWriteArrayList<ClientConnection>) server.connections).iterator();
                                while (iter.hasNext()) {
                                    ClientConnection connectionHandler = iter.next();
                                    synchronized (connectionHandler) {
                                        connectionHandler.running = false;
                                        try {
                                            connectionHandler.socket.close();
                                        } catch (final IOException ignored) {
                                        }
                                    }
                                }

                                try {
                                    // The result of awaitTermination is ignored, so teardown goes
                                    // on even if workers are still running after 10 s.
                                    server.executor.awaitTermination(10, TimeUnit.SECONDS);
                                } catch (final InterruptedException ignored) {
                                }
                            }
                        }

                        try {
                            // join has no timeout, so this waits until the server thread ends;
                            // started is reset afterwards so a later enable builds a fresh server.
                            sqliteStudioRemote.serverThread.join();
                        } catch (final InterruptedException ignored) {}
                        sqliteStudioRemote.started = false;
                    }
                }
                call.resolve();
                break;
            case 4:
                // The intent targets the current activity's class and needs FLAG_ACTIVITY_NEW_TASK
                // because it is started from the application context.
                Intent intent = new Intent(plugin.getActivity().getApplicationContext(), plugin.getActivity().getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The PendingIntent has request code 0 and is immutable; send throws
                // CanceledException out of execute if the intent has been cancelled.
                PendingIntent.getActivity(plugin.getActivity().getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE).send();
                call.resolve();
                break;
            case 5: {
                // Read the legacy local storage in a temporary WebView, failing after a timeout
                AtomicBoolean done = new AtomicBoolean(false);
                WebView webView = new WebView(plugin.getActivity());
                // MODE_GET makes the client read every localStorage entry, and cleanup mode 1
                // gives the matching get-failure message on timeout.
                webView.setWebViewClient(new LegacyStorageWebViewClient(this.plugin, webView, done, call, LegacyStorageWebViewClient.MODE_GET));
                webView.setWebChromeClient(new WebChromeClient());
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadDataWithBaseURL("file:///android_asset/www/index.html", "", "text/html", "UTF8", null);
                this.plugin.mainHandler.postDelayed(new LegacyStorageCleanupTask(done, webView, call, 1), 10000L);
                break;
            }
            case 6:
                // Passing true moves the whole task to the back even when this activity is not the
                // task root.
                plugin.getActivity().moveTaskToBack(true);
                call.resolve();
                break;
            default:
                // Default branch: firstInstallTime and lastUpdateTime are milliseconds since the
                // epoch; getPackageInfo throws NameNotFoundException out of execute.
                PackageManager manager = plugin.getActivity().getPackageManager();
                PackageInfo info = manager.getPackageInfo(plugin.getActivity().getPackageName(), 0);
                JSObject ret = new JSObject();
                ret.put("name", info.packageName);
                ret.put("version", info.versionName);
                ret.put("installationTime", info.firstInstallTime);
                ret.put("lastUpdateTime", info.lastUpdateTime);
                call.resolve(ret);
                break;

        }
    }
}
