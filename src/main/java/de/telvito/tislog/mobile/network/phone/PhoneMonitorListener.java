/*
 * Telephony listener that forwards changes to a PhoneStateMonitor. The signal-strength and
 * service-state callbacks first store the new value on the monitor and then call its refresh. The
 * data-connection callback ignores both of its arguments and only calls refresh. Each refresh is
 * wrapped so that an exception is logged instead of being thrown back into the telephony callback.
 */
package de.telvito.tislog.mobile.network.phone;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.util.Log;

public final class PhoneMonitorListener extends PhoneStateListener {

    public final PhoneStateMonitor monitor;

    public PhoneMonitorListener(final PhoneStateMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
        this.monitor.signalStrength = signalStrength;
        try {
            this.monitor.refresh();
        } catch (Exception e) {
            Log.e("PhoneMonitor", "onSignalStrengthsChanged(): An error occurred", e);
        }
    }

    @Override
    public void onServiceStateChanged(final ServiceState serviceState) {
        this.monitor.serviceState = serviceState;
        try {
            this.monitor.refresh();
        } catch (Exception e) {
            Log.e("PhoneMonitor", "onServiceStateChanged(): An error occurred", e);
        }
    }

    @Override
    public void onDataConnectionStateChanged(final int state, final int networkType) {
        try {
            this.monitor.refresh();
        } catch (Exception e) {
            Log.e("PhoneMonitor", "onDataConnectionStateChanged(): An error occurred", e);
        }
    }

}
