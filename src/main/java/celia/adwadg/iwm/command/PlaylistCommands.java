/*
 * Runs the playlist chat commands: searching and listing hot cloud playlists, keeping named local
 * playlists, loading a playlist into the shared player and stepping through it, paging its status,
 * and setting or shuffling play order. Network work (search, hot list, cloud load and song-info
 * caching) runs on API_EXECUTOR, and its messages go to the same command source from that worker.
 * Local commands answer on the calling thread. State is shared through singletons: PlaylistManager
 * holds stored playlists, PlaylistPlayerService holds the loaded list and its position, and
 * AudioController and AudioPlayer handle sound. Next, previous, shuffle and status all need a
 * playlist loaded first, and a cloud load also fills the song info cache that status reads names
 * from.
 */
package celia.adwadg.iwm.command;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.api.MusicService;
import celia.adwadg.iwm.api.NeteaseMusicApi;
import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.audio.AudioPlayer;
import celia.adwadg.iwm.command.IWMCommands.Kaomoji;
import celia.adwadg.iwm.config.ModConfig;
import celia.adwadg.iwm.model.Playlist;
import celia.adwadg.iwm.service.PlaylistManager;
import celia.adwadg.iwm.service.PlaylistPlayerService;
import celia.adwadg.iwm.service.PlaylistService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

import static celia.adwadg.iwm.command.IWMCommands.API_EXECUTOR;
import static celia.adwadg.iwm.command.IWMCommands.parseLong;
import static celia.adwadg.iwm.command.IWMCommands.parseSearchResults;
import static celia.adwadg.iwm.command.PlaybackCommands.playSongById;

/**
 * Command handlers for the playlist commands. Each returns 1 or 0 as the command result; the cloud
 * load returns before its outcome is known.
 */
public class PlaylistCommands {

    // 搜索歌单
    static int searchPlaylists(CommandContext<CommandSourceStack> context) {
        // The keyword and the source are read here on the command thread. Only these two values
        // are captured by the worker lambda below; the context itself is not used once the task
        // starts.
        String keywords = StringArgumentType.getString(context, "keywords");
        CommandSourceStack source = context.getSource();
        
        // These three header lines go out before the request is made, so the player sees them even
        // when the request later fails. Everything after them comes from the worker thread.
        source.m_288197_(() -> Component.m_237113_("\u00A76===== \u641C\u7D22\u6B4C\u5355 ====="), false);
        source.m_288197_(() -> Component.m_237113_("\u00A7e\u5173\u952e\u8BCD: \u00A7f" + keywords), false);
        source.m_288197_(() -> Component.m_237113_("\u00A77\u6B63\u5728\u641C\u7D22..."), false);
        
        // Runs on API_EXECUTOR like the song search; the chat output below is sent from that
        // worker thread once the reply arrives.
        CompletableFuture.runAsync(() -> {
            // One try covers the request, the parsing and the output. If the reply has no
            // "playlists" member, the array is null and the for loop throws, so the catch reports
            // it as a search failure instead of printing a partial list.
            try {
                // Asks for at most 10 playlists per search.
                NeteaseMusicApi.ApiResponse response = PlaylistService.searchPlaylists(keywords, 10);
                // Both checks must pass. A successful reply with null data is treated like a
                // failed one and goes to the else branch, which prints the service message.
                if (response.isSuccess() && response.getData() != null) {
                    // 解析搜索结果
                    JsonObject dataObj = response.getData().getAsJsonObject();
                    // Accepts the list either wrapped in a "result" object or placed directly in
                    // the data, so both reply shapes parse the same way.
                    JsonObject result = dataObj.has("result") ? dataObj.getAsJsonObject("result") : dataObj;
                    // This name must match the reply exactly. A reply that uses another key for
                    // the list ends in the catch block, as described above.
                    JsonArray playlistsArray = result.getAsJsonArray("playlists");
                    
                    List<Playlist> playlists = new ArrayList<>();
                    // Entries are handled in reply order, and that order becomes the numbering the
                    // player sees. Each element must be a JSON object; getAsJsonObject throws on
                    // anything else, which again ends the whole search in the catch.
                    for (JsonElement element : playlistsArray) {
                        JsonObject playlistJson = element.getAsJsonObject();
                        // A fresh Playlist is built for every entry, so fields missing from one
                        // entry cannot carry over from the entry before it.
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
                            // The track count is read as an int. It is only used for display and
                            // in the hover text; this parse does not fetch any songs.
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
                        // The list is only used to print results. It is not stored in
                        // PlaylistManager; that happens only when a playlist is actually loaded by
                        // ID.
                        playlists.add(playlist);
                    }
                    
                    // 显示搜索结果
                    if (playlists.isEmpty()) {
                        // Search reports an empty result list explicitly. The hot list below does
                        // not, so an empty reply there prints only the header, the tip and the
                        // separators.
                        source.m_288197_(() -> Component.m_237113_("\u00A7c未找到相关歌单 " + Kaomoji.notFound()), false);
                    } else {
                        // The count is the number of entries parsed, not the requested limit of
                        // 10. Nothing here trims a reply that holds more entries.
                        source.m_288197_(() -> Component.m_237113_("\u00A7a搜索成功! 找到 " + playlists.size() + " 个歌单 " + Kaomoji.success()), false);
                        source.m_288197_(() -> Component.m_237113_("\u00A76提示: 使用 /iwm playlist load <ID> 加载歌单"), false);
                        // This separator opens the numbered block. The matching closing line is
                        // sent after the loop, and only in this non-empty branch.
                        source.m_288197_(() -> Component.m_237113_("\u00A77----------------"), false);
                        
                        // 显示每个歌单
                        for (int i = 0; i < playlists.size(); i++) {
                            // The list is numbered from 1 for display only. Loading uses the
                            // playlist ID, which is also the value put into the suggested command.
                            Playlist playlist = playlists.get(i);
                            
                            // 创建可点击的消息 - 点击时将命令放到聊天框但不发送
                            Component playlistMsg = Component.m_237113_("")
                                .m_7220_(Component.m_237113_("\u00A7e" + (i + 1) + ". "))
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
                        
                        // Closes the block. Each result line is sent inside the loop above, so the
                        // player sees the header, the tip, one line per playlist and then this
                        // line, in that order.
                        source.m_288197_(() -> Component.m_237113_("\u00A77================"), false);
                    }
                } else {
                    // A failed reply shows the service's own message. No exception is logged on
                    // this path, because nothing was thrown.
                    source.m_288197_(() -> Component.m_237113_("\u00A7c搜索失败: " + response.getMessage()), false);
                }
            } catch (Exception e) {
                // The full stack trace goes to the log, but the player only sees the message. An
                // exception without a message shows up as the text "null", because string
                // concatenation turns a null message into that word.
                IWannaMusic.LOGGER.error("搜索歌单失败", e);
                source.m_288197_(() -> Component.m_237113_("\u00A7c搜索失败: " + e.getMessage()), false);
            }
        }, API_EXECUTOR);
        // Returns 1 right after the task is queued, so the command result never shows whether the
        // search later worked. Results or errors appear only as messages from the worker.
        return 1;
    }
    
    // 获取热门歌单
    static int getHotPlaylists(CommandContext<CommandSourceStack> context) {
        // Reads only the source; this command takes no arguments.
        CommandSourceStack source = context.getSource();
        source.m_288197_(() -> Component.m_237113_("\u00A76===== \u70ED\u95E8\u6B4C\u5355 ====="), false);
        // Like the search, the waiting line is sent before the task is queued, so it appears even
        // if the request fails at once.
        source.m_288197_(() -> Component.m_237113_("\u00A77正在获取..."), false);
        
        CompletableFuture.runAsync(() -> {
            try {
                // Asks for up to 10 hot playlists, the same limit the search uses.
                NeteaseMusicApi.ApiResponse response = PlaylistService.getHotPlaylists("", 10);
                if (response.isSuccess() && response.getData() != null) {
                    // 解析热门歌单结果
                    JsonObject dataObj = response.getData().getAsJsonObject();
                    // Same reply-shape handling as searchPlaylists: the "result" wrapper is
                    // optional.
                    JsonObject result = dataObj.has("result") ? dataObj.getAsJsonObject("result") : dataObj;
                    // Same lookup as in searchPlaylists. A reply without this member makes the
                    // loop below throw, and the catch reports it.
                    JsonArray playlistsArray = result.getAsJsonArray("playlists");
                    
                    List<Playlist> playlists = new ArrayList<>();
                    // This field-by-field parsing matches searchPlaylists line for line and
                    // matches the cloud branch of loadPlaylist. A new or renamed reply field has
                    // to be changed in all three places to keep them in step.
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
                        
                        // Marked as cloud playlists for the same reason as in the search, even
                        // though these are only shown and not stored.
                        playlist.setCloudPlaylist(true);
                        playlists.add(playlist);
                    }
                    
                    // 显示热门歌单
                    source.m_288197_(() -> Component.m_237113_("\u00A7a热门歌单 " + Kaomoji.success()), false);
                    // There is no empty check here: with no playlists, the player sees the header,
                    // the tip and the two separators with nothing between them.
                    source.m_288197_(() -> Component.m_237113_("\u00A76提示: 使用 /iwm playlist load <ID> 加载歌单"), false);
                    // Opens the block that the closing line after the loop ends. Unlike the
                    // search, this runs even when the list is empty.
                    source.m_288197_(() -> Component.m_237113_("\u00A77----------------"), false);
                    
                    // 显示每个歌单
                    for (int i = 0; i < playlists.size(); i++) {
                        Playlist playlist = playlists.get(i);
                        
                        // 创建可点击的消息 - 点击时将命令放到聊天框但不发送
                        Component playlistMsg = Component.m_237113_("")
                            .m_7220_(Component.m_237113_("\u00A7e" + (i + 1) + ". "))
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
                        
                        // One chat line per playlist. The click only suggests the load command
                        // with the playlist ID; nothing is fetched until the player sends it.
                        source.m_288197_(() -> playlistMsg, false);
                    }
                    
                    // Sent after the loop in every successful reply, including an empty one.
                    source.m_288197_(() -> Component.m_237113_("\u00A77================"), false);
                } else {
                    // On a failed reply, the service message is shown in the same way as for the
                    // search.
                    source.m_288197_(() -> Component.m_237113_("\u00A7c获取失败: " + response.getMessage()), false);
                }
            } catch (Exception e) {
                // Logged with the stack trace; the player sees only the exception message, which
                // can print as "null".
                IWannaMusic.LOGGER.error("获取热门歌单失败", e);
                source.m_288197_(() -> Component.m_237113_("\u00A7c获取失败: " + e.getMessage()), false);
            }
        }, API_EXECUTOR);
        // Like the search, this returns 1 before the fetch is finished.
        return 1;
    }
    
    // 创建本地歌单
    static int createLocalPlaylist(CommandContext<CommandSourceStack> context) {
        // The name is taken exactly as typed. Whether the duplicate check ignores case depends on
        // PlaylistManager, not on this code.
        String name = StringArgumentType.getString(context, "name");
        CommandSourceStack source = context.getSource();
        
        // 检查本地歌单名称是否已存在
        if (PlaylistManager.getInstance().isLocalPlaylistNameExists(name)) {
            // A duplicate name is the only case that returns 0. The manager is not asked to create
            // anything on this path.
            source.m_288197_(() -> Component.m_237113_("\u00A7c\u6B4C\u5355\u540D\u79F0\u5DF2\u5B58\u5728 " + Kaomoji.error()), true);
            return 0;
        }
        
        // 创建本地歌单
        Playlist playlist = PlaylistManager.getInstance().createLocalPlaylist(name, null);
        
        // A null playlist means creation failed. Both branches still return 1; only a duplicate
        // name returns 0.
        if (playlist != null) {
            // The message echoes the name the player typed, not a name read back from the returned
            // playlist.
            source.m_288197_(() -> Component.m_237113_("\u00A7a歌单创建成功: " + name + " " + Kaomoji.success()), true);
        } else {
            source.m_288197_(() -> Component.m_237113_("\u00A7c歌单创建失败 " + Kaomoji.error()), true);
        }
        // Returns 1 after both success and failure, so the result only separates a duplicate name
        // from every other outcome.
        return 1;
    }

    /**
     * 列出所有歌单命令
     */
    static int listPlaylists(CommandContext<CommandSourceStack> context) {
        // Lists only local playlists. Cloud playlists stored by loadPlaylist are not shown here.
        CommandSourceStack source = context.getSource();
        
        // The header is sent first, and the closing line at the end is sent whether or not any
        // playlist exists.
        source.m_288197_(() -> Component.m_237113_("§6===== 我的歌单 ====="), false);
        
        // 显示本地歌单
        List<Playlist> localPlaylists = PlaylistManager.getInstance().getAllLocalPlaylists();
        // The manager's list is read once and used for both the count and the loop, so the count
        // shown matches the number of lines printed.
        if (!localPlaylists.isEmpty()) {
            // The size shown in the heading is the number of playlists, not the number of songs in
            // them.
            source.m_288197_(() -> Component.m_237113_("§e本地歌单 (" + localPlaylists.size() + "):"), false);
            
            // Numbering starts at 1 for display only. Loading is done by name, not by this number.
            for (int i = 0; i < localPlaylists.size(); i++) {
                // Each entry's name feeds both the click command and the hover text, so a null
                // name would show up as "null" in both.
                Playlist playlist = localPlaylists.get(i);
                
                // Clicking the name suggests "/iwm playlist load <name>". A name made only of
                // digits would then be loaded as a cloud ID.
                Component playlistMsg = Component.m_237113_("")
                        .m_7220_(Component.m_237113_("§e" + (i + 1) + ". "))
                        .m_7220_(Component.m_237113_("§f" + playlist.getName() + " ")
                                .m_130938_(style -> style
                                    .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, 
                                            "/iwm playlist load " + playlist.getName()))
                                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, 
                                            Component.m_237113_("§a点击加载歌单\n§7歌曲数: " + playlist.getTrackCount())))))
                        .m_7220_(Component.m_237113_("§7["))
                        .m_7220_(Component.m_237113_("§f" + playlist.getTrackCount() + "首歌曲§7]"));
                
                // One chat line per local playlist, sent in the order the manager returned them.
                source.m_288197_(() -> playlistMsg, false);
            }
            
            // The two tips are shown only when at least one playlist exists. The empty case shows
            // the create tip instead.
            source.m_288197_(() -> Component.m_237113_("§7提示: 使用 /iwm playlist load <歌单名> 加载歌单"), false);
            // Points to the status command, which shows whichever playlist is currently loaded in
            // the player rather than this list.
            source.m_288197_(() -> Component.m_237113_("§7提示: 使用 /iwm playlist status 查看播放列表详情"), false);
        } else {
            // Shown when there are no local playlists at all, together with the tip that follows.
            source.m_288197_(() -> Component.m_237113_("§7暂无本地歌单"), false);
            source.m_288197_(() -> Component.m_237113_("§7提示: 使用 /iwm playlist create <名称> 创建新歌单"), false);
        }
        
        // Closing line, sent in both branches.
        source.m_288197_(() -> Component.m_237113_("§6==================="), false);
        
        // Always returns 1; listing nothing still counts as success.
        return 1;
    }

    /**
     * 加载歌单并开始播放命令（支持本地歌单名称或云端歌单ID）
     */
    static int loadPlaylist(CommandContext<CommandSourceStack> context) {
        // The same argument carries either a local playlist name or a cloud ID, and the branch
        // below decides which by looking at its form.
        String target = StringArgumentType.getString(context, "target");
        // The source is captured by the worker and by the playback callbacks below, so every later
        // message goes to whoever ran the command.
        CommandSourceStack source = context.getSource();
        
        // 检查是否为云端歌单ID（纯数字）
        // A digit string beyond the long range is looked up as a local name instead.
        if (target.matches("^\\d+$") && parseLong(target) != null) {
            // Kept as a local primitive so the worker lambda and the message supplier can capture
            // it.
            long playlistId = Long.parseLong(target);
            // Sent before the request, so the player sees it even if the load fails.
            source.m_288197_(() -> Component.m_237113_("§7正在加载歌单: " + playlistId), false);
            
            // 异步从云端加载网易云歌单
            CompletableFuture.runAsync(() -> {
                // Everything from the request to the start of playback sits inside this try. Any
                // exception thrown while parsing the detail reply ends up as one load-failure
                // message.
                try {
                    // 调用API获取歌单详情
                    NeteaseMusicApi.ApiResponse response = 
                            PlaylistService.getPlaylistDetail(playlistId);
                    
                    // A successful reply with null data counts as a failure and shows the service
                    // message in the else branch below.
                    if (response.isSuccess() && response.getData() != null) {
                        // Unlike the search and the hot list, the detail data is read as the
                        // playlist object itself, with no optional "result" wrapper.
                        JsonObject playlistJson = response.getData().getAsJsonObject();
                        
                        // 创建云端歌单对象
                        Playlist cloudPlaylist = new Playlist();
                        
                        // Each field is copied only when present and not JSON null; missing fields
                        // keep whatever the new Playlist starts with.
                        if (playlistJson.has("id") && !playlistJson.get("id").isJsonNull()) {
                            // The ID is taken from the reply rather than from the typed value, so
                            // a reply without an "id" leaves the default ID in place.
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
                        // Marked as a cloud playlist before it is stored, so the manager receives
                        // it already flagged.
                        cloudPlaylist.setCloudPlaylist(true);
                        
                        // 解析歌曲ID列表
                        if (playlistJson.has("trackIds")) {
                            // Only replies that carry "trackIds" get any songs. Without that
                            // member, the playlist has no track IDs and the player's load below
                            // decides what to do with it.
                            JsonArray trackIdsArray = playlistJson.getAsJsonArray("trackIds");
                            for (JsonElement trackIdElement : trackIdsArray) {
                                // Entries that are not objects, or that lack an "id", are skipped
                                // one by one, while the rest are still added in reply order.
                                if (trackIdElement.isJsonObject() && trackIdElement.getAsJsonObject().has("id")) {
                                    cloudPlaylist.addTrackId(trackIdElement.getAsJsonObject().get("id").getAsLong());
                                }
                            }
                        }
                        
                        // 保存到PlaylistManager
                        PlaylistManager.getInstance().addCloudPlaylist(cloudPlaylist);
                        
                        // Caching, messages and auto-play happen only when the player accepts the
                        // playlist. Otherwise a single message reports that it is empty or failed.
                        if (PlaylistPlayerService.getInstance().loadPlaylist(cloudPlaylist)) {
                            // 预缓存所有歌曲的信息
                            CompletableFuture.runAsync(() -> cachePlaylistSongsInfo(cloudPlaylist.getTrackIds()), API_EXECUTOR);
                            
                            // These three lines are sent as soon as the load succeeds, before
                            // playback starts. The playback result comes later from the callback.
                            source.m_288197_(() -> Component.m_237113_("§a歌单加载成功! " + Kaomoji.success()), false);
                            source.m_288197_(() -> Component.m_237113_("§e歌单: §f" + cloudPlaylist.getName()), false);
                            // Shows getTrackCount(), which the code above filled from the reply's
                            // trackCount field.
                            source.m_288197_(() -> Component.m_237113_("§e歌曲数量: §f" + cloudPlaylist.getTrackCount()), false);
                            
                            // 云端歌单加载后，自动播放第一首歌曲
                            Long cloudFirstSongId = PlaylistPlayerService.getInstance().getCurrentSongId();
                            if (cloudFirstSongId != null) {
                                // Playback goes through AudioController.playSongById with a
                                // callback, not the playSongById helper that next and previous
                                // use. Its outcome shows up only in the callback's messages.
                                IWannaMusic.LOGGER.info("【歌单加载】自动播放第一首歌曲 ID={}", cloudFirstSongId);
                                
                                // 直接调用AudioController来播放
                                AudioController.playSongById(cloudFirstSongId, success -> {
                                    // A false result only prints a message. Nothing here moves on
                                    // to the next song or unloads the playlist.
                                    if (success) {
                                        source.m_288197_(() -> Component.m_237113_("§a开始播放! " + Kaomoji.success()), false);
                                        source.m_288197_(() -> Component.m_237113_("§7================"), false);
                                    } else {
                                        source.m_288197_(() -> Component.m_237113_("§c第一首歌曲暂无播放链接 " + Kaomoji.notFound()), false);
                                    }
                                });
                            }
                        } else {
                            // Also reached when the player refuses the playlist after it was
                            // stored in the manager at the step above.
                            source.m_288197_(() -> Component.m_237113_("§c歌单为空或加载失败 " + Kaomoji.error()), false);
                        }
                    } else {
                        // A failed detail request shows the service message and stores nothing.
                        source.m_288197_(() -> Component.m_237113_("§c加载失败: " + response.getMessage() + " " + Kaomoji.error()), false);
                    }
                } catch (Exception e) {
                    // Logged with the stack trace. This includes exceptions from malformed JSON,
                    // and from the player or audio calls made before the callback.
                    IWannaMusic.LOGGER.error("加载歌单失败", e);
                    // The player sees only the exception message, which prints as "null" when the
                    // exception has none.
                    source.m_288197_(() -> Component.m_237113_("§c加载失败: " + e.getMessage() + " " + Kaomoji.error()), false);
                }
            }, API_EXECUTOR);
        } else {
            // 本地歌单
            Playlist playlist = PlaylistManager.getInstance().getLocalPlaylist(target);
            // The local branch runs entirely on the command thread; only the first song's playback
            // result arrives later through the callback.
            if (playlist != null) {
                // Loading replaces the player's current playlist in the same way as the cloud
                // branch, but no song info caching is started for local playlists.
                if (PlaylistPlayerService.getInstance().loadPlaylist(playlist)) {
                    // Unlike the cloud branch, these lines are sent with true, matching the other
                    // local commands in this class.
                    source.m_288197_(() -> Component.m_237113_("§a歌单加载成功! " + Kaomoji.success()), true);
                    source.m_288197_(() -> Component.m_237113_("§e歌单: §f" + playlist.getName()), false);
                    source.m_288197_(() -> Component.m_237113_("§e歌曲数量: §f" + playlist.getTrackCount()), false);
                    
                    // 自动播放歌单中的第一首歌曲
                    Long firstSongId = PlaylistPlayerService.getInstance().getCurrentSongId();
                    // Same auto-play rule as for cloud playlists: when the player reports no
                    // current song, no playback is tried.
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
                    // Reached when the player refuses the local playlist; the text of the message
                    // calls it empty.
                    source.m_288197_(() -> Component.m_237113_("§c歌单为空 " + Kaomoji.error()), true);
                }
            } else {
                // A name that does not match any local playlist ends here. A number too large for
                // a long is also looked up as a name and usually ends here as well.
                source.m_288197_(() -> Component.m_237113_("§c未找到歌单: " + target + " " + Kaomoji.notFound()), true);
            }
        }
        // Returns 1 on every path, including not found and the cloud branch, whose outcome is not
        // known yet at this point.
        return 1;
    }
    
    /**
     * 播放当前歌单命令
     */
    private static int playCurrentPlaylist(CommandContext<CommandSourceStack> context) {
        // Plays whatever song the player's current position points at, without moving the
        // position.
        CommandSourceStack source = context.getSource();
        
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();
        // Without a loaded playlist there is no position to play from.
        if (player.getCurrentPlaylist() == null) {
            source.m_288197_(() -> Component.m_237113_("§c请先加载歌单 " + Kaomoji.error()), true);
            return 0;
        }
        
        // A loaded playlist can still have no current song, for example when it has no track IDs.
        Long songId = player.getCurrentSongId();
        if (songId == null) {
            source.m_288197_(() -> Component.m_237113_("§c播放列表为空 " + Kaomoji.error()), true);
            return 0;
        }
        
        // The command result is whatever the shared playSongById helper returns, so its failures
        // count as this command's failures.
        return playSongById(source, songId);
    }
    
    /**
     * 播放歌单中的下一首
     */
    static int playNextInPlaylist(CommandContext<CommandSourceStack> context) {
        // The checks below run in a fixed order: no playlist, no next song, then audio still
        // loading. The first one that fails decides the message and returns 0.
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
            // Refused while the audio player is still loading the previous request, so quick
            // repeated presses do not advance the position several times.
            source.m_288197_(() -> Component.m_237113_("§c正在加载中，请稍后再试 " + Kaomoji.loading()), true);
            return 0;
        }
        
        // The move happens only after all three checks pass, so a refused command leaves the
        // position where it was.
        player.moveToNext();
        Long nextSongId = player.getCurrentSongId();
        if (nextSongId != null) {
            // Position and total are read after the move, so the numbers describe the song that is
            // about to play.
            source.m_288197_(() -> Component.m_237113_("§7正在播放下一首 (" + 
                    player.getCurrentPosition() + "/" + player.getTotalSongs() + ")"), false);
            // Returns the helper's result, so a song that fails to start makes the command return
            // 0 even though the position has already moved.
            return playSongById(source, nextSongId);
        }
        
        // Reached only if the move gave no song ID; the position has already advanced.
        return 0;
    }
    
    /**
     * 播放歌单中的上一首
     */
    static int playPrevInPlaylist(CommandContext<CommandSourceStack> context) {
        // Mirrors playNextInPlaylist with the same order of checks, moving backwards instead.
        CommandSourceStack source = context.getSource();
        
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();
        if (player.getCurrentPlaylist() == null) {
            source.m_288197_(() -> Component.m_237113_("§c请先加载歌单 " + Kaomoji.error()), true);
            return 0;
        }
        
        // Checked before the loading test, so at the first song the reply is "no previous song"
        // even while audio is loading.
        if (!player.hasPrevious()) {
            source.m_288197_(() -> Component.m_237113_("§c没有上一首歌曲 " + Kaomoji.error()), true);
            return 0;
        }
        
        // 检查是否正在加载中
        if (celia.adwadg.iwm.audio.AudioPlayer.getInstance().isLoading()) {
            source.m_288197_(() -> Component.m_237113_("§c正在加载中，请稍后再试 " + Kaomoji.loading()), true);
            return 0;
        }
        
        // As with next, the position changes only after every check has passed.
        player.moveToPrevious();
        Long prevSongId = player.getCurrentSongId();
        if (prevSongId != null) {
            source.m_288197_(() -> Component.m_237113_("§7正在播放上一首 (" + 
                    player.getCurrentPosition() + "/" + player.getTotalSongs() + ")"), false);
            // Returns the helper's result, which is the command result for a successful move.
            return playSongById(source, prevSongId);
        }
        
        // Reached only when moving back gives no song ID. The position has already changed by
        // then.
        return 0;
    }
    
    /**
     * 添加歌曲到本地歌单命令
     */
    static int addSongToPlaylist(CommandContext<CommandSourceStack> context) {
        // Both arguments are strings. The song ID is parsed here rather than by the command
        // grammar, so bad input reaches this handler.
        String playlistName = StringArgumentType.getString(context, "name");
        String songId = StringArgumentType.getString(context, "songId");
        CommandSourceStack source = context.getSource();
        
        // Only a non-numeric or out-of-range ID returns 0. A rejection by the manager still
        // returns 1.
        long songIdLong;
        try {
            // Long.parseLong accepts a leading sign, so input such as "-5" parses and is handed to
            // the manager as it is.
            songIdLong = Long.parseLong(songId);
        } catch (NumberFormatException e) {
            source.m_288197_(() -> Component.m_237113_("§c无效的歌曲ID " + Kaomoji.error()), true);
            return 0;
        }
        
        // The manager's single boolean covers both a missing playlist and a song that is already
        // there; the message names both cases because this code cannot tell them apart.
        if (PlaylistManager.getInstance().addSongToLocalPlaylist(playlistName, songIdLong)) {
            source.m_288197_(() -> Component.m_237113_("§a歌曲已添加到歌单: " + playlistName + " " + Kaomoji.success()), true);
        } else {
            source.m_288197_(() -> Component.m_237113_("§c添加失败，歌单不存在或歌曲已存在 " + Kaomoji.error()), true);
        }
        // Returns 1 after either manager answer; only a failed parse returns 0.
        return 1;
    }
    
    /**
     * 从本地歌单移除歌曲命令
     */
    static int removeSongFromPlaylist(CommandContext<CommandSourceStack> context) {
        // Same argument names as for adding, so the two commands take their input in the same way.
        String playlistName = StringArgumentType.getString(context, "name");
        String songId = StringArgumentType.getString(context, "songId");
        CommandSourceStack source = context.getSource();
        
        // Same rule as for adding: a parse failure returns 0 and the manager is never called.
        long songIdLong;
        try {
            // The same sign rule applies: a signed number parses and is passed on.
            songIdLong = Long.parseLong(songId);
        } catch (NumberFormatException e) {
            source.m_288197_(() -> Component.m_237113_("§c无效的歌曲ID " + Kaomoji.error()), true);
            return 0;
        }
        
        // As with adding, one boolean covers a missing playlist and a song that is not in it.
        if (PlaylistManager.getInstance().removeSongFromLocalPlaylist(playlistName, songIdLong)) {
            source.m_288197_(() -> Component.m_237113_("§a歌曲已从歌单移除: " + playlistName + " " + Kaomoji.success()), true);
        } else {
            source.m_288197_(() -> Component.m_237113_("§c移除失败，歌单不存在或歌曲不在歌单中 " + Kaomoji.error()), true);
        }
        // Returns 1 after either manager answer.
        return 1;
    }
    
    /**
     * 缓存歌单歌曲信息
     */
    private static void cachePlaylistSongsInfo(List<Long> songIds) {
        // Empty or null input returns before anything is logged, and the expired-cache cleanup at
        // the end is skipped too.
        if (songIds == null || songIds.isEmpty()) {
            return;
        }
        
        // This runs on its own API_EXECUTOR task that loadPlaylist queued, so these log lines can
        // interleave with the load's messages.
        IWannaMusic.LOGGER.info("【歌单缓存】开始缓存 {} 首歌曲信息", songIds.size());
        
        // 批量获取歌曲详情，一次请求多个歌曲ID
        int batchSize = 20;  // 每次请求20首歌
        // With batchSize 20 and 45 IDs the batches are 0–19, 20–39 and 40–44, so three requests in
        // all.
        for (int i = 0; i < songIds.size(); i += batchSize) {
            // Math.min keeps the last batch inside the list. For 45 IDs the last pass uses end =
            // min(60, 45) = 45.
            int end = Math.min(i + batchSize, songIds.size());
            // subList is a view on the caller's list, so the batches read that list directly.
            List<Long> batch = songIds.subList(i, end);
            
            try {
                // 使用专门的API方法获取歌曲详情
                StringBuilder idsBuilder = new StringBuilder();
                // IDs are joined with commas into one request, for example "1,2,3".
                for (Long id : batch) {
                    // A comma is added only before the second and later IDs, so the string never
                    // starts or ends with one.
                    if (idsBuilder.length() > 0) {
                        idsBuilder.append(",");
                    }
                    idsBuilder.append(id);
                }
                
                // The batches run one after another on this task. A list of 200 IDs makes 10
                // requests in a row.
                NeteaseMusicApi.ApiResponse response = MusicService.getSongDetail(idsBuilder.toString());
                
                // An unsuccessful or empty response is skipped without a log line; the next batch
                // still runs.
                if (response.isSuccess() && response.getData() != null) {
                    // 解析返回的歌曲列表
                    List<SearchResultCache.SongResult> songs = parseSearchResults(response.getData());
                    
                    // 存入缓存
                    for (SearchResultCache.SongResult song : songs) {
                        // Each parsed song is written to the shared song info cache by ID, and the
                        // duration is narrowed to int for it. Status reads names from this cache
                        // later.
                        PlaylistPlayerService.setSongInfoCache(song.id, song.name, song.artist, (int) song.duration);
                    }
                    
                    // Logs how many songs the reply parsed into, which can be fewer than the batch
                    // size when the service returns fewer details.
                    IWannaMusic.LOGGER.info("【歌单缓存】已缓存 {} 首歌曲信息", songs.size());
                }
            } catch (Exception e) {
                // The catch sits inside the loop, so one failed batch only logs a warning with its
                // message and the remaining batches still run.
                IWannaMusic.LOGGER.warn("【歌单缓存】缓存歌曲信息失败: {}", e.getMessage());
            }
        }
        
        // 清理过期的缓存
        PlaylistPlayerService.clearExpiredCache();
    }
    
    /**
     * 删除本地歌单命令
     */
    static int deletePlaylist(CommandContext<CommandSourceStack> context) {
        // The name is passed to the manager as typed.
        String name = StringArgumentType.getString(context, "name");
        CommandSourceStack source = context.getSource();
        
        // Returns 1 whether or not a playlist of that name existed.
        if (PlaylistManager.getInstance().removeLocalPlaylist(name)) {
            // Only the stored local playlist is removed here. Whether a copy already loaded into
            // the player keeps playing depends on PlaylistPlayerService.
            source.m_288197_(() -> Component.m_237113_("§a歌单已删除: " + name + " " + Kaomoji.success()), true);
        } else {
            source.m_288197_(() -> Component.m_237113_("§c删除失败，歌单不存在 " + Kaomoji.error()), true);
        }
        // Returns 1 even when nothing was deleted.
        return 1;
    }

    // ==================== 播放列表状态命令 ====================

    /**
     * 列出播放列表中的所有歌曲（带分页）
     */
    static int getPlaylistStatus(CommandContext<CommandSourceStack> context) {
        // Paging only reads the player's state; it changes neither the position nor the list.
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        // When no playlist is loaded, this returns 1 with one message, so a status request never
        // counts as a failure.
        Playlist currentPlaylist = player.getCurrentPlaylist();
        if (currentPlaylist == null) {
            source.m_288197_(() -> Component.m_237113_("§7当前没有加载播放列表"), false);
            return 1;
        }

        // The same ID list is used for the count, the page maths and the rows, so all three stay
        // consistent within one call.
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
            // When given, the number is clamped against the real page count further down rather
            // than rejected.
            page = IntegerArgumentType.getInteger(context, "page");
        } catch (IllegalArgumentException e) {
            // 没有提供页码，使用默认值1
        }

        // Fixed at 30 rows. Changing it changes the page count and the slice below in the same
        // way.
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
        // The name, size and play order are read fresh from the player each time, so they reflect
        // any shuffle or order change made earlier.
        source.m_288197_(() -> Component.m_237113_("§e歌单名称: §f" + currentPlaylist.getName()), false);
        source.m_288197_(() -> Component.m_237113_("§e歌曲数量: §f" + trackIds.size()), false);
        // Shows the player's own name for the current order, which the order setters change.
        source.m_288197_(() -> Component.m_237113_("§e播放顺序: §f" + player.getPlayOrderName()), false);
        source.m_288197_(() -> Component.m_237113_("§7----------------"), false);

        // 显示当前播放信息
        Long currentSongId = player.getCurrentSongId();
        // The position comes from the player and is printed as is against the list size, so its
        // base is whatever getCurrentPosition uses.
        int currentIndex = player.getCurrentPosition();
        // The header is sent even when there is no current song ID; in that case no song line
        // follows it.
        source.m_288197_(() -> Component.m_237113_("§e当前播放 (" + currentIndex + "/" + trackIds.size() + "):"), false);

        if (currentSongId != null) {
            // 尝试从SearchResultCache或PlaylistPlayerService获取详细信息
            SearchResultCache.SongResult currentSong = SearchResultCache.getInstance().getCurrentPlayingSong();
            // The cached now-playing entry is used only when its id matches the current song. A
            // stale entry from an earlier search is then not shown as the current track.
            if (currentSong != null && currentSong.id == currentSongId) {
                // Name and artist come from the search cache entry, which is only used after the
                // ID check above.
                source.m_288197_(() -> Component.m_237113_("§f♪ " + currentSong.name + " - " + currentSong.artist), false);
            } else {
                // 尝试从歌曲信息缓存获取
                PlaylistPlayerService.SongInfoCache cached = PlaylistPlayerService.getSongInfoCache(currentSongId);
                // Falls back to the song info cache, and then to the bare id when neither source
                // knows the track.
                if (cached != null) {
                    // Taken from the cache that the cloud load fills. Local playlists show names
                    // here only if an earlier cloud load or another writer cached those IDs.
                    source.m_288197_(() -> Component.m_237113_("§f♪ " + cached.songName + " - " + cached.artists), false);
                } else {
                    // Last fallback: only the numeric ID is shown when neither cache knows the
                    // song.
                    source.m_288197_(() -> Component.m_237113_("§f♪ ID: " + currentSongId), false);
                }
            }
        }

        // Separates the current-song block from the page listing.
        source.m_288197_(() -> Component.m_237113_("§7----------------"), false);

        // 显示当前页歌曲列表
        int displayPage = page;
        // Shows the clamped page. For example, asking for page 9 of a 3-page list prints 3/3.
        source.m_288197_(() -> Component.m_237113_("§e播放列表 (第 " + displayPage + "/" + totalPages + " 页):"), false);

        // Turns the 1-based page into a slice of the list. For example, page 3 of 65 tracks gives
        // startIndex 60 and endIndex min(90, 65) = 65.
        int startIndex = (page - 1) * songsPerPage;
        // endIndex can be smaller than startIndex + 30 only on the last page, as in the 65-track
        // example.
        int endIndex = Math.min(startIndex + songsPerPage, trackIds.size());

        // Rows are printed in list order, so after a shuffle the page shows the shuffled order.
        for (int i = startIndex; i < endIndex; i++) {
            // IDs are read by index from the same list that was sliced, so each row's number
            // matches the song's place in the list.
            Long trackId = trackIds.get(i);
            // List positions are 0-based, but the numbers shown to the player start at 1.
            int displayIndex = i + 1;

            // 尝试获取歌曲信息
            String songName = "ID: " + trackId;
            // The artist stays empty when the song is not cached, and the row then shows only the
            // ID without a trailing dash.
            String artist = "";
            // Only the song info cache is used for rows. The search cache consulted above for the
            // current song is not used here.
            PlaylistPlayerService.SongInfoCache cached = PlaylistPlayerService.getSongInfoCache(trackId);
            // A cached entry replaces both the placeholder name and the empty artist together.
            if (cached != null) {
                songName = cached.songName;
                artist = cached.artists;
            }

            // 标记当前播放的歌曲
            String prefix = trackId.equals(currentSongId) ? "§a▶ " : "§f  ";
            // Matching is by ID, so when the same ID appears twice in the list, both rows are
            // marked as playing.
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
            // Each row is its own chat line, so a full page adds 30 lines.
            source.m_288197_(() -> songMsg, false);
        }

        // 显示分页导航
        if (totalPages > 1) {
            // Navigation appears only when there is more than one page; a single page ends with
            // the closing line.
            source.m_288197_(() -> Component.m_237113_("§7----------------"), false);

            // No previous link on the first page. The link suggests the status command with the
            // lower page number.
            if (page > 1) {
                // Also a final copy, so the click-event lambda below can capture it.
                int prevPageNum = page - 1;
                // Like the rows, the link only fills the chat box; the player has to send the
                // command to change page.
                Component prevPage = Component.m_237113_("§e[上一页]")
                    .m_130938_(style ->
                        style.m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                            "/iwm playlist status " + prevPageNum))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("§a点击自动填写上一页命令")))
                    );
                // Sent as a separate line from the page counter and the next link, so the
                // navigation takes up to three lines.
                source.m_288197_(() -> prevPage, false);
            }

            // A final copy for the message supplier, for the same capture reason as above.
            int currentPageNum = page;
            // The counter is shown between the two links on every multi-page listing, even on the
            // first and last page.
            source.m_288197_(() -> Component.m_237113_("§7  " + currentPageNum + "/" + totalPages + "  "), false);

            // No next link on the last page. Together with the check above, a middle page shows
            // both links.
            if (page < totalPages) {
                // A final copy that the next link's click lambda captures.
                int nextPageNum = page + 1;
                // Built the same way as the previous link, only with the higher page number.
                Component nextPage = Component.m_237113_("§e[下一页]")
                    .m_130938_(style ->
                        style.m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                            "/iwm playlist status " + nextPageNum))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("§a点击自动填写下一页命令")))
                    );
                // The last navigation line, sent before the closing line.
                source.m_288197_(() -> nextPage, false);
            }
        }

        // The closing line is sent on every path that gets past the two early returns.
        source.m_288197_(() -> Component.m_237113_("§6================"), false);
        // Returns 1 whatever page was asked for, since out-of-range pages are clamped rather than
        // refused.
        return 1;
    }

    /**
     * 获取当前播放顺序
     */
    static int getPlaylistOrder(CommandContext<CommandSourceStack> context) {
        // Reads the order even when no playlist is loaded, because play order is kept on the
        // player itself.
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        // The current order is sent with true, like the setters, while the list of available
        // orders below is sent with false.
        source.m_288197_(() -> Component.m_237113_("§e当前播放顺序: §f" + player.getPlayOrderName() + " " + Kaomoji.success()), true);
        source.m_288197_(() -> Component.m_237113_("§7可用顺序: §f顺序/随机/单曲循环/列表循环"), false);
        return 1;
    }

    /**
     * 设置播放顺序为顺序播放
     */
    static int setPlaylistOrderSequential(CommandContext<CommandSourceStack> context) {
        // The four order setters differ only in the constant, the saved string and the message.
        // The player instance is fetched fresh each time.
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        // The running player is updated first, then the config is saved. The choice takes effect
        // now and is also kept as the default.
        player.setPlayOrder(PlaylistPlayerService.PlayOrder.SEQUENTIAL);
        // The saved string is the name of the PlayOrder constant set just above. Keep the two in
        // step when adding or renaming orders. The same applies to the other order setters.
        ModConfig.DEFAULT_PLAY_ORDER.set("SEQUENTIAL");
        // The value is saved right after it is set, so the new default reaches disk as part of the
        // same command.
        ModConfig.DEFAULT_PLAY_ORDER.save();

        // The confirmation is sent only after both the player and the config have been updated.
        source.m_288197_(() -> Component.m_237113_("§a播放顺序已设置为: 顺序播放 " + Kaomoji.success()), true);
        return 1;
    }

    /**
     * 设置播放顺序为随机播放
     */
    static int setPlaylistOrderShuffle(CommandContext<CommandSourceStack> context) {
        // Same steps as the sequential setter, with the shuffle order.
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        // This sets the order only. It does not reorder the current list the way the shuffle
        // command does.
        player.setPlayOrder(PlaylistPlayerService.PlayOrder.SHUFFLE);
        ModConfig.DEFAULT_PLAY_ORDER.set("SHUFFLE");
        // The config is saved after every change, so switching orders repeatedly writes it each
        // time.
        ModConfig.DEFAULT_PLAY_ORDER.save();

        source.m_288197_(() -> Component.m_237113_("§a播放顺序已设置为: 随机播放 " + Kaomoji.success()), true);
        return 1;
    }

    /**
     * 设置播放顺序为单曲循环
     */
    static int setPlaylistOrderRepeatOne(CommandContext<CommandSourceStack> context) {
        // Same steps with the repeat-one order.
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        // Changed on the player at once; what repeat-one does at the end of a song is decided by
        // PlaylistPlayerService.
        player.setPlayOrder(PlaylistPlayerService.PlayOrder.REPEAT_ONE);
        ModConfig.DEFAULT_PLAY_ORDER.set("REPEAT_ONE");
        ModConfig.DEFAULT_PLAY_ORDER.save();

        source.m_288197_(() -> Component.m_237113_("§a播放顺序已设置为: 单曲循环 " + Kaomoji.success()), true);
        return 1;
    }

    /**
     * 设置播放顺序为列表循环
     */
    static int setPlaylistOrderRepeatAll(CommandContext<CommandSourceStack> context) {
        // Same steps with the repeat-all order.
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        // Applied to the running player first, as in the other setters.
        player.setPlayOrder(PlaylistPlayerService.PlayOrder.REPEAT_ALL);
        ModConfig.DEFAULT_PLAY_ORDER.set("REPEAT_ALL");
        // Saved immediately, so this order becomes the stored default.
        ModConfig.DEFAULT_PLAY_ORDER.save();

        source.m_288197_(() -> Component.m_237113_("§a播放顺序已设置为: 列表循环 " + Kaomoji.success()), true);
        return 1;
    }

    /**
     * 清空播放列表
     */
    static int clearPlaylist(CommandContext<CommandSourceStack> context) {
        // Clearing runs even when no playlist is loaded. There is no check before it, and the
        // command returns 1.
        CommandSourceStack source = context.getSource();
        PlaylistPlayerService player = PlaylistPlayerService.getInstance();

        // 停止当前播放
        AudioController.getInstance().stop();
        // Runs after audio has been stopped, so the player's list is emptied once nothing is
        // playing from it.
        player.clear();

        // 清空搜索结果缓存
        SearchResultCache.getInstance().clear();

        // One message covers all three steps. None of them reports a result here, so the message
        // is sent whatever they did.
        source.m_288197_(() -> Component.m_237113_("§a播放列表已清空 " + Kaomoji.stop()), true);
        return 1;
    }

    /**
     * 打乱播放列表
     */
    static int shufflePlaylist(CommandContext<CommandSourceStack> context) {
        // Unlike the shuffle play order, this reorders the loaded list once, in place.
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
            // getTotalSongs() is checked rather than the playlist's ID list, so the check follows
            // the player's own count.
            source.m_288197_(() -> Component.m_237113_("§c播放列表歌曲太少，无需打乱 " + Kaomoji.error()), true);
            return 0;
        }

        // The shuffle itself, and how it treats the current position, is left to
        // PlaylistPlayerService.
        player.shuffle();

        source.m_288197_(() -> Component.m_237113_("§a播放列表已随机打乱 " + Kaomoji.success()), true);
        // Position and total are read after the shuffle, so they show where the current song ended
        // up in the new order.
        source.m_288197_(() -> Component.m_237113_("§7当前播放: §f" + player.getCurrentPosition() + "/" + player.getTotalSongs()), false);

        // Returns 1 only on this path; both refusals above return 0.
        return 1;
    }
}
