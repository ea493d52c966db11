/*
 * Handles the audio cache subcommands: turning caching on or off, showing its state and clearing
 * it. Switching sets ModConfig.ENABLE_AUDIO_CACHE and saves it. If the AudioPlayer singleton
 * already has a cache manager, the same setting is applied to it at once; otherwise only the saved
 * value changes. Status and clear read the manager's getCacheStatus JSON, so they depend on the
 * keys it returns.
 */
package celia.adwadg.iwm.command;

import celia.adwadg.iwm.audio.AudioPlayer;
import celia.adwadg.iwm.command.IWMCommands.Kaomoji;
import celia.adwadg.iwm.config.ModConfig;
import celia.adwadg.iwm.util.AudioCacheManager;
import com.google.gson.JsonObject;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/**
 * 音频缓存管理命令
 */
public class CacheCommands {

    /**
     * 启用音频缓存
     */
    static int enableAudioCache(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        // 更新配置
        ModConfig.ENABLE_AUDIO_CACHE.set(true);
        // The setting is saved before the manager is checked, so it is stored even when no manager
        // exists yet.
        ModConfig.ENABLE_AUDIO_CACHE.save();

        // 立即启用缓存（如果audioPlayer已初始化）
        AudioCacheManager cacheManager = AudioPlayer.getInstance().getCacheManager();
        // A null manager means only the saved setting changed, and the reply says so instead of
        // listing cache details.
        if (cacheManager != null) {
            cacheManager.setEnabled(true);
            source.m_288197_(() -> Component.m_237113_("§a音频缓存已启用 " + Kaomoji.success()), true);
            // The directory shown is fixed text and is not read from the manager.
            source.m_288197_(() -> Component.m_237113_("§7缓存目录: §f./iwm_cache"), false);
            // Size and expiry here come from ModConfig, not from the manager's own status.
            source.m_288197_(() -> Component.m_237113_("§7最大缓存大小: §f" + ModConfig.CACHE_MAX_SIZE_MB.get() + " MB"), false);
            source.m_288197_(() -> Component.m_237113_("§7缓存过期时间: §f" + ModConfig.CACHE_EXPIRE_HOURS.get() + " 小时"), false);
        } else {
            source.m_288197_(() -> Component.m_237113_("§a音频缓存已启用（配置已保存，将在下次播放时生效）" + Kaomoji.success()), true);
        }

        return 1;
    }

    /**
     * 禁用音频缓存
     */
    static int disableAudioCache(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        // 更新配置
        ModConfig.ENABLE_AUDIO_CACHE.set(false);
        ModConfig.ENABLE_AUDIO_CACHE.save();

        // 立即禁用缓存（如果audioPlayer已初始化）
        AudioCacheManager cacheManager = AudioPlayer.getInstance().getCacheManager();
        if (cacheManager != null) {
            cacheManager.setEnabled(false);
            source.m_288197_(() -> Component.m_237113_("§c音频缓存已禁用 " + Kaomoji.stop()), true);
        } else {
            source.m_288197_(() -> Component.m_237113_("§c音频缓存已禁用（配置已保存）" + Kaomoji.stop()), true);
        }

        return 1;
    }

    /**
     * 查看音频缓存状态
     */
    static int getAudioCacheStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        AudioCacheManager cacheManager = AudioPlayer.getInstance().getCacheManager();
        // The saved setting and, when a manager exists, the manager's own enabled flag are shown
        // separately, because they are read from different places.
        boolean configEnabled = ModConfig.ENABLE_AUDIO_CACHE.get();

        source.m_288197_(() -> Component.m_237113_("§6===== 音频缓存状态 ====="), false);
        source.m_288197_(() -> Component.m_237113_("§e配置状态: §f" + (configEnabled ? "§a启用" : "§c禁用")), false);

        if (cacheManager != null) {
            JsonObject status = cacheManager.getCacheStatus();
            // The keys enabled, totalFiles, totalSizeMB, maxSizeMB, expireHours, usedMemoryMB,
            // maxMemoryMB and memoryUsagePercent must all be present in the status JSON, or the
            // command throws.
            boolean runtimeEnabled = status.get("enabled").getAsBoolean();

            source.m_288197_(() -> Component.m_237113_("§e运行状态: §f" + (runtimeEnabled ? "§a启用" : "§c禁用")), false);
            source.m_288197_(() -> Component.m_237113_("§7----------------"), false);

            // 缓存统计
            source.m_288197_(() -> Component.m_237113_("§e缓存文件数: §f" + status.get("totalFiles").getAsInt()), false);
            source.m_288197_(() -> Component.m_237113_("§e缓存大小: §f" + status.get("totalSizeMB").getAsInt() + " / " + status.get("maxSizeMB").getAsInt() + " MB"), false);
            source.m_288197_(() -> Component.m_237113_("§e缓存过期: §f" + status.get("expireHours").getAsInt() + " 小时"), false);

            source.m_288197_(() -> Component.m_237113_("§7----------------"), false);

            // 内存使用情况
            source.m_288197_(() -> Component.m_237113_("§e内存使用: §f" + status.get("usedMemoryMB").getAsInt() + " / " + status.get("maxMemoryMB").getAsInt() + " MB (" + status.get("memoryUsagePercent").getAsInt() + "%)"), false);
        } else {
            source.m_288197_(() -> Component.m_237113_("§7缓存管理器未初始化（将在首次播放时初始化）"), false);
        }

        source.m_288197_(() -> Component.m_237113_("§6=================="), false);

        return 1;
    }

    /**
     * 清空音频缓存
     */
    static int clearAudioCache(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        AudioCacheManager cacheManager = AudioPlayer.getInstance().getCacheManager();
        // Clearing needs a live manager. Without one, the command returns 0 and touches nothing.
        if (cacheManager == null) {
            source.m_288197_(() -> Component.m_237113_("§c缓存管理器未初始化" + Kaomoji.error()), true);
            return 0;
        }

        JsonObject status = cacheManager.getCacheStatus();
        // An empty cache returns 1 without calling clearCache, so it counts as success.
        if (status.get("totalFiles").getAsInt() == 0) {
            source.m_288197_(() -> Component.m_237113_("§7缓存为空，无需清理" + Kaomoji.success()), true);
            return 1;
        }

        cacheManager.clearCache();

        source.m_288197_(() -> Component.m_237113_("§a音频缓存已清空 " + Kaomoji.success()), true);

        return 1;
    }
}
