/*
 * Turns the login QR image returned by the API into a small standalone HTML page in the working
 * directory, so a browser can show it. generateQrCodeHtml turns the input into a data URL, escapes
 * it into the img tag and writes the page as UTF-8. It returns the page's absolute path, or null
 * when the input is blank or writing fails. The class keeps no state and cannot be instantiated.
 */
package celia.adwadg.iwm.util;

import celia.adwadg.iwm.IWannaMusic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 登录二维码页面生成器
 * 把接口返回的二维码图片写进一个本地 HTML 页面，供玩家用浏览器打开扫码。
 */
public class QrCodeHtmlGenerator {

    /**
     * Written next to the cookie file, in the game directory, and replaced on every login.
     */
    private static final String HTML_FILE_NAME = "iwm_login_qrcode.html";

    private QrCodeHtmlGenerator() {
    }

    /**
     * 生成二维码登录页面
     *
     * @param qrimg 二维码图片，data:image/png;base64,… 形式（只有 base64 内容时按 PNG 补全）
     * @return 页面文件的绝对路径；图片为空或写入失败时返回 null
     */
    public static String generateQrCodeHtml(String qrimg) {
        if (qrimg == null || qrimg.isBlank()) {
            IWannaMusic.LOGGER.warn("二维码图片为空，无法生成页面");
            return null;
        }

        String imageUrl = qrimg.trim();
        // Input that is not already a data URL is taken as bare base64 and labelled PNG, so "abc"
        // becomes "data:image/png;base64,abc".
        if (!imageUrl.startsWith("data:")) {
            imageUrl = "data:image/png;base64," + imageUrl;
        }

        String html = "<!DOCTYPE html>\n"
                + "<html lang=\"zh-CN\">\n"
                + "<head>\n"
                + "<meta charset=\"UTF-8\">\n"
                + "<title>扫码登录</title>\n"
                + "<style>\n"
                + "body { font-family: sans-serif; text-align: center; background: #f4f4f4; margin: 0; padding: 40px; }\n"
                + ".card { display: inline-block; background: #fff; padding: 30px 40px; border-radius: 12px;"
                + " box-shadow: 0 2px 12px rgba(0, 0, 0, 0.1); }\n"
                + "img { width: 240px; height: 240px; image-rendering: pixelated; }\n"
                + "p { color: #555; }\n"
                + "</style>\n"
                + "</head>\n"
                + "<body>\n"
                + "<div class=\"card\">\n"
                + "<h2>扫码登录</h2>\n"
                + "<img src=\"" + escapeHtml(imageUrl) + "\" alt=\"登录二维码\">\n"
                + "<p>请使用手机 App 扫描二维码，并在手机上确认登录。</p>\n"
                + "<p>登录成功后回到游戏即可，本页面可以关闭。</p>\n"
                + "</div>\n"
                + "</body>\n"
                + "</html>\n";

        try {
            // The path resolves against the process working directory, and normalize removes the
            // "." segment from the logged and returned path.
            Path htmlFile = Paths.get(".", HTML_FILE_NAME).toAbsolutePath().normalize();
            // With default options Files.write creates the file or truncates an existing one, so
            // each call replaces the previous page.
            Files.write(htmlFile, html.getBytes(StandardCharsets.UTF_8));
            IWannaMusic.LOGGER.info("二维码页面已生成: {}", htmlFile);
            return htmlFile.toString();
        } catch (IOException | RuntimeException e) {
            IWannaMusic.LOGGER.error("生成二维码页面失败", e);
            return null;
        }
    }

    private static String escapeHtml(String text) {
        // "&" is replaced first so the entities added by the later replacements are not escaped a
        // second time. Quotes are escaped because the value sits inside a double-quoted src
        // attribute.
        return text.replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
