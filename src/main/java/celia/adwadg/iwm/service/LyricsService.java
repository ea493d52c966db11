/*
 * Fetches a song's timed lyrics and optional translation, parses them into timed lines and shows
 * the line for the current playback position in the chosen DisplayMode. loadLyrics fetches and
 * parses on a worker thread and replaces the shared LyricsData only for the latest requested song.
 * At the end of every fourth client tick, updateLyricsDisplay, throttled to 200 ms, moves
 * LyricsData to the controller's position and sends the line; chat mode sends a line only when it
 * changes. The mode and translation flag come from config in initConfig and are saved back
 * whenever they change.
 */
package celia.adwadg.iwm.service;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.api.MusicService;
import celia.adwadg.iwm.api.NeteaseMusicApi;
import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.config.ModConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

@Mod.EventBusSubscriber(value = Dist.CLIENT)
public class LyricsService {
    
    private static LyricsData lyricsData = null;
    private static DisplayMode displayMode = DisplayMode.OFF;
    private static boolean translateEnabled = false;
    /**
     * Last line sent to chat; emptied by clearLyrics and setDisplayMode so that the next line is
     * always sent.
     */
    private static String lastChatLyric = "";
    /**
     * Wall-clock time of the last display update, used for the 200 ms throttle.
     */
    private static long lastUpdateTime = 0;
    // 最近一次请求歌词的歌曲
    private static volatile long requestedSongId = -1;
    
    public static void initConfig() {
        String modeStr = ModConfig.LYRICS_DISPLAY_MODE.get();
        try {
            // The stored name is matched case-insensitively; a value that names no mode falls back
            // to OFF.
            displayMode = DisplayMode.valueOf(modeStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            displayMode = DisplayMode.OFF;
        }
        translateEnabled = ModConfig.LYRICS_TRANSLATE_ENABLED.get();
    }
    
    public enum DisplayMode {
        OFF,
        CHAT,
        ACTIONBAR
    }
    
    public static class LyricsData {
        private final List<LyricLine> lyrics;
        private final List<LyricLine> translations;
        private long songId;
        private long currentPosition = 0;
        private String currentLyric = "";
        
        public LyricsData(long songId, List<LyricLine> lyrics, List<LyricLine> translations) {
            this.songId = songId;
            this.lyrics = lyrics;
            this.translations = translations;
        }
        
        public void updatePosition(long position) {
            this.currentPosition = position;
            this.currentLyric = getCurrentLyric(position);
        }
        
        public String getCurrentLyric() {
            return currentLyric;
        }
        
        public boolean hasLyrics() {
            return lyrics != null && !lyrics.isEmpty();
        }
        
        public long getSongId() {
            return songId;
        }
        
        /**
         * Scans from the last line back and takes the first line whose time is at or before
         * position, the latest line already reached; this relies on lyrics being in ascending time
         * order. Example: lines at 0, 5000 and 9000 ms with position 6000 give the 5000 ms line.
         * Before the first timestamp the first line is shown anyway.
         */
        private String getCurrentLyric(long position) {
            if (lyrics == null || lyrics.isEmpty()) {
                return "";
            }
            
            for (int i = lyrics.size() - 1; i >= 0; i--) {
                if (position >= lyrics.get(i).getTime()) {
                    String originalText = lyrics.get(i).getText();
                    // translateEnabled is the outer static flag, read on each call, so toggling it
                    // takes effect on the next update without reloading. The translation is
                    // matched by its own timestamps, not by index, and joined as
                    // "original/translation".
                    if (translateEnabled && translations != null && !translations.isEmpty()) {
                        String translationText = findTranslationAtTime(position);
                        if (!translationText.isEmpty()) {
                            return originalText + "/" + translationText;
                        }
                    }
                    return originalText;
                }
            }
            
            return lyrics.get(0).getText();
        }
        
        private String findTranslationAtTime(long position) {
            // Same backward scan over the translations; before the first translated timestamp it
            // gives "", and the original is shown alone.
            for (int i = translations.size() - 1; i >= 0; i--) {
                if (position >= translations.get(i).getTime()) {
                    return translations.get(i).getText();
                }
            }
            return "";
        }
    }
    
    public static class LyricLine {
        private final long time;
        private final String text;
        
        public LyricLine(long time, String text) {
            this.time = time;
            this.text = text;
        }
        
        public long getTime() {
            return time;
        }
        
        public String getText() {
            return text;
        }
    }
    
    public static void loadLyrics(long songId) {
        // The fetch runs off the client thread. On failure or an unsuccessful response, lyricsData
        // keeps its previous value. Only the latest request's lyrics are kept, so a slower fetch
        // for an earlier song is dropped.
        requestedSongId = songId;
        new Thread(() -> {
            try {
                NeteaseMusicApi.ApiResponse lyricResponse = MusicService.getLyric(String.valueOf(songId));
                
                if (lyricResponse.isSuccess() && lyricResponse.getData() != null) {
                    JsonElement data = lyricResponse.getData();
                    String lyricsText = extractLyricText(data);
                    String translationText = extractTranslationText(data);
                    
                    List<LyricLine> lyrics = parseLyrics(lyricsText);
                    List<LyricLine> translations = parseLyrics(translationText);
                    
                    synchronized (LyricsService.class) {
                        // requestedSongId is volatile, so this worker sees the id set by the most
                        // recent call; the class lock makes the check and the store one step.
                        if (songId == requestedSongId) {
                            lyricsData = new LyricsData(songId, lyrics, translations);
                        }
                    }
                }
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("加载歌词失败: songId={}, error={}", songId, e.getMessage(), e);
            }
        }, "IWM-LyricsLoader").start();
    }
    
    /**
     * Expects data shaped as {"lrc": {"lyric": text}}; a missing key gives "", which parses to no
     * lines. If "lrc" is present but not an object, the exception reaches the catch in loadLyrics
     * and nothing is stored.
     */
    private static String extractLyricText(JsonElement data) {
        if (data != null && data.isJsonObject()) {
            JsonObject obj = data.getAsJsonObject();
            if (obj.has("lrc")) {
                JsonObject lrc = obj.getAsJsonObject("lrc");
                if (lrc.has("lyric")) {
                    return lrc.get("lyric").getAsString();
                }
            }
        }
        return "";
    }
    
    /**
     * Same lookup under "tlyric"; an empty result leaves translations empty, so lines show
     * untranslated.
     */
    private static String extractTranslationText(JsonElement data) {
        if (data != null && data.isJsonObject()) {
            JsonObject obj = data.getAsJsonObject();
            if (obj.has("tlyric")) {
                JsonObject tlyric = obj.getAsJsonObject("tlyric");
                if (tlyric.has("lyric")) {
                    return tlyric.get("lyric").getAsString();
                }
            }
        }
        return "";
    }
    
    /**
     * Turns LRC-style text into lines in file order, one per line that has a [m:ss.xx] or
     * [m:ss.xxx] tag; only the first tag is read and the text after it is kept. Example:
     * "[01:02.50]Hello" gives 60 000 + 2000 + 500 = 62 500 ms. Lines without a matching tag, such
     * as [ar:...] headers, and tagged lines with no text are skipped.
     */
    private static List<LyricLine> parseLyrics(String lyricsText) {
        List<LyricLine> result = new ArrayList<>();
        
        if (lyricsText == null || lyricsText.trim().isEmpty()) {
            return result;
        }
        
        // Accepts both \n and \r\n line ends.
        String[] lines = lyricsText.split("\\r?\\n");
        Pattern pattern = Pattern.compile("\\[(\\d+):(\\d+)\\.(\\d{2,3})\\]");
        
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) continue;
            
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                try {
                    int minutes = Integer.parseInt(matcher.group(1));
                    int seconds = Integer.parseInt(matcher.group(2));
                    int milliseconds = Integer.parseInt(matcher.group(3));
                    // Two-digit fractions are hundredths of a second
                    if (matcher.group(3).length() == 2) {
                        milliseconds *= 10;
                    }
                    // 60L and 1000L make the arithmetic long, so large minute counts do not
                    // overflow int.
                    long totalMs = minutes * 60L * 1000 + seconds * 1000L + milliseconds;
                    
                    String text = line.substring(matcher.end()).trim();
                    if (!text.isEmpty()) {
                        result.add(new LyricLine(totalMs, text));
                    }
                } catch (NumberFormatException e) {
                    // A digit run too long for int skips just that line.
                    continue;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Drops the loaded lyrics and the chat memory, then passes an empty component to the same
     * m_5661_ call, with true, that the ACTIONBAR display uses, blanking the shown line.
     */
    public static void clearLyrics() {
        lyricsData = null;
        lastChatLyric = "";
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5661_(Component.m_237119_(), true);
        }
    }
    
    public static void setTranslateEnabled(boolean enabled) {
        translateEnabled = enabled;
        ModConfig.LYRICS_TRANSLATE_ENABLED.set(enabled);
        ModConfig.LYRICS_TRANSLATE_ENABLED.save();
    }
    
    public static boolean isTranslateEnabled() {
        return translateEnabled;
    }
    
    /**
     * Saves the mode by its enum name, which initConfig reads back. Resetting lastChatLyric makes
     * chat mode resend the current line. Switching to OFF also clears lyricsData, so returning to
     * another mode shows nothing until loadLyrics runs again.
     */
    public static void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        ModConfig.LYRICS_DISPLAY_MODE.set(mode.name());
        ModConfig.LYRICS_DISPLAY_MODE.save();
        lastChatLyric = "";
        if (mode == DisplayMode.OFF) {
            clearLyrics();
        }
    }
    
    public static DisplayMode getDisplayMode() {
        return displayMode;
    }
    
    /**
     * Runs only with lyrics loaded, mode not OFF and the controller playing, so nothing new is
     * sent while paused. Updates happen at most once per 200 ms of wall-clock time, and an empty
     * current line sends nothing.
     */
    public static void updateLyricsDisplay() {
        if (lyricsData == null || displayMode == DisplayMode.OFF) {
            return;
        }
        
        AudioController controller = AudioController.getInstance();
        if (!controller.isPlaying()) {
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastUpdateTime < 200) {
            return;
        }
        lastUpdateTime = currentTime;
        long positionMs = controller.getPosition();
        lyricsData.updatePosition(positionMs);
        
        String currentLyric = lyricsData.getCurrentLyric();
        if (displayMode == DisplayMode.ACTIONBAR && !currentLyric.isEmpty()) {
            updateActionBarDisplay(currentLyric);
        } else if (displayMode == DisplayMode.CHAT && !currentLyric.isEmpty()) {
            updateChatDisplay(currentLyric);
        }
    }
    
    /**
     * In ACTIONBAR mode the line is resent on every update, even when it has not changed.
     */
    private static void updateActionBarDisplay(String lyric) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }
        
        Component lyricComponent = Component.m_237113_("§6♪ §e" + lyric + " §6♪");
        minecraft.f_91074_.m_5661_(lyricComponent, true);
    }
    
    private static void updateChatDisplay(String lyric) {
        // Chat gets a message only when the line changes, so a line held for several seconds
        // appears once.
        if (!lyric.equals(lastChatLyric)) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ == null) {
                return;
            }
            
            minecraft.f_91074_.m_213846_(Component.m_237113_("§a♪ §f" + lyric + " §a♪"));
            // Set only after sending; if the player is null it stays unchanged and the line is
            // tried again on the next update.
            lastChatLyric = lyric;
        }
    }
    
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick, in the END phase only.
        if (event.phase == TickEvent.Phase.END) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ == null) {
                return;
            }
            
            // Both the display update and the stop check run only when f_19797_ is a multiple of
            // 4.
            if (minecraft.f_91074_.f_19797_ % 4 == 0) {
                updateLyricsDisplay();
                
                AudioController controller = AudioController.getInstance();
                // Stopping clears lyricsData, so loadLyrics must run again before lyrics show for
                // the next song. The clear runs once, while lyricsData is still set.
                if (controller.isStopped() && lyricsData != null) {
                    clearLyrics();
                }
            }
        }
    }
}
