package com.getcapacitor;

import de.telvito.tislog.mobile.battery.BatteryPlugin;
import de.telvito.tislog.mobile.util.ThrowingTask;

/**
 * Plugin tasks by kind: 5 answers Battery.getState with the plugin's last battery state.
 */
public final class l implements ThrowingTask {

    public final Object b_2;
    public final int a;
    public final Object c_2;

    public l(Object owner, int kind, Object arg) {
        this.b_2 = owner;
        this.a = kind;
        this.c_2 = arg;
    }

    @Override
    public void execute() {
        switch (a) {
            case 5:
                ((PluginCall) c_2).resolve(((BatteryPlugin) b_2).state.toJSObject());
                break;
        }
    }
}
