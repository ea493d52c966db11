/*
 * Checks that disconnecting pauses a playing song and that reconnecting resumes it only after a
 * delay. Each test drives the shared game through Game.type and Main.waitTicks. The after-each
 * hook stops audio and reconnects if needed, so later tests start in the world.
 */
package celia.adwadg.iwm.command;

import celia.adwadg.iwm.Game;
import celia.adwadg.iwm.audio.AudioController;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Leaving the world pauses the song; joining again resumes it about 40 ticks later. */
class MusicLeaveWorldTest {

    @AfterEach
    void backInTheWorldAndStopped() {
        // Stop is called only after Game.waitWhileLoading returns, so it runs once no load is in
        // progress.
        Game.waitWhileLoading();
        AudioController.getInstance().stop();
        // A null f_91074_ here means the test ended out of the world, so the hook types reconnect
        // for the next test.
        if (Minecraft.m_91087_().f_91074_ == null) {
            Game.type("reconnect");
        }
    }

    @Test
    void leavingPausesAndJoiningResumesAboutTwoSecondsLater() {
        AudioController controller = AudioController.getInstance();
        Game.typeAndAwait("/iwm play 1003", "开始播放，音量", 10);
        Game.type("disconnect");
        assertTrue(controller.isPaused());
        // The second check, 10 ticks later, shows the pause holds and is not just a momentary
        // state right after disconnect.
        Main.waitTicks(10);
        assertTrue(controller.isPaused());

        Game.type("reconnect");
        // The two waits bracket the resume: still paused 30 ticks after reconnect, playing by 50
        // ticks (30 + 20), which fits a delay of about 40 ticks.
        Main.waitTicks(30);
        assertTrue(controller.isPaused());
        Main.waitTicks(20);
        assertTrue(controller.isPlaying());
    }
}
