/*
 * Completes asynchronous preparation: the first one answers the open call, and either kind ends by
 * starting a play that was queued meanwhile.
 */
package de.telvito.tislog.mobile.audio;

import android.media.MediaPlayer;

import com.getcapacitor.PluginCall;

import de.telvito.tislog.mobile.util.CallAnswer;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {

    public final AudioPlayer audio;
    public final OpenRequest call;

    public PreparedListener(AudioPlayer audio, OpenRequest call) {
        this.audio = audio;
        this.call = call;
    }


    @Override
    public final void onPrepared(MediaPlayer mp) {
        AudioPlayer audio = this.audio;
        int state = audio.state;
        if (state == 1) {
            audio.state = 2;
            OpenRequest call = this.call;
            AudioPlugin plugin = (AudioPlugin) call.plugin;
            PluginCall pluginCall = (PluginCall) call.call;
            // The open answer goes out through the bridge as a CallAnswer before any deferred
            // start.
            plugin.getBridge().execute(new CallAnswer(pluginCall, audio, plugin, call.id));
            if (audio.playWhenReady) {
                audio.startPlayback(audio.loopRequested);
            }
        } else if (state == 5) {
            audio.state = 2;
            if (audio.playWhenReady) {
                audio.startPlayback(audio.loopRequested);
            }
        }
    }
}
