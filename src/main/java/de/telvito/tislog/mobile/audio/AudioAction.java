/*
 * Runs one request of the audio plugin, with actionId selecting play, pause, stop, stream volume,
 * close or opening a new clip. Lookups and removal in the plugin's players map happen inside a
 * lock on the plugin, while the AudioPlayer's state and its MediaPlayer are changed after the lock
 * is released. Every branch but open resolves, rejects or throws on its own; open builds an
 * AudioPlayer whose listeners and constructor answer the call later.
 */
package de.telvito.tislog.mobile.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;

import de.telvito.tislog.mobile.util.PluginException;
import de.telvito.tislog.mobile.util.ThrowingTask;
import de.telvito.tislog.mobile.util.PluginCallback;

public final class AudioAction implements ThrowingTask {

    /**
     * Branch selector; any value other than 0 to 4 runs the open branch, which is why the plugin
     * passes 5 for open.
     */
    public final int actionId;
    public final AudioPlugin plugin;
    public final PluginCall call;


    public AudioAction(AudioPlugin plugin, PluginCall call, int actionId) {
        this.actionId = actionId;
        this.plugin = plugin;
        this.call = call;
    }


    // 0 play, 1 pause, 2 stop, 3 setVolume, 4 close, anything else open
    @Override
    public final void execute() throws PluginException, JSONException {
        switch (this.actionId) {
            case 0: {
                AudioPlugin plugin = this.plugin;
                PluginCall call = this.call;
                JSObject options = call.getData();
                String id = options.getString("id");
                boolean loop = options.optBoolean("loop", false);
                AudioPlayer audio;
                // Only the map read is locked; a missing or already closed id yields null and the
                // call is rejected.
                synchronized (plugin) {
                    audio = (AudioPlayer) plugin.players.get(id);
                }
                if (audio == null) {
                    call.reject("Unknown audio id; Was the audio already closed?", null, null);
                } else {
                    // Starts at once when prepared or paused; during preparation it only records
                    // the request and loop flag for PreparedListener.
                    audio.startPlayback(loop);
                    call.resolve();
                }
                break;
            }
            case 1: {
                AudioPlugin plugin = this.plugin;
                PluginCall call = this.call;
                JSObject options = call.getData();
                String id = options.getString("id");
                AudioPlayer audio;
                synchronized (plugin) {
                    audio = (AudioPlayer) plugin.players.get(id);
                }
                if (audio == null) {
                    call.reject("Unknown audio id; Was the audio already closed?", null, null);
                } else {
                    // Clearing playWhenReady also cancels a play queued during preparation; only a
                    // playing clip moves to paused, other states just resolve.
                    audio.playWhenReady = false;
                    if (audio.state == 3) {
                        audio.state = 4;
                        audio.player.pause();
                    }
                    call.resolve();
                }
                break;
            }
            case 2: {
                AudioPlugin plugin = this.plugin;
                PluginCall call = this.call;
                JSObject options = call.getData();
                String id = options.getString("id");
                AudioPlayer audio;
                synchronized (plugin) {
                    audio = (AudioPlayer) plugin.players.get(id);
                }
                if (audio == null) {
                    call.reject("Unknown audio id; Was the audio already closed?", null, null);
                } else {
                    audio.playWhenReady = false;
                    int state = audio.state;
                    // MediaPlayer must be prepared again after stop before it can start, so state
                    // 5 marks the re-preparation and PreparedListener returns it to 2; in other
                    // states only the pending play is cleared.
                    if (state == 3 || state == 4) {
                        audio.state = 5;
                        MediaPlayer mediaPlayer = audio.player;
                        mediaPlayer.stop();
                        mediaPlayer.prepareAsync();
                    }
                    call.resolve();
                }
                break;
            }
            case 3: {
                AudioPlugin plugin = this.plugin;
                PluginCall call = this.call;
                JSObject options = call.getData();
                String stream = options.getString("stream");
                int value = options.getInt("volume");
                boolean showUI = options.optBoolean("showUI", false);
                boolean playSound = options.optBoolean("playSound", false);
                boolean vibrate = options.optBoolean("vibrate", false);
                int audioStream;
                // Unknown names throw before any volume changes.
                if ("voiceCall".equals(stream)) {
                    audioStream = AudioManager.STREAM_VOICE_CALL;
                } else if ("system".equals(stream)) {
                    audioStream = AudioManager.STREAM_SYSTEM;
                } else if ("ring".equals(stream)) {
                    audioStream = AudioManager.STREAM_RING;
                } else if ("music".equals(stream)) {
                    audioStream = AudioManager.STREAM_MUSIC;
                } else if ("alarm".equals(stream)) {
                    audioStream = AudioManager.STREAM_ALARM;
                } else if ("notification".equals(stream)) {
                    audioStream = AudioManager.STREAM_NOTIFICATION;
                } else {
                    throw new PluginException("Unsupported stream: " + stream, "ILLEGAL_ARGUMENTS");
                }
                AudioManager audioMgr = (AudioManager) plugin.getActivity().getSystemService(Context.AUDIO_SERVICE);
                // getStreamMinVolume exists only from Android P; older versions take 0 as the
                // lowest index.
                int minVolume = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? audioMgr.getStreamMinVolume(audioStream) : 0;
                int maxVolume = audioMgr.getStreamMaxVolume(audioStream);
                // The requested flags are combined by OR.
                int flags = 0;
                if (showUI) {
                    flags = AudioManager.FLAG_SHOW_UI;
                }
                if (playSound) {
                    flags = flags | AudioManager.FLAG_PLAY_SOUND;
                }
                if (vibrate) {
                    flags = flags | AudioManager.FLAG_VIBRATE;
                }
                // -1 and 101 step the volume one notch down or up instead of setting a level.
                if (value == -1) {
                    audioMgr.adjustStreamVolume(audioStream, AudioManager.ADJUST_LOWER, flags);
                } else if (value == 101) {
                    audioMgr.adjustStreamVolume(audioStream, AudioManager.ADJUST_RAISE, flags);
                } else if (value >= 0 && value <= 100) {
                    // Maps the percentage onto the stream's index range with integer division,
                    // e.g. 50 with min 1 and max 7 gives 50*6/100 = 3, so index 4.
                    int scaled = value * (maxVolume - minVolume) / 100;
                    audioMgr.setStreamVolume(audioStream, minVolume + scaled, flags);
                } else {
                    throw new PluginException("Unsupported volume: " + value, "ILLEGAL_ARGUMENTS");
                }
                call.resolve();
                break;
            }
            case 4: {
                AudioPlugin plugin = this.plugin;
                PluginCall call = this.call;
                JSObject options = call.getData();
                String id = options.getString("id");
                AudioPlayer audio;
                synchronized (plugin) {
                    // Removal under the lock makes later play, pause or stop with this id reject;
                    // an unknown id still resolves, so a repeated close gives no error.
                    audio = (AudioPlayer) plugin.players.remove(id);
                }
                if (audio == null) {
                    call.resolve();
                } else {
                    // State 6 keeps the player from being released twice when an error or plugin
                    // destroy already did it.
                    if (audio.state != 6) {
                        audio.state = 6;
                        audio.player.release();
                    }
                    call.resolve();
                }
                break;
            }
            default: {
                AudioPlugin plugin = this.plugin;
                PluginCall call = this.call;
                JSObject options = call.getData();
                String uri = options.getString("uri");
                if (!uri.startsWith("file://")) {
                    String location = plugin.getBridge().getServerBasePath();
                    if (location != null && !"public".equals(location)) {
                        uri = "file://" + new File(location, uri).getAbsolutePath();
                    }
                }
                // Random id passed to the open request and used as the id of later ended events.
                String playbackId = UUID.randomUUID().toString();
                AppCompatActivity activity = plugin.getActivity();
                OpenRequest preparedCall = new OpenRequest(plugin, playbackId, call);
                ReportingHandler resolver = new ReportingHandler(call, 0);
                PluginCallback playbackCall = new PluginCallback(plugin, 4, playbackId);
                // The object is not kept here; its constructor starts preparation, and the call is
                // answered by PreparedListener on success or through resolver on failure.
                new AudioPlayer(activity, uri, preparedCall, resolver, playbackCall);
                break;
            }
        }
    }
}
