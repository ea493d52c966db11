/*
 * Covers the /iwms party commands on the server side. Each test joins Bob first and calls
 * Rooms.reset afterwards. Outcomes are checked as substrings of the combined console output, where
 * lines for Bob carry a [Bob] prefix and packets sent to him show as [to Bob] entries.
 * PartyManager is then queried for membership and ownership.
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

/** /iwms party create, join, list, invite, transfer, chat, leave and dismiss, with Bob as the second player. */
class PartyRoomTest {

    @BeforeEach
    void joinBob() {
        Game.type("join Bob");
    }

    @AfterEach
    void cleanUp() {
        Rooms.reset();
    }

    /**
     * Each expected line must appear in the output. A failure names the missing line and prints
     * the whole output.
     */
    private static void assertShows(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), "no \"" + line + "\" in:\n" + out);
        }
    }

    @Test
    void createJoinAndListShowTheRoom() {
        assertShows(Game.type("/iwms party create room1"), "歌房创建成功！房间ID: room1");
        assertShows(Game.type("as Bob /iwms party join room1"), "[Bob] 成功加入歌房！", "[歌房] 玩家 Bob 已加入歌房");
        // The owner's list shows the room header, owner, a count of 2, the starred owner entry and
        // Bob as a numbered member.
        assertShows(Game.type("/iwms party list"), "[歌房成员列表] - room1", "房主: Dev", "成员数: 2 人",
                "★ [房主] Dev (房主)", ". Bob");
        // Bob's own list has his output prefix and marks his own entry.
        assertShows(Game.type("as Bob /iwms party list"), "[Bob]   房主: Dev", ". Bob (你)");
    }

    @Test
    void chatReachesEveryMemberTaggedWithTheSendersRole() {
        Main.run("/iwms party create room1");
        Main.run("as Bob /iwms party join room1");
        // Chat goes to Bob as a packet. Each message is tagged with the sender's role: owner for
        // Dev, member for Bob.
        assertShows(Game.type("/iwms party chat hello all"), "[to Bob] PartyChatMessagePacket", "[歌房] [房主] Dev: hello all");
        assertShows(Game.type("as Bob /iwms party chat hi there"), "[歌房] [成员] Bob: hi there");
    }

    @Test
    void leaveAndDismissEndTheMembership() {
        Main.run("/iwms party create room1");
        Main.run("as Bob /iwms party join room1");
        // After Bob leaves he belongs to no room. He then rejoins, so the dismiss has a member to
        // notify, and afterwards neither player has a room.
        assertShows(Game.type("as Bob /iwms party leave"), "[Bob] 您已离开歌房", "[歌房] 玩家 Bob 已离开歌房");
        assertNull(PartyManager.getInstance().getPlayerParty(Rooms.bob()));
        Main.run("as Bob /iwms party join room1");
        assertShows(Game.type("/iwms party dismiss"), "[to Bob] PartyDisbandNotifyPacket", "歌房已解散",
                "[歌房] 歌房 room1 已解散");
        assertNull(PartyManager.getInstance().getPlayerParty(Rooms.dev()));
        assertNull(PartyManager.getInstance().getPlayerParty(Rooms.bob()));
    }

    @Test
    void anInviteSuggestsTheJoinCommandWithThePassword() {
        // Bob's room has the password pw123. The invite shows Dev a click suggestion that includes
        // the password, and using it puts Dev in bobroom.
        Main.run("as Bob /iwms party create bobroom pw123");
        String out = Game.type("as Bob /iwms party invite Dev");
        assertShows(out, "[Bob] 已发送邀请给: Dev", "[歌房邀请] Bob 邀请你加入歌房！", "[点击: /iwms party join bobroom pw123]");
        assertShows(Game.type("/iwms party join bobroom pw123"), "成功加入歌房！");
        assertEquals("bobroom", PartyManager.getInstance().getPlayerPartyId(Rooms.dev()));
    }

    @Test
    void transferMakesTheTargetTheOwner() {
        Main.run("/iwms party create room1");
        Main.run("as Bob /iwms party join room1");
        // After the transfer Dev is no longer owner, so repeating the same command is refused.
        assertShows(Game.type("/iwms party transfer Bob"), "房主权限已转让给: Bob", "[歌房] 房主权限已从 Dev 转让给 Bob");
        assertTrue(PartyManager.getInstance().isOwner("room1", Rooms.bob()));
        assertShows(Game.type("/iwms party transfer Bob"), "只有房主可以转让权限");
    }

    @Test
    void createAndJoinRefuseBadIdsWrongPasswordsAndASecondRoom() {
        // The checks cover several refusals. A hyphenated ID is rejected, an existing ID cannot be
        // reused, and an unknown room is reported. A missing password and a wrong password get the
        // same refusal. Bob, already owner of bobroom, cannot join again, and Dev ends up in no
        // room.
        assertShows(Game.type("/iwms party create ro-om"), "房间ID只能包含字母和数字");
        Main.run("as Bob /iwms party create bobroom pw123");
        assertShows(Game.type("/iwms party create bobroom"), "房间ID已存在");
        assertShows(Game.type("/iwms party join nosuch"), "房间不存在");
        assertShows(Game.type("/iwms party join bobroom"), "密码错误");
        assertShows(Game.type("/iwms party join bobroom wrong"), "密码错误");
        assertShows(Game.type("as Bob /iwms party join bobroom pw123"), "[Bob] 您已在其他房间中，请先离开");
        assertNull(PartyManager.getInstance().getPlayerParty(Rooms.dev()));
    }

    @Test
    void ownerOnlyCommandsAreRefusedToAMember() {
        Main.run("/iwms party create room1");
        Main.run("as Bob /iwms party join room1");
        // Dismiss, invite and transfer are all refused to a member, and ownership of room1 stays
        // with Dev.
        assertShows(Game.type("as Bob /iwms party dismiss"), "[Bob] 只有房主可以解散房间");
        assertShows(Game.type("as Bob /iwms party invite Dev"), "[Bob] 只有房主可以邀请玩家");
        assertShows(Game.type("as Bob /iwms party transfer Dev"), "[Bob] 只有房主可以转让权限");
        assertTrue(PartyManager.getInstance().isOwner("room1", Rooms.dev()));
    }

    @Test
    void roomCommandsOutsideARoomAreRefused() {
        // With no room, list, leave, dismiss and invite all give the not-in-a-room reply.
        assertShows(Game.type("/iwms party list"), "[歌房] 您不在任何歌房中");
        assertShows(Game.type("/iwms party leave"), "您不在任何歌房中");
        assertShows(Game.type("/iwms party dismiss"), "您不在任何歌房中");
        assertShows(Game.type("/iwms party invite Bob"), "您不在任何歌房中");
    }
}
