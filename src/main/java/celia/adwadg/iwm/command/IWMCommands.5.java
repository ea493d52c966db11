package celia.adwadg.iwm.command;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.api.MusicService;
import celia.adwadg.iwm.api.NeteaseMusicApi;
import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.model.Playlist;
import celia.adwadg.iwm.service.PlaylistManager;
import celia.adwadg.iwm.service.PlaylistPlayerService;
import celia.adwadg.iwm.service.PlaylistService;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

import tool.google.gson.gson.JsonArray;
import tool.google.gson.gson.JsonElement;
import tool.google.gson.gson.JsonObject;

/**
 * Command handlers for the playlist commands. Each returns 1 or 0 as the command result; the cloud
 * load returns before its outcome is known.
 */
public class IWMCommands {
    /** 异步API请求线程池 */
    private static final Executor API_EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "IWM-API-Request");
        // Daemon threads, so a request still waiting on the network never keeps the JVM from
        // exiting.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * 列出所有歌单命令
     */
    private static int listPlaylists(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        source.m_288197_(() -> Component.m_237113_("§6===== 我的歌单 ====="), false);
        
        // 显示本地歌单
        List<Playlist> localPlaylists = PlaylistManager.getInstance().getAllLocalPlaylists();
        if (!localPlaylists.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("§e本地歌单 (" + localPlaylists.size() + "):"), false);
            
            for (int i = 0; i < localPlaylists.size(); i++) {
                int index = i;
                Playlist playlist = localPlaylists.get(i);
                
                // Clicking the name suggests "/iwm playlist load <name>". A name made only of
                // digits would then be loaded as a cloud ID.
                Component playlistMsg = Component.m_237113_("")
                        .m_7220_(Component.m_237113_("§e" + (index + 1) + ". "))
                        .m_7220_(Component.m_237113_("§f" + playlist.getName() + " ")
                                .m_130938_(style -> style
                                    .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, 
                                            "/iwm playlist load " + playlist.getName()))
                                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, 
                                            Component.m_237113_("§a点击加载歌单\n§7歌曲数: " + playlist.getTrackCount())))))
                        .m_7220_(Component.m_237113_("§7["))
                        .m_7220_(Component.m_237113_("§f" + playlist.getTrackCount() + "首歌曲§7]"));
                
                source.m_288197_(() -> playlistMsg, false);
            }
            
            source.m_288197_(() -> Component.m_237113_("§7提示: 使用 /iwm playlist load <歌单名> 加载歌单"), false);
            source.m_288197_(() -> Component.m_237113_("§7提示: 使用 /iwm playlist status 查看播放列表详情"), false);
        } else {
            source.m_288197_(() -> Component.m_237113_("§7暂无本地歌单"), false);
            source.m_288197_(() -> Component.m_237113_("§7提示: 使用 /iwm playlist create <名称> 创建新歌单"), false);
        }
        
        source.m_288197_(() -> Component.m_237113_("§6==================="), false);
        
        return 1;
    }

    /**
     * 加载歌单并开始播放命令（支持本地歌单名称或云端歌单ID）
     */
    private static int loadPlaylist(CommandContext<CommandSourceStack> context) {
        String target = StringArgumentType.getString(context, "target");
        CommandSourceStack source = context.getSource();
        
        // 检查是否为云端歌单ID（纯数字）
        if (target.matches("^\\d+$")) {
            // A digit string beyond the long range makes this throw here, before any async work
            // starts and outside the catch below.
            long playlistId = Long.parseLong(target);
            source.m_288197_(() -> Component.m_237113_("§7正在加载歌单: " + playlistId), false);
            
            // 异步从云端加载网易云歌单
            CompletableFuture.runAsync(() -> {
                try {
                    // 调用API获取歌单详情
                    NeteaseMusicApi.ApiResponse response = 
                            PlaylistService.getPlaylistDetail(playlistId);
                    
                    if (response.isSuccess() && response.getData() != null) {
                        JsonObject playlistJson = response.getData().getAsJsonObject();
                        
                        // 创建云端歌单对象
                        Playlist cloudPlaylist = new Playlist();
                        
                        // Each field is copied only when present and not JSON null; missing fields
                        // keep whatever the new Playlist starts with.
                        if (playlistJson.has("id") && !playlistJson.get("id").isJsonNull()) {
                            cloudPlaylist.setId(playlistJson.get("id").getAsLong());
                        }
                        if (playlistJson.has("name") && !playlistJson.get("name").isJsonNull()) {
                            cloudPlaylist.setName(playlistJson.get("name").getAsString());
                        }
                        if (playlistJson.has("description") && !playlistJson.get("description").isJsonNull()) {
                            cloudPlaylist.setDescription(playlistJson.get("description").getAsString());
                        }
                        if (playlistJson.has("coverImgUrl") && !playlistJson.get("coverImgUrl").isJsonNull()) {
                            cloudPlaylist.setCoverImageUrl(playlistJson.get("coverImgUrl").getAsString());
                        }
                        if (playlistJson.has("trackCount") && !playlistJson.get("trackCount").isJsonNull()) {
                            cloudPlaylist.setTrackCount(playlistJson.get("trackCount").getAsInt());
                        }
                        if (playlistJson.has("playCount") && !playlistJson.get("playCount").isJsonNull()) {
                            cloudPlaylist.setPlayCount(playlistJson.get("playCount").getAsInt());
                        }
                        if (playlistJson.has("subscribedCount") && !playlistJson.get("subscribedCount").isJsonNull()) {
                            cloudPlaylist.setSubscribedCount(playlistJson.get("subscribedCount").getAsInt());
                        }
                        // A creator that is present but not an object makes getAsJsonObject throw,
                        // which ends in the catch below as a load failure.
                        if (playlistJson.has("creator") && !playlistJson.get("creator").isJsonNull() 
                                && playlistJson.getAsJsonObject("creator").has("userId") 
                                && !playlistJson.getAsJsonObject("creator").get("userId").isJsonNull()) {
                            cloudPlaylist.setCreatorId(playlistJson.getAsJsonObject("creator").get("userId").getAsLong());
                        }
                        if (playlistJson.has("creator") && !playlistJson.get("creator").isJsonNull() 
                                && playlistJson.getAsJsonObject("creator").has("nickname") 
                                && !playlistJson.getAsJsonObject("creator").get("nickname").isJsonNull()) {
                            cloudPlaylist.setCreatorName(playlistJson.getAsJsonObject("creator").get("nickname").getAsString());
                        }
                        if (playlistJson.has("createTime") && !playlistJson.get("createTime").isJsonNull()) {
                            cloudPlaylist.setCreateTime(playlistJson.get("createTime").getAsLong());
                        }
                        if (playlistJson.has("updateTime") && !playlistJson.get("updateTime").isJsonNull()) {
                            cloudPlaylist.setUpdateTime(playlistJson.get("updateTime").getAsLong());
                        }
                        cloudPlaylist.setCloudPlaylist(true);
                        
                        // 解析歌曲ID列表
                        if (playlistJson.has("trackIds")) {
                            JsonArray trackIdsArray = playlistJson.getAsJsonArray("trackIds");
                            for (JsonElement trackIdElement : trackIdsArray) {
                                if (trackIdElement.isJsonObject() && trackIdElement.getAsJsonObject().has("id")) {
                                    cloudPlaylist.addTrackId(trackIdElement.getAsJsonObject().get("id").getAsLong());
                                }
                            }
                        }
                        
                        // 保存到PlaylistManager
                        PlaylistManager.getInstance().addCloudPlaylist(cloudPlaylist);
                        
                        if (PlaylistPlayerService.getInstance().loadPlaylist(cloudPlaylist)) {
                            // 预缓存所有歌曲的信息
                            CompletableFuture.runAsync(() -> cachePlaylistSongsInfo(cloudPlaylist.getTrackIds()), API_EXECUTOR);
                            
                            source.m_288197_(() -> Component.m_237113_("§a歌单加载成功! " + Kaomoji.success()), false);
                            source.m_288197_(() -> Component.m_237113_("§e歌单: §f" + cloudPlaylist.getName()), false);
                            source.m_288197_(() -> Component.m_237113_("§e歌曲数量: §f" + cloudPlaylist.getTrackCount()), false);
                            
                            // 云端歌单加载后，自动播放第一首歌曲
                            Long cloudFirstSongId = PlaylistPlayerService.getInstance().getCurrentSongId();
                            if (cloudFirstSongId != null) {
                                IWannaMusic.LOGGER.info("【歌单加载】自动播放第一首歌曲 ID={}", cloudFirstSongId);
                                
                                // 直接调用AudioController来播放
                                AudioController.playSongById(cloudFirstSongId, success -> {
                                    if (success) {
                                        source.m_288197_(() -> Component.m_237113_("§a开始播放! " + Kaomoji.success()), false);
                                        source.m_288197_(() -> Component.m_237113_("§7================"), false);
                                    } else {
                                        source.m_288197_(() -> Component.m_237113_("§c第一首歌曲暂无播放链接 " + Kaomoji.notFound()), false);
                                    }
                                });
                            }
                        } else {
                            source.m_288197_(() -> Component.m_237113_("§c歌单为空或加载失败 " + Kaomoji.error()), false);
                        }
                    } else {
                        source.m_288197_(() -> Component.m_237113_("§c加载失败: " + response.getMessage() + " " + Kaomoji.error()), false);
                    }
                } catch (Exception e) {
                    IWannaMusic.LOGGER.error("加载歌单失败", e);
                    source.m_288197_(() -> Component.m_237113_("§c加载失败: " + e.getMessage() + " " + Kaomoji.error()), false);
                }
            }, API_EXECUTOR);
        } else {
            // 本地歌单
            Playlist playlist = PlaylistManager.getInstance().getLocalPlaylist(target);
            if (playlist != null) {
                if (PlaylistPlayerService.getInstance().loadPlaylist(playlist)) {
                    source.m_288197_(() -> Component.m_237113_("§a歌单加载成功! " + Kaomoji.success()), true);
                    source.m_288197_(() -> Component.m_237113_("§e歌单: §f" + playlist.getName()), false);
                    source.m_288197_(() -> Component.m_237113_("§e歌曲数量: §f" + playlist.getTrackCount()), false);
                    
                    // 自动播放歌单中的第一首歌曲
                    Long firstSongId = PlaylistPlayerService.getInstance().getCurrentSongId();
                    if (firstSongId != null) {
                        IWannaMusic.LOGGER.info("【本地歌单】自动播放第一首歌曲 ID={}", firstSongId);
                        AudioController.playSongById(firstSongId, success -> {
                            if (success) {
                                source.m_288197_(() -> Component.m_237113_("§a开始播放! " + Kaomoji.success()), false);
                                source.m_288197_(() -> Component.m_237113_("§7================"), false);
                            } else {
                                source.m_288197_(() -> Component.m_237113_("§c第一首歌曲暂无播放链接 " + Kaomoji.notFound()), false);
                            }
                        });
                    }
                } else {
                    source.m_288197_(() -> Component.m_237113_("§c歌单为空 " + Kaomoji.error()), true);
                }
            } else {
                source.m_288197_(() -> Component.m_237113_("§c未找到歌单: " + target + " " + Kaomoji.notFound()), true);
            }
        }
        return 1;
    }
    
    /**
     * 播放当前歌单命令
     */
    private static int playCurrentPlaylist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();
        // Without a loaded playlist there is no position to play from.
        if (player.getCurrentPlaylist() == null) {
            source.m_288197_(() -> Component.m_237113_("§c请先加载歌单 " + Kaomoji.error()), true);
            return 0;
        }
        
        Long songId = player.getCurrentSongId();
        if (songId == null) {
            source.m_288197_(() -> Component.m_237113_("§c播放列表为空 " + Kaomoji.error()), true);
            return 0;
        }
        
        return playSongById(source, songId);
    }
    
    /**
     * 播放歌单中的下一首
     */
    private static int playNextInPlaylist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();
        if (player.getCurrentPlaylist() == null) {
            source.m_288197_(() -> Component.m_237113_("§c请先加载歌单 " + Kaomoji.error()), true);
            return 0;
        }
        
        // The end-of-list check comes first, so at the last song the reply is "no next song" even
        // while loading.
        if (!player.hasNext()) {
            source.m_288197_(() -> Component.m_237113_("§c没有下一首歌曲 " + Kaomoji.error()), true);
            return 0;
        }
        
        // 检查是否正在加载中
        if (celia.adwadg.iwm.audio.AudioPlayer.getInstance().isLoading()) {
            source.m_288197_(() -> Component.m_237113_("§c正在加载中，请稍后再试 " + Kaomoji.loading()), true);
            return 0;
        }
        
        player.moveToNext();
        Long nextSongId = player.getCurrentSongId();
        if (nextSongId != null) {
            source.m_288197_(() -> Component.m_237113_("§7正在播放下一首 (" + 
                    player.getCurrentPosition() + "/" + player.getTotalSongs() + ")"), false);
            return playSongById(source, nextSongId);
        }
        
        // Reached only if the move gave no song ID; the position has already advanced.
        return 0;
    }
    
    /**
     * 播放歌单中的上一首
     */
    private static int playPrevInPlaylist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();
        if (player.getCurrentPlaylist() == null) {
            source.m_288197_(() -> Component.m_237113_("§c请先加载歌单 " + Kaomoji.error()), true);
            return 0;
        }
        
        if (!player.hasPrevious()) {
            source.m_288197_(() -> Component.m_237113_("§c没有上一首歌曲 " + Kaomoji.error()), true);
            return 0;
        }
        
        // 检查是否正在加载中
        if (celia.adwadg.iwm.audio.AudioPlayer.getInstance().isLoading()) {
            source.m_288197_(() -> Component.m_237113_("§c正在加载中，请稍后再试 " + Kaomoji.loading()), true);
            return 0;
        }
        
        player.moveToPrevious();
        Long prevSongId = player.getCurrentSongId();
        if (prevSongId != null) {
            source.m_288197_(() -> Component.m_237113_("§7正在播放上一首 (" + 
                    player.getCurrentPosition() + "/" + player.getTotalSongs() + ")"), false);
            return playSongById(source, prevSongId);
        }
        
        return 0;
    }
    
    /**
     * 添加歌曲到本地歌单命令
     */
    private static int addSongToPlaylist(CommandContext<CommandSourceStack> context) {
        String playlistName = StringArgumentType.getString(context, "name");
        String songId = StringArgumentType.getString(context, "songId");
        CommandSourceStack source = context.getSource();
        
        // Only a non-numeric or out-of-range ID returns 0. A rejection by the manager still
        // returns 1.
        long songIdLong;
        try {
            songIdLong = Long.parseLong(songId);
        } catch (NumberFormatException e) {
            source.m_288197_(() -> Component.m_237113_("§c无效的歌曲ID " + Kaomoji.error()), true);
            return 0;
        }
        
        if (PlaylistManager.getInstance().addSongToLocalPlaylist(playlistName, songIdLong)) {
            source.m_288197_(() -> Component.m_237113_("§a歌曲已添加到歌单: " + playlistName + " " + Kaomoji.success()), true);
        } else {
            source.m_288197_(() -> Component.m_237113_("§c添加失败，歌单不存在或歌曲已存在 " + Kaomoji.error()), true);
        }
        return 1;
    }
    
    /**
     * 从本地歌单移除歌曲命令
     */
    private static int removeSongFromPlaylist(CommandContext<CommandSourceStack> context) {
        String playlistName = StringArgumentType.getString(context, "name");
        String songId = StringArgumentType.getString(context, "songId");
        CommandSourceStack source = context.getSource();
        
        // Same rule as for adding: a parse failure returns 0 and the manager is never called.
        long songIdLong;
        try {
            songIdLong = Long.parseLong(songId);
        } catch (NumberFormatException e) {
            source.m_288197_(() -> Component.m_237113_("§c无效的歌曲ID " + Kaomoji.error()), true);
            return 0;
        }
        
        if (PlaylistManager.getInstance().removeSongFromLocalPlaylist(playlistName, songIdLong)) {
            source.m_288197_(() -> Component.m_237113_("§a歌曲已从歌单移除: " + playlistName + " " + Kaomoji.success()), true);
        } else {
            source.m_288197_(() -> Component.m_237113_("§c移除失败，歌单不存在或歌曲不在歌单中 " + Kaomoji.error()), true);
        }
        return 1;
    }
    
    /**
     * 缓存歌单歌曲信息
     */
    private static void cachePlaylistSongsInfo(List<Long> songIds) {
        if (songIds == null || songIds.isEmpty()) {
            return;
        }
        
        IWannaMusic.LOGGER.info("【歌单缓存】开始缓存 {} 首歌曲信息", songIds.size());
        
        // 批量获取歌曲详情，一次请求多个歌曲ID
        int batchSize = 20;  // 每次请求20首歌
        // With batchSize 20 and 45 IDs the batches are 0–19, 20–39 and 40–44, so three requests in
        // all.
        for (int i = 0; i < songIds.size(); i += batchSize) {
            int end = Math.min(i + batchSize, songIds.size());
            // subList is a view on the caller's list, so the batches read that list directly.
            List<Long> batch = songIds.subList(i, end);
            
            try {
                // 使用专门的API方法获取歌曲详情
                StringBuilder idsBuilder = new StringBuilder();
                // IDs are joined with commas into one request, for example "1,2,3".
                for (Long id : batch) {
                    if (idsBuilder.length() > 0) {
                        idsBuilder.append(",");
                    }
                    idsBuilder.append(id);
                }
                
                NeteaseMusicApi.ApiResponse response = MusicService.getSongDetail(idsBuilder.toString());
                
                // An unsuccessful or empty response is skipped without a log line; the next batch
                // still runs.
                if (response.isSuccess() && response.getData() != null) {
                    // 解析返回的歌曲列表
                    List<SearchResultCache.SongResult> songs = parseSearchResults(response.getData());
                    
                    // 存入缓存
                    for (SearchResultCache.SongResult song : songs) {
                        PlaylistPlayerService.setSongInfoCache(song.id, song.name, song.artist, (int) song.duration);
                    }
                    
                    IWannaMusic.LOGGER.info("【歌单缓存】已缓存 {} 首歌曲信息", songs.size());
                }
            } catch (Exception e) {
                IWannaMusic.LOGGER.warn("【歌单缓存】缓存歌曲信息失败: {}", e.getMessage());
            }
        }
        
        // 清理过期的缓存
        PlaylistPlayerService.clearExpiredCache();
    }
    
    /**
     * 删除本地歌单命令
     */
    private static int deletePlaylist(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "name");
        CommandSourceStack source = context.getSource();
        
        // Returns 1 whether or not a playlist of that name existed.
        if (PlaylistManager.getInstance().removeLocalPlaylist(name)) {
            source.m_288197_(() -> Component.m_237113_("§a歌单已删除: " + name + " " + Kaomoji.success()), true);
        } else {
            source.m_288197_(() -> Component.m_237113_("§c删除失败，歌单不存在 " + Kaomoji.error()), true);
        }
        return 1;
    }
}
