/*
 * Handles MediaPlayer errors: a failure during first preparation rejects the open call, and a
 * later one releases the player and sends "ended" with its id.
 */
package de.telvito.tislog.mobile.audio;

import android.media.MediaPlayer;

import com.getcapacitor.JSObject;

import de.telvito.tislog.mobile.util.PluginCallback;

public final class ErrorListener implements MediaPlayer.OnErrorListener {

    public final AudioPlayer audio;
    public final ReportingHandler resolver;
    public final PluginCallback playbackCall;

    public ErrorListener(AudioPlayer audio, ReportingHandler resolver, PluginCallback playbackCall) {
        this.audio = audio;
        this.resolver = resolver;
        this.playbackCall = playbackCall;
    }


    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        AudioPlayer audio = this.audio;
        int state = audio.state;
        // Only the pending open call learns of a preparation error; the what code is appended to
        // the message.
        if (state == 1) {
            String errStr = "Failed to prepare audio: " + what;
            resolver.call.reject(errStr, null, null);
        } else if (state != 6) {
            audio.state = 6;
            audio.player.release();
            PluginCallback playbackCall = this.playbackCall;
            AudioPlugin plugin = (AudioPlugin) playbackCall.owner;
            String id = (String) playbackCall.arg;
            JSObject data = new JSObject();
            data.put("id", id);
            plugin.notifyListeners("ended", data);
        }
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        return true;
    }
}
