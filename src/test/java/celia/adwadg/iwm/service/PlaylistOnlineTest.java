/*
 * Drives the /iwm playlist, next and prev chat commands through Game against cloud playlists 2001
 * and 2002 and checks the reply text. Each test starts with SEQUENTIAL order and no loaded
 * playlist. Afterwards it waits while loading, clears the player, drops cloud playlist 2002 from
 * PlaylistManager and puts back the order it found, so the shared singletons are left as before.
 */
package celia.adwadg.iwm.service;

import celia.adwadg.iwm.Game;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Cloud playlists from the music API stand-in: listing, loading, auto-advance, next and prev. */
class PlaylistOnlineTest {

    /**
     * The player's order before each test, restored afterwards because PlaylistPlayerService is
     * one shared instance.
     */
    private PlaylistPlayerService.PlayOrder orderBefore;

    @BeforeEach
    void sequentialAndNothingLoaded() {
        orderBefore = PlaylistPlayerService.getInstance().getPlayOrder();
        PlaylistPlayerService.getInstance().setPlayOrder(PlaylistPlayerService.PlayOrder.SEQUENTIAL);
        Game.type("/iwm playlist clear");
    }

    @AfterEach
    void stopAndUnload() {
        Game.waitWhileLoading();
        Game.type("/iwm playlist clear");
        // 2002 is the playlist these tests load, so it is removed from the shared manager to keep
        // it from leaking into other tests.
        PlaylistManager.getInstance().removeCloudPlaylist(2002);
        PlaylistPlayerService.getInstance().setPlayOrder(orderBefore);
    }

    @Test
    void hotAndSearchListPlaylistsToLoadById() {
        // Waits for the hint line naming load 2002, which the hot listing prints. The listing must
        // show 2001 first with 3 songs and must not mention 2003 at all.
        String hot = Game.typeAndAwait("/iwm playlist hot", "/iwm playlist load 2002", 10);
        assertTrue(hot.contains("1. 热门华语精选 - 3 首歌曲 [ID: 2001]"), hot);
        assertFalse(hot.contains("2003"), hot);

        // Searching "english" must find exactly one playlist: 2002, with 2 songs.
        String found = Game.typeAndAwait("/iwm playlist search english", "搜索成功! 找到 1 个歌单", 10);
        assertTrue(found.contains("1. Chill English Mix - 2 首歌曲 [ID: 2002]"), found);
    }

    @Test
    void aLoadedPlaylistPlaysItsFirstTrackAndMovesOnAtTheNaturalEnd() {
        String out = Game.typeAndAwait("/iwm playlist load 2002", "开始播放，音量", 10);
        Game.await("开始播放!", 5);
        assertTrue(out.contains("歌单: Chill English Mix") && out.contains("歌曲数量: 2"), out);

        // Right after the load the player must be on track 1 of 2, Morning Light, and the whole
        // list must fit on one page.
        String status = Game.type("/iwm playlist status 2");
        assertTrue(status.contains("当前播放 (1/2):") && status.contains("♪ Morning Light - Aurora Lane"), status);
        assertTrue(status.contains("播放列表 (第 1/1 页):"), status);

        // Track 1 has to end by itself. The player must then move on to position 2/2 with no
        // command typed.
        Game.await("【歌单播放】播放列表中的歌曲，位置 2/2", 10);
        Game.await("开始播放，音量", 5);
        status = Game.type("/iwm playlist status");
        assertTrue(status.contains("当前播放 (2/2):") && status.contains("♪ Rainy Window - Blue Harbor"), status);

        // In SEQUENTIAL order, set before each test, next on the last of two tracks is refused,
        // while prev steps back to 1/2 and plays it.
        assertTrue(Game.type("/iwm next").contains("没有下一首歌曲"));
        assertTrue(Game.type("/iwm prev").contains("正在播放上一首 (1/2)"));
        Game.await("【歌单播放】播放列表中的歌曲，位置 1/2", 10);
    }

    @Test
    void withoutALoadedPlaylistNextPrevAndStatusRefuse() {
        assertTrue(Game.type("/iwm next").contains("请先加载歌单"));
        assertTrue(Game.type("/iwm prev").contains("请先加载歌单"));
        assertTrue(Game.type("/iwm playlist status").contains("当前没有加载播放列表"));

        // Loading an ID that does not exist must fail and must leave no playlist loaded in the
        // player.
        Game.typeAndAwait("/iwm playlist load 9999", "加载失败: ", 10);
        assertNull(PlaylistPlayerService.getInstance().getCurrentPlaylist());
    }
}
