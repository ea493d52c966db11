/*
 * Tests room music. An owner's play, pause, resume and stop are relayed by the server to members
 * as packets and reflected in the local AudioPlayer state, while a member's requests are refused.
 * Other tests send packets directly through NetworkHandler to cover load failures, client-only
 * packets sent to the server, and operation proposals. Bob joins before each test and Rooms.reset
 * clears rooms and audio after it.
 */
package celia.adwadg.iwm.server;

import celia.adwadg.iwm.Game;
import celia.adwadg.iwm.audio.AudioPlayer;
import celia.adwadg.iwm.network.NetworkHandler;
import celia.adwadg.iwm.network.music.MusicNextPacket;
import celia.adwadg.iwm.network.music.MusicOperationProposalPacket;
import celia.adwadg.iwm.network.music.MusicOperationProposalPacket.OperationType;
import celia.adwadg.iwm.network.party.PartyMusicSyncPacket;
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

    /**
     * The helper polls up to 100 times, 2 ticks apart (at most 200 ticks), then asserts. A timeout
     * therefore fails with the state actually reached.
     */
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

        // The owner's play first sends a sync packet to Bob; the local player then has to reach
        // PLAYING.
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

        // Here Bob owns the room, so Dev's play and pause are refused. No sync or control packet
        // goes out, and nothing plays.
        String out = Game.typeAndAwait("/iwm play 1002", "[歌房] 只有房主可以同步播放", 10);
        assertFalse(out.contains("PartyMusicSyncPacket"), out);
        out = Game.type("/iwm pause");
        assertTrue(out.contains("[歌房] 只有房主可以控制播放"), out);
        assertFalse(out.contains("PartyMusicControlPacket"), out);
        assertFalse(AudioPlayer.getInstance().isPlaying());
    }

    @Test
    void aSongThatFailsToLoadIsReportedToTheRoom() {
        Main.run("/iwms party create room1");
        Main.run("as Bob /iwms party join room1");
        Game.typeAndAwait("/iwm play 1001", "[歌房] 正在同步歌曲...", 10);
        awaitState(AudioPlayer.PlayState.PLAYING);
        // Clearing the output means the await below can only match the failure produced by this
        // sync.
        Main.clearOutput();
        String url = Game.API.baseUrl() + "/mp3/1009.mp3";
        // A sync for song 1009, pointing at its URL on the API base, is sent straight to the local
        // player. The failure must reach the room chat within 15 seconds.
        NetworkHandler.sendToClient(new PartyMusicSyncPacket(1009, "无", "", 0, 0, url, true), Main.localServerPlayer());
        Game.await("[歌房] 播放失败: 歌曲加载失败", 15);
    }

    @Test
    void aPacketForClientsSentToTheServerIsDropped() {
        Main.clearOutput();
        // MusicNextPacket is meant for clients. After 5 ticks, the missing switch message shows
        // the server did not act on it.
        NetworkHandler.sendToServer(new MusicNextPacket());
        Main.waitTicks(5);
        assertFalse(Main.output().contains("正在切换到下一首"), Main.output());
    }

    @Test
    void theOwnersProposalsReachEachMemberOnceAndASeekIsSent() {
        Main.run("/iwms party create proposals");
        Main.run("as Bob /iwms party join proposals");
        // Auto play is turned off while the pause and seek proposals are checked.
        Main.run("/iwms setting allowAutoPlay false");
        Main.clearOutput();
        NetworkHandler.sendToServer(new MusicOperationProposalPacket(OperationType.PAUSE));
        String out = Game.await("[to Bob] MusicPausePacket", 10);
        // Equal first and last positions show the pause packet reached Bob exactly once.
        assertEquals(out.indexOf("[to Bob] MusicPausePacket"), out.lastIndexOf("[to Bob] MusicPausePacket"), out);
        Main.clearOutput();
        // A seek proposal to 2000 must produce both the room message and a seek packet to Bob.
        NetworkHandler.sendToServer(new MusicOperationProposalPacket(OperationType.SEEK, 2000));
        assertTrue(Game.await("[歌房] 跳转到: 2000", 10).contains("[to Bob] MusicSeekPacket"));

        // With auto play a second sync within 30 s leaves only its own timeout waiting
        Main.run("/iwms setting allowAutoPlay true");
        NetworkHandler.sendToServer(new MusicOperationProposalPacket(OperationType.PLAY));
        NetworkHandler.sendToServer(new MusicOperationProposalPacket(OperationType.PLAY));
        Main.waitTicks(20);
        // The timeout thread's name ends with the room ID, so exactly one thread named for
        // "proposals" must remain after the two PLAY proposals.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getName().equals("Party-Load-Timeout-proposals")).count());
    }
}
