/*
 * Wraps one MediaPlayer for a clip and tracks its lifecycle in state, which AudioAction and the
 * three listeners read and change directly. The constructor attaches the listeners before choosing
 * a data source and starting asynchronous preparation, so every later outcome reaches them;
 * startPlayback either starts playback or defers it until preparation ends.
 */
package de.telvito.tislog.mobile.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import de.telvito.tislog.mobile.util.PluginCallback;

import java.io.FileInputStream;

public final class AudioPlayer {

    // States: 1 preparing, 2 prepared, 3 playing, 4 paused, 5 stopped and preparing again, 6 released
    public final MediaPlayer player;
    public int state;
    /**
     * Set when play arrives while preparing; PreparedListener reads it together with loopRequested
     * to start once ready.
     */
    public boolean playWhenReady;
    public boolean loopRequested;


    public AudioPlayer(AppCompatActivity activity, String path, OpenRequest preparedCall, ReportingHandler resolver, PluginCallback playbackCall) {
        this.player = new MediaPlayer();
        this.state = 1;
        this.playWhenReady = false;
        this.loopRequested = false;
        try {
            player.setOnPreparedListener(new PreparedListener(this, preparedCall));
            player.setOnErrorListener(new ErrorListener(this, resolver, playbackCall));
            player.setOnCompletionListener(new CompletionListener(this, playbackCall));
            if (path.startsWith("file://")) {
                try (final FileInputStream fis = new FileInputStream(path.substring(7))) {
                    player.setDataSource(fis.getFD());
                }
            } else {
                AssetFileDescriptor afd = activity.getResources().getAssets().openFd("public/" + path);
                try {
                    // A negative declared length means unknown, so the whole descriptor is used
                    // instead of an offset and length.
                    if (afd.getDeclaredLength() < 0L) {
                        player.setDataSource(afd.getFileDescriptor());
                    } else {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                    }
                } catch (Throwable t) {
                    if (afd != null) {
                        try {
                            afd.close();
                        } catch (Throwable suppressed) {
                            t.addSuppressed(suppressed);
                        }
                    }
                    throw t;
                }
                afd.close();
            }
            player.prepareAsync();
        } catch (Exception e) {
            Log.w("AudioPlayer", "Failed to open file", e);
            // Any failure marks the player released and rejects the open call; state 6 makes the
            // listeners ignore it.
            state = 6;
            player.release();
            String errStr = "Failed to open file: " + e.getMessage();
            resolver.call.reject(errStr, null, null);
        }
    }


    public final void startPlayback(boolean loop) {
        int state = this.state;
        // States 1 and 5 defer, 2 and 4 start with the loop flag, and 3 or 6 are ignored.
        if (state != 1 && state != 5) {
            if (state != 2 && state != 4) {
                return;
            }
            this.state = 3;
            MediaPlayer player = this.player;
            player.setLooping(loop);
            player.start();
        } else {
            this.playWhenReady = true;
            this.loopRequested = loop;
        }
    }
}
