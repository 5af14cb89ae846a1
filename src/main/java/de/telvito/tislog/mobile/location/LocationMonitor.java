package de.telvito.tislog.mobile.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BaseBundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;

import de.telvito.tislog.mobile.reporting.ReportingDispatcher;
import de.telvito.tislog.mobile.util.PostedTask;
import de.telvito.tislog.mobile.util.PluginRef;
import de.telvito.tislog.mobile.util.AppStatics;
import de.telvito.tislog.mobile.util.AppReceiver;

/**
 * Handles the subscriptions that are necessary to receive GPS locations from the Android
 * Location APIs and publishes locations and provider state through the plugin.
 * <p/>
 * <strong>Power saving mode</strong>
 * <p/>
 * In the default mode, location updates are requested without a minimum interval. In power
 * saving mode, when the locations stayed within a small area for five minutes, the
 * accelerometer is registered and location updates are requested every ten minutes only.
 * Movement detected by the accelerometer or by the received locations switches back to the
 * default mode.
 */

public final class LocationMonitor {

    // Monitoring states
    static final int STATE_STOPPED = 1;
    /** Waiting for the location permission. */
    static final int STATE_WAITING = 2;
    /**
     * GPS updates are requested without a minimum interval. With powerSaving on, the stable box is
     * collected in this state.
     */
    static final int STATE_MONITORING = 3;
    /**
     * The accelerometer is registered and GPS is requested every ten minutes. Each live fix widens
     * the box until it spans more than 200 m.
     */
    static final int STATE_POWER_SAVING_MONITORING = 4;
    /** Monitoring is suspended while the app is in the foreground. */
    static final int STATE_FOREGROUND_MONITORING = 6;

    /** Time in ms the locations must stay in range before power saving starts. */
    private static final long MAX_STABLE_TIME = 300000L;
    /** Range in metres the locations must stay within before power saving starts. */
    private static final double MAX_STABLE_RANGE = 50.0;
    /** Distance in metres that ends power saving. */
    private static final double MOTION_DETECTION_THRESHOLD = 200.0;

    // Mode Variables
    /**
     * Determines whether the power saving mode is activated.
     */
    public boolean powerSaving = false;
    /**
     * Remembers if we are in the foreground or in the background.
     */
    public boolean foreground = false;
    /**
     * Current monitoring state, one of the STATE_ constants.
     */
    public int state = STATE_STOPPED;

    /**
     * Context used for the system services, the permission check and the receiver.
     */
    public final Context context;
    /**
     * Reference to the Android location manager that is used throughout all of the code.
     */
    public final LocationManager locationManager;
    /**
     * Reference to the Android sensor manager used in the power saving mode.
     */
    public final SensorManager sensorManager;

    /**
     * Link to the plugin through which locations and state changes are published.
     */
    public PluginRef pluginRef;

    /**
     * The receiver for the time tick broadcast.
     */
    public final AppReceiver timeTickReceiver;
    /**
     * Remembers whether the time tick receiver is registered.
     */
    public boolean receiverRegistered = false;

    /**
     * Published as providerState. Every startGpsMonitoring resets it.
     */
    public ProviderStatus providerStatus = ProviderStatus.UNKNOWN;

    /**
     * Published as enabledState.
     */
    public ProviderState providerState = ProviderState.UNKNOWN;

    public ActivityState activityState = ActivityState.UNKNOWN;

    /**
     * Milliseconds. -1 means no fix since the last start, disable or out-of-service.
     */
    public int timeToFirstFix = -1;

    /**
     * elapsedRealtime in ms at the last startGpsMonitoring.
     */
    public long monitorStart = -1L;
    /**
     * Point in time when the last live location was received.
     */
    public long lastLocationTime = -1L;

    /**
     * Callback for the GNSS status events, kept to be able to unregister it.
     */
    public GnssStatusListener gnssCallback;
    /**
     * Keeps track of the registration state of the callback for the cleanup.
     */
    public boolean gnssRegistered = false;

    /**
     * A reference to the Android location updates listener. This is needed in order to be able to
     * unregister the updates again to stop the plugin.
     */
    public final LocationUpdateListener locationListener;
    /**
     * Keeps track of the location updates request state for the cleanup.
     */
    public boolean locationRequested = false;

    /**
     * The sensor listener. This will only have actual function if the power saving mode is used.
     */
    public final MotionSensorListener sensorListener;
    /**
     * The accelerometer that is registered in the power saving mode.
     */
    public Sensor accelerometer = null;
    /**
     * Last accelerometer value for every axis.
     */
    public float lastAccelX, lastAccelY, lastAccelZ;
    /**
     * Time point of last sensor value update.
     */
    public long lastSensorTime = -1;

    /**
     * Variables used to decide about the power saving mode.
     * stableSince: when we started to collect the monitoring range
     * maxLatitude: maximum latitude in monitoring range
     * minLatitude: minimum latitude in monitoring range
     * maxLongitude: maximum longitude in monitoring range
     * minLongitude: minimum longitude in monitoring range
     */
    public long stableSince = 0;
    /**
     * Box in degrees. In state 3 it is valid only while stableSince is above 0. In state 4 it
     * restarts from the fix that began power saving.
     */
    public double maxLatitude, minLatitude, maxLongitude, minLongitude;

    /**
     * The listeners are created once and reused, so removeUpdates and unregisterListener always
     * refer to the same objects that were registered.
     */
    public LocationMonitor(AppCompatActivity context) {
        this.timeTickReceiver = new AppReceiver(this);
        new GpsStatusListener(this);
        this.locationListener = new LocationUpdateListener(this);
        this.sensorListener = new MotionSensorListener(this);

        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Handles a new location and fires the location event with the extra information.
     */
    public void handleLocation(Location location, boolean live) {

        // Locations that are not live, including the last known location at start, are published
        // but never touch lastLocationTime or the power saving box.
        if (live) {
            // record the time of the last valid update
            lastLocationTime = SystemClock.elapsedRealtime();

            // If we are in power saving mode, test whether to switch the monitoring state
            if (powerSaving) {
                if (state == STATE_MONITORING) {
                    // stableSince below 1 means no box is being collected. It is cleared at each
                    // start and after each five-minute check.
                    if (stableSince < 1) {
                        stableSince = SystemClock.elapsedRealtime();
                        maxLatitude = minLatitude = location.getLatitude();
                        maxLongitude = minLongitude = location.getLongitude();
                    } else {
                        // update the monitoring box
                        maxLatitude = Math.max(maxLatitude, location.getLatitude());
                        minLatitude = Math.min(minLatitude, location.getLatitude());
                        maxLongitude = Math.max(maxLongitude, location.getLongitude());
                        minLongitude = Math.min(minLongitude, location.getLongitude());
                    }
                    // Example: a fix at 0 s opens the box, and the first fix after 300 s triggers
                    // the check. Power saving needs the box diagonal to stay under 50 m.
                    if (SystemClock.elapsedRealtime() - stableSince > MAX_STABLE_TIME) {
                        // was stable for long enough, check if it is in the effective stable window
                        if (haversineDistance(minLatitude, minLongitude, maxLatitude, maxLongitude) < MAX_STABLE_RANGE) {
                            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                            if (accelerometer != null) {
                                // Without this reset, MotionSensorListener would compare the first
                                // sample with values from an earlier power saving session.
                                lastSensorTime = 0;
                            }
                            // accelerometer registered, switch to power saving
                            if (accelerometer != null && sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)) {
                                ReportingDispatcher.log(2, "geo", "android/LocationMonitor", "handleNewLocationReceived", "Switching state to POWER_SAVING_MONITORING");
                                state = STATE_POWER_SAVING_MONITORING;
                                // The box restarts at this fix, so the 200 m exit check measures
                                // movement from here, not from the old stable area.
                                maxLatitude = minLatitude = location.getLatitude();
                                maxLongitude = minLongitude = location.getLongitude();
                                // The restart makes startGpsMonitoring pick the ten-minute
                                // interval for state 4. It republishes the last known location as
                                // not live, so this code is not entered again.
                                stopGpsMonitoring();
                                startGpsMonitoring();
                            }
                        }
                        // Reached whether or not power saving started. If there is no
                        // accelerometer or registering fails, the state stays 3 and collection
                        // restarts with the next fix.
                        stableSince = 0;
                    }
                } else if (state == STATE_POWER_SAVING_MONITORING) {
                    // update box
                    maxLatitude = Math.max(maxLatitude, location.getLatitude());
                    minLatitude = Math.min(minLatitude, location.getLatitude());
                    maxLongitude = Math.max(maxLongitude, location.getLongitude());
                    minLongitude = Math.min(minLongitude, location.getLongitude());
                    // motion has been detected, get out of power save
                    if (haversineDistance(minLatitude, minLongitude, maxLatitude, maxLongitude) > MOTION_DETECTION_THRESHOLD) {
                        // In state 4 the box is never reset, so drifts add up. Example: 150 m
                        // north, then 150 m east gives a diagonal of about 212 m, which ends power
                        // saving.
                        ReportingDispatcher.log(2, "geo", "android/LocationMonitor", "handleNewLocationReceived", "Switching state to GPS_MONITORING");
                        state = STATE_MONITORING;
                        // The sensor is released first, then GPS restarts without the ten-minute
                        // interval.
                        stopSensor(); stopGpsMonitoring(); startGpsMonitoring();
                    }
                }
            }
        }

        // Without pluginRef nothing is published, but the power saving logic above has already
        // run.
        if (pluginRef != null) {
            LocationPlugin plugin = (LocationPlugin) pluginRef.owner;
            // Only locations of the GPS provider are published.
            String provider = location.getProvider();
            // Locations from other providers still count for power saving above but are not
            // published.
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                long systemTime = System.currentTimeMillis();
                long time = location.getTime(); // GPS time (UTC)
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                boolean hasAltitude = location.hasAltitude();
                boolean hasAccuracy = location.hasAccuracy();
                boolean hasBearing = location.hasBearing();
                boolean hasSpeed = location.hasSpeed();
                // Missing values are left out of the event, not sent as 0.
                double altitude = hasAltitude ? location.getAltitude() : 0.0d;
                float accuracy = hasAccuracy ? location.getAccuracy() : 0.0f;
                float bearing = hasBearing ? location.getBearing() : 0.0f;
                float speed = hasSpeed ? location.getSpeed() : 0.0f;

                // If the GPS time differs from the system time by more than 7167 days, it is
                // shifted by 1024 weeks towards the system time.
                long diff = time - systemTime;
                // 1024 weeks = 7168 days = 619,315,200,000 ms; the threshold 619,228,800,000 ms is
                // 7167 days. Example: a time 7168 days behind the system clock gets 7168 days
                // added.
                if (diff < -619228800000L) {
                    time += 619315200000L; // in ms
                } else if (diff > 619228800000L) {
                    time -= 619315200000L;
                }

                final int satellites;
                final BaseBundle extras = location.getExtras();
                if (extras != null) {
                    // -1 marks a missing count; only counts of 0 and up are sent.
                    satellites = extras.getInt("satellites", -1);
                } else {
                    satellites = -1;
                }

                JSObject data = new JSObject();
                data.put("systemTime", systemTime);
                data.put("time", time);
                data.put("live", live);
                data.put("latitude", latitude);
                data.put("longitude", longitude);
                if (hasAltitude) {
                    data.put("altitude", altitude);
                }
                if (hasSpeed) {
                    data.put("speed", speed);
                }
                if (hasBearing) {
                    data.put("bearing", bearing);
                }
                if (hasAccuracy) {
                    data.put("accuracy", accuracy);
                }
                if (satellites >= 0) {
                    data.put("satellites", satellites);
                }
                plugin.notifyListeners("location", data);
            }
        }
    }

    /**
     * The snapshot is built now from the current fields and then posted to mainHandler, so later
     * field changes do not alter it.
     */
    public void dispatchSnapshot() {
        if (pluginRef != null) {
            final LocationSnapshot snapshot = new LocationSnapshot(providerStatus, providerState, activityState, timeToFirstFix);
            final LocationPlugin handlerPlugin = (LocationPlugin) pluginRef.owner;
            handlerPlugin.mainHandler.post(new PostedTask(pluginRef, 20, snapshot));
        }
    }

    /**
     * Starts the GPS monitoring: resets the provider state, publishes the last known location,
     * registers the GNSS callback and requests location updates. Every failure ends in the
     * out-of-service state.
     */
    public void startGpsMonitoring() {
        try {
            // Everything is reset first, so no value from a previous session is published with the
            // new one.
            providerStatus = ProviderStatus.UNKNOWN;
            providerState = ProviderState.UNKNOWN;
            activityState = ActivityState.UNKNOWN;
            timeToFirstFix = -1;

            // new timestamp for the monitoring session
            monitorStart = SystemClock.elapsedRealtime();
            // 0 marks a session that has had no live fix yet.
            lastLocationTime = 0;
            // Drops any partly collected box, so after a restart power saving needs a full five
            // minutes of fixes again.
            stableSince = 0;

            if (locationManager.getProvider(LocationManager.GPS_PROVIDER) == null) {
                ReportingDispatcher.log(3, "geo", "android/LocationMonitor", "startGpsMonitoring", "GPS provider not available");
                providerStatus = ProviderStatus.OUT_OF_SERVICE;
                dispatchSnapshot();
                return;
            }
            providerStatus = ProviderStatus.AVAILABLE;

            Location location = null;
            try {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException ex) {
                // not authorized
            }
            if (location != null) {
                // Published as not live, so it can neither start nor end power saving.
                handleLocation(location, false);
            }

            // in power saving mode, updates are requested every ten minutes only
            final long interval = state == STATE_POWER_SAVING_MONITORING ? 600000L : 0L;

            // starting provider now, register callback for fix checking
            gnssCallback = new GnssStatusListener(this);
            locationManager.registerGnssStatusCallback(gnssCallback);
            // Each flag is set right after its registration, so stopGpsMonitoring removes only
            // what was registered. If requestLocationUpdates throws, the GNSS callback is removed
            // by the next stop.
            gnssRegistered = true;

            // Example: state 4 gives 600,000 ms = 10 min; state 3 gives 0. The minimum distance is
            // 0 in both.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, locationListener);
            locationRequested = true;

            // check the current enabled state of the provider
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                ReportingDispatcher.log(2, "geo", "android/LocationMonitor", "startGpsMonitoring", "GPS provider started but disabled");
                // The registrations stay in place, so onProviderEnabled can switch this to ENABLED
                // later.
                providerState = ProviderState.DISABLED;
                dispatchSnapshot();
            } else {
                ReportingDispatcher.log(2, "geo", "android/LocationMonitor", "startGpsMonitoring", "GPS provider started and enabled");
                providerState = ProviderState.ENABLED;
                dispatchSnapshot();
            }

        } catch (SecurityException ex) {
            // A missing permission ends as OUT_OF_SERVICE without a report; other failures are
            // also reported with details.
            providerStatus = ProviderStatus.OUT_OF_SERVICE;
            dispatchSnapshot();
        } catch (Exception ex) {
            JSObject details = AppStatics.exceptionDetails(ex);
            ReportingDispatcher.enqueueReport(3, "geo", "android/LocationMonitor", "startGpsMonitoring", "GPS provider failed to start: " + ex.getMessage(), details);
            providerStatus = ProviderStatus.OUT_OF_SERVICE;
            dispatchSnapshot();
        }
    }

    /**
     * The receiver is released before the state check, because start registers it in every state,
     * including while waiting for the permission.
     */
    public void stop() {
        if (receiverRegistered) {
            try {
                context.unregisterReceiver(timeTickReceiver);
            } catch (Exception ex) {
                Log.w("LocationMonitor", "stop(): Failed to unregister receiver", ex);
            }
            receiverRegistered = false;
        }

        // A second stop returns here, so GPS and sensor are released only once.
        if (state == STATE_STOPPED) {
            return;
        }
        state = STATE_STOPPED;
        stopGpsMonitoring();

        // Stop the sensor if it was registered
        stopSensor();
    }

    /**
     * A non-null accelerometer is the only registration marker. Clearing it keeps a second call
     * from unregistering again.
     */
    public void stopSensor() {
        // stop registered sensors
        if (accelerometer != null) {
            sensorManager.unregisterListener(sensorListener);
            accelerometer = null;
        }
    }

    /**
     * Stops the GPS monitoring: unregisters the GNSS callback and removes the location updates.
     * We do log a message indicating the provider has been shut down.
     */
    public void stopGpsMonitoring() {
        // Logged on every call, even when nothing was registered.
        ReportingDispatcher.log(2, "geo", "android/LocationMonitor", "stopGpsMonitoring", "GPS provider stopped");
        if (gnssRegistered) {
            if (gnssCallback != null) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            }
            gnssRegistered = false;
        }
        if (locationRequested) {
            // stop the location updates
            locationManager.removeUpdates(locationListener);
            locationRequested = false;
        }
    }

    /**
     * Determine the distance between two coordinates.
     *
     * @param lat1 Latitude of start position
     * @param lon1 Longitude of start position
     * @param lat2 Latitude of end position
     * @param lon2 Longitude of end position
     * @return distance in meters
     */
    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        // Example: 0.00045° of latitude at the same longitude is 6371000 × 0.00000785 ≈ 50 m, the
        // MAX_STABLE_RANGE limit.
        double R = 6371e3; // metres
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double deltaLat = Math.toRadians(lat2 - lat1);
        double deltalon = Math.toRadians(lon2 - lon1);

        // Inputs are in degrees. Swapping the two points gives the same result, so the order of
        // the box corners does not matter.
        double a = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2) +
                Math.cos(phi1) * Math.cos(phi2) *
                        Math.sin(deltalon / 2) * Math.sin(deltalon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c; // in metres
    }
}
