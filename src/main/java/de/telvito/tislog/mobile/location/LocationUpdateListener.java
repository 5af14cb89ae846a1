package de.telvito.tislog.mobile.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;

import de.telvito.tislog.mobile.reporting.ReportingDispatcher;

import java.util.Objects;

/**
 * Receives the location updates and provider changes of the GPS provider and forwards them to
 * the LocationMonitor.
 */
public final class LocationUpdateListener implements LocationListener {

    public final LocationMonitor monitor;

    public LocationUpdateListener(LocationMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Main callback for new locations. The elapsedRealtimeNanos() of the location tells when it
     * was received, which decides whether it is treated as live.
     *
     * @param location Location as given by the events
     */
    @Override
    public void onLocationChanged(Location location) {
        // Live, if the location was received less than a minute ago
        boolean live = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos() < 60_000_000_000L;

        // Example: a location stamped 90 s ago is 90,000,000,000 ns old, which is not below
        // 60,000,000,000, so it is not live. It is still published but does not count for power
        // saving or lastLocationTime.
        monitor.handleLocation(location, live);
    }

    /**
     * Fired when the provider is disabled.
     */
    @Override
    public void onProviderDisabled(String provider) {
        // Disabling clears the time to first fix so no stale value is shown. Enabling keeps -1
        // until the next first fix sets it.
        if (monitor.providerState != ProviderState.DISABLED) {
            ReportingDispatcher.log(2, "geo", "android/LocationMonitor", "onProviderDisabled", "GPS provider disabled");
            monitor.providerState = ProviderState.DISABLED;
            monitor.timeToFirstFix = -1;
            monitor.dispatchSnapshot();
        }
    }

    /**
     * Fired when the provider is enabled.
     */
    @Override
    public void onProviderEnabled(String provider) {
        if (monitor.providerState != ProviderState.ENABLED) {
            ReportingDispatcher.log(2, "geo", "android/LocationMonitor", "onProviderEnabled", "GPS provider enabled");
            monitor.providerState = ProviderState.ENABLED;
            monitor.dispatchSnapshot();
        }
    }

    /**
     * Fired when the status of the provider changes. The passed integer tells whether the
     * provider is available or not.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        final ProviderStatus state;
        if (status == LocationProvider.OUT_OF_SERVICE) {
            state = ProviderStatus.OUT_OF_SERVICE;
        } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            state = ProviderStatus.TEMPORARILY_UNAVAILABLE;
        } else if (status == LocationProvider.AVAILABLE) {
            state = ProviderStatus.AVAILABLE;
        } else {
            // Any status code other than the three constants maps to UNKNOWN.
            state = ProviderStatus.UNKNOWN;
        }

        // A snapshot goes out only on a change of status. TEMPORARILY_UNAVAILABLE keeps the last
        // time to first fix; only OUT_OF_SERVICE clears it.
        if (monitor.providerStatus != state) {
            ReportingDispatcher.log(2, "geo", "android/LocationMonitor", "onStatusChanged", "GPS provider state changed: " + state.label);
            Objects.toString(monitor.providerStatus);
            state.toString();
            monitor.providerStatus = state;

            // If we are losing fix, we set the time-to-first-fix back to -1, so no stale value
            // is reported.
            if (status == LocationProvider.OUT_OF_SERVICE) {
                monitor.timeToFirstFix = -1;
            }

            monitor.dispatchSnapshot();
        }
    }
}
