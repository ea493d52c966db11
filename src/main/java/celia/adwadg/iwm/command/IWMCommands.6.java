package celia.adwadg.iwm.command;
import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.audio.AudioPlayer;
import celia.adwadg.iwm.config.ModConfig;
import celia.adwadg.iwm.model.Playlist;
import celia.adwadg.iwm.service.PlaylistPlayerService;
import celia.adwadg.iwm.util.AudioCacheManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import tool.google.gson.gson.JsonObject;

/**
 * Command handlers for playlist, play order and audio cache management. Each returns 1 when the
 * command did its work or had nothing to do, and 0 when it refused.
 */
public class IWMCommands {

    // ==================== 播放列表状态命令 ====================

    /**
     * 列出播放列表中的所有歌曲（带分页）
     */
    private static int getPlaylistStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        Playlist currentPlaylist = player.getCurrentPlaylist();
        if (currentPlaylist == null) {
            source.m_288197_(() -> Component.m_237113_("§7当前没有加载播放列表"), false);
            return 1;
        }

        List<Long> trackIds = currentPlaylist.getTrackIds();
        if (trackIds.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("§7播放列表为空"), false);
            return 1;
        }

        // 获取页码参数（可选）
        int page = 1;
        // The page argument is optional. Brigadier throws IllegalArgumentException when a node has
        // no argument of that name, so the catch keeps the default of 1.
        try {
            page = IntegerArgumentType.getInteger(context, "page");
        } catch (IllegalArgumentException e) {
            // 没有提供页码，使用默认值1
        }

        int songsPerPage = 30; // 每页显示30首歌曲
        // Rounds up so that a partial last page still counts. For example, 65 tracks at 30 per
        // page gives 3 pages, and the last page holds 5 tracks.
        int totalPages = (int) Math.ceil((double) trackIds.size() / songsPerPage);

        // 确保页码在有效范围内
        if (page < 1) page = 1;
        // This clamp is safe only because an empty list has already returned above. With zero
        // tracks, totalPages would be 0, page would become 0 and startIndex would be -30.
        if (page > totalPages) page = totalPages;

        // 显示播放列表信息
        source.m_288197_(() -> Component.m_237113_("§6===== 播放列表状态 ====="), false);
        source.m_288197_(() -> Component.m_237113_("§e歌单名称: §f" + currentPlaylist.getName()), false);
        source.m_288197_(() -> Component.m_237113_("§e歌曲数量: §f" + trackIds.size()), false);
        source.m_288197_(() -> Component.m_237113_("§e播放顺序: §f" + player.getPlayOrderName()), false);
        source.m_288197_(() -> Component.m_237113_("§7----------------"), false);

        // 显示当前播放信息
        Long currentSongId = player.getCurrentSongId();
        int currentIndex = player.getCurrentPosition();
        source.m_288197_(() -> Component.m_237113_("§e当前播放 (" + currentIndex + "/" + trackIds.size() + "):"), false);

        if (currentSongId != null) {
            // 尝试从SearchResultCache或PlaylistPlayerService获取详细信息
            SearchResultCache.SongResult currentSong = SearchResultCache.getInstance().getCurrentPlayingSong();
            // The cached now-playing entry is used only when its id matches the current song. A
            // stale entry from an earlier search is then not shown as the current track.
            if (currentSong != null && currentSong.id == currentSongId) {
                source.m_288197_(() -> Component.m_237113_("§f♪ " + currentSong.name + " - " + currentSong.artist), false);
            } else {
                // 尝试从歌曲信息缓存获取
                PlaylistPlayerService.SongInfoCache cached = PlaylistPlayerService.getSongInfoCache(currentSongId);
                // Falls back to the song info cache, and then to the bare id when neither source
                // knows the track.
                if (cached != null) {
                    source.m_288197_(() -> Component.m_237113_("§f♪ " + cached.songName + " - " + cached.artists), false);
                } else {
                    source.m_288197_(() -> Component.m_237113_("§f♪ ID: " + currentSongId), false);
                }
            }
        }

        source.m_288197_(() -> Component.m_237113_("§7----------------"), false);

        // 显示当前页歌曲列表
        int displayPage = page;
        int displayTotalPages = totalPages;
        source.m_288197_(() -> Component.m_237113_("§e播放列表 (第 " + displayPage + "/" + displayTotalPages + " 页):"), false);

        // Turns the 1-based page into a slice of the list. For example, page 3 of 65 tracks gives
        // startIndex 60 and endIndex min(90, 65) = 65.
        int startIndex = (page - 1) * songsPerPage;
        int endIndex = Math.min(startIndex + songsPerPage, trackIds.size());

        for (int i = startIndex; i < endIndex; i++) {
            Long trackId = trackIds.get(i);
            // List positions are 0-based, but the numbers shown to the player start at 1.
            int displayIndex = i + 1;

            // 尝试获取歌曲信息
            String songName = "ID: " + trackId;
            String artist = "";
            PlaylistPlayerService.SongInfoCache cached = PlaylistPlayerService.getSongInfoCache(trackId);
            if (cached != null) {
                songName = cached.songName;
                artist = cached.artists;
            }

            // 标记当前播放的歌曲
            String prefix = trackId.equals(currentSongId) ? "§a▶ " : "§f  ";
            String suffix = trackId.equals(currentSongId) ? " §a[播放中]" : "";

            // SUGGEST_COMMAND only fills the chat box with the play command. The player still has
            // to send it for anything to play.
            Component songMsg = Component.m_237113_("")
                .m_7220_(Component.m_237113_(prefix + displayIndex + ". "))
                .m_7220_(Component.m_237113_(songName + (artist.isEmpty() ? "" : " - " + artist) + suffix)
                    .m_130938_(style ->
                        style.m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                            "/iwm play " + trackId))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("§a点击播放此歌曲\n§7歌单序号: " + displayIndex + "\n§7歌曲ID: " + trackId)))
                    ));
            source.m_288197_(() -> songMsg, false);
        }

        // 显示分页导航
        if (totalPages > 1) {
            source.m_288197_(() -> Component.m_237113_("§7----------------"), false);

            if (page > 1) {
                // Also a final copy, so the click-event lambda below can capture it.
                int prevPageNum = page - 1;
                Component prevPage = Component.m_237113_("§e[上一页]")
                    .m_130938_(style ->
                        style.m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                            "/iwm playlist status " + prevPageNum))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("§a点击自动填写上一页命令")))
                    );
                source.m_288197_(() -> prevPage, false);
            }

            // Final copies for the message supplier, for the same capture reason as above.
            int currentPageNum = page;
            int finalTotalPages = totalPages;
            source.m_288197_(() -> Component.m_237113_("§7  " + currentPageNum + "/" + finalTotalPages + "  "), false);

            if (page < totalPages) {
                int nextPageNum = page + 1;
                Component nextPage = Component.m_237113_("§e[下一页]")
                    .m_130938_(style ->
                        style.m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                            "/iwm playlist status " + nextPageNum))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("§a点击自动填写下一页命令")))
                    );
                source.m_288197_(() -> nextPage, false);
            }
        }

        source.m_288197_(() -> Component.m_237113_("§6================"), false);
        return 1;
    }

    /**
     * 获取当前播放顺序
     */
    private static int getPlaylistOrder(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        source.m_288197_(() -> Component.m_237113_("§e当前播放顺序: §f" + player.getPlayOrderName() + " " + Kaomoji.success()), true);
        source.m_288197_(() -> Component.m_237113_("§7可用顺序: §f顺序/随机/单曲循环/列表循环"), false);
        return 1;
    }

    /**
     * 设置播放顺序为顺序播放
     */
    private static int setPlaylistOrderSequential(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        // The running player is updated first, then the config is saved. The choice takes effect
        // now and is also kept as the default.
        player.setPlayOrder(PlaylistPlayerService.PlayOrder.SEQUENTIAL);
        // The saved string is the name of the PlayOrder constant set just above. Keep the two in
        // step when adding or renaming orders. The same applies to the other order setters.
        ModConfig.DEFAULT_PLAY_ORDER.set("SEQUENTIAL");
        ModConfig.DEFAULT_PLAY_ORDER.save();

        source.m_288197_(() -> Component.m_237113_("§a播放顺序已设置为: 顺序播放 " + Kaomoji.success()), true);
        return 1;
    }

    /**
     * 设置播放顺序为随机播放
     */
    private static int setPlaylistOrderShuffle(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        player.setPlayOrder(PlaylistPlayerService.PlayOrder.SHUFFLE);
        ModConfig.DEFAULT_PLAY_ORDER.set("SHUFFLE");
        ModConfig.DEFAULT_PLAY_ORDER.save();

        source.m_288197_(() -> Component.m_237113_("§a播放顺序已设置为: 随机播放 " + Kaomoji.success()), true);
        return 1;
    }

    /**
     * 设置播放顺序为单曲循环
     */
    private static int setPlaylistOrderRepeatOne(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        player.setPlayOrder(PlaylistPlayerService.PlayOrder.REPEAT_ONE);
        ModConfig.DEFAULT_PLAY_ORDER.set("REPEAT_ONE");
        ModConfig.DEFAULT_PLAY_ORDER.save();

        source.m_288197_(() -> Component.m_237113_("§a播放顺序已设置为: 单曲循环 " + Kaomoji.success()), true);
        return 1;
    }

    /**
     * 设置播放顺序为列表循环
     */
    private static int setPlaylistOrderRepeatAll(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        player.setPlayOrder(PlaylistPlayerService.PlayOrder.REPEAT_ALL);
        ModConfig.DEFAULT_PLAY_ORDER.set("REPEAT_ALL");
        ModConfig.DEFAULT_PLAY_ORDER.save();

        source.m_288197_(() -> Component.m_237113_("§a播放顺序已设置为: 列表循环 " + Kaomoji.success()), true);
        return 1;
    }

    /**
     * 清空播放列表
     */
    private static int clearPlaylist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        // 停止当前播放
        AudioController.getInstance().stop();
        player.clear();

        // 清空搜索结果缓存
        SearchResultCache.getInstance().clear();

        source.m_288197_(() -> Component.m_237113_("§a播放列表已清空 " + Kaomoji.stop()), true);
        return 1;
    }

    /**
     * 打乱播放列表
     */
    private static int shufflePlaylist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        // Refuses with 0 when no playlist is loaded, before any shuffle is tried.
        if (player.getCurrentPlaylist() == null) {
            source.m_288197_(() -> Component.m_237113_("§c请先加载歌单 " + Kaomoji.error()), true);
            return 0;
        }

        // Shuffling zero or one song cannot change the order, so the command refuses instead of
        // reporting a shuffle.
        if (player.getTotalSongs() <= 1) {
            source.m_288197_(() -> Component.m_237113_("§c播放列表歌曲太少，无需打乱 " + Kaomoji.error()), true);
            return 0;
        }

        player.shuffle();

        source.m_288197_(() -> Component.m_237113_("§a播放列表已随机打乱 " + Kaomoji.success()), true);
        source.m_288197_(() -> Component.m_237113_("§7当前播放: §f" + player.getCurrentPosition() + "/" + player.getTotalSongs()), false);

        return 1;
    }

    // ==================== 音频缓存管理命令 ====================

    /**
     * 启用音频缓存
     */
    private static int enableAudioCache(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        // 更新配置
        ModConfig.ENABLE_AUDIO_CACHE.set(true);
        ModConfig.ENABLE_AUDIO_CACHE.save();

        // 立即启用缓存（如果audioPlayer已初始化）
        AudioCacheManager cacheManager = AudioPlayer.getInstance().getCacheManager();
        // The cache manager is null until the audio player has set it up. The config is saved in
        // both branches, so the setting applies once the manager exists.
        if (cacheManager != null) {
            cacheManager.setEnabled(true);
            source.m_288197_(() -> Component.m_237113_("§a音频缓存已启用 " + Kaomoji.success()), true);
            // This directory is fixed text in the message and is not read from the cache manager.
            // It must be changed by hand if the cache location moves.
            source.m_288197_(() -> Component.m_237113_("§7缓存目录: §f./iwm_cache"), false);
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
    private static int disableAudioCache(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        // 更新配置
        ModConfig.ENABLE_AUDIO_CACHE.set(false);
        ModConfig.ENABLE_AUDIO_CACHE.save();

        // 立即禁用缓存（如果audioPlayer已初始化）
        AudioCacheManager cacheManager = AudioPlayer.getInstance().getCacheManager();
        // Same null case as when enabling: only the saved config changes if the manager does not
        // exist yet.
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
    private static int getAudioCacheStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        AudioCacheManager cacheManager = AudioPlayer.getInstance().getCacheManager();
        boolean configEnabled = ModConfig.ENABLE_AUDIO_CACHE.get();

        source.m_288197_(() -> Component.m_237113_("§6===== 音频缓存状态 ====="), false);
        source.m_288197_(() -> Component.m_237113_("§e配置状态: §f" + (configEnabled ? "§a启用" : "§c禁用")), false);

        if (cacheManager != null) {
            JsonObject status = cacheManager.getCacheStatus();
            // These key names must match the ones getCacheStatus writes. A key that is missing or
            // renamed there breaks this display.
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
    private static int clearAudioCache(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        AudioCacheManager cacheManager = AudioPlayer.getInstance().getCacheManager();
        // Without a manager there is nothing to clear, so this is reported as a failure with 0.
        if (cacheManager == null) {
            source.m_288197_(() -> Component.m_237113_("§c缓存管理器未初始化" + Kaomoji.error()), true);
            return 0;
        }

        JsonObject status = cacheManager.getCacheStatus();
        // Skips clearCache when there are no files, and reports success so an empty cache is not
        // treated as an error.
        if (status.get("totalFiles").getAsInt() == 0) {
            source.m_288197_(() -> Component.m_237113_("§7缓存为空，无需清理" + Kaomoji.success()), true);
            return 1;
        }

        cacheManager.clearCache();

        source.m_288197_(() -> Component.m_237113_("§a音频缓存已清空 " + Kaomoji.success()), true);

        return 1;
    }
}
