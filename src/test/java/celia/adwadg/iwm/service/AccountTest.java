/*
 * Tests QR login against the music API, the user status, playlist and recommend views, and logout.
 * The cookie file and QR page in the working directory are deleted before and after every test, so
 * each test starts logged out. Logged-out refusals and an invalid cookie are covered too.
 */
package celia.adwadg.iwm.service;

import celia.adwadg.iwm.Game;
import celia.adwadg.iwm.util.CookieManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** QR login against the music API stand-in, the account views and logout. */
class AccountTest {

    /**
     * The saved cookie file, resolved against the working directory.
     */
    private static final Path COOKIE = Path.of("netease_cookie.txt");

    /**
     * Logout runs only when a cookie exists; the cookie and the QR page are then deleted in every
     * case.
     */
    @BeforeEach
    @AfterEach
    void loggedOut() throws Exception {
        if (CookieManager.hasCookie()) {
            Game.typeAndAwait("/iwm logout", "已退出登录", 10);
        }
        CookieManager.deleteCookie();
        Files.deleteIfExists(Path.of("iwm_login_qrcode.html"));
    }

    private static String login() {
        // Login completes when the welcome line with the account's nickname appears, waiting up to
        // 20 seconds.
        return Game.typeAndAwait("/iwm login", "欢迎, 测试听众！", 20);
    }

    @Test
    void qrLoginSavesTheCookieAndLogoutEndsIt() throws Exception {
        String out = login();
        // The output gives the QR page as an absolute, normalized path, and the page embeds the
        // code as a base64 PNG.
        String page = Path.of("iwm_login_qrcode.html").toAbsolutePath().normalize().toString();
        assertTrue(out.contains(page), out);
        assertTrue(Files.readString(Path.of(page)).contains("src=\"data:image/png;base64,"));
        // The three QR status lines must appear in order: waiting for scan, scanned, then logged
        // in.
        assertTrue(out.indexOf("等待扫码") < out.indexOf("已扫码") && out.indexOf("已扫码") < out.indexOf("登录成功"), out);
        assertTrue(Files.readString(COOKIE).startsWith("MUSIC_U="));

        // A second login while logged in is refused, and logout deletes the cookie file.
        assertTrue(Game.type("/iwm login").contains("您已经登录了"));
        Game.typeAndAwait("/iwm logout", "已退出登录", 10);
        assertFalse(Files.exists(COOKIE));
    }

    @Test
    void theAccountViewsShowTheLoggedInUser() {
        login();
        String out = Game.typeAndAwait("/iwm user status", "关注: ", 10);
        assertTrue(out.contains("昵称: 测试听众") && out.contains("ID: 9001") && out.contains("粉丝: 12"), out);

        out = Game.typeAndAwait("/iwm user playlist", "查看下一页", 10);
        assertTrue(out.contains("1. 我喜欢的音乐 (3首)") && out.contains("2. Chill English Mix (2首)"), out);
        assertTrue(out.contains("/iwm playlist load 2003"), out);
        // Page 2 of the playlists is empty, since page 1 already shows both playlists.
        Game.typeAndAwait("/iwm user playlist 2", "暂无歌单", 10);

        out = Game.typeAndAwait("/iwm user recommend", "2. Chill English Mix (2首) by 测试听众", 10);
        assertTrue(out.contains("1. 热门华语精选 (3首) by 音乐小编"), out);
    }

    @Test
    void loggedOutTheAccountCommandsRefuse() {
        for (String command : new String[]{"/iwm user status", "/iwm user playlist", "/iwm user recommend"}) {
            assertTrue(Game.type(command).contains("您还未登录，请使用 /iwm login 登录"), command);
        }
        assertTrue(Game.type("/iwm logout").contains("您还未登录"));

        // A saved cookie whose value is not accepted passes the local check. The request then
        // fails with the API's need-login error.
        CookieManager.saveCookie("MUSIC_U=stale");
        Game.typeAndAwait("/iwm user status", "获取用户信息失败: 需要登录", 10);
    }
}
