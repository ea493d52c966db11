/*
 * Exercises /iwm play and /iwm playbyname against the shared game and asserts on chat output and
 * on which song the caches report as playing. Play takes either a 1-based index into the last
 * search or a song ID. The refusal cases cover non-numeric input, numbers too large to parse,
 * plays issued while another is loading, unmatched names and songs without a URL. The after-each
 * hook waits out loading before stopping, so no test leaves audio running.
 */
package celia.adwadg.iwm.command;

import celia.adwadg.iwm.Game;
import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.audio.AudioPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /iwm play by search number or song ID, /iwm playbyname, and the plays they refuse. */
class MusicPlaybackTest {

    @AfterEach
    void stopPlayback() {
        Game.waitWhileLoading();
        AudioController.getInstance().stop();
    }

    /**
     * The test reads the ID of the song that SearchResultCache marks as current, which shows which
     * song a play command actually chose.
     */
    private static long currentSongId() {
        return SearchResultCache.getInstance().getCurrentPlayingSong().id;
    }

    @Test
    void playTakesANumberFromTheLastSearchOrASongId() {
        // The search must report exactly one hit, so play 1 refers to it; index 1 resolves to song
        // 1002.
        Game.typeAndAwait("/iwm search morning", "搜索成功! 找到 1 首歌曲", 10);
        String out = Game.typeAndAwait("/iwm play 1", "开始播放，音量", 10);
        assertTrue(out.contains("播放搜索结果的第 1 首歌曲"), out);
        Game.await("开始播放!", 5);
        assertEquals(1002, currentSongId());
        // The controller's source is the URL ending in /mp3/<id>.mp3, so it confirms that 1002 was
        // fetched.
        assertTrue(AudioController.getInstance().getCurrentSource().endsWith("/mp3/1002.mp3"));

        // The value 1005 is accepted as a song ID, as the output line and the current ID both
        // confirm.
        out = Game.typeAndAwait("/iwm play 1005", "开始播放，音量", 10);
        assertTrue(out.contains("播放歌曲 ID: 1005"), out);
        assertEquals(1005, currentSongId());
        assertTrue(AudioController.getInstance().isPlaying());
    }

    @Test
    void playByNamePlaysTheFirstMatch() {
        String out = Game.typeAndAwait("/iwm playbyname 星河", "开始播放，音量", 10);
        assertTrue(out.contains("找到歌曲: 星河漫步"), out);
        assertEquals(1003, currentSongId());
    }

    @Test
    void playRefusesWhatIsNoNumberAndAnyPlayWhileOneIsLoading() {
        String out = Game.type("/iwm play abc");
        assertTrue(out.contains("无效的参数，请输入数字序号或歌曲ID"), out);
        // This 20-digit value is above Long.MAX_VALUE (about 9.22e18), so it passes the "is a
        // number" check but fails to parse, which gives a different message from abc.
        out = Game.type("/iwm play 99999999999999999999");
        assertTrue(out.contains("无效的数字格式"), out);

        // This play is not awaited, so the next two commands arrive while 1001 is still loading.
        // Both are refused, and 1001 stays the song that ends up playing.
        Game.type("/iwm play 1001");
        out = Game.type("/iwm play 1002");
        assertTrue(out.contains("正在加载中，请稍后再试"), out);
        out = Game.type("/iwm playbyname 归途");
        assertFalse(out.contains("正在搜索歌曲"), out);
        Game.await("开始播放，音量", 10);
        assertEquals(1001, currentSongId());
    }

    @Test
    void aNameNothingMatchesOrAnIdWithoutAUrlIsReported() {
        Game.typeAndAwait("/iwm playbyname zzqq", "未找到歌曲: zzqq", 10);
        // Song 99999 has no playable URL. After the report, the loading flag must be cleared and
        // nothing may be playing.
        Game.typeAndAwait("/iwm play 99999", "该歌曲暂无播放链接", 10);
        assertFalse(AudioPlayer.getInstance().isLoading());
        assertFalse(AudioController.getInstance().isPlaying());
    }
}
