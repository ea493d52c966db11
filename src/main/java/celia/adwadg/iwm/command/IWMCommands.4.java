package celia.adwadg.iwm.command;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.api.MusicService;
import celia.adwadg.iwm.api.NeteaseMusicApi;
import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.audio.AudioPlayer;
import celia.adwadg.iwm.audio.MusicManager;
import celia.adwadg.iwm.config.ModConfig;
import celia.adwadg.iwm.model.Playlist;
import celia.adwadg.iwm.service.BossBarService;
import celia.adwadg.iwm.service.LyricsService;
import celia.adwadg.iwm.service.PlaylistManager;
import celia.adwadg.iwm.service.PlaylistService;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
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
 * Handlers behind the /iwm commands. Each returns 1 when the command is accepted and 0 when it is
 * refused up front. Network lookups run on API_EXECUTOR, so a 1 only means a request was started,
 * not that it succeeded.
 */
public class IWMCommands {

    /**
     * 命令异步请求线程池
     */
    private static final Executor API_EXECUTOR = Executors.newCachedThreadPool(r -> {
        // Every worker gets this name, which makes API requests easy to spot in thread dumps and
        // logs.
        Thread thread = new Thread(r, "IWM-API-Request");
        // Daemon threads keep a pending request from holding the JVM open at shutdown.
        thread.setDaemon(true);
        return thread;
    });
    
    // 设置音量
    private static int setVolume(CommandContext<CommandSourceStack> context) {
        int value = IntegerArgumentType.getInteger(context, "value");
        CommandSourceStack source = context.getSource();
        
        // Converts the integer percent to the 0–1 float the player uses. Float division gives 75 →
        // 0.75f and 33 → 0.33f, not 0.
        float volume = value / 100.0f;
        MusicManager.getInstance().setVolume(volume);
        
        // 保存到配置
        ModConfig.DEFAULT_VOLUME.set(value);
        // The config keeps the integer percent, not the float, so the value read back later has to
        // be divided by 100 again.
        ModConfig.DEFAULT_VOLUME.save();
        
        IWannaMusic.LOGGER.info("设置音量: {}", volume);
        String volumeEmoji = Kaomoji.volume(value);
        String message = "\u00A7a\u97F3\u91CF\u5DF2\u8BBE\u7F6E\u4E3A: " + value + "% " + volumeEmoji;
        source.m_288197_(() -> Component.m_237113_(message), true);
        return 1;
    }
    
    /**
     * 启用 BossBar 进度显示
     */
    private static int enableBossBar(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        BossBarService.enable();
        
        source.m_288197_(() -> Component.m_237113_("\u00A7aBossBar \u5DF2\u542F\u7528 " + Kaomoji.success()), true);
        return 1;
    }
    
    /**
     * 禁用 BossBar 进度显示
     */
    private static int disableBossBar(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        BossBarService.disable();
        
        source.m_288197_(() -> Component.m_237113_("\u00A7cBossBar \u5DF2\u7981\u7528 " + Kaomoji.stop()), true);
        return 1;
    }
    
    // 通过歌名播放
    private static int playSongByName(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "name");
        CommandSourceStack source = context.getSource();
        
        // 检查是否正在加载
        if (AudioPlayer.getInstance().isLoading()) {
            source.m_288197_(() -> Component.m_237113_("\u00A7c\u6B63\u5728\u52A0\u8F7D\u4E2D\uFF0C\u8BF7\u7A0D\u540E\u518D\u8BD5 " + Kaomoji.loading()), true);
            return 0;
        }
        
        IWannaMusic.LOGGER.info("通过歌名播放: {}", name);
        source.m_288197_(() -> Component.m_237113_("\u00A77正在搜索歌曲: " + name), false);
        
        // 在后台线程搜索并播放（不放到主线程）
        final String finalName = name; // 创建final变量供lambda使用
        // The search and the start of playback run on API_EXECUTOR, so the command returns before
        // any network reply arrives. Every result, including failure, reaches the player only
        // through the messages sent inside this block.
        CompletableFuture.runAsync(() -> {
            try {
                // 搜索歌曲
                NeteaseMusicApi.ApiResponse searchResponse = MusicService.searchSong(finalName, 1);
                
                if (searchResponse.isSuccess() && searchResponse.getData() != null) {
                    List<SearchResultCache.SongResult> results = parseSearchResults(searchResponse.getData());
                    
                    if (!results.isEmpty()) {
                        SearchResultCache.SongResult result = results.get(0);
                        
                        source.m_288197_(() -> Component.m_237113_("\u00A7a找到歌曲: " + result.name + " " + Kaomoji.success()), false);
                        
                        // 使用 AudioController 的统一播放方法
                        AudioController.playSongById(result.id, success -> {
                            if (success) {
                                source.m_288197_(() -> Component.m_237113_("\u00A7a开始播放! " + Kaomoji.success()), false);
                            } else {
                                source.m_288197_(() -> Component.m_237113_("\u00A7c播放失败 " + Kaomoji.notFound()), false);
                            }
                        });
                    } else {
                        source.m_288197_(() -> Component.m_237113_("\u00A7c未找到歌曲: " + finalName + " " + Kaomoji.notFound()), false);
                    }
                } else {
                    source.m_288197_(() -> Component.m_237113_("\u00A7c搜索失败: " + searchResponse.getMessage()), false);
                }
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("播放歌曲失败", e);
                source.m_288197_(() -> Component.m_237113_("\u00A7c播放失败: " + e.getMessage()), false);
            }
        }, API_EXECUTOR);
        
        // Returned before the search finishes, so 1 does not mean a song was found or played.
        return 1;
    }
    
    // 设置歌词显示为聊天框模式
    private static int setLyricChat(CommandContext<CommandSourceStack> context) {
        LyricsService.setDisplayMode(LyricsService.DisplayMode.CHAT);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00A7a歌词显示已设置为聊天框模式 " + Kaomoji.resume()), true);
        return 1;
    }
    
    // 设置歌词显示为Action Bar模式
    private static int setLyricActionBar(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        LyricsService.setDisplayMode(LyricsService.DisplayMode.ACTIONBAR);
        source.m_288197_(() -> Component.m_237113_("\u00A7a歌词显示已设置为 ActionBar 模式 " + Kaomoji.success()), true);
        return 1;
    }
    
    // 关闭歌词显示
    private static int setLyricOff(CommandContext<CommandSourceStack> context) {
        LyricsService.setDisplayMode(LyricsService.DisplayMode.OFF);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00A7c歌词显示已关闭 " + Kaomoji.stop()), true);
        return 1;
    }
    
    // 开启歌词翻译
    private static int setLyricTranslateOn(CommandContext<CommandSourceStack> context) {
        LyricsService.setTranslateEnabled(true);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00A7a歌词翻译已开启 " + Kaomoji.success()), true);
        return 1;
    }
    
    // 关闭歌词翻译
    private static int setLyricTranslateOff(CommandContext<CommandSourceStack> context) {
        LyricsService.setTranslateEnabled(false);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00A7c歌词翻译已关闭 " + Kaomoji.stop()), true);
        return 1;
    }
    
    // 搜索歌单
    private static int searchPlaylists(CommandContext<CommandSourceStack> context) {
        String keywords = StringArgumentType.getString(context, "keywords");
        CommandSourceStack source = context.getSource();
        
        source.m_288197_(() -> Component.m_237113_("\u00A76===== \u641C\u7D22\u6B4C\u5355 ====="), false);
        source.m_288197_(() -> Component.m_237113_("\u00A7e\u5173\u952e\u8BCD: \u00A7f" + keywords), false);
        source.m_288197_(() -> Component.m_237113_("\u00A77\u6B63\u5728\u641C\u7D22..."), false);
        
        final String finalKeywords = keywords;
        // Runs on API_EXECUTOR like the song search; the chat output below is sent from that
        // worker thread once the reply arrives.
        CompletableFuture.runAsync(() -> {
            try {
                // Asks for at most 10 playlists per search.
                NeteaseMusicApi.ApiResponse response = PlaylistService.searchPlaylists(finalKeywords, 10);
                if (response.isSuccess() && response.getData() != null) {
                    // 解析搜索结果
                    JsonObject dataObj = response.getData().getAsJsonObject();
                    // Accepts the list either wrapped in a "result" object or placed directly in
                    // the data, so both reply shapes parse the same way.
                    JsonObject result = dataObj.has("result") ? dataObj.getAsJsonObject("result") : dataObj;
                    JsonArray playlistsArray = result.getAsJsonArray("playlists");
                    
                    List<Playlist> playlists = new ArrayList<>();
                    for (JsonElement element : playlistsArray) {
                        JsonObject playlistJson = element.getAsJsonObject();
                        Playlist playlist = new Playlist();
                        
                        // Each field is set only when present and not JSON null; a missing field
                        // keeps whatever default Playlist has. The same rules apply to every field
                        // below.
                        if (playlistJson.has("id") && !playlistJson.get("id").isJsonNull()) {
                            playlist.setId(playlistJson.get("id").getAsLong());
                        }
                        if (playlistJson.has("name") && !playlistJson.get("name").isJsonNull()) {
                            playlist.setName(playlistJson.get("name").getAsString());
                        }
                        if (playlistJson.has("description") && !playlistJson.get("description").isJsonNull()) {
                            playlist.setDescription(playlistJson.get("description").getAsString());
                        }
                        if (playlistJson.has("coverImgUrl") && !playlistJson.get("coverImgUrl").isJsonNull()) {
                            playlist.setCoverImageUrl(playlistJson.get("coverImgUrl").getAsString());
                        }
                        if (playlistJson.has("trackCount") && !playlistJson.get("trackCount").isJsonNull()) {
                            playlist.setTrackCount(playlistJson.get("trackCount").getAsInt());
                        }
                        if (playlistJson.has("playCount") && !playlistJson.get("playCount").isJsonNull()) {
                            playlist.setPlayCount(playlistJson.get("playCount").getAsInt());
                        }
                        if (playlistJson.has("subscribedCount") && !playlistJson.get("subscribedCount").isJsonNull()) {
                            playlist.setSubscribedCount(playlistJson.get("subscribedCount").getAsInt());
                        }
                        // Both creator fields check the nested object and its key separately, so a
                        // playlist without a creator, or with a partial one, still parses.
                        if (playlistJson.has("creator") && !playlistJson.get("creator").isJsonNull() && playlistJson.getAsJsonObject("creator").has("userId") && !playlistJson.getAsJsonObject("creator").get("userId").isJsonNull()) {
                            playlist.setCreatorId(playlistJson.getAsJsonObject("creator").get("userId").getAsLong());
                        }
                        if (playlistJson.has("creator") && !playlistJson.get("creator").isJsonNull() && playlistJson.getAsJsonObject("creator").has("nickname") && !playlistJson.getAsJsonObject("creator").get("nickname").isJsonNull()) {
                            playlist.setCreatorName(playlistJson.getAsJsonObject("creator").get("nickname").getAsString());
                        }
                        if (playlistJson.has("createTime") && !playlistJson.get("createTime").isJsonNull()) {
                            playlist.setCreateTime(playlistJson.get("createTime").getAsLong());
                        }
                        if (playlistJson.has("updateTime") && !playlistJson.get("updateTime").isJsonNull()) {
                            playlist.setUpdateTime(playlistJson.get("updateTime").getAsLong());
                        }
                        
                        // Every entry built from a search reply is flagged as a cloud playlist,
                        // which sets it apart from playlists made with createLocalPlaylist.
                        playlist.setCloudPlaylist(true);
                        playlists.add(playlist);
                    }
                    
                    // 显示搜索结果
                    if (playlists.isEmpty()) {
                        // Search reports an empty result list explicitly. The hot list below does
                        // not, so an empty reply there prints only the header and separators.
                        source.m_288197_(() -> Component.m_237113_("\u00A7c未找到相关歌单 " + Kaomoji.notFound()), false);
                    } else {
                        source.m_288197_(() -> Component.m_237113_("\u00A7a搜索成功! 找到 " + playlists.size() + " 个歌单 " + Kaomoji.success()), false);
                        source.m_288197_(() -> Component.m_237113_("\u00A76提示: 使用 /iwm playlist load <ID> 加载歌单"), false);
                        source.m_288197_(() -> Component.m_237113_("\u00A77----------------"), false);
                        
                        // 显示每个歌单
                        for (int i = 0; i < playlists.size(); i++) {
                            // The list is numbered from 1 for display only. Loading uses the
                            // playlist ID, which is also the value put into the suggested command.
                            int index = i;
                            Playlist playlist = playlists.get(i);
                            
                            // 创建可点击的消息 - 点击时将命令放到聊天框但不发送
                            Component playlistMsg = Component.m_237113_("")
                                .m_7220_(Component.m_237113_("\u00A7e" + (index + 1) + ". "))
                                .m_7220_(Component.m_237113_("\u00A7f" + playlist.getName() + " ")
                                    .m_130938_(style -> style
                                        .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, 
                                            "/iwm playlist load " + playlist.getId()))
                                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, 
                                            Component.m_237113_("\u00A7a点击加载歌单\n\u00A77歌单名称: " + playlist.getName() + 
                                                "\n\u00A77歌曲数量: " + playlist.getTrackCount() +
                                                "\n\u00A77创建者: " + (playlist.getCreatorName() != null ? playlist.getCreatorName() : "未知") +
                                                "\n\u00A77播放次数: " + playlist.getPlayCount())))))
                                .m_7220_(Component.m_237113_("\u00A77- "))
                                .m_7220_(Component.m_237113_("\u00A7b" + playlist.getTrackCount() + " 首歌曲"))
                                .m_7220_(Component.m_237113_(" \u00A77["))
                                .m_7220_(Component.m_237113_("\u00A7fID: " + playlist.getId() + "\u00A77]"));
                            
                            // Each playlist goes out as its own chat line, so a search with 10
                            // results adds 10 lines between the separators.
                            source.m_288197_(() -> playlistMsg, false);
                        }
                        
                        source.m_288197_(() -> Component.m_237113_("\u00A77================"), false);
                    }
                } else {
                    source.m_288197_(() -> Component.m_237113_("\u00A7c搜索失败: " + response.getMessage()), false);
                }
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("搜索歌单失败", e);
                source.m_288197_(() -> Component.m_237113_("\u00A7c搜索失败: " + e.getMessage()), false);
            }
        }, API_EXECUTOR);
        return 1;
    }
    
    // 获取热门歌单
    private static int getHotPlaylists(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        source.m_288197_(() -> Component.m_237113_("\u00A76===== \u70ED\u95E8\u6B4C\u5355 ====="), false);
        source.m_288197_(() -> Component.m_237113_("\u00A77正在获取..."), false);
        
        CompletableFuture.runAsync(() -> {
            try {
                NeteaseMusicApi.ApiResponse response = PlaylistService.getHotPlaylists("", 10);
                if (response.isSuccess() && response.getData() != null) {
                    // 解析热门歌单结果
                    JsonObject dataObj = response.getData().getAsJsonObject();
                    // Same reply-shape handling as searchPlaylists: the "result" wrapper is
                    // optional.
                    JsonObject result = dataObj.has("result") ? dataObj.getAsJsonObject("result") : dataObj;
                    JsonArray playlistsArray = result.getAsJsonArray("playlists");
                    
                    List<Playlist> playlists = new ArrayList<>();
                    for (JsonElement element : playlistsArray) {
                        JsonObject playlistJson = element.getAsJsonObject();
                        Playlist playlist = new Playlist();
                        
                        if (playlistJson.has("id") && !playlistJson.get("id").isJsonNull()) {
                            playlist.setId(playlistJson.get("id").getAsLong());
                        }
                        if (playlistJson.has("name") && !playlistJson.get("name").isJsonNull()) {
                            playlist.setName(playlistJson.get("name").getAsString());
                        }
                        if (playlistJson.has("description") && !playlistJson.get("description").isJsonNull()) {
                            playlist.setDescription(playlistJson.get("description").getAsString());
                        }
                        if (playlistJson.has("coverImgUrl") && !playlistJson.get("coverImgUrl").isJsonNull()) {
                            playlist.setCoverImageUrl(playlistJson.get("coverImgUrl").getAsString());
                        }
                        if (playlistJson.has("trackCount") && !playlistJson.get("trackCount").isJsonNull()) {
                            playlist.setTrackCount(playlistJson.get("trackCount").getAsInt());
                        }
                        if (playlistJson.has("playCount") && !playlistJson.get("playCount").isJsonNull()) {
                            playlist.setPlayCount(playlistJson.get("playCount").getAsInt());
                        }
                        if (playlistJson.has("subscribedCount") && !playlistJson.get("subscribedCount").isJsonNull()) {
                            playlist.setSubscribedCount(playlistJson.get("subscribedCount").getAsInt());
                        }
                        if (playlistJson.has("creator") && !playlistJson.get("creator").isJsonNull() && playlistJson.getAsJsonObject("creator").has("userId") && !playlistJson.getAsJsonObject("creator").get("userId").isJsonNull()) {
                            playlist.setCreatorId(playlistJson.getAsJsonObject("creator").get("userId").getAsLong());
                        }
                        if (playlistJson.has("creator") && !playlistJson.get("creator").isJsonNull() && playlistJson.getAsJsonObject("creator").has("nickname") && !playlistJson.getAsJsonObject("creator").get("nickname").isJsonNull()) {
                            playlist.setCreatorName(playlistJson.getAsJsonObject("creator").get("nickname").getAsString());
                        }
                        if (playlistJson.has("createTime") && !playlistJson.get("createTime").isJsonNull()) {
                            playlist.setCreateTime(playlistJson.get("createTime").getAsLong());
                        }
                        if (playlistJson.has("updateTime") && !playlistJson.get("updateTime").isJsonNull()) {
                            playlist.setUpdateTime(playlistJson.get("updateTime").getAsLong());
                        }
                        
                        playlist.setCloudPlaylist(true);
                        playlists.add(playlist);
                    }
                    
                    // 显示热门歌单
                    source.m_288197_(() -> Component.m_237113_("\u00A7a热门歌单 " + Kaomoji.success()), false);
                    // There is no empty check here: with no playlists, the player sees the header,
                    // the tip and the two separators with nothing between them.
                    source.m_288197_(() -> Component.m_237113_("\u00A76提示: 使用 /iwm playlist load <ID> 加载歌单"), false);
                    source.m_288197_(() -> Component.m_237113_("\u00A77----------------"), false);
                    
                    // 显示每个歌单
                    for (int i = 0; i < playlists.size(); i++) {
                        int index = i;
                        Playlist playlist = playlists.get(i);
                        
                        // 创建可点击的消息 - 点击时将命令放到聊天框但不发送
                        Component playlistMsg = Component.m_237113_("")
                            .m_7220_(Component.m_237113_("\u00A7e" + (index + 1) + ". "))
                            .m_7220_(Component.m_237113_("\u00A7f" + playlist.getName() + " ")
                                .m_130938_(style -> style
                                    .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, 
                                        "/iwm playlist load " + playlist.getId()))
                                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, 
                                        Component.m_237113_("\u00A7a点击加载歌单\n\u00A77歌单名称: " + playlist.getName() + 
                                            "\n\u00A77歌曲数量: " + playlist.getTrackCount() +
                                            "\n\u00A77创建者: " + (playlist.getCreatorName() != null ? playlist.getCreatorName() : "未知") +
                                            "\n\u00A77播放次数: " + playlist.getPlayCount())))))
                            .m_7220_(Component.m_237113_("\u00A77- "))
                            .m_7220_(Component.m_237113_("\u00A7b" + playlist.getTrackCount() + " 首歌曲"))
                            .m_7220_(Component.m_237113_(" \u00A77["))
                            .m_7220_(Component.m_237113_("\u00A7fID: " + playlist.getId() + "\u00A77]"));
                        
                        source.m_288197_(() -> playlistMsg, false);
                    }
                    
                    source.m_288197_(() -> Component.m_237113_("\u00A77================"), false);
                } else {
                    source.m_288197_(() -> Component.m_237113_("\u00A7c获取失败: " + response.getMessage()), false);
                }
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("获取热门歌单失败", e);
                source.m_288197_(() -> Component.m_237113_("\u00A7c获取失败: " + e.getMessage()), false);
            }
        }, API_EXECUTOR);
        return 1;
    }
    
    // 创建本地歌单
    private static int createLocalPlaylist(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "name");
        CommandSourceStack source = context.getSource();
        
        // 检查本地歌单名称是否已存在
        if (PlaylistManager.getInstance().isLocalPlaylistNameExists(name)) {
            source.m_288197_(() -> Component.m_237113_("\u00A7c\u6B4C\u5355\u540D\u79F0\u5DF2\u5B58\u5728 " + Kaomoji.error()), true);
            return 0;
        }
        
        // 创建本地歌单
        Playlist playlist = PlaylistManager.getInstance().createLocalPlaylist(name, null);
        
        // A null playlist means creation failed. Both branches still return 1; only a duplicate
        // name returns 0.
        if (playlist != null) {
            source.m_288197_(() -> Component.m_237113_("\u00A7a歌单创建成功: " + name + " " + Kaomoji.success()), true);
        } else {
            source.m_288197_(() -> Component.m_237113_("\u00A7c歌单创建失败 " + Kaomoji.error()), true);
        }
        return 1;
    }
    
}
