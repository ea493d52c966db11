/*
 * Checks /iwms help and its topic pages. The topic pages are party, post and setting, and the same
 * help is reached through both the /iwms and /iwmsocial roots.
 */
package celia.adwadg.iwm.server;

import celia.adwadg.iwm.Game;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** /iwms help and its topic pages, under both roots. */
class SocialHelpTest {

    @Test
    void helpListsTheCommandsAndEachTopicHasItsPage() {
        String out = Game.type("/iwms help");
        assertTrue(out.contains("===== IWM 社交命令帮助 ====="), out);
        assertTrue(out.contains("iwms party kick <玩家>"), out);
        // The /iwmsocial root gives the same topic pages as /iwms.
        assertTrue(Game.type("/iwmsocial help party").contains("kick <玩家>            - 踢出成员（仅房主）"));
        assertTrue(Game.type("/iwms help post").contains("===== 分享歌曲 ====="));
        assertTrue(Game.type("/iwms help setting").contains("===== 设置管理 ====="));
    }

    @Test
    void anUnknownTopicIsNamedInTheRefusal() {
        // An unknown topic is refused, and the refusal names that topic.
        String out = Game.type("/iwms help nosuch");
        assertTrue(out.contains("未找到命令 'nosuch' 的帮助信息"), out);
    }
}
