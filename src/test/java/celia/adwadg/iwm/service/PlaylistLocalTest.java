/*
 * Tests local playlists made with /iwm playlist. Creating, adding, removing and deleting are
 * checked by launching the game as a separate process twice in a temporary folder. The playlists
 * are written to playlists.dat, and the second process must read them back. Other tests in the
 * shared game check loading and the refusals. After each test, the hook clears the play queue and
 * removes the playlists the tests create.
 */
package celia.adwadg.iwm.service;

import celia.adwadg.iwm.Game;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Local playlists made with /iwm playlist commands, kept in playlists.dat across a restart. */
class PlaylistLocalTest {

    @AfterEach
    void removeWhatWasMade() {
        // The hook clears the play queue first, then removes the playlists made in the shared game
        // directly through PlaylistManager.
        Game.waitWhileLoading();
        Game.type("/iwm playlist clear");
        for (String name : new String[]{"walk", "empty"}) {
            PlaylistManager.getInstance().removeLocalPlaylist(name);
        }
    }

    /** Runs the game stand-in as its own process in the folder, typing the lines, and returns its console. */
    private static String runGame(Path folder, String... lines) throws Exception {
        // A new JVM starts from the same java.home and class path with Main as its entry point.
        // Its working directory is the given folder, and stderr is merged into stdout.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main")
                .directory(folder.toFile()).redirectErrorStream(true).start();
        // All lines plus a final quit are written, then stdin is closed so the process sees the
        // end of its input.
        try (OutputStream in = game.getOutputStream()) {
            in.write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        }
        // The whole console is read before waitFor, so a full output pipe cannot block the child
        // while the test waits on it.
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        try (InputStream out = game.getInputStream()) {
            out.transferTo(console);
        }
        // The child must exit within 60 seconds, or the test fails.
        assertTrue(game.waitFor(60, TimeUnit.SECONDS));
        return console.toString(StandardCharsets.UTF_8);
    }

    @Test
    void localPlaylistsAreThereAgainAfterARestart() throws Exception {
        // A fresh temporary folder keeps this playlists.dat apart from the shared game's.
        Path folder = Files.createTempDirectory("iwm-restart");
        try {
            // Three songs are added to road and one is removed, leaving 2. The playlist gone is
            // created and then deleted.
            String first = runGame(folder, "/iwm playlist create road", "/iwm playlist add road 1005",
                    "/iwm playlist add road 1003", "/iwm playlist add road 1001", "/iwm playlist remove road 1003",
                    "/iwm playlist create gone", "/iwm playlist delete gone");
            assertTrue(first.contains("歌单已删除: gone"), first);
            assertTrue(Files.exists(folder.resolve("playlists.dat")));

            // The second process only reads the saved file. It must list exactly one playlist,
            // road with 2 songs, and no trace of gone.
            String second = runGame(folder, "/iwm playlist list");
            assertTrue(second.contains("本地歌单 (1):") && second.contains("1. road [2首歌曲]"), second);
            assertFalse(second.contains("gone"), second);
        } finally {
            Game.delete(folder);
        }
    }

    @Test
    void aLoadedLocalPlaylistPlaysItsFirstTrack() {
        // Songs are added as 1004, then 1002, so loading plays 1004 first.
        Game.type("/iwm playlist create walk");
        Game.type("/iwm playlist add walk 1004");
        Game.type("/iwm playlist add walk 1002");
        String out = Game.typeAndAwait("/iwm playlist load walk", "开始播放，音量", 10);
        assertTrue(out.contains("歌单加载成功!") && out.contains("歌曲数量: 2"), out);
        assertEquals(1004L, PlaylistPlayerService.getInstance().getCurrentSongId());
    }

    @Test
    void aTakenBlankOrUnknownNameIsRefused() {
        Game.type("/iwm playlist create walk");
        // Walk clashes with the existing walk, so names are compared without case. A blank name,
        // an unknown name and an empty playlist are refused as well.
        assertTrue(Game.type("/iwm playlist create Walk").contains("歌单名称已存在"));
        assertTrue(Game.type("/iwm playlist create \" \"").contains("歌单创建失败"));
        assertTrue(Game.type("/iwm playlist load nosuch").contains("未找到歌单: nosuch"));
        assertTrue(Game.type("/iwm playlist delete nosuch").contains("删除失败，歌单不存在"));
        Game.type("/iwm playlist create empty");
        assertTrue(Game.type("/iwm playlist load empty").contains("歌单为空"));
    }

    @Test
    void aSongForAnUnknownPlaylistOrNotAnIdIsRefused() {
        Game.type("/iwm playlist create walk");
        Game.type("/iwm playlist add walk 1004");
        // The add and remove refusals cover unknown playlists and a non-numeric ID. walk still
        // holds its single track afterwards.
        assertTrue(Game.type("/iwm playlist add nosuch 1004").contains("添加失败，歌单不存在或歌曲已存在"));
        assertTrue(Game.type("/iwm playlist add walk abc").contains("无效的歌曲ID"));
        assertTrue(Game.type("/iwm playlist remove nosuch 1004").contains("移除失败，歌单不存在或歌曲不在歌单中"));
        assertEquals(1, PlaylistManager.getInstance().getLocalPlaylist("walk").getTrackCount());
    }
}
