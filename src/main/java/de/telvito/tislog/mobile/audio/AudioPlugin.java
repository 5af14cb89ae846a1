/*
 * Capacitor plugin "Audio" whose methods each wrap the call in an AudioAction with a branch code
 * and pass it to AppStatics.run. players maps playback ids to AudioPlayer objects and is guarded
 * by this instance's monitor.
 */
package de.telvito.tislog.mobile.audio;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import de.telvito.tislog.mobile.util.AppStatics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@com.getcapacitor.annotation.CapacitorPlugin(name = "Audio")
public class AudioPlugin extends Plugin {

    /**
     * Keys are playback id strings; every access shown here locks on the plugin.
     */
    public final HashMap players = new HashMap<>();


    @Override
    public final void handleOnDestroy() {
        synchronized (this) {
            // Releases every unreleased player and empties the map, so later requests with old ids
            // reject.
            for (Iterator it = players.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                AudioPlayer audio = (AudioPlayer) entry.getValue();
                if (audio.state != 6) {
                    audio.state = 6;
                    audio.player.release();
                }
            }
            players.clear();
        }
    }


    @PluginMethod
    public void close(PluginCall call) {
        AppStatics.run(call, new AudioAction(this, call, 4));
    }


    @PluginMethod
    public void open(PluginCall call) {
        // Code 5 falls to the default branch, which opens a clip.
        AppStatics.run(call, new AudioAction(this, call, 5));
    }


    @PluginMethod
    public void pause(PluginCall call) {
        AppStatics.run(call, new AudioAction(this, call, 1));
    }


    @PluginMethod
    public void play(PluginCall call) {
        AppStatics.run(call, new AudioAction(this, call, 0));
    }


    @PluginMethod
    public void setVolume(PluginCall call) {
        AppStatics.run(call, new AudioAction(this, call, 3));
    }


    @PluginMethod
    public void stop(PluginCall call) {
        AppStatics.run(call, new AudioAction(this, call, 2));
    }
}
