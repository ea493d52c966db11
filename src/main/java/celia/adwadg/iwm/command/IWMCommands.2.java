package celia.adwadg.iwm.command;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.api.MusicService;
import celia.adwadg.iwm.api.NeteaseMusicApi;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import tool.google.gson.gson.JsonArray;
import tool.google.gson.gson.JsonElement;
import tool.google.gson.gson.JsonObject;

/**
 * IWM 客户端命令
 */
public class IWMCommands {
    
    // 创建线程池用于执行异步 HTTP 请求
    private static final Executor API_EXECUTOR = 
        Executors.newCachedThreadPool(r -> {
            // All pool threads share this one name, so log lines cannot tell two requests apart by
            // thread name.
            Thread thread = new Thread(r, "IWM-API-Request");
            // Daemon threads let the JVM exit while requests are still pending. The cached pool
            // starts threads on demand and reuses idle ones, so concurrent commands never queue
            // behind one another.
            thread.setDaemon(true);  // 设置为守护线程，避免阻塞关闭
            return thread;
        });
    
    /**
     * 注册 IWM 客户端命令
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Registers two roots, "iwm" and "iwmdebug". Brigadier rejects a volume outside 1..100 or
        // a page below 1 before any handler runs, so the handlers never see those values.
        IWannaMusic.LOGGER.info("注册 I Wanna Music 客户端命令");
        
        // 注册命令节点
        dispatcher.register(
            Commands.m_82127_("iwm")
                // 基础命令
                .then(Commands.m_82127_("help")
                    .executes(IWMCommands::help)
                    .then(Commands.m_82129_("command", StringArgumentType.string())
                        .suggests((ctx, builder) -> {
                            // Suggestions are only hints for helpDetail's argument and do not
                            // limit what can be typed. Keep this list in step with the subcommands
                            // registered under "iwm".
                            builder.suggest("search");
                            builder.suggest("play");
                            builder.suggest("playbyname");
                            builder.suggest("volume");
                            builder.suggest("pause");
                            builder.suggest("resume");
                            builder.suggest("stop");
                            builder.suggest("next");
                            builder.suggest("prev");
                            builder.suggest("status");
                            builder.suggest("bossbar");
                            builder.suggest("lyric");
                            builder.suggest("playlist");
                            builder.suggest("cache");
                            builder.suggest("login");
                            builder.suggest("logout");
                            builder.suggest("user");
                            return builder.buildFuture();
                        })
                        .executes(IWMCommands::helpDetail)))
                .then(Commands.m_82127_("search")
                    .then(Commands.m_82129_("keywords", StringArgumentType.greedyString())
                        .executes(IWMCommands::searchSongs)))
                .then(Commands.m_82127_("play")
                    .then(Commands.m_82129_("target", StringArgumentType.string())
                        .executes(IWMCommands::playSong)))
                .then(Commands.m_82127_("playbyname")
                    .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                        .executes(IWMCommands::playSongByName)))
                .then(Commands.m_82127_("volume")
                    .then(Commands.m_82129_("value", IntegerArgumentType.integer(1, 100))
                        .executes(IWMCommands::setVolume)))
                .then(Commands.m_82127_("pause")
                    .executes(IWMCommands::pause))
                .then(Commands.m_82127_("resume")
                    .executes(IWMCommands::resume))
                .then(Commands.m_82127_("stop")
                    .executes(IWMCommands::stop))
                .then(Commands.m_82127_("next")
                    .executes(IWMCommands::playNextInPlaylist))
                .then(Commands.m_82127_("prev")
                    .executes(IWMCommands::playPrevInPlaylist))
                .then(Commands.m_82127_("status")
                    .executes(IWMCommands::status))
                .then(Commands.m_82127_("bossbar")
                    .then(Commands.m_82127_("true")
                        .executes(IWMCommands::enableBossBar))
                    .then(Commands.m_82127_("false")
                        .executes(IWMCommands::disableBossBar)))
                .then(Commands.m_82127_("lyric")
                    .then(Commands.m_82127_("chat")
                        .executes(IWMCommands::setLyricChat))
                    .then(Commands.m_82127_("actionbar")
                        .executes(IWMCommands::setLyricActionBar))
                    .then(Commands.m_82127_("off")
                        .executes(IWMCommands::setLyricOff))
                    .then(Commands.m_82127_("translate")
                        .then(Commands.m_82127_("true")
                            .executes(IWMCommands::setLyricTranslateOn))
                        .then(Commands.m_82127_("false")
                            .executes(IWMCommands::setLyricTranslateOff))))
                
                // ========== 歌单命令 ==========
                .then(Commands.m_82127_("playlist")
                    .then(Commands.m_82127_("search")
                        .then(Commands.m_82129_("keywords", StringArgumentType.greedyString())
                            .executes(IWMCommands::searchPlaylists)))
                    .then(Commands.m_82127_("hot")
                        .executes(IWMCommands::getHotPlaylists))
                    .then(Commands.m_82127_("create")
                        .then(Commands.m_82129_("name", StringArgumentType.string())
                            .executes(IWMCommands::createLocalPlaylist)))
                    .then(Commands.m_82127_("list")
                        .executes(IWMCommands::listPlaylists))
                    .then(Commands.m_82127_("load")
                        .then(Commands.m_82129_("target", StringArgumentType.string())
                            .executes(IWMCommands::loadPlaylist)))
                    .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("name", StringArgumentType.string())
                            .then(Commands.m_82129_("songId", StringArgumentType.string())
                                .executes(IWMCommands::addSongToPlaylist))))
                    .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("name", StringArgumentType.string())
                            .then(Commands.m_82129_("songId", StringArgumentType.string())
                                .executes(IWMCommands::removeSongFromPlaylist))))
                    .then(Commands.m_82127_("delete")
                        .then(Commands.m_82129_("name", StringArgumentType.string())
                            .executes(IWMCommands::deletePlaylist)))
                    .then(Commands.m_82127_("status")
                        .executes(IWMCommands::getPlaylistStatus)
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                            .executes(IWMCommands::getPlaylistStatus)))
                    .then(Commands.m_82127_("order")
                        .executes(IWMCommands::getPlaylistOrder)
                        .then(Commands.m_82127_("sequential")
                            .executes(IWMCommands::setPlaylistOrderSequential))
                        .then(Commands.m_82127_("shuffle")
                            .executes(IWMCommands::setPlaylistOrderShuffle))
                        .then(Commands.m_82127_("repeat-one")
                            .executes(IWMCommands::setPlaylistOrderRepeatOne))
                        .then(Commands.m_82127_("repeat-all")
                            .executes(IWMCommands::setPlaylistOrderRepeatAll)))
                    .then(Commands.m_82127_("clear")
                        .executes(IWMCommands::clearPlaylist))
                    .then(Commands.m_82127_("shuffle")
                        .executes(IWMCommands::shufflePlaylist)))
                
                // ========== 音频缓存命令 ==========
                .then(Commands.m_82127_("cache")
                    .then(Commands.m_82127_("on")
                        .executes(IWMCommands::enableAudioCache))
                    .then(Commands.m_82127_("off")
                        .executes(IWMCommands::disableAudioCache))
                    .then(Commands.m_82127_("status")
                        .executes(IWMCommands::getAudioCacheStatus))
                    .then(Commands.m_82127_("clear")
                        .executes(IWMCommands::clearAudioCache)))
                
                // ========== 用户命令 ==========
                .then(Commands.m_82127_("login")
                    .executes(IWMCommands::login))
                .then(Commands.m_82127_("logout")
                    .executes(IWMCommands::logout))
                .then(Commands.m_82127_("user")
                    .then(Commands.m_82127_("status")
                        .executes(IWMCommands::getUserStatus))
                    .then(Commands.m_82127_("playlist")
                        .executes(IWMCommands::getUserPlaylists)
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                            .executes(IWMCommands::getUserPlaylists)))
                    .then(Commands.m_82127_("recommend")
                        .executes(IWMCommands::getRecommendPlaylists)))
        );
        
        // 注册调试命令
        dispatcher.register(
            Commands.m_82127_("iwmdebug")
                .then(Commands.m_82127_("testapi")
                    .then(Commands.m_82129_("type", StringArgumentType.string())
                        .suggests((ctx, builder) -> {
                            // These are only suggestions, and any string is accepted. Keep them in
                            // step with the switch cases in testApi, since anything else falls to
                            // the default branch.
                            builder.suggest("search");
                            builder.suggest("songurl");
                            builder.suggest("playlist");
                            return builder.buildFuture();
                        })
                        .then(Commands.m_82129_("params", StringArgumentType.greedyString())
                            .executes(IWMCommands::testApi))))
                .then(Commands.m_82127_("play")
                    .then(Commands.m_82129_("url", StringArgumentType.greedyString())
                        .executes(IWMCommands::playOnline)))
                .then(Commands.m_82127_("playlocal")
                    .then(Commands.m_82129_("path", StringArgumentType.greedyString())
                        .executes(IWMCommands::playLocal)))
        );
    }
    
    /**
     * 测试 API（异步执行，避免阻塞游戏）
     */
    private static int testApi(CommandContext<CommandSourceStack> context) {
        // Reads the arguments and source on the calling thread, before the task is handed off. The
        // lambda below only uses these captured values, never the context.
        String type = StringArgumentType.getString(context, "type");
        String params = StringArgumentType.getString(context, "params");
        // Every reply in the task is sent through this captured source from an IWM-API-Request
        // thread, not from the thread that ran the command.
        CommandSourceStack source = context.getSource();
        
        // 使用 CompletableFuture 异步执行 HTTP 请求，避免阻塞主线程
        CompletableFuture.runAsync(() -> {
            try {
                // Matching ignores case, but the default branch echoes the type exactly as typed.
                switch (type.toLowerCase()) {
                    case "search":
                        source.m_288197_(() -> Component.m_237113_("§6===== 搜索结果 ====="), false);
                        source.m_288197_(() -> Component.m_237113_("§e搜索关键词: §f" + params), false);
                        source.m_288197_(() -> Component.m_237113_("§7正在请求..."), false);
                        
                        // Asks for 10 results, which matches the display cap of 10 in
                        // displaySearchResults.
                        NeteaseMusicApi.ApiResponse searchResponse = MusicService.searchSong(params, 10);
                        
                        if (searchResponse.isSuccess()) {
                            source.m_288197_(() -> Component.m_237113_("§a搜索成功!"), false);
                            if (searchResponse.getData() != null) {
                                String dataStr = searchResponse.getData().toString();
                                displaySearchResults(source, dataStr);
                            }
                        } else {
                            source.m_288197_(() -> Component.m_237113_("§c搜索失败: " + searchResponse.getMessage()), false);
                        }
                        source.m_288197_(() -> Component.m_237113_("§6==================="), false);
                        break;
                        
                    case "songurl":
                        source.m_288197_(() -> Component.m_237113_("§6===== 歌曲 URL ====="), false);
                        source.m_288197_(() -> Component.m_237113_("§e歌曲 ID: §f" + params), false);
                        source.m_288197_(() -> Component.m_237113_("§7正在请求..."), false);
                        
                        NeteaseMusicApi.ApiResponse urlResponse = MusicService.getSongUrl(params, 320000);
                        
                        if (urlResponse.isSuccess()) {
                            source.m_288197_(() -> Component.m_237113_("§a获取成功!"), false);
                            if (urlResponse.getData() != null) {
                                displaySongUrl(source, urlResponse.getData().toString());
                            }
                        } else {
                            source.m_288197_(() -> Component.m_237113_("§c获取失败: " + urlResponse.getMessage()), false);
                        }
                        source.m_288197_(() -> Component.m_237113_("§6==================="), false);
                        break;
                        
                    case "playlist":
                        source.m_288197_(() -> Component.m_237113_("§6===== 歌单详情 ====="), false);
                        source.m_288197_(() -> Component.m_237113_("§e歌单 ID: §f" + params), false);
                        source.m_288197_(() -> Component.m_237113_("§7正在请求..."), false);
                        
                        NeteaseMusicApi.ApiResponse playlistResponse = MusicService.getPlaylistDetail(params);
                        
                        if (playlistResponse.isSuccess()) {
                            source.m_288197_(() -> Component.m_237113_("§a获取成功!"), false);
                            if (playlistResponse.getData() != null) {
                                displayPlaylistInfo(source, playlistResponse.getData().toString());
                            }
                        } else {
                            source.m_288197_(() -> Component.m_237113_("§c获取失败: " + playlistResponse.getMessage()), false);
                        }
                        source.m_288197_(() -> Component.m_237113_("§6==================="), false);
                        break;
                        
                    default:
                        source.m_288197_(() -> Component.m_237113_("§c未知的测试类型: §f" + type), false);
                        source.m_288197_(() -> Component.m_237113_("§e可用类型: §fsearch, songurl, playlist"), false);
                        break;
                }
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("API 测试失败", e);
                source.m_288197_(() -> Component.m_237113_("§cAPI 测试出错: §f" + e.getMessage()), false);
                source.m_288197_(() -> Component.m_237113_("§7错误详情: §8" + e.getClass().getSimpleName()), false);
            }
        }, API_EXECUTOR);
        
        // Returns 1 as soon as the task is queued, so Brigadier reports success even if the
        // request later fails. The outcome reaches the player only through the messages.
        return 1; // 立即返回，不阻塞游戏
    }
    
    /**
     * 显示搜索结果
     */
    private static void displaySearchResults(CommandSourceStack source, String data) {
        // Scans the raw JSON text by string splitting rather than parsing it. Any exception while
        // scanning falls back to a raw preview of the data.
        try {
            // 简单解析 JSON 字符串
            if (data.contains("\"songs\"")) {
                source.m_288197_(() -> Component.m_237113_("§e找到歌曲:"), false);
                
                // 提取前几首歌曲
                String[] parts = data.split("\\{\"id\":");
                // The text before the first song marker lands in parts[0], so the entries are
                // parts[1..]. For example, 3 songs give 4 parts, so count is 3. 25 songs give 26
                // parts, so the display stops at 10.
                int count = Math.min(parts.length - 1, 10);  // 最多显示 10 首
                
                // Both bounds are checked, so the loop stops at the display cap or at the last
                // fragment, whichever comes first.
                for (int i = 1; i <= count && i < parts.length; i++) {
                    String songPart = parts[i];
                    
                    // 提取ID
                    String id = songPart.split(",")[0];
                    
                    // 提取 name（可能在多个位置）
                    String name = extractJsonValue(songPart, "name");
                    String artist = extractJsonValue(songPart, "name", 2);  // 第二个 name 可能是歌手
                    
                    // The lambda below needs effectively final values, so the loop variable and
                    // the fallbacks are copied into fresh locals on every pass.
                    int index = i;
                    String finalName = name != null ? name : "未知";
                    String finalArtist = artist != null ? artist : "未知";
                    String finalId = id != null ? id : "未知";
                    
                    source.m_288197_(() -> Component.m_237113_(
                        String.format("§f%d. §e%s §7- §f%s §7(ID: %s)", index, finalName, finalArtist, finalId)
                    ), false);
                }
                
                source.m_288197_(() -> Component.m_237113_("§7提示: 使用 /iwmdebug testapi songurl <ID> 获取播放链接"), false);
            } else {
                // The raw preview is capped at 200 characters. Math.min keeps substring in range
                // when data is shorter than that.
                source.m_288197_(() -> Component.m_237113_("§e原始数据: " + data.substring(0, Math.min(200, data.length()))), false);
            }
        } catch (Exception e) {
            source.m_288197_(() -> Component.m_237113_("§e无法解析结果: " + data.substring(0, Math.min(200, data.length()))), false);
        }
    }
    
    /**
     * 显示歌曲URL信息
     */
    private static void displaySongUrl(CommandSourceStack source, String data) {
        // Shows the URL, bitrate and size from the raw JSON text. Any exception while extracting
        // or formatting prints the data instead.
        try {
            if (data.contains("\"url\":")) {
                String url = extractJsonValue(data, "url");
                String br = extractJsonValue(data, "br");
                String size = extractJsonValue(data, "size");
                
                // Both a null result and the literal text "null" count as having no playable link.
                if (url != null && !url.equals("null")) {
                    source.m_288197_(() -> Component.m_237113_("§a播放 URL: §f" + url), false);
                    source.m_288197_(() -> Component.m_237113_("§e码率: §f" + br + " kbps"), false);
                    source.m_288197_(() -> Component.m_237113_("§e大小: §f" + 
                        Integer.parseInt(size) / 1024 + " KB"), false);
                    source.m_288197_(() -> Component.m_237113_("§7提示: 使用 /iwmdebug play <URL> 播放"), false);
                } else {
                    source.m_288197_(() -> Component.m_237113_("§c该歌曲暂无播放链接或需要VIP"), false);
                }
            } else {
                source.m_288197_(() -> Component.m_237113_("§e原始数据: " + data), false);
            }
        } catch (Exception e) {
            source.m_288197_(() -> Component.m_237113_("§e无法解析结果: " + data), false);
        }
    }
    
    /**
     * 显示歌单信息
     */
    private static void displayPlaylistInfo(CommandSourceStack source, String data) {
        // Fields that are not found are shown as whatever extractJsonValue returns for them. Only
        // the description is checked and skipped.
        try {
            String name = extractJsonValue(data, "name");
            String trackCount = extractJsonValue(data, "trackCount");
            String playCount = extractJsonValue(data, "playCount");
            String description = extractJsonValue(data, "description");
            
            source.m_288197_(() -> Component.m_237113_("§e歌单名称: §f" + name), false);
            source.m_288197_(() -> Component.m_237113_("§e歌曲数量: §f" + trackCount), false);
            source.m_288197_(() -> Component.m_237113_("§e播放次数: §f" + playCount), false);
            
            if (description != null && !description.equals("null")) {
                source.m_288197_(() -> Component.m_237113_("§e描述: §7" + 
                    description.substring(0, Math.min(100, description.length()))), false);
            }
            
            // 检查是否有 tracks 或 trackIds
            if (data.contains("\"trackIds\"") || data.contains("\"tracks\"")) {
                source.m_288197_(() -> Component.m_237113_("§7提示: 可进一步获取歌曲详情"), false);
            }
        } catch (Exception e) {
            source.m_288197_(() -> Component.m_237113_("§e无法解析结果: " + data.substring(0, Math.min(200, data.length()))), false);
        }
    }
    
    /**
     * 简单提取 JSON 值
     */
    private static String extractJsonValue(String json, String key) {
        // Shorthand for the three-argument form with 1. Every caller here uses that value, except
        // the artist lookup in displaySearchResults, which passes 2.
        return extractJsonValue(json, key, 1);
    }
    
    /**
     * 从 API 响应中提取播放 URL
     * 
     * @param dataElement JSON 响应的 data 字段（应该是 JsonArray 或包含 data 数组的对象）
     * @return 播放 URL，如果失败返回 null
     */
    public static String extractSongUrlFromResponse(JsonElement dataElement) {
        // Accepts either a bare array or an object whose "data" field is an array, and uses only
        // the first element. Every failure path logs and returns null, and the catch below keeps
        // this method from throwing to its caller.
        try {
            if (dataElement == null || dataElement.isJsonNull()) {
                IWannaMusic.LOGGER.warn("歌曲 URL 响应为空");
                return null;
            }
            
            // 处理直接的数组
            JsonArray dataArray = null;
            
            if (dataElement.isJsonArray()) {
                dataArray = dataElement.getAsJsonArray();
            } else if (dataElement.isJsonObject()) {
                // 如果是对象，尝试获取 "data" 字段
                JsonObject dataObj = dataElement.getAsJsonObject();
                // An object without a "data" field, or one whose "data" is not an array, leaves
                // dataArray null and ends in the warning below.
                if (dataObj.has("data")) {
                    JsonElement dataField = dataObj.get("data");
                    if (dataField.isJsonArray()) {
                        dataArray = dataField.getAsJsonArray();
                    }
                }
            }
            
            if (dataArray == null || dataArray.size() == 0) {
                IWannaMusic.LOGGER.warn("未找到歌曲 URL 数组");
                return null;
            }
            
            // 获取第一个歌曲对象
            JsonObject firstSong = dataArray.get(0).getAsJsonObject();
            
            // 获取 url 字段
            if (!firstSong.has("url")) {
                IWannaMusic.LOGGER.warn("歌曲对象中未找到 url 字段");
                return null;
            }
            
            JsonElement urlElement = firstSong.get("url");
            // This checks for an explicit JSON null, since getAsString would throw on it. A url
            // that is an object or array throws instead, is caught below, and also returns null.
            if (urlElement.isJsonNull()) {
                IWannaMusic.LOGGER.warn("歌曲 URL 为 null，可能无法播放");
                return null;
            }
            
            String url = urlElement.getAsString();
            // Logs the full URL at info level on every successful extraction.
            IWannaMusic.LOGGER.info("成功提取歌曲 URL: {}", url);
            return url;
            
        } catch (Exception e) {
            IWannaMusic.LOGGER.error("解析歌曲 URL 失败", e);
            return null;
        }
    }
}
