package de.telvito.tislog.mobile.util;

import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.audio.AudioPlayer;
import de.telvito.tislog.mobile.audio.AudioPlugin;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Answers a call on the main thread with a result that arrived elsewhere.
 */
public final class CallAnswer implements Runnable {

    public final int a;
    public final Object b;
    public final Object c_2;
    public final PluginCall d;
    public final String e;

    /** The legacy local storage read by the temporary WebView, as JSON. */
    public CallAnswer(AtomicBoolean flag, WebView view, PluginCall call, String json) {
        this.a = 0;
        this.b = flag;
        this.c_2 = view;
        this.d = call;
        this.e = json;
    }

    /** A prepared audio player: enters the plugin's map, and the open call gets its id. */
    public CallAnswer(PluginCall call, AudioPlayer audio, AudioPlugin plugin, String id) {
        this.a = 1;
        this.b = audio;
        this.c_2 = plugin;
        this.d = call;
        this.e = id;
    }

    @Override
    public void run() {
        switch (a) {
            case 0:
                if (!((AtomicBoolean) b).getAndSet(true)) {
                    ((WebView) c_2).destroy();
                    try {
                        d.resolve(new JSObject(e));
                    } catch (JSONException ex) {
                        d.reject("Failed to get legacy local storage: " + e, null, ex);
                    }
                }
                break;
            case 1: {
                AudioPlugin plugin = (AudioPlugin) c_2;
                synchronized (plugin) {
                    plugin.players.put(e, b);
                }
                JSObject result = new JSObject();
                result.put("id", e);
                d.resolve(result);
                break;
            }
        }
    }
}
