/*
 * Registers a broadcast receiver, passing the export flags only where the platform level is 33 or
 * higher; below that the flags are dropped and the plain registration is used.
 */
package de.telvito.tislog.mobile.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Receiver registration with export flags (2 exported, 4 not exported), which older platforms do not take.
 */
public final class ReceiverCompat {

    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, flags);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
