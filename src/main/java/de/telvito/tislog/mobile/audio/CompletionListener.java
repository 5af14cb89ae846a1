/*
 * Reports the natural end of a clip to JavaScript as an "ended" event carrying its playback id.
 */
package de.telvito.tislog.mobile.audio;

import android.media.MediaPlayer;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;

import de.telvito.tislog.mobile.util.PluginCallback;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {

    public final AudioPlayer audio;
    public final PluginCallback playbackCall;

    public CompletionListener(AudioPlayer audio, PluginCallback playbackCall) {
        this.audio = audio;
        this.playbackCall = playbackCall;
    }


    @Override
    public final void onCompletion(MediaPlayer mp) {
        AudioPlayer audio = this.audio;
        int state = audio.state;
        // Only a playing or paused clip reports; moving to 2 lets a later play start again without
        // preparing, while the PluginCallback supplies the plugin and id.
        if (state == 3 || state == 4) {
            audio.state = 2;
            PluginCallback playbackCall = this.playbackCall;
            Plugin plugin = (AudioPlugin) playbackCall.owner;
            String id = (String) playbackCall.arg;
            JSObject data = new JSObject();
            data.put("id", id);
            plugin.notifyListeners("ended", data);
        }
    }
}
