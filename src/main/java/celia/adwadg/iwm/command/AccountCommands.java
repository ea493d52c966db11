/*
 * Implements the account subcommands: QR-code login, logout, profile display, and listing the
 * user's own and recommended playlists. Each handler uses the calling thread only to check
 * CookieManager.hasCookie() and print a first message. It then hands the network work to
 * API_EXECUTOR and returns at once, so its return value only tells whether work was started (1) or
 * refused (0). Login is a chain: a key request, a QR image written to a local HTML file, then a
 * second executor task that polls until the scan is confirmed and the cookie is saved. The other
 * commands rely on that saved cookie.
 */
package celia.adwadg.iwm.command;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.api.MusicService;
import celia.adwadg.iwm.api.NeteaseMusicApi;
import celia.adwadg.iwm.command.IWMCommands.Kaomoji;
import celia.adwadg.iwm.util.CookieManager;
import celia.adwadg.iwm.util.QrCodeHtmlGenerator;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

import static celia.adwadg.iwm.command.IWMCommands.API_EXECUTOR;

public class AccountCommands {

    // ==================== 登录命令 ====================

    static int login(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        // When a cookie is already stored, login refuses and returns 0 instead of starting a
        // second QR session.
        if (CookieManager.hasCookie()) {
            source.m_288197_(() -> Component.m_237113_("§e您已经登录了！使用 /iwm logout 可以退出登录" + Kaomoji.success()), true);
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("§e正在生成二维码，请稍候... " + Kaomoji.searching()), true);

        // The requests run on API_EXECUTOR so the command returns immediately. Any exception
        // inside, including a missing unikey or qrimg field, lands in the catch below and is
        // reported rather than left inside the future.
        CompletableFuture.runAsync(() -> {
            try {
                NeteaseMusicApi.ApiResponse keyResponse = MusicService.getQrKey();
                if (!keyResponse.isSuccess() || keyResponse.getData() == null) {
                    source.m_288197_(() -> Component.m_237113_("§c获取二维码失败: " + keyResponse.getMessage() + Kaomoji.error()), true);
                    return;
                }

                JsonObject keyData = keyResponse.getData().getAsJsonObject();
                // The unikey ties the QR image to the later status checks, so the same value goes
                // to createQr and to pollQrStatus.
                String unikey = keyData.get("unikey").getAsString();

                NeteaseMusicApi.ApiResponse qrResponse = MusicService.createQr(unikey);
                if (!qrResponse.isSuccess() || qrResponse.getData() == null) {
                    source.m_288197_(() -> Component.m_237113_("§c生成二维码失败: " + qrResponse.getMessage() + Kaomoji.error()), true);
                    return;
                }

                JsonObject qrData = qrResponse.getData().getAsJsonObject();
                // qrimg holds the image as a Base64 string, which QrCodeHtmlGenerator writes into
                // a page. A null path means that step failed, and login stops before any polling.
                String qrBase64 = qrData.get("qrimg").getAsString();

                // 生成二维码 HTML 页面
                String htmlPath = QrCodeHtmlGenerator.generateQrCodeHtml(qrBase64);
                
                if (htmlPath == null) {
                    source.m_288197_(() -> Component.m_237113_("§c生成二维码页面失败" + Kaomoji.error()), true);
                    return;
                }

                source.m_288197_(() -> Component.m_237113_("§a二维码已生成！请打开以下文件扫码登录:"), true);
                source.m_288197_(() -> Component.m_237113_("§b" + htmlPath), true);
                source.m_288197_(() -> Component.m_237113_("§7提示：请使用网易云音乐 App 扫码"), true);

                // Polling starts only after the path has been shown, and it runs as its own
                // executor task, so this task ends here.
                pollQrStatus(source, unikey);
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("登录过程出错", e);
                source.m_288197_(() -> Component.m_237113_("§c登录过程出错: " + e.getMessage() + Kaomoji.error()), true);
            }
        }, API_EXECUTOR);

        return 1;
    }

    /**
     * Checks the QR status every two seconds for at most 150 attempts, about five minutes, in a
     * separate API_EXECUTOR task. Every pass counts toward the limit, including empty responses,
     * unknown codes and failed requests, so errors shorten the wait rather than extend it. Only
     * codes 800 and 803 end the loop early; running out of attempts reports a timeout.
     */
    private static void pollQrStatus(CommandSourceStack source, String unikey) {
        IWannaMusic.LOGGER.info("开始轮询检测二维码状态, unikey: {}", unikey);
        source.m_288197_(() -> Component.m_237113_("§e开始检测登录状态..."), true);
        CompletableFuture.runAsync(() -> {
            int maxAttempts = 150;
            int attempts = 0;
            boolean hasLoggedWaiting = false;

            while (attempts < maxAttempts) {
                try {
                    // The sleep comes before each check, so the first request is sent two seconds
                    // after polling starts; an interrupt during the sleep ends polling.
                    Thread.sleep(2000);
                    // A fresh timestamp goes with every check, so no two requests carry the same
                    // value.
                    long timestamp = System.currentTimeMillis();
                    IWannaMusic.LOGGER.info("第 {} 次检测, timestamp: {}", attempts + 1, timestamp);
                    NeteaseMusicApi.ApiResponse checkResponse = MusicService.checkQr(unikey, timestamp);
                    IWannaMusic.LOGGER.info("检测响应: code={}, data={null}", checkResponse.getCode(), checkResponse.getData() == null);

                    if (checkResponse.getData() == null) {
                        IWannaMusic.LOGGER.warn("检测失败或无数据，跳过本次检测");
                        attempts++;
                        continue;
                    }

                    JsonObject checkData = checkResponse.getData().getAsJsonObject();
                    int code = checkData.get("code").getAsInt();
                    IWannaMusic.LOGGER.info("检测状态码: {}", code);

                    switch (code) {
                        case 800:
                            IWannaMusic.LOGGER.warn("二维码已过期");
                            source.m_288197_(() -> Component.m_237113_("§c二维码已过期，请重新执行 /iwm login" + Kaomoji.error()), true);
                            return;
                        case 801:
                            // Code 801 repeats on every poll until the code is scanned, so the
                            // flag makes the waiting message appear only once.
                            if (!hasLoggedWaiting) {
                                IWannaMusic.LOGGER.info("等待扫码");
                                source.m_288197_(() -> Component.m_237113_("§7等待扫码... " + Kaomoji.searching()), true);
                                hasLoggedWaiting = true;
                            }
                            break;
                        case 802:
                            IWannaMusic.LOGGER.info("已扫码，等待授权");
                            // Unlike 801, code 802 is announced again on every poll while the user
                            // has not yet confirmed.
                            source.m_288197_(() -> Component.m_237113_("§e已扫码，请在手机上确认授权 " + Kaomoji.searching()), true);
                            break;
                        case 803:
                            IWannaMusic.LOGGER.info("登录成功");
                            // The cookie is saved before anything else, so the login stands even
                            // if the profile request below fails.
                            String cookie = checkData.get("cookie").getAsString();
                            CookieManager.saveCookie(cookie);

                            source.m_288197_(() -> Component.m_237113_("§a登录成功！" + "✿" + Kaomoji.success()), true);

                            // The profile lookup only adds a greeting. Its failure is logged as a
                            // warning and does not undo the login.
                            try {
                                NeteaseMusicApi.ApiResponse accountResponse = MusicService.getUserAccount();
                                if (accountResponse.isSuccess() && accountResponse.getData() != null) {
                                    JsonObject accountData = accountResponse.getData().getAsJsonObject();
                                    JsonObject profile = accountData.getAsJsonObject("profile");
                                    String nickname = profile.has("nickname") ? profile.get("nickname").getAsString() : "未知用户";
                                    String avatar = profile.has("avatarUrl") ? profile.get("avatarUrl").getAsString() : "";

                                    source.m_288197_(() -> Component.m_237113_("§b欢迎, " + nickname + "！"), true);
                                }
                            } catch (Exception e) {
                                IWannaMusic.LOGGER.warn("获取用户信息失败", e);
                            }
                            return;
                        default:
                            IWannaMusic.LOGGER.warn("未知状态码: {}", code);
                            break;
                    }

                    attempts++;
                } catch (InterruptedException e) {
                    IWannaMusic.LOGGER.warn("检测被中断");
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e) {
                    IWannaMusic.LOGGER.error("检查扫码状态失败", e);
                    attempts++;
                }
            }

            // This is reached only after all 150 attempts passed without code 800 or 803.
            IWannaMusic.LOGGER.warn("登录检测超时");
            source.m_288197_(() -> Component.m_237113_("§c登录超时，请重新执行 /iwm login" + Kaomoji.error()), true);
        }, API_EXECUTOR);
    }

    // ==================== 登出命令 ====================

    static int logout(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        // With no stored cookie there is nothing to log out of, so the command returns 0.
        if (!CookieManager.hasCookie()) {
            source.m_288197_(() -> Component.m_237113_("§c您还未登录" + Kaomoji.error()), true);
            return 0;
        }

        CompletableFuture.runAsync(() -> {
            try {
                // The remote logout runs first. If it throws, deleteCookie is skipped and the
                // local cookie stays, so the user can retry.
                MusicService.logout();
                CookieManager.deleteCookie();
                source.m_288197_(() -> Component.m_237113_("§a已退出登录 " + Kaomoji.success()), true);
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("退出登录失败", e);
                source.m_288197_(() -> Component.m_237113_("§c退出登录失败: " + e.getMessage() + Kaomoji.error()), true);
            }
        }, API_EXECUTOR);

        return 1;
    }

    // ==================== 用户信息命令 ====================

    static int getUserStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (!CookieManager.hasCookie()) {
            source.m_288197_(() -> Component.m_237113_("§c您还未登录，请使用 /iwm login 登录" + Kaomoji.error()), true);
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("§e正在获取用户信息... " + Kaomoji.searching()), true);

        CompletableFuture.runAsync(() -> {
            try {
                NeteaseMusicApi.ApiResponse accountResponse = MusicService.getUserAccount();
                if (!accountResponse.isSuccess() || accountResponse.getData() == null) {
                    source.m_288197_(() -> Component.m_237113_("§c获取用户信息失败: " + accountResponse.getMessage() + Kaomoji.error()), true);
                    return;
                }

                JsonObject accountData = accountResponse.getData().getAsJsonObject();
                JsonObject profile = accountData.getAsJsonObject("profile");

                // Each profile field falls back to a default when it is absent; for example, a
                // profile without signature shows 无签名. The profile object itself must exist, or
                // the catch reports the error.
                String nickname = profile.has("nickname") ? profile.get("nickname").getAsString() : "未知用户";
                String userId = profile.has("userId") ? profile.get("userId").getAsString() : "0";
                String signature = profile.has("signature") ? profile.get("signature").getAsString() : "无签名";
                int followeds = profile.has("followeds") ? profile.get("followeds").getAsInt() : 0;
                int follows = profile.has("follows") ? profile.get("follows").getAsInt() : 0;

                source.m_288197_(() -> Component.m_237113_("§6===== 用户信息 ====="), true);
                source.m_288197_(() -> Component.m_237113_("§b昵称: §f" + nickname), true);
                source.m_288197_(() -> Component.m_237113_("§bID: §f" + userId), true);
                source.m_288197_(() -> Component.m_237113_("§b签名: §f" + signature), true);
                source.m_288197_(() -> Component.m_237113_("§b粉丝: §f" + followeds), true);
                source.m_288197_(() -> Component.m_237113_("§b关注: §f" + follows), true);
                source.m_288197_(() -> Component.m_237113_("§6===================="), true);
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("获取用户信息失败", e);
                source.m_288197_(() -> Component.m_237113_("§c获取用户信息失败: " + e.getMessage() + Kaomoji.error()), true);
            }
        }, API_EXECUTOR);

        return 1;
    }

    static int getUserPlaylists(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (!CookieManager.hasCookie()) {
            source.m_288197_(() -> Component.m_237113_("§c您还未登录，请使用 /iwm login 登录" + Kaomoji.error()), true);
            return 0;
        }

        // page is optional. When it was not given, getInteger throws IllegalArgumentException and
        // the default of 1 is kept.
        int page = 1;
        try {
            page = IntegerArgumentType.getInteger(context, "page");
        } catch (IllegalArgumentException e) {
            // 使用默认值 1
        }
        
        // currentPage is a final copy because the lambda below cannot capture page, which is
        // reassigned.
        final int currentPage = page;
        // Each page holds 30 entries, so page 3 gives offset (3 - 1) * 30 = 60 and asks for
        // entries 60 to 89.
        final int offset = (currentPage - 1) * 30;
        final int limit = 30;

        source.m_288197_(() -> Component.m_237113_("§e正在获取歌单列表... " + Kaomoji.searching()), true);

        CompletableFuture.runAsync(() -> {
            try {
                // The playlist request needs the user ID, so the account is fetched first on every
                // call.
                NeteaseMusicApi.ApiResponse accountResponse = MusicService.getUserAccount();
                if (!accountResponse.isSuccess() || accountResponse.getData() == null) {
                    source.m_288197_(() -> Component.m_237113_("§c获取用户信息失败" + Kaomoji.error()), true);
                    return;
                }

                JsonObject accountData = accountResponse.getData().getAsJsonObject();
                JsonObject profile = accountData.getAsJsonObject("profile");
                String userId = profile.get("userId").getAsString();

                NeteaseMusicApi.ApiResponse playlistResponse = MusicService.getUserPlaylist(userId, limit, offset);
                if (!playlistResponse.isSuccess() || playlistResponse.getData() == null) {
                    source.m_288197_(() -> Component.m_237113_("§c获取歌单失败: " + playlistResponse.getMessage() + Kaomoji.error()), true);
                    return;
                }

                JsonArray playlists = playlistResponse.getData().getAsJsonArray();

                // An empty array, for instance a page past the end, prints a not-found note and
                // skips the header.
                if (playlists.isEmpty()) {
                    source.m_288197_(() -> Component.m_237113_("§7暂无歌单" + Kaomoji.notFound()), true);
                    return;
                }

                source.m_288197_(() -> Component.m_237113_("§6===== 我的歌单 (第 " + currentPage + " 页) ====="), true);

                for (int i = 0; i < playlists.size(); i++) {
                    JsonObject playlist = playlists.get(i).getAsJsonObject();
                    String name = playlist.get("name").getAsString();
                    long id = playlist.get("id").getAsLong();
                    int trackCount = playlist.get("trackCount").getAsInt();

                    // SUGGEST_COMMAND puts the load command in the chat input for the user to
                    // send, rather than running it. i + 1 numbers the entries from 1 on every
                    // page, not by their overall offset.
                    Component message = Component.m_237113_(String.format("§f%d. §b%s §7(%d首) §a[点击加载]", i + 1, name, trackCount))
                            .m_130938_(style -> style
                                    .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/iwm playlist load " + id))
                                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§e点击加载此歌单"))));
                    source.m_288197_(() -> message, true);
                }

                // The next-page hint is printed after every non-empty page, even one that returned
                // fewer than 30 entries.
                source.m_288197_(() -> Component.m_237113_("§7提示: 使用 /iwm user playlist " + (currentPage + 1) + " 查看下一页"), true);
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("获取歌单失败", e);
                source.m_288197_(() -> Component.m_237113_("§c获取歌单失败: " + e.getMessage() + Kaomoji.error()), true);
            }
        }, API_EXECUTOR);

        return 1;
    }

    static int getRecommendPlaylists(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (!CookieManager.hasCookie()) {
            source.m_288197_(() -> Component.m_237113_("§c您还未登录，请使用 /iwm login 登录" + Kaomoji.error()), true);
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("§e正在获取推荐歌单... " + Kaomoji.searching()), true);

        CompletableFuture.runAsync(() -> {
            try {
                NeteaseMusicApi.ApiResponse response = MusicService.getRecommendPlaylist();
                // Unlike the other handlers, this one checks only for data, not isSuccess, before
                // reading the response.
                if (response.getData() == null) {
                    source.m_288197_(() -> Component.m_237113_("§c获取推荐歌单失败: 无数据" + Kaomoji.error()), true);
                    return;
                }

                JsonObject data = response.getData().getAsJsonObject();
                // The list sits under the recommend key. Without that key the data format is
                // reported as wrong.
                if (!data.has("recommend")) {
                    source.m_288197_(() -> Component.m_237113_("§c获取推荐歌单失败: 数据格式错误" + Kaomoji.error()), true);
                    return;
                }

                JsonArray playlists = data.getAsJsonArray("recommend");

                if (playlists.isEmpty()) {
                    source.m_288197_(() -> Component.m_237113_("§7暂无推荐歌单" + Kaomoji.notFound()), true);
                    return;
                }

                source.m_288197_(() -> Component.m_237113_("§6===== 每日推荐歌单 ====="), true);

                for (int i = 0; i < playlists.size(); i++) {
                    JsonObject playlist = playlists.get(i).getAsJsonObject();
                    String name = playlist.get("name").getAsString();
                    long id = playlist.get("id").getAsLong();
                    int trackCount = playlist.get("trackCount").getAsInt();
                    // Every entry must have a creator object with a nickname. Otherwise the
                    // listing stops in the catch, after the entries already printed.
                    String creator = playlist.getAsJsonObject("creator").get("nickname").getAsString();

                    Component message = Component.m_237113_(String.format("§f%d. §b%s §7(%d首) §eby %s §a[点击加载]", i + 1, name, trackCount, creator))
                            .m_130938_(style -> style
                                    .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/iwm playlist load " + id))
                                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§e点击加载此歌单"))));
                    source.m_288197_(() -> message, true);
                }
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("获取推荐歌单失败", e);
                source.m_288197_(() -> Component.m_237113_("§c获取推荐歌单失败: " + e.getMessage() + Kaomoji.error()), true);
            }
        }, API_EXECUTOR);

        return 1;
    }
}
