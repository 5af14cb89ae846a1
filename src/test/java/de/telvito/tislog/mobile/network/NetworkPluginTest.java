/*
 * Tests the Network plugin's getters and events against shadows of ConnectivityManager,
 * WifiManager and TelephonyManager. Each test sets the shadow state first, then starts the app, so
 * start-up reads that state. A later change is driven either by the matching system broadcast or
 * by the telephony shadow's own callbacks. idle lets the resulting events run before the answers
 * are counted. The last test checks that a TIME_TICK with nothing changed sends no event at all.
 */
package de.telvito.tislog.mobile.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import de.telvito.tislog.mobile.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkPluginTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final WifiManager wifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
    private final TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);

    private void activeTransport(int transport) {
        // Builds capabilities with only the given transport and attaches them to whatever network
        // getActiveNetwork returns, which is where the transport type is expected to be read from.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * Marks Wi-Fi as enabled and connected, with the given SSID, a fixed RSSI of -50 and the given
     * link speed. Calling it again replaces the connection info, which lets wifiChangesAreSent
     * change only the speed.
     */
    private void connectedWifi(String ssid, int linkSpeed) {
        wifi.setWifiEnabled(true);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setRssi(-50);
        shadowOf(info).setLinkSpeed(linkSpeed);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void getTypeTellsTheActiveTransport() throws Exception {
        activeTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals("cellular", TestApp.start().call("Network", "getType", null).getJSONObject("data").getString("type"));
    }

    @Test
    public void aChangedTypeIsSentOnTheConnectivityBroadcast() throws Exception {
        // Cellular is set before start so the plugin begins with that type; the later switch to
        // Wi-Fi then counts as a change.
        activeTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        TestApp app = TestApp.start();
        String listener = app.listen("Network", "type");
        activeTransport(NetworkCapabilities.TRANSPORT_WIFI);
        // The connectivity broadcast triggers the re-read; the later getType must also return
        // "wifi", so the stored type is updated as well as sent.
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.idle();
        assertEquals("wifi", app.answers(listener).get(0).getJSONObject("data").getString("type"));
        assertEquals("wifi", app.call("Network", "getType", null).getJSONObject("data").getString("type"));
    }

    @Test
    public void getWifiStateTellsTheConnection() throws Exception {
        connectedWifi("Depot", 72);
        JSONObject data = TestApp.start().call("Network", "getWifiState", null).getJSONObject("data");
        JSONObject state = data.getJSONObject("state");
        assertEquals("enabled", state.getString("state"));
        assertEquals("connected", state.getJSONObject("connection").getString("state"));
        assertEquals("Depot", state.getJSONObject("connection").getString("ssid"));
        // An RSSI of -50 must give a level above zero; speed is the link speed of 72.
        assertTrue(data.getJSONObject("signalStrength").getInt("level") > 0);
        assertEquals(72, data.getJSONObject("signalStrength").getInt("speed"));
    }

    @Test
    public void wifiChangesAreSent() throws Exception {
        connectedWifi("Depot", 72);
        TestApp app = TestApp.start();
        String state = app.listen("Network", "wifi-state");
        String signal = app.listen("Network", "wifi-signal-strength");

        // Only the link speed changes (72 to 54), so RSSI_CHANGED must send one signal event and
        // no state event.
        connectedWifi("Depot", 54);
        application.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        app.idle();
        assertEquals(0, app.answers(state).size());
        assertEquals(1, app.answers(signal).size());
        assertEquals(54, app.answers(signal).get(0).getJSONObject("data").getInt("speed"));

        // Disabling Wi-Fi sends state "disabled" plus a second signal event whose level is -1, the
        // value used when there is no signal.
        wifi.setWifiEnabled(false);
        application.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        app.idle();
        assertEquals("disabled", app.answers(state).get(0).getJSONObject("data").getString("state"));
        assertEquals(-1, app.answers(signal).get(1).getJSONObject("data").getInt("level"));
    }

    @Test
    public void getPhoneStateTellsTheSim() throws Exception {
        // The SIM state and operator values are set before start, so getPhoneState must return
        // them as they were set.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator("26201");
        shadowOf(telephony).setSimOperatorName("Telekom");
        JSONObject data = TestApp.start().call("Network", "getPhoneState", null).getJSONObject("data");
        JSONObject sim = data.getJSONObject("state").getJSONObject("sim");
        assertEquals("ready", sim.getString("state"));
        assertEquals("26201", sim.getString("operatorId"));
        assertEquals("Telekom", sim.getString("operatorName"));
        // No signal strength was set, so the level is -1.
        assertEquals(-1, data.getJSONObject("signalStrength").getInt("level"));
    }

    @Test
    public void phoneChangesAreSent() throws Exception {
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        TestApp app = TestApp.start();
        String state = app.listen("Network", "phone-state");
        String signal = app.listen("Network", "phone-signal-strength");

        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // Only the SIM state changes, and the first phone-state event must report it as "absent".
        application.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        app.idle();
        assertEquals("absent", app.answers(state).get(0).getJSONObject("data").getJSONObject("sim").getString("state"));

        ServiceState service = new ServiceState();
        service.setState(ServiceState.STATE_IN_SERVICE);
        // No broadcast is sent here: the service state and signal strength reach the plugin
        // through the telephony shadow's listener callbacks, which idle lets run.
        shadowOf(telephony).setServiceState(service);
        shadowOf(telephony).setSignalStrength(new SignalStrength());
        app.idle();
        // The service change is the second phone-state event, index 1. A default SignalStrength
        // must give a signal event with level 0.
        assertEquals("in-service", app.answers(state).get(1).getJSONObject("data").getJSONObject("service").getString("state"));
        assertEquals(0, app.answers(signal).get(0).getJSONObject("data").getInt("level"));
    }

    @Test
    public void anUnchangedNetworkSendsNothingOnTheTimeTick() {
        // Listeners are attached after start, so events sent during start-up are not counted; the
        // tick alone, with no change, must send none of the five events.
        TestApp app = TestApp.start();
        String[] listeners = {app.listen("Network", "type"), app.listen("Network", "wifi-state"),
                app.listen("Network", "wifi-signal-strength"), app.listen("Network", "phone-state"),
                app.listen("Network", "phone-signal-strength")};
        application.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        app.idle();
        for (String listener : listeners) {
            assertEquals(0, app.answers(listener).size());
        }
    }
}
