/*
 * Tests /iwms post. A shared song is looked up and sent to the target as a share packet. Sharing
 * is refused for an unknown song, an unknown player, a sender with social off, or a receiver with
 * message receiving off. A final test shares with a player while the local client is disconnected.
 */
package celia.adwadg.iwm.server;

import celia.adwadg.iwm.Game;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /iwms post <songid> <player>: the song is looked up and shared, or the share is refused. */
class SocialPostTest {

    @BeforeEach
    void joinBob() {
        Game.type("join Bob");
    }

    @AfterEach
    void cleanUp() {
        Rooms.reset();
    }

    @Test
    void aPostedSongReachesThePlayerFromItsSender() {
        // The sender first sees a progress line; the await ends when Bob's share packet appears.
        String out = Game.typeAndAwait("/iwms post 1002 Bob", "[to Bob] SongShareNotifyPacket", 10);
        assertTrue(out.contains("正在分享歌曲给 Bob..."), out);

        // Dev receives the share as a chat line with the song's title and artist and a clickable
        // /iwm play command.
        out = Game.typeAndAwait("as Bob /iwms post 1003 Dev", "[音乐分享]", 10);
        assertTrue(out.contains("[音乐分享] Bob 与你分享了歌曲: 星河漫步 - 陈月 [点击: /iwm play 1003]"), out);
    }

    @Test
    void postIsRefusedForAnUnknownSongOrPlayerAndWhenEitherSideTurnedItOff() {
        Game.typeAndAwait("/iwms post 9999 Bob", "[分享失败] 未找到歌曲信息", 10);
        // Zed is not online, so the game's own player argument rejects the command.
        assertTrue(Game.type("/iwms post 1002 Zed").contains("No player was found"));

        // With Bob's social feature off, the sender side refuses and Dev gets no share line.
        Main.run("as Bob /iwms setting enableSocial false");
        String out = Game.typeAndAwait("as Bob /iwms post 1002 Dev", "[分享失败] 您已关闭社交功能", 10);
        assertFalse(out.contains("[音乐分享]"), out);

        // Bob's social feature is turned back on so that only Dev's disabled receiving can block
        // the share.
        Main.run("/iwms setting receiveMessages false");
        Main.run("as Bob /iwms setting enableSocial true");
        out = Game.typeAndAwait("as Bob /iwms post 1002 Dev", "[分享失败] 对方已关闭消息接收", 10);
        assertFalse(out.contains("[音乐分享]"), out);
    }

    @Test
    void aPostReachesItsTargetWhenTheServerHasNoLocalClient() {
        // Carol joins and the local client disconnects, so the share must reach a server player
        // with no local client. The finally block reconnects and removes Carol even if the await
        // fails.
        Main.run("join Carol");
        Main.run("disconnect");
        try {
            Game.typeAndAwait("as Bob /iwms post 1002 Carol", "[to Carol] SongShareNotifyPacket", 10);
        } finally {
            Main.run("reconnect");
            Main.run("leave Carol");
        }
    }
}
