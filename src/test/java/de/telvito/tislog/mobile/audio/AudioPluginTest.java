/*
 * Drives the Audio plugin through the bridge the way the web page would. open answers with an id,
 * and play, pause, stop and close each name that id. The test reads the matching AudioPlayer out
 * of the plugin's players map to check its state number and its media player. Each test starts a
 * fresh app with a small sound file in the cache directory. Further cases cover rejected ids and
 * files, volume scaling per stream, the ended event and the release of all players on destroy.
 */
package de.telvito.tislog.mobile.audio;

import static de.telvito.tislog.mobile.TestApp.rejected;
import static de.telvito.tislog.mobile.TestApp.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import de.telvito.tislog.mobile.SimulatedDevice;
import de.telvito.tislog.mobile.TestApp;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioPluginTest {

    private TestApp app;
    private String uri;

    @Before
    public void start() throws Exception {
        SimulatedDevice.playableMedia();
        app = TestApp.start();
        File sound = new File(app.activity.getCacheDir(), "beep.wav");
        try (FileOutputStream out = new FileOutputStream(sound)) {
            out.write(new byte[64]);
        }
        uri = "file://" + sound.getAbsolutePath();
    }

    private JSONObject call(String method, String options) throws Exception {
        return app.call("Audio", method, new JSONObject(options));
    }

    private String open() throws Exception {
        // Resolves an open of the cached file and returns the id the plugin answered with; each
        // call yields a separate player.
        return resolved(call("open", "{uri:'" + uri + "'}")).getString("id");
    }

    private AudioPlayer player(String id) {
        AudioPlugin plugin = (AudioPlugin) app.bridge().getPlugin("Audio").getInstance();
        // The map is read while holding the plugin instance's monitor. The cast to AudioPlayer
        // assumes the id came from open().
        synchronized (plugin) {
            return (AudioPlayer) plugin.players.get(id);
        }
    }

    @Test
    public void openPlayPauseStopAndClose() throws Exception {
        String id = open();
        AudioPlayer audio = player(id);
        // open leaves the player at state 2, the value stop returns it to later.
        assertEquals(2, audio.state);

        resolved(call("play", "{id:'" + id + "'}"));
        assertEquals(3, audio.state);
        assertTrue(audio.player.isPlaying());

        resolved(call("pause", "{id:'" + id + "'}"));
        assertEquals(4, audio.state);
        assertFalse(audio.player.isPlaying());

        resolved(call("stop", "{id:'" + id + "'}"));
        // stop answers before the state settles, so the main looper runs first; only then is state
        // 2 expected.
        app.idle();
        assertEquals(2, audio.state);

        resolved(call("close", "{id:'" + id + "'}"));
        assertEquals(6, audio.state);
        // close removes the id from the map, so play gets the same rejection as for an id that was
        // never issued.
        assertEquals("Unknown audio id; Was the audio already closed?", rejected(call("play", "{id:'" + id + "'}")).getString("message"));
        // Closing again is fine
        resolved(call("close", "{id:'" + id + "'}"));
    }

    @Test
    public void openOfAMissingAssetIsRejected() throws Exception {
        // A relative uri that names no file fails at open; only the fixed prefix of the message is
        // checked, not the details after it.
        assertTrue(rejected(call("open", "{uri:'sounds/missing.mp3'}")).getString("message").startsWith("Failed to open file: "));
    }

    @Test
    public void unknownIdsAreRejected() throws Exception {
        for (String method : new String[] {"play", "pause", "stop"}) {
            assertEquals("Unknown audio id; Was the audio already closed?", rejected(call(method, "{id:'nope'}")).getString("message"));
        }
    }

    @Test
    public void setVolumeScalesTheStreamRange() throws Exception {
        AudioManager audioManager = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume is a percentage of the stream's maximum. For example, 50 on a music maximum of 15
        // gives 7 by integer division, and 100 gives the maximum itself.
        resolved(call("setVolume", "{stream:'music',volume:50}"));
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        resolved(call("setVolume", "{stream:'alarm',volume:100}"));
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), audioManager.getStreamVolume(AudioManager.STREAM_ALARM));

        // An unknown stream name is rejected with the ILLEGAL_ARGUMENTS code. A volume above 100,
        // here 102, is rejected by its value.
        JSONObject stream = call("setVolume", "{stream:'radio',volume:50}");
        assertEquals("Unsupported stream: radio", rejected(stream).getString("message"));
        assertEquals("ILLEGAL_ARGUMENTS", stream.getJSONObject("error").getString("code"));
        assertEquals("Unsupported volume: 102", rejected(call("setVolume", "{stream:'ring',volume:102}")).getString("message"));
    }

    @Test
    public void endedIsSentWhenPlaybackCompletesOrFails() throws Exception {
        String listener = app.listen("Audio", "ended");
        String id = open();
        resolved(call("play", "{id:'" + id + "'}"));
        // Advancing the bridge handler thread's looper by two seconds lets the short file finish.
        // After app.idle() the listener holds exactly one ended event, and the player is back at
        // state 2 rather than released.
        shadowOf(app.bridge().handlerThread.getLooper()).idleFor(Duration.ofSeconds(2));
        app.idle();
        List<JSONObject> events = app.answers(listener);
        assertEquals(1, events.size());
        assertEquals(id, resolved(events.get(0)).getString("id"));
        assertEquals(2, player(id).state);

        String other = open();
        AudioPlayer audio = player(other);
        // A media player error also sends ended for this id, but it leaves the player at state 6,
        // like a closed one. The event is the listener's second answer.
        shadowOf(audio.player).invokeErrorListener(1, 0);
        app.idle();
        assertEquals(6, audio.state);
        assertEquals(other, resolved(app.answers(listener).get(1)).getString("id"));
    }

    @Test
    public void destroyReleasesEveryPlayer() throws Exception {
        AudioPlayer first = player(open());
        AudioPlayer second = player(open());
        // Destroying the activity releases every open player and empties the map without close
        // being called.
        app.controller.destroy();
        assertEquals(6, first.state);
        assertEquals(6, second.state);
        assertTrue(((AudioPlugin) app.bridge().getPlugin("Audio").getInstance()).players.isEmpty());
    }
}
