/*
 * Draws a client overlay after each GUI render: a centred title naming the current song from
 * SearchResultCache and a 182-pixel progress bar under it, pushed down past the boss bars on
 * screen. Nothing is drawn when the flag is off, when an open screen's m_7043_() returns false,
 * when no song is cached, or when the AudioController is neither playing, paused nor loading.
 * While loading, the title says so and the bar runs a repeating fill; otherwise the title shows
 * elapsed and total time and the bar fills by position over duration.
 */
package celia.adwadg.iwm.service;

import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.command.SearchResultCache;
import celia.adwadg.iwm.config.ModConfig;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT)
public class HudService {
    
    private static boolean enabled = false;
    private static long lastUpdateTime = 0;
    
    public static void initConfig() {
        enabled = ModConfig.BOSSBAR_ENABLED.get();
    }
    
    public static void setEnabled(boolean value) {
        enabled = value;
        ModConfig.BOSSBAR_ENABLED.set(value);
        ModConfig.BOSSBAR_ENABLED.save();
    }
    
    public static boolean isEnabled() {
        return enabled;
    }
    
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!enabled) {
            return;
        }
        
        Minecraft minecraft = Minecraft.m_91087_();
        
        if (minecraft.f_91080_ != null && !minecraft.f_91080_.m_7043_()) {
            return;
        }
        
        SearchResultCache.SongResult currentSong = SearchResultCache.getInstance().getCurrentPlayingSong();
        AudioController controller = AudioController.getInstance();
        
        // A cached song alone is not enough: once the controller is stopped the overlay hides.
        if (currentSong == null || 
            (!controller.isPlaying() && !controller.isPaused() && !controller.getAudioPlayer().isLoading())) {
            return;
        }
        
        renderHud(event.getGuiGraphics(), currentSong, controller);
    }
    
    private static void renderHud(GuiGraphics guiGraphics, SearchResultCache.SongResult song, AudioController controller) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91065_ == null) {
            return;
        }
        
        // The title sits at this y and the bar 12 pixels below it, both centred on half of
        // m_85445_(). Example: a width of 427 gives x 213 and barX 213 − 91 = 122.
        int y = calculateYOffset();
        boolean isPlaying = controller.isPlaying();
        String title = createTitle(song, isPlaying, controller);
        
        int screenWidth = minecraft.m_91268_().m_85445_();
        int x = screenWidth / 2;
        int barWidth = 182;
        int barHeight = 5;
        int barX = x - barWidth / 2;
        int barY = y + 12;
        
        int titleWidth = minecraft.f_91062_.m_92895_(title);
        // Starting at x minus half the measured title width centres the text; the § codes inside
        // the title set its colours over the 0xFFFFFF base.
        guiGraphics.m_280488_(minecraft.f_91062_, title, x - titleWidth / 2, y, 0xFFFFFF);
        
        renderProgressBar(guiGraphics, barX, barY, barWidth, barHeight, controller, song);
    }
    
    /**
     * Each boss bar counts as 20 pixels (15 high plus 5 spacing) after a 5-pixel margin, with at
     * most 4 bars counted. Example: 2 bars give 5 + 2 × 20 = 45; 6 bars are capped to 4, giving
     * 85.
     */
    private static int calculateYOffset() {
        Minecraft minecraft = Minecraft.m_91087_();
        int baseOffset = 5;
        int bossBarHeight = 15;
        int spacing = 5;
        
        int bossBarCount = getBossBarCount();
        if (bossBarCount > 4) {
            bossBarCount = 4;
        }
        
        return baseOffset + bossBarCount * (bossBarHeight + spacing);
    }
    
    /**
     * Reads the size of the map in the "events" field by reflection; if the field is absent or any
     * step throws, it reports 0 and the overlay sits at the top offset of 5.
     */
    private static int getBossBarCount() {
        Minecraft minecraft = Minecraft.m_91087_();
        
        try {
            // The boss overlay keeps its active bars in a private "events" map
            Field eventsField = minecraft.f_91065_.m_93090_().getClass().getDeclaredField("events");
            eventsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<UUID, LerpingBossEvent> events = 
                (Map<UUID, LerpingBossEvent>) eventsField.get(minecraft.f_91065_.m_93090_());
            
            return events.size();
        } catch (Exception e) {
            return 0;
        }
    }
    
    private static String createTitle(SearchResultCache.SongResult song, boolean isPlaying, AudioController controller) {
        // While loading, the title shows a loading note and the song but no times.
        if (controller.getAudioPlayer().isLoading()) {
            String playerIcon = "§6♪ ";
            return playerIcon + "§e加载中... §7[" + song.artist + " - " + song.name + "]";
        }
        
        String statusIcon = isPlaying ? "§a▶ " : "§c⏸ ";
        String playerIcon = "§6♪ ";
        
        long currentMs = controller.getPosition();
        long totalMs = song.duration;
        
        String currentTime = formatTime(currentMs);
        String totalTime = formatTime(totalMs);
        String timeInfo = "§7  [" + currentTime + "/" + totalTime + "]";
        
        return playerIcon + statusIcon + song.artist + " - " + song.name + timeInfo;
    }
    
    private static String createProgressInfo(AudioController controller, SearchResultCache.SongResult song) {
        long currentMs = controller.getPosition();
        long totalMs = song.duration;
        
        String currentTime = formatTime(currentMs);
        String totalTime = formatTime(totalMs);
        
        return "§7" + currentTime + " / " + totalTime;
    }
    
    /**
     * Truncates to whole seconds and does not roll minutes into hours. Example: 125 900 ms gives
     * 125 s, "2:05"; 3 725 000 ms gives "62:05".
     */
    private static String formatTime(long milliseconds) {
        long totalSeconds = milliseconds / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format("%d:%02d", minutes, seconds);
    }
    
    private static void renderProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, AudioController controller, SearchResultCache.SongResult song) {
        if (controller.getAudioPlayer().isLoading()) {
            long time = System.currentTimeMillis();
            // The fill sweeps left to right once every 2000 ms and restarts. Example: a clock 500
            // ms into the cycle gives 0.25 × 182 = 45 pixels.
            int filledWidth = (int) ((time % 2000) / 2000.0 * width);
            
            // 0x80000000 is half-transparent black in ARGB, drawn first as the empty track with
            // the fill laid over it.
            guiGraphics.m_280509_(x, y, x + width, y + height, 0x80000000);
            
            if (filledWidth > 0) {
                guiGraphics.m_280509_(x, y, x + filledWidth, y + height, 0xFFFFFF00);
            }
            return;
        }
        
        long currentMs = controller.getPosition();
        long totalMs = song.duration;
        
        // A duration of 0 or less gives an empty bar instead of dividing by it, and the clamp
        // keeps a position past the end or below zero inside the bar. Example: 90 000 of 180 000
        // ms gives 0.5, so 91 pixels are filled.
        float progress = totalMs > 0 ? (float) currentMs / totalMs : 0;
        progress = Math.min(1.0f, Math.max(0.0f, progress));
        
        int filledWidth = (int) (width * progress);
        
        guiGraphics.m_280509_(x, y, x + width, y + height, 0x80000000);
        
        if (filledWidth > 0) {
            guiGraphics.m_280509_(x, y, x + filledWidth, y + height, 0xFF00FF00);
        }
    }
}
