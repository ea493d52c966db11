/*
 * Checks /iwm help's full command overview, a single command's page looked up regardless of case,
 * and the reply for a topic that has no page.
 */
package celia.adwadg.iwm.command;

import celia.adwadg.iwm.Game;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /iwm help: the overview, one command's page (any case) and a topic it has no page for. */
class MusicHelpTest {

    @Test
    void helpListsTheCommandsAndShowsOneCommandsPage() {
        String out = Game.type("/iwm help");
        assertTrue(out.contains("I Wanna Music 帮助"), out);
        assertTrue(out.contains("iwm playbyname <歌名>"), out);
        assertTrue(out.contains("iwm user recommend"), out);

        // "Volume" in mixed case still finds the volume page, and the overview header must be
        // absent, so a topic prints only its own page.
        out = Game.type("/iwm help Volume");
        assertTrue(out.contains("设置音量") && out.contains("/iwm volume <1-100>"), out);
        assertFalse(out.contains("I Wanna Music 帮助"), out);
    }

    @Test
    void helpForAnUnknownTopicSaysSoAndPointsToTheOverview() {
        String out = Game.type("/iwm help NoSuch");
        // The topic comes back lowercased, "NoSuch" as "nosuch", so the lookup lowercases its
        // argument before searching.
        assertTrue(out.contains("未找到命令 'nosuch' 的帮助信息"), out);
        assertTrue(out.contains("使用 /iwm help 查看所有命令"), out);
    }
}
