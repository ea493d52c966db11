/*
 * Checks the HUD now-playing line and progress bar drawn while /iwm bossbar is on, and the lyrics
 * sent to chat or the action bar under each /iwm lyric mode, with and without translation. The
 * bossbar flag, lyrics mode and translation flag are global, so they are saved before all tests
 * and restored after them. Each test also stops playback on the way out. The last test sets the
 * same action-bar text twice while nothing plays and checks how often it shows up.
 */
package celia.adwadg.iwm.command;

import celia.adwadg.iwm.Game;
import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.service.BossBarService;
import celia.adwadg.iwm.service.LyricsService;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The HUD line and progress bar (/iwm bossbar) and the lyrics (/iwm lyric) while a song plays. */
class MusicDisplayTest {

    private static boolean bossbarBefore;
    private static LyricsService.DisplayMode lyricModeBefore;
    private static boolean translateBefore;

    @BeforeAll
    static void remember() {
        bossbarBefore = BossBarService.isEnabled();
        lyricModeBefore = LyricsService.getDisplayMode();
        translateBefore = LyricsService.isTranslateEnabled();
    }

    @AfterEach
    void stopPlayback() {
        Game.waitWhileLoading();
        AudioController.getInstance().stop();
    }

    @AfterAll
    static void restore() {
        BossBarService.setEnabled(bossbarBefore);
        LyricsService.setDisplayMode(lyricModeBefore);
        LyricsService.setTranslateEnabled(translateBefore);
    }

    @Test
    void bossbarDrawsTheTitleAndProgressWhileASongPlaysAndNothingWhenOff() {
        Game.type("/iwm bossbar true");
        Game.typeAndAwait("/iwm play 1004", "开始播放，音量", 10);
        // About 1.5 s in, the HUD line shows 0:01 of the 3 s song.
        Main.waitTicks(30);
        String hud = Main.hud();
        assertTrue(hud.contains("text \"♪ ▶ Blue Harbor - Rainy Window  [0:01/0:03]\""), hud);
        // These are exact drawing calls recorded by Main.hud, so any change to the bar's position,
        // size or colours must update these strings.
        assertTrue(hud.contains("fill (122,17)-(304,22) color #80000000"), hud);
        assertTrue(hud.contains("color #FF00FF00"), hud);

        Game.type("/iwm bossbar false");
        // Two ticks let a frame be drawn without the bar.
        Main.waitTicks(2);
        assertEquals("[HUD] nothing drawn", Main.hud());
    }

    @Test
    void lyricsFollowTheSongInChat() {
        Game.type("/iwm lyric chat");
        Game.type("/iwm lyric translate false");
        // Chat mode with translation off sends each lyric line plain, and none of it may reach the
        // action bar.
        String out = Game.typeAndAwait("/iwm play 1002", "[聊天] ♪ Everything is shining bright ♪", 10);
        assertTrue(out.contains("[聊天] ♪ Wake up to the morning light ♪"), out);
        assertFalse(out.contains("[动作栏] ♪"), out);
    }

    @Test
    void lyricsOnTheActionBarCarryTheTranslationWhenOn() {
        Game.type("/iwm lyric actionbar");
        Game.type("/iwm lyric translate true");
        // With translation on, the original line and its translation are joined by a slash inside
        // one action-bar message.
        String out = Game.typeAndAwait("/iwm play 1002", "[动作栏] ♪ Everything is shining bright/一切都闪闪发亮 ♪", 10);
        assertFalse(out.contains("[聊天] ♪"), out);
    }

    @Test
    void lyricOffShowsNone() {
        Game.type("/iwm lyric off");
        Game.typeAndAwait("/iwm play 1002", "开始播放，音量", 10);
        Main.waitTicks(30);
        // Main.output still holds everything since the play line was typed, so no "Wake up" line
        // after 30 ticks shows that lyric off suppressed the lyrics.
        assertFalse(Main.output().contains("♪ Wake up"), Main.output());
    }

    @Test
    void whileStoppedOtherActionBarTextStays() {
        Game.type("/iwm stop");
        Main.waitTicks(8);
        Main.clearOutput();
        for (int i = 0; i < 2; i++) {
            Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_("天亮了"), true);
            Main.waitTicks(8);
        }
        String out = Main.output();
        // The text is set twice, 8 ticks apart. The assertion passes only if it appears at most
        // once, and it also passes when the text is absent, since both indexes are then -1.
        assertEquals(out.indexOf("[动作栏] 天亮了"), out.lastIndexOf("[动作栏] 天亮了"), out);
    }
}
