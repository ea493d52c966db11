/*
 * Exercises PlaylistPlayerService's play orders, partly through /iwm chat commands and partly by
 * calling the shared player directly. The order chosen by command is checked both in the reply and
 * in config/iwm-client.toml. A local playlist "mix" is built, loaded, shuffled and cleared, and a
 * three-track Playlist is stepped past its last track under each order. Every test records the
 * player's order and the saved DEFAULT_PLAY_ORDER first. Afterwards it clears the player, removes
 * "mix" and writes both back, saving the config so the file on disk is restored too.
 */
package celia.adwadg.iwm.service;

import celia.adwadg.iwm.Game;
import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.config.ModConfig;
import celia.adwadg.iwm.model.Playlist;
import celia.adwadg.iwm.service.PlaylistPlayerService.PlayOrder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The play order (kept in the config), shuffling and clearing the loaded playlist. */
class PlaylistOrderTest {

    private final PlaylistPlayerService player = PlaylistPlayerService.getInstance();
    private PlayOrder orderBefore;
    private String savedOrderBefore;

    @BeforeEach
    void remember() {
        orderBefore = player.getPlayOrder();
        savedOrderBefore = ModConfig.DEFAULT_PLAY_ORDER.get();
    }

    @AfterEach
    void restore() {
        Game.waitWhileLoading();
        Game.type("/iwm playlist clear");
        PlaylistManager.getInstance().removeLocalPlaylist("mix");
        player.setPlayOrder(orderBefore);
        ModConfig.DEFAULT_PLAY_ORDER.set(savedOrderBefore);
        ModConfig.DEFAULT_PLAY_ORDER.save();
    }

    /**
     * Builds an unnamed Playlist holding only the given ids, in order, so it can be loaded
     * straight into the player without going through PlaylistManager.
     */
    private static Playlist tracks(Long... ids) {
        Playlist playlist = new Playlist();
        playlist.getTrackIds().addAll(List.of(ids));
        return playlist;
    }

    @Test
    void orderIsSavedAndShuffleKeepsTheSongAndClearStopsIt() throws Exception {
        assertTrue(Game.type("/iwm playlist order repeat-all").contains("播放顺序已设置为: 列表循环"));
        assertTrue(Game.type("/iwm playlist order").contains("当前播放顺序: 列表循环"));
        // The order command must also persist: the config file on disk holds REPEAT_ALL under
        // defaultPlayOrder.
        assertTrue(Files.readString(Path.of("config", "iwm-client.toml")).contains("defaultPlayOrder = \"REPEAT_ALL\""));

        Game.type("/iwm playlist create mix");
        for (String id : new String[]{"1001", "1003", "1005"}) {
            Game.type("/iwm playlist add mix " + id);
        }
        // Loading "mix" plays 1001, the first id added. Shuffle must keep that song current,
        // report its new position out of 3, and keep exactly the same three ids.
        Game.typeAndAwait("/iwm playlist load mix", "开始播放，音量", 10);
        String out = Game.type("/iwm playlist shuffle");
        assertTrue(out.contains("播放列表已随机打乱") && out.contains("当前播放: " + player.getCurrentPosition() + "/3"), out);
        assertEquals(1001L, player.getCurrentSongId());
        assertEquals(Set.of(1001L, 1003L, 1005L), Set.copyOf(player.getCurrentPlaylist().getTrackIds()));

        assertTrue(Game.type("/iwm playlist clear").contains("播放列表已清空"));
        assertNull(player.getCurrentPlaylist());
        // Clearing must stop the audio as well as drop the playlist.
        assertTrue(AudioController.getInstance().isStopped());
    }

    @Test
    void afterTheLastTrackTheOrderDecidesWhatComesNext() {
        // Starts on 1005, the last of the three tracks, so every moveToNext below tests what
        // happens past the end.
        player.loadPlaylist(tracks(1001L, 1003L, 1005L));
        player.setCurrentSong(1005L);

        // SEQUENTIAL has nothing after the last track. REPEAT_ONE stays on 1005. SHUFFLE picks one
        // of the other tracks. REPEAT_ALL wraps to 1001, and moveToPrevious from there wraps back
        // to 1005.
        player.setPlayOrder(PlayOrder.SEQUENTIAL);
        assertFalse(player.hasNext());
        player.setPlayOrder(PlayOrder.REPEAT_ONE);
        player.moveToNext();
        assertEquals(1005L, player.getCurrentSongId());
        player.setPlayOrder(PlayOrder.SHUFFLE);
        player.moveToNext();
        assertNotEquals(1005L, player.getCurrentSongId());
        player.setPlayOrder(PlayOrder.REPEAT_ALL);
        // Shuffle has moved off 1005, so the last track is selected again before the wrap-around
        // is tested.
        player.setCurrentSong(1005L);
        player.moveToNext();
        assertEquals(1001L, player.getCurrentSongId());
        player.moveToPrevious();
        assertEquals(1005L, player.getCurrentSongId());
    }

    @Test
    void shuffleRefusesNoPlaylistOrOneSong() {
        // Shuffle needs a loaded playlist of at least two songs, so both no playlist and a single
        // track are refused.
        Game.type("/iwm playlist clear");
        assertTrue(Game.type("/iwm playlist shuffle").contains("请先加载歌单"));
        player.loadPlaylist(tracks(1001L));
        assertTrue(Game.type("/iwm playlist shuffle").contains("播放列表歌曲太少，无需打乱"));
    }
}
