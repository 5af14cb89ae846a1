package de.telvito.tislog.mobile.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.y;

public abstract class StartupService extends Service {

    public static final int FLAG_NONE = 0;

    public static void start(Context context) {
        Intent intent = new Intent(context, StartupService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            y.r(context, intent);
        } else {
            context.startService(intent);
        }
    }
}
