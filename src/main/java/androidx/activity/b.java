package androidx.activity;

import android.view.View;

import de.telvito.tislog.mobile.device.DevicePlugin;

/**
 * Tasks run on the UI thread, by kind: 13 switches the Device plugin's WebView to a software layer.
 */
public final class b implements Runnable {

    public final int a;
    public final Object b_2;

    public b(int kind, Object owner) {
        this.a = kind;
        this.b_2 = owner;
    }

    @Override
    public void run() {
        switch (a) {
            case 13:
                ((DevicePlugin) b_2).getBridge().getWebView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                break;
        }
    }
}
