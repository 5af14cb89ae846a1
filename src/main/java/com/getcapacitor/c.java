package com.getcapacitor;

import de.telvito.tislog.mobile.audio.AudioPlayer;
import de.telvito.tislog.mobile.audio.AudioPlugin;

/**
 * R8's merged runnable. Audio form: puts a prepared player into the plugin's map and resolves the
 * open call with its id.
 */
public final class c implements Runnable {
    public final int kind;
    public final PluginCall call;
    public final AudioPlayer audio;
    public final AudioPlugin plugin;
    public final String id;

    public c(PluginCall call, AudioPlayer audio, AudioPlugin plugin, String id) {
        this.kind = 0;
        this.call = call;
        this.audio = audio;
        this.plugin = plugin;
        this.id = id;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                synchronized (plugin) {
                    plugin.players.put(id, audio);
                }
                JSObject result = new JSObject();
                result.put("id", id);
                call.resolve(result);
                break;
            }
        }
    }
}
