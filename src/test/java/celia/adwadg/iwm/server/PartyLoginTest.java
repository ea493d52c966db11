/*
 * Tests room state around player login and logout on the server. A joining player is sent a
 * clear-state packet. When an owner leaves the server, ownership passes to the remaining member,
 * and Rooms.reset cleans up after each test.
 */
package celia.adwadg.iwm.server;

import celia.adwadg.iwm.Game;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Logging in clears a player's room state; an owner logging out hands the room on. */
class PartyLoginTest {

    @AfterEach
    void cleanUp() {
        Rooms.reset();
    }

    @Test
    void aPlayerLoggingInGetsTheCleanStatePacket() {
        String out = Game.type("join Bob");
        assertTrue(out.contains("[to Bob] PartyClearStatePacket"), out);
    }

    @Test
    void anOwnerLoggingOutHandsTheRoomToTheNextMember() {
        Game.type("join Bob");
        Main.run("as Bob /iwms party create bobroom");
        Main.run("/iwms party join bobroom");
        // Bob owns bobroom and Dev is its only other member, so Dev is the one who takes over when
        // Bob leaves.
        String out = Game.type("leave Bob");
        assertTrue(out.contains("[歌房] 房主 Bob 已退出服务器，房主权限已转让给 Dev"), out);
        assertTrue(PartyManager.getInstance().isOwner("bobroom", Rooms.dev()));
    }
}
