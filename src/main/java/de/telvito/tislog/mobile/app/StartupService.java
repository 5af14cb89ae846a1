/*
 * Foreground service with no binding that posts a low-importance notification as soon as it starts
 * and asks to be restarted if killed.
 */
package de.telvito.tislog.mobile.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import de.telvito.tislog.mobile.vehicleCheck.R;

/**
 * Keeps the app's process in the foreground while the activity is away.
 */
public class StartupService extends Service {

    public static final int FLAG_NONE = 0;

    /**
     * startForeground rejects id 0, so a nonzero id is needed.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final String CHANNEL_ID = "startup";

    public static void start(Context context) {
        Intent intent = new Intent(context, StartupService.class);
        // From Android O on, background starts must use startForegroundService; earlier versions
        // use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A service started with startForegroundService must go to the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel must exist before the notification is posted on O and later; creating the
        // same channel id again has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.app_name))
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // START_STICKY lets the system recreate the service after killing it, calling
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }
}
