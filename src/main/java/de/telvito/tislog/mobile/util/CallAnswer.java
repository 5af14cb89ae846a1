/*
 * Hands a result produced off the main thread back to a Capacitor call once it runs on the main
 * thread, with kind picking one of two paths. Kind 0 finishes the legacy local storage read: a
 * shared AtomicBoolean lets only the first finisher destroy the temporary WebView and answer. Kind
 * 1 puts a prepared audio player into the plugin's map under its id and resolves the open call
 * with that id.
 */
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

    public final int kind;
    public final Object value;
    public final Object target;
    public final PluginCall call;
    public final String text;

    /** The legacy local storage read by the temporary WebView, as JSON. */
    public CallAnswer(AtomicBoolean flag, WebView view, PluginCall call, String json) {
        this.kind = 0;
        this.value = flag;
        this.target = view;
        this.call = call;
        this.text = json;
    }

    /** A prepared audio player: enters the plugin's map, and the open call gets its id. */
    public CallAnswer(PluginCall call, AudioPlayer audio, AudioPlugin plugin, String id) {
        this.kind = 1;
        this.value = audio;
        this.target = plugin;
        this.call = call;
        this.text = id;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // getAndSet returns the old value, so whichever holder of the flag sets it first
                // does this once; a later run with the same flag answers nothing.
                if (!((AtomicBoolean) value).getAndSet(true)) {
                    ((WebView) target).destroy();
                    try {
                        // The text is parsed only here, so malformed JSON rejects the call with
                        // the raw text in the message.
                        call.resolve(new JSObject(text));
                    } catch (JSONException ex) {
                        call.reject("Failed to get legacy local storage: " + text, null, ex);
                    }
                }
                break;
            case 1: {
                AudioPlugin plugin = (AudioPlugin) target;
                synchronized (plugin) {
                    // The player enters the map before the call resolves, so the returned id
                    // already leads to it; the lock on the plugin guards the map.
                    plugin.players.put(text, value);
                }
                JSObject result = new JSObject();
                result.put("id", text);
                call.resolve(result);
                break;
            }
        }
    }
}
