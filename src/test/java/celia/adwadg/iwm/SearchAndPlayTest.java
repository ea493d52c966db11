/*
 * Sends /iwm search and /iwm play through the console against the local test music API. It checks
 * the listed results, the playing state, and that the song finishes on its own.
 */
package celia.adwadg.iwm;

import celia.adwadg.iwm.audio.AudioController;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A search and a play through IWMCommands against the music API stand-in. */
class SearchAndPlayTest {

    @Test
    void searchListsTheMatchesAndPlayRunsToItsEnd() {
        String out = Game.typeAndAwait("/iwm search rainy window", "1. Rainy Window - Blue Harbor [0:03] [点击: /iwm play 1004]", 10);
        assertTrue(out.contains("搜索成功! 找到 1 首歌曲"), out);

        Game.typeAndAwait("/iwm play 1", "开始播放，音量", 10);
        assertTrue(AudioController.getInstance().isPlaying());
        // Song 1004 lasts 3 s, as the [0:03] in the listing shows, so 15 s leaves room for loading
        // before the natural-end message.
        Game.await("播放自然完成", 15);
        assertFalse(AudioController.getInstance().isPlaying());
    }

    @Test
    void searchForAWordNothingMatchesSaysSo() {
        Game.typeAndAwait("/iwm search zzzqqq", "未找到相关歌曲", 10);
    }
}
