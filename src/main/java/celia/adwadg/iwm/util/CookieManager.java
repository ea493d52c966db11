/*
 * Stores a login cookie string in a text file in the working directory and keeps an in-memory copy
 * so later reads skip the disk. saveCookie writes the file and updates the copy, loadCookie reads
 * the file only when no copy is held, and deleteCookie clears both. A cookie counts as valid when
 * it contains a MUSIC_U entry, found by splitting the string on semicolons.
 */
package celia.adwadg.iwm.util;

import celia.adwadg.iwm.IWannaMusic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Cookie 管理器
 * 负责保存和加载用户的登录 cookie
 */
public class CookieManager {
    private static final String COOKIE_FILE_NAME = "netease_cookie.txt";
    
    /**
     * 获取 cookie 文件路径
     */
    private static Path getCookieFilePath() {
        // 直接放在游戏根目录
        return Paths.get(".", COOKIE_FILE_NAME);
    }
    
    /**
     * 保存 cookie 到本地文件
     * @param cookie cookie 字符串
     */
    public static void saveCookie(@SuppressWarnings("null") String cookie) {
        try {
            Path cookieFile = getCookieFilePath();
            // Files.write with no options creates or truncates the file, so a new cookie replaces
            // the old one; the copy is updated only if the write succeeds.
            Files.write(cookieFile, cookie.getBytes(StandardCharsets.UTF_8));
            cachedCookie = cookie; // 更新缓存
            IWannaMusic.LOGGER.info("Cookie 已保存到: {}", cookieFile.toAbsolutePath());
        } catch (IOException e) {
            IWannaMusic.LOGGER.error("保存 cookie 失败", e);
        }
    }
    
    // 缓存 cookie,避免重复读取文件
    private static String cachedCookie = null;
    
    /**
     * 从本地文件加载 cookie
     * @return cookie 字符串，如果文件不存在返回 null
     */
    public static String loadCookie() {
        // 如果已有缓存,直接返回
        if (cachedCookie != null) {
            // Once a copy is held, the file is not read again, so changes made to it from outside
            // go unseen until deleteCookie clears the copy.
            return cachedCookie;
        }
        
        try {
            Path cookieFile = getCookieFilePath();
            // A missing file returns null and leaves the copy unset, so the next call checks the
            // disk again.
            if (!Files.exists(cookieFile)) {
                return null;
            }
            String cookie = Files.readString(cookieFile, StandardCharsets.UTF_8);
            cachedCookie = cookie; // 缓存
            IWannaMusic.LOGGER.info("已从本地加载 cookie");
            return cookie;
        } catch (IOException e) {
            IWannaMusic.LOGGER.error("读取 cookie 失败", e);
            return null;
        }
    }
    
    /**
     * 删除本地保存的 cookie
     */
    public static void deleteCookie() {
        try {
            Path cookieFile = getCookieFilePath();
            cachedCookie = null; // 清除缓存（文件已不在时也清除）
            if (Files.exists(cookieFile)) {
                Files.delete(cookieFile);
                IWannaMusic.LOGGER.info("Cookie 已删除");
            }
        } catch (IOException e) {
            IWannaMusic.LOGGER.error("删除 cookie 失败", e);
        }
    }
    
    /**
     * 检查是否存在本地保存的 cookie
     * @return 如果存在返回 true
     */
    public static boolean hasCookie() {
        // An empty cookie file counts the same as no cookie.
        return loadCookie() != null && !loadCookie().isEmpty();
    }
    
    /**
     * 从 cookie 字符串中提取 MUSIC_U 值
     * @param cookie 完整的 cookie 字符串
     * @return MUSIC_U 值，如果未找到返回 null
     */
    @SuppressWarnings("null")
    public static String extractMusicU(String cookie) {
        if (cookie == null || cookie.isEmpty()) {
            return null;
        }
        
        // Example: "a=1; MUSIC_U=xyz; b=2" splits into three parts, and the trimmed second one
        // yields xyz; if MUSIC_U appears twice, the first one wins.
        String[] parts = cookie.split(";");
        for (String part : parts) {
            part = part.trim();
            if (part.startsWith("MUSIC_U=")) {
                return part.substring("MUSIC_U=".length());
            }
        }
        
        return null;
    }
    
    /**
     * 检查 cookie 是否有效（包含 MUSIC_U）
     * @return 如果有效返回 true
     */
    public static boolean isCookieValid() {
        // A null from loadCookie makes extractMusicU return null, so a missing file counts as
        // invalid.
        return extractMusicU(loadCookie()) != null;
    }
}
