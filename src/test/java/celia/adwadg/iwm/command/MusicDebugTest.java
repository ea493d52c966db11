/*
 * Runs /iwmdebug testapi, play and playlocal through the console against the test music API and
 * its MP3 files on disk. It checks the reported search result, song URL, playlist details and
 * error messages, and the source AudioController ends up playing. The last test checks that a
 * failed online play and a failed local play of a folder each still let the next local play start,
 * and that a missing file starts nothing.
 */
package celia.adwadg.iwm.command;

import celia.adwadg.iwm.Game;
import celia.adwadg.iwm.audio.AudioController;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /iwmdebug testapi, play and playlocal, and a failed play followed by one that works. */
class MusicDebugTest {

    /**
     * The basedir system property, defaulting to ../.., gives the project root, and the MP3s are
     * read straight from the API's resource folder.
     */
    private static final Path MP3_FOLDER =
            Path.of(System.getProperty("basedir", "../.."), "stubs/musicapi/resources/musicapi").toAbsolutePath().normalize();

    @AfterEach
    void stopPlayback() {
        Game.waitWhileLoading();
        AudioController.getInstance().stop();
    }

    @Test
    void testapiSearchesGetsASongUrlAndAPlaylist() {
        Game.typeAndAwait("/iwmdebug testapi search rain", "1. Rainy Window - Blue Harbor (ID: 1004)", 10);
        Game.typeAndAwait("/iwmdebug testapi songurl 1004", "播放 URL: " + Game.API.baseUrl() + "/mp3/1004.mp3", 10);
        String out = Game.typeAndAwait("/iwmdebug testapi playlist 2001", "歌曲数量: 3", 10);
        assertTrue(out.contains("歌单名称: 热门华语精选"), out);
    }

    @Test
    void testapiReportsAnUnknownTypeAndASongWithoutAUrl() {
        // lyric is not a type that testapi handles, and song 99999 has no URL in the test API.
        Game.typeAndAwait("/iwmdebug testapi lyric 1001", "未知的测试类型: lyric", 10);
        Game.typeAndAwait("/iwmdebug testapi songurl 99999", "该歌曲暂无播放链接或需要VIP", 10);
    }

    @Test
    void playStreamsAUrl() {
        String url = Game.API.baseUrl() + "/mp3/1004.mp3";
        Game.typeAndAwait("/iwmdebug play " + url, "开始播放，音量", 10);
        assertTrue(AudioController.getInstance().isPlaying());
        assertEquals(url, AudioController.getInstance().getCurrentSource());
    }

    @Test
    void playlocalPlaysAFile() {
        Path mp3 = MP3_FOLDER.resolve("1002.mp3");
        Game.typeAndAwait("/iwmdebug playlocal " + mp3, "开始播放，音量", 10);
        assertTrue(AudioController.getInstance().isPlaying());
        assertEquals(mp3.toString(), AudioController.getInstance().getCurrentSource());
    }

    @Test
    void aPlayThatFailsIsFollowedByOneThatWorks() {
        String mp3 = MP3_FOLDER.resolve("1002.mp3").toString();
        // Port 1 on loopback normally has no listener, so the online play fails with an error.
        Game.typeAndAwait("/iwmdebug play http://127.0.0.1:1/none.mp3", "播放在线音频失败", 10);
        Game.waitWhileLoading();
        Game.typeAndAwait("/iwmdebug playlocal " + mp3, "开始播放，音量", 10);

        // Passing the folder itself makes the local play fail even though the path exists.
        Game.typeAndAwait("/iwmdebug playlocal " + MP3_FOLDER, "播放本地音频失败", 10);
        Game.waitWhileLoading();
        Game.typeAndAwait("/iwmdebug playlocal " + mp3, "开始播放，音量", 10);

        // Stopping first lets the final assertion show that a missing file starts nothing.
        AudioController.getInstance().stop();
        // This uses type rather than typeAndAwait, so the not-found message must appear before the
        // command returns.
        assertTrue(Game.type("/iwmdebug playlocal " + MP3_FOLDER.resolve("none.mp3")).contains("音频文件不存在"));
        assertTrue(AudioController.getInstance().isStopped());
    }
}
