/*
 * Tests the /iwms setting command. Each of the four settings is turned off and shown in setting
 * list, and one is turned back on. A further test shows that with the social feature off, a room
 * cannot be created. Rooms.reset turns all settings back on after each test.
 */
package celia.adwadg.iwm.server;

import celia.adwadg.iwm.Game;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /iwms setting <name> <true|false> and setting list, and social off closing the rooms. */
class SocialSettingTest {

    @AfterEach
    void cleanUp() {
        Rooms.reset();
    }

    @Test
    void eachSettingIsSetAndListed() {
        // All four settings are switched off one at a time, each with its own confirmation; the
        // last uses the /iwmsocial root.
        assertTrue(Game.type("/iwms setting enableSocial false").contains("[设置成功] 社交功能已关闭"));
        assertTrue(Game.type("/iwms setting receiveMessages false").contains("[设置成功] 接收消息设置已关闭"));
        assertTrue(Game.type("/iwms setting allowInfoGet false").contains("[设置成功] 信息查询权限已关闭"));
        assertTrue(Game.type("/iwmsocial setting allowAutoPlay false").contains("[设置成功] 自动播放已关闭"));
        String out = Game.type("/iwms setting list");
        for (String line : new String[]{"社交功能: 关闭", "接收消息: 关闭", "允许查询: 关闭", "自动播放: 关闭"}) {
            assertTrue(out.contains(line), line + " missing in\n" + out);
        }
        // Turning a setting back on is confirmed and shown as on in the list.
        assertTrue(Game.type("/iwms setting allowInfoGet true").contains("[设置成功] 信息查询权限已开启"));
        assertTrue(Game.type("/iwms setting list").contains("允许查询: 开启"));
    }

    @Test
    void socialOffRefusesRooms() {
        // With social off, room creation is refused and Dev stays out of any room; with it back
        // on, that refusal no longer appears.
        Main.run("/iwms setting enableSocial false");
        assertTrue(Game.type("/iwms party create room1").contains("您已关闭社交功能，无法使用歌房功能"));
        assertNull(PartyManager.getInstance().getPlayerParty(Rooms.dev()));
        Main.run("/iwms setting enableSocial true");
        assertFalse(Game.type("/iwms party create room1").contains("您已关闭社交功能"));
    }
}
