package celia.adwadg.iwm.server;

import celia.adwadg.iwm.Game;
import celia.adwadg.iwm.audio.AudioPlayer;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Room music: /iwm play and pause/resume/stop go through the server to every member; only the owner may. */
class PartyMusicTest {

    @BeforeEach
    void joinBob() {
        Game.type("join Bob");
    }

    @AfterEach
    void cleanUp() {
        Rooms.reset();
    }

    private static void awaitState(AudioPlayer.PlayState state) {
        for (int i = 0; i < 100 && AudioPlayer.getInstance().getState() != state; i++) {
            Main.waitTicks(2);
        }
        assertEquals(state, AudioPlayer.getInstance().getState());
    }

    @Test
    void theOwnersPlayAndControlsReachEveryMember() {
        Main.run("/iwms party create room1");
        Main.run("as Bob /iwms party join room1");

        String out = Game.typeAndAwait("/iwm play 1003", "[歌房] 正在同步歌曲...", 10);
        assertTrue(out.contains("[to Bob] PartyMusicSyncPacket"), out);
        awaitState(AudioPlayer.PlayState.PLAYING);

        out = Game.type("/iwm pause");
        assertTrue(out.contains("[to Bob] PartyMusicControlPacket") && out.contains("[歌房] 房主暂停播放"), out);
        awaitState(AudioPlayer.PlayState.PAUSED);
        assertTrue(Game.type("/iwm resume").contains("[歌房] 房主恢复播放"));
        awaitState(AudioPlayer.PlayState.PLAYING);
        assertTrue(Game.type("/iwm stop").contains("[歌房] 房主停止播放"));
        awaitState(AudioPlayer.PlayState.STOPPED);
    }

    @Test
    void aMembersPlayAndControlRequestsAreRefused() {
        Main.run("as Bob /iwms party create bobroom");
        Main.run("/iwms party join bobroom");

        String out = Game.typeAndAwait("/iwm play 1002", "[歌房] 只有房主可以同步播放", 10);
        assertFalse(out.contains("PartyMusicSyncPacket"), out);
        out = Game.type("/iwm pause");
        assertTrue(out.contains("[歌房] 只有房主可以控制播放"), out);
        assertFalse(out.contains("PartyMusicControlPacket"), out);
        assertFalse(AudioPlayer.getInstance().isPlaying());
    }
}
