/*
 * Tests /iwms party kick. Before each test, the local player Dev creates room1 and Bob joins it;
 * after each test, Rooms.reset tears the room down. The tests assert on command output, on the
 * notify packet sent to Bob, and on PartyManager's view of membership.
 */
package celia.adwadg.iwm.server;

import celia.adwadg.iwm.Game;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /iwms party kick: the owner removes a member; the refusals PartyManager.kickMember makes. */
class PartyKickTest {

    @BeforeEach
    void roomWithBob() {
        // Commands prefixed with "as Bob" run as the joined player Bob; output lines from him are
        // tagged [Bob].
        Game.type("join Bob");
        Main.run("/iwms party create room1");
        Main.run("as Bob /iwms party join room1");
    }

    @AfterEach
    void cleanUp() {
        Rooms.reset();
    }

    @Test
    void theOwnerKicksAMember() {
        String out = Game.type("/iwms party kick Bob");
        assertTrue(out.contains("已踢出玩家: Bob"), out);
        // A successful kick sends Bob a notify packet, removes him from every room, and leaves
        // Dev's room with one member.
        assertTrue(out.contains("[to Bob] PartyKickNotifyPacket"), out);
        assertNull(PartyManager.getInstance().getPlayerParty(Rooms.bob()));
        assertEquals(1, PartyManager.getInstance().getPlayerParty(Rooms.dev()).getMemberCount());
    }

    @Test
    void kickIsRefusedToMembersForTheOwnerAndForNonMembers() {
        // The refusals are checked in order: a member tries to kick, the owner tries to kick
        // himself, and, after Bob leaves, the owner tries to kick a non-member. The member count
        // stays 1 at the end.
        assertTrue(Game.type("as Bob /iwms party kick Dev").contains("[Bob] 只有房主可以踢出成员"));
        assertTrue(Game.type("/iwms party kick Dev").contains("不能踢出房主"));
        Main.run("as Bob /iwms party leave");
        assertTrue(Game.type("/iwms party kick Bob").contains("玩家不在房间内"));
        assertEquals(1, PartyManager.getInstance().getPlayerParty(Rooms.dev()).getMemberCount());
    }
}
