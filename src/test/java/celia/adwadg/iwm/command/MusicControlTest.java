/*
 * Plays song 1003 through /iwm play and checks that pause, resume and stop each change what /iwm
 * status reports: title, artist, progress, state and volume. Cleanup stops the shared
 * AudioController so the next test starts idle.
 */
package celia.adwadg.iwm.command;

import celia.adwadg.iwm.Game;
import celia.adwadg.iwm.audio.AudioController;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** /iwm pause, resume and stop, each seen in /iwm status. */
class MusicControlTest {

    @AfterEach
    void stopPlayback() {
        Game.waitWhileLoading();
        AudioController.getInstance().stop();
    }

    @Test
    void pauseResumeAndStopShowInStatus() {
        AudioController controller = AudioController.getInstance();
        Game.typeAndAwait("/iwm play 1003", "开始播放，音量", 10);
        // Thirty ticks, about 1.5 s at 20 ticks per second, put the paused position at the 0:01
        // that the progress line below expects.
        Main.waitTicks(30);
        assertTrue(Game.type("/iwm pause").contains("已暂停播放"));
        // Waiting while paused shows that the progress stays at 0:01 rather than advancing.
        Main.waitTicks(20);
        String out = Game.type("/iwm status");
        assertTrue(out.contains("当前歌曲: 星河漫步"), out);
        assertTrue(out.contains("歌手: 陈月"), out);
        assertTrue(out.contains("播放进度: 0:01 / 0:06"), out);
        assertTrue(out.contains("播放状态: 已暂停"), out);
        assertTrue(out.contains("当前音量: " + controller.getVolume() + "%"), out);

        assertTrue(Game.type("/iwm resume").contains("已继续播放"));
        assertTrue(controller.isPlaying());
        assertTrue(Game.type("/iwm status").contains("播放状态: 播放中"));

        assertTrue(Game.type("/iwm stop").contains("已停止播放"));
        assertTrue(controller.isStopped());
        assertTrue(Game.type("/iwm status").contains("播放状态: 未播放"));
    }
}
