/*
 * Checks /iwm volume end to end. It checks the chat reply, the /iwm status line, the saved TOML
 * config and the master gain of the audio line that is playing. The original config volume is
 * saved before all tests and restored after all of them, in both the MusicManager and the saved
 * config. Out-of-range values must leave both the controller and the config unchanged.
 */
package celia.adwadg.iwm.command;

import celia.adwadg.iwm.Game;
import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.audio.MusicManager;
import celia.adwadg.iwm.config.ModConfig;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /iwm volume: saved to the config file, shown by /iwm status and applied to the line that plays. */
class MusicVolumeTest {

    /**
     * This is the configured volume as a percentage before any test ran; restore() puts it back.
     */
    private static int volumeBefore;

    @BeforeAll
    static void remember() {
        volumeBefore = ModConfig.DEFAULT_VOLUME.get();
    }

    @AfterEach
    void stopPlayback() {
        Game.waitWhileLoading();
        AudioController.getInstance().stop();
    }

    @AfterAll
    static void restore() {
        // MusicManager takes a 0–1 float, so the percentage is divided by 100, for example 53
        // becomes 0.53. The config value is then set and saved, so the file also returns to its
        // old value.
        MusicManager.getInstance().setVolume(volumeBefore / 100.0f);
        ModConfig.DEFAULT_VOLUME.set(volumeBefore);
        ModConfig.DEFAULT_VOLUME.save();
    }

    /** The gain of the one line open on the speaker stand-in. */
    private static float playingLineGain() {
        // The method scans the mixers for the one named "Null speaker" and asserts that exactly
        // one source line is open on it. It returns that line's MASTER_GAIN in decibels and fails
        // if no such mixer exists.
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (info.getName().equals("Null speaker")) {
                Line[] lines = AudioSystem.getMixer(info).getSourceLines();
                assertEquals(1, lines.length);
                return ((FloatControl) lines[0].getControl(FloatControl.Type.MASTER_GAIN)).getValue();
            }
        }
        throw new AssertionError("no speaker stand-in");
    }

    @Test
    void volumeIsSavedShownAndAppliedToThePlayingLine() throws Exception {
        Game.typeAndAwait("/iwm play 1003", "开始播放，音量", 10);
        // Playback gets a few ticks after the start message before the volume is changed.
        Main.waitTicks(4);
        assertTrue(Game.type("/iwm volume 53").contains("53%"));

        assertTrue(Game.type("/iwm status").contains("当前音量: 53%"));
        String toml = Files.readString(Path.of("config", "iwm-client.toml"));
        assertTrue(toml.contains("defaultVolume = 53"), toml);
        // At 53% the expected gain is 20·log10(0.53) ≈ −5.51 dB, checked within 0.05 dB.
        assertEquals(20 * Math.log10(0.53), playingLineGain(), 0.05);
    }

    @Test
    void aVolumeOutsideOneToAHundredIsRefused() {
        int volume = AudioController.getInstance().getVolume();
        // The values 0 and 101 lie just outside the accepted 1–100 range. After each one, both the
        // live volume and the config must still equal the starting value.
        for (String value : new String[]{"0", "101"}) {
            Game.type("/iwm volume " + value);
            assertEquals(volume, AudioController.getInstance().getVolume());
            assertEquals(volume, ModConfig.DEFAULT_VOLUME.get());
        }
    }
}
