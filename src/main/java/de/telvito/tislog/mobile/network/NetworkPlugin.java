/*
 * Capacitor plugin named Network that gives the web layer the device's transport type, phone state
 * and Wi-Fi state. load creates and registers the phone and Wi-Fi monitors, records the transport
 * of the network bound to the process, and registers a broadcast receiver. handleOnDestroy
 * unregisters the monitors again. Each query method wraps its call in a NetworkInfoCallback: the
 * type query goes through AppStatics.run, and the phone and Wi-Fi queries go through
 * AppStatics.runOn with the main-looper handler. The monitor fields are only assigned in load, so
 * the phone and Wi-Fi queries rely on load having run first.
 */
package de.telvito.tislog.mobile.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import de.telvito.tislog.mobile.network.phone.PhoneStateMonitor;
import de.telvito.tislog.mobile.network.wifi.WifiMonitor;
import de.telvito.tislog.mobile.util.AppReceiver;
import de.telvito.tislog.mobile.util.ReceiverCompat;
import de.telvito.tislog.mobile.util.SystemHelpers;
import de.telvito.tislog.mobile.util.AppStatics;

@CapacitorPlugin(name = "Network")
public class NetworkPlugin extends Plugin {

    /**
     * Bound to the main looper and handed to AppStatics.runOn for the phone and Wi-Fi queries.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Broadcast receiver built around this plugin and registered in load with the intent filter
     * assembled there.
     */
    public final AppReceiver networkCallback = new AppReceiver(this);

    @Override
    public final void load() {
        phoneMonitor = new PhoneStateMonitor(this);
        wifiMonitor = new WifiMonitor(this);
        // Each monitor registers inside its own try, so a failure in one only gets logged and the
        // other monitor and the rest of load still run.
        try {
            phoneMonitor.register();
        } catch (Exception e) {
            Log.e("NetworkPlugin", "start(): Failed to call start", e);
        }
        try {
            wifiMonitor.register();
        } catch (Exception e) {
            Log.e("NetworkPlugin", "start(): Failed to call start", e);
        }
        final ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network;
        try {
            // getBoundNetworkForProcess returns null when the process is not bound to a network.
            // An exception is also turned into null, so networkTransport always receives a value.
            network = connectivityManager.getBoundNetworkForProcess();
        } catch (Exception e) {
            Log.e("NetworkUtil", "Failed to get bound network", e);
            network = null;
        }
        // Until this runs, networkType keeps its initial "unknown", which is what getType would
        // report.
        this.networkType = SystemHelpers.networkTransport(connectivityManager, network);
        // The filter combines an app-specific update action, connectivity changes and the system
        // time tick, which fires every minute.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("de.telvito.tislog.mobile.vehicleCheck.action.UPDATE_NETWORK");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("android.intent.action.TIME_TICK");
        ReceiverCompat.register(getActivity(), this.networkCallback, intentFilter, 2);
    }

    @Override
    public final void handleOnDestroy() {
        // Teardown clears the registered flag first, then unregisters the receiver and, for the
        // phone monitor, stops telephony listening, then calls refresh. Each inner step swallows
        // its own exception, so a failed unregister does not skip the later steps.
        try {
            if (phoneMonitor.registered) {
                phoneMonitor.registered = false;
                try {
                    phoneMonitor.activity.unregisterReceiver(phoneMonitor.phoneReceiver);
                } catch (Exception _ignored) {
                }
                try {
                    // LISTEN_NONE stops all telephony callbacks for this listener.
                    phoneMonitor.telephonyManager.listen(phoneMonitor.phoneListener, PhoneStateListener.LISTEN_NONE);
                } catch (Exception _ignored) {
                }
                phoneMonitor.refresh();
            }
        } catch (Exception e) {
            Log.e("NetworkPlugin", "stop(): Failed to call stop", e);
        }
        try {
            if (wifiMonitor.registered) {
                wifiMonitor.registered = false;
                try {
                    wifiMonitor.activity.unregisterReceiver(wifiMonitor.wifiReceiver);
                } catch (Exception _ignored) {
                }
                wifiMonitor.refresh();
            }
        } catch (Exception e) {
            Log.e("NetworkPlugin", "stop(): Failed to call stop", e);
        }
    }


    /**
     * Null until load assigns it. If handleOnDestroy ran before that, the resulting exception
     * would be caught and logged by its outer try.
     */
    public PhoneStateMonitor phoneMonitor;
    public WifiMonitor wifiMonitor;


    /**
     * Transport label returned by getType.
     */
    public String networkType = "unknown";

    @PluginMethod
    public void getType(final PluginCall response) {
        // Kind codes: 0 gives the type, 1 gives Wi-Fi, and any other value, here 2, gives phone
        // state through the default branch.
        final NetworkInfoCallback task = new NetworkInfoCallback(this, response, 0);
        AppStatics.run(response, task);
    }


    @PluginMethod
    public void getPhoneState(final PluginCall response) {
        final NetworkInfoCallback task = new NetworkInfoCallback(this, response, 2);
        AppStatics.runOn(response, this.handler, task);
    }

    @PluginMethod
    public void getWifiState(final PluginCall response) {
        final NetworkInfoCallback task = new NetworkInfoCallback(this, response, 1);
        AppStatics.runOn(response, this.handler, task);
    }

}
