/*
 * Drives the shared AudioPlayer singleton directly with MP3 URLs served by the test API. It checks
 * that a stop or a second play cancels a load, that seek restarts at the requested second, and
 * that VolumeControlledAudioPlayer plays a stream to its end. After each test, cleanup waits for
 * any load to end and then stops the player, so the singleton starts the next test idle.
 */
package celia.adwadg.iwm.audio;

import celia.adwadg.iwm.Game;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.BufferedInputStream;
import java.net.URL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** AudioPlayer's stop, switch and seek while a song loads or plays, and VolumeControlledAudioPlayer's playback. */
class AudioPlayerTest {

    private final AudioPlayer player = AudioPlayer.getInstance();

    @AfterEach
    void stopPlayback() {
        // Cleanup waits for any load to end before stopping, so the stop reaches whatever the test
        // started.
        Game.waitWhileLoading();
        player.stop();
    }

    private static String url(long songId) {
        return Game.API.baseUrl() + "/mp3/" + songId + ".mp3";
    }

    private void awaitState(AudioPlayer.PlayState state) {
        // Polls up to 100 times, 2 ticks apart, and the assertion then reports whichever state was
        // actually reached.
        for (int i = 0; i < 100 && player.getState() != state; i++) {
            Main.waitTicks(2);
        }
        assertEquals(state, player.getState());
    }

    @Test
    void aStopOrAnotherSongWhileOneLoadsKeepsItFromPlaying() {
        // stop comes straight after the load begins, so it lands in the loading phase, and 20
        // ticks later the state must still be STOPPED.
        player.playOnline(url(1003), true);
        player.stop();
        Main.waitTicks(20);
        assertEquals(AudioPlayer.PlayState.STOPPED, player.getState());
        assertFalse(player.isPlaying());

        // 1003 lasts 6 s, 1004 3 s: four seconds on, only 1004 has played to its end.
        player.playOnline(url(1003), true);
        // The second call must replace the first load; if 1003 had won, it would still be playing
        // at the check below.
        player.playOnline(url(1004), true);
        awaitState(AudioPlayer.PlayState.PLAYING);
        Main.waitTicks(80);
        assertEquals(AudioPlayer.PlayState.STOPPED, player.getState());
        assertTrue(player.isPlaybackComplete());
    }

    @Test
    void seekStartsTheSongAtThatSecond() {
        player.playOnline(url(1003), true);
        awaitState(AudioPlayer.PlayState.PLAYING);
        // seek takes seconds, while getPosition reports milliseconds, hence the 4000 below.
        player.seek(4);
        awaitState(AudioPlayer.PlayState.PLAYING);
        Main.waitTicks(4);
        assertTrue(player.getPosition() >= 4000, "position " + player.getPosition());
    }

    @Test
    void volumeControlledPlayerPlaysAMonoTrackForItsLength() throws Exception {
        long start = System.currentTimeMillis();
        VolumeControlledAudioPlayer volumePlayer =
                new VolumeControlledAudioPlayer(new BufferedInputStream(new URL(url(1004)).openStream()));
        volumePlayer.play();
        while (volumePlayer.isPlaying() && System.currentTimeMillis() - start < 10000) {
            Thread.sleep(50);
        }
        // Only a lower bound is checked: finishing in under 2.5 s would mean the 3 s track was cut
        // short or played too fast.
        long elapsed = System.currentTimeMillis() - start;
        assertFalse(volumePlayer.isPlaying(), "still playing after 10 s");
        // 1004 is a 3 s mono 22.05 kHz track.
        assertTrue(elapsed >= 2500, "played in " + elapsed + " ms");
    }
}
