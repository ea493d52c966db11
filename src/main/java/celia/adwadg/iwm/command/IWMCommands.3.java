package celia.adwadg.iwm.command;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.api.MusicService;
import celia.adwadg.iwm.api.NeteaseMusicApi;
import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.audio.AudioPlayer;
import celia.adwadg.iwm.client.ClientPartyManager;
import celia.adwadg.iwm.network.NetworkHandler;
import celia.adwadg.iwm.network.party.PartyMusicControlPacket;
import celia.adwadg.iwm.network.party.PartyMusicControlRequestPacket;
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

/**
 * IWannaMusic 命令系统入口。
 */
public class IWMCommands {
    
    /**
     * Daemon threads so a pending search request never keeps the JVM alive on exit. The cached
     * pool starts one thread per concurrent request and reuses idle ones.
     */
    private static final Executor API_EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "IWM-API-Request");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Accepts three response shapes: a bare array, {"result":{"songs":[...]}} or {"songs":[...]}.
     * Never returns null. Null, empty or unrecognised data gives an empty list, and any exception
     * outside the per-song loop returns whatever was parsed so far.
     */
    public static List<SearchResultCache.SongResult> parseSearchResults(tool.google.gson.gson.JsonElement dataElement) {
        List<SearchResultCache.SongResult> results = new ArrayList<>();
        
        try {
            if (dataElement == null || dataElement.isJsonNull()) {
                IWannaMusic.LOGGER.warn("data 为空");
                return results;
            }
            
            tool.google.gson.gson.JsonArray songsArray = null;
            
            if (dataElement.isJsonArray()) {
                songsArray = dataElement.getAsJsonArray();
                IWannaMusic.LOGGER.info("检测到直接数组格式，包含 {} 首歌曲", songsArray.size());
            } else if (dataElement.isJsonObject()) {
                tool.google.gson.gson.JsonObject dataObj = dataElement.getAsJsonObject();
                
                // "result" takes precedence over a top-level "songs". If "result" lacks "songs",
                // songsArray stays null and the check below returns empty.
                if (dataObj.has("result")) {
                    tool.google.gson.gson.JsonObject resultObject = dataObj.getAsJsonObject("result");
                    
                    if (resultObject.has("songs")) {
                        songsArray = resultObject.getAsJsonArray("songs");
                        IWannaMusic.LOGGER.info("检测到 result.songs 格式，包含 {} 首歌曲", songsArray.size());
                    }
                } else if (dataObj.has("songs")) {
                    songsArray = dataObj.getAsJsonArray("songs");
                    IWannaMusic.LOGGER.info("检测到直接 songs 格式，包含 {} 首歌曲", songsArray.size());
                } else {
                    IWannaMusic.LOGGER.warn("未找到 songs 数组");
                    return results;
                }
            }
            
            if (songsArray == null || songsArray.size() == 0) {
                IWannaMusic.LOGGER.warn("songs 数组为空");
                return results;
            }
            
            IWannaMusic.LOGGER.info("找到 {} 首歌曲", songsArray.size());

            // At most the first 100 entries are read. Entries that fail to parse still count
            // toward that cap.
            for (int i = 0; i < songsArray.size() && i < 100; i++) {
                try {
                    tool.google.gson.gson.JsonObject song = songsArray.get(i).getAsJsonObject();
                    
                    long id = song.has("id") ? song.get("id").getAsLong() : 0;
                    String name = song.has("name") ? song.get("name").getAsString() : "未知歌曲";
                    // "dt" wins over "duration" when both exist. If neither is present the
                    // duration is 0.
                    long duration = song.has("dt") ? song.get("dt").getAsLong() : (song.has("duration") ? song.get("duration").getAsLong() : 0);
                    
                    String artist = "未知歌手";
                    // "artists" is checked before "ar", and only the first artist's name is kept.
                    if (song.has("artists") && song.get("artists").isJsonArray()) {
                        tool.google.gson.gson.JsonArray artistsArray = song.getAsJsonArray("artists");
                        if (artistsArray.size() > 0) {
                            tool.google.gson.gson.JsonObject firstArtist = artistsArray.get(0).getAsJsonObject();
                            artist = firstArtist.has("name") ? firstArtist.get("name").getAsString() : "未知歌手";
                        }
                    } else if (song.has("ar") && song.get("ar").isJsonArray()) {
                        tool.google.gson.gson.JsonArray arArray = song.getAsJsonArray("ar");
                        if (arArray.size() > 0) {
                            tool.google.gson.gson.JsonObject firstArtist = arArray.get(0).getAsJsonObject();
                            artist = firstArtist.has("name") ? firstArtist.get("name").getAsString() : "未知歌手";
                        }
                    }
                    
                    String album = "未知专辑";
                    if (song.has("album") && song.get("album").isJsonObject()) {
                        tool.google.gson.gson.JsonObject albumObject = song.getAsJsonObject("album");
                        album = albumObject.has("name") ? albumObject.get("name").getAsString() : "未知专辑";
                    } else if (song.has("al") && song.get("al").isJsonObject()) {
                        tool.google.gson.gson.JsonObject alObject = song.getAsJsonObject("al");
                        album = alObject.has("name") ? alObject.get("name").getAsString() : "未知专辑";
                    }
                    
                    // Entries without an "id", or with a non-positive one, are dropped silently.
                    // One bad song never aborts the rest because of the inner catch.
                    if (id > 0 && name != null) {
                        SearchResultCache.SongResult result = new SearchResultCache.SongResult(id, name, artist, album, duration, "");
                        results.add(result);
                        IWannaMusic.LOGGER.info("成功解析歌曲: {} - {} (ID: {})", artist, name, id);
                    }
                } catch (Exception e) {
                    IWannaMusic.LOGGER.error("解析第 {} 首歌曲失败", i, e);
                }
            }
            
            IWannaMusic.LOGGER.info("总共解析了 {} 首歌曲", results.size());
        } catch (Exception e) {
            IWannaMusic.LOGGER.error("解析搜索结果失败", e);
        }
        
        return results;
    }
    
    /**
     * String scan, not a JSON parser; occurrence is 1-based. The first pass looks for a quoted
     * value ("key":"...") and stops at the next quote, so an escaped quote inside the value cuts
     * it short. The second pass reads a bare value up to the next ',', '}' or ']', keeping
     * trailing whitespace. Example: {"id": 123,"x":1} with key "id" fails the first pass, then the
     * second skips the space and returns "123". Returns null when the key is absent, the value is
     * empty or anything throws.
     */
    private static String extractJsonValue(String json, String key, int occurrence) {
        try {
            String searchPattern = "\"" + key + "\":\"";
            int index = 0;
            
            for (int i = 0; i < occurrence; i++) {
                index = json.indexOf(searchPattern, index);
                if (index == -1) {
                    break;
                }
                index += searchPattern.length();
            }
            
            // After a failed indexOf, index is -1, so this holds only when every requested
            // occurrence was found.
            if (index >= searchPattern.length()) {
                int endIndex = json.indexOf("\"", index);
                if (endIndex != -1) {
                    return json.substring(index, endIndex);
                }
            }
            
            searchPattern = "\"" + key + "\":";
            index = 0;
            
            for (int i = 0; i < occurrence; i++) {
                index = json.indexOf(searchPattern, index);
                if (index == -1) {
                    return null;
                }
                index += searchPattern.length();
            }
            
            while (index < json.length() && Character.isWhitespace(json.charAt(index))) {
                index++;
            }
            
            int endIndex = index;
            while (endIndex < json.length()) {
                char c = json.charAt(endIndex);
                if (c == ',' || c == '}' || c == ']') {
                    break;
                }
                endIndex++;
            }
            
            if (endIndex > index) {
                return json.substring(index, endIndex);
            }
            
            return null;
        } catch (Exception e) {
            IWannaMusic.LOGGER.debug("提取 JSON 值失败: key={}, occurrence={}", key, occurrence, e);
            return null;
        }
    }
    
    /**
     * Returns the index of the bracket that closes the one at start, or -1 if it never balances.
     * start must point at '{' or '['. Quotes toggle string mode so brackets inside strings are
     * ignored, and a backslash escapes only inside a string. Example: {"a":[1]} from 0 returns 8.
     */
    private static int findJsonEnd(String json, int start) {
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            
            if (escaped) {
                escaped = false;
                continue;
            }
            
            if (c == '\\' && inString) {
                escaped = true;
                continue;
            }
            
            if (c == '"') {
                inString = !inString;
                continue;
            }
            
            if (!inString) {
                if (c == '{' || c == '[') {
                    depth++;
                } else if (c == '}' || c == ']') {
                    depth--;
                    if (depth == 0) {
                        return i;
                    }
                }
            }
        }
        
        return -1;
    }
    
    /**
     * Returns null for null, empty, the literal "null" or anything Long.parseLong rejects. That
     * includes surrounding whitespace and values beyond the long range.
     */
    private static Long parseLong(String value) {
        if (value == null || value.isEmpty() || value.equals("null")) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    private static int playOnline(CommandContext<CommandSourceStack> context) {
        String url = StringArgumentType.getString(context, "url");
        CommandSourceStack source = context.getSource();
        
        IWannaMusic.LOGGER.info("播放在线音频: {}", url);
        source.m_288197_(() -> Component.m_237113_("§a开始播放: " + url), true);
        
        AudioController.getInstance().playOnline(url);
        
        return 1;
    }
    
    private static int playLocal(CommandContext<CommandSourceStack> context) {
        String path = StringArgumentType.getString(context, "path");
        CommandSourceStack source = context.getSource();
        
        IWannaMusic.LOGGER.info("播放本地音频: {}", path);
        source.m_288197_(() -> Component.m_237113_("§a开始播放本地文件: " + path), true);
        
        AudioController.getInstance().playLocal(path);
        
        return 1;
    }
    
    private static int pause(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        // In a party, control goes to the server as a request and nothing is paused locally here.
        // The chat line is shown right after sending, so it confirms only that the request went
        // out.
        if (ClientPartyManager.getInstance().isInParty()) {
            NetworkHandler.sendToServer(new PartyMusicControlRequestPacket(PartyMusicControlPacket.ControlType.PAUSE));
            source.m_288197_(() -> Component.m_237113_("§a已暂停播放 " + Kaomoji.pause()), true);
        } else {
            AudioController.getInstance().pause();
            IWannaMusic.LOGGER.info("暂停播放");
            source.m_288197_(() -> Component.m_237113_("§a已暂停播放 " + Kaomoji.pause()), true);
        }
        
        return 1;
    }
    
    private static int resume(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (ClientPartyManager.getInstance().isInParty()) {
            NetworkHandler.sendToServer(new PartyMusicControlRequestPacket(PartyMusicControlPacket.ControlType.RESUME));
            source.m_288197_(() -> Component.m_237113_("§a已继续播放 " + Kaomoji.resume()), true);
        } else {
            IWannaMusic.LOGGER.info("继续播放");
            source.m_288197_(() -> Component.m_237113_("§a已继续播放 " + Kaomoji.resume()), true);
            AudioController.getInstance().resume();
        }
        
        return 1;
    }
    
    private static int stop(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (ClientPartyManager.getInstance().isInParty()) {
            NetworkHandler.sendToServer(new PartyMusicControlRequestPacket(PartyMusicControlPacket.ControlType.STOP));
            source.m_288197_(() -> Component.m_237113_("§a已停止播放 " + Kaomoji.stop()), true);
        } else {
            AudioController.getInstance().stop();
            IWannaMusic.LOGGER.info("停止播放");
            source.m_288197_(() -> Component.m_237113_("§a已停止播放 " + Kaomoji.stop()), true);
        }
        
        return 1;
    }
    
    private static int searchSongs(CommandContext<CommandSourceStack> context) {
        String keywords = StringArgumentType.getString(context, "keywords");
        CommandSourceStack source = context.getSource();

        source.m_288197_(() -> Component.m_237113_("§6===== 搜索歌曲 ====="), false);
        source.m_288197_(() -> Component.m_237113_("§e关键词: §f" + keywords), false);
        source.m_288197_(() -> Component.m_237113_("§e数量: §f" + 20), false);
        source.m_288197_(() -> Component.m_237113_("§7正在搜索..."), false);

        // The search runs on API_EXECUTOR so the command returns at once. All result messages are
        // sent from that worker thread.
        CompletableFuture.runAsync(() -> {
            try {
                NeteaseMusicApi.ApiResponse response = MusicService.searchSong(keywords, 20);
                
                if (response.isSuccess() && response.getData() != null) {
                    List<SearchResultCache.SongResult> results = parseSearchResults(response.getData());
                    
                    // The cache is replaced even with an empty list, so after a search with no
                    // hits a later "/iwm play 3" is treated as song ID 3. On a failed request the
                    // previous results stay cached.
                    SearchResultCache.getInstance().setResults(results);
                    
                    if (results.isEmpty()) {
                        source.m_288197_(() -> Component.m_237113_("§c未找到相关歌曲 " + Kaomoji.notFound()), false);
                        return;
                    }
                    
                    source.m_288197_(() -> Component.m_237113_("§a搜索成功! 找到 " + results.size() + " 首歌曲 " + Kaomoji.success()), false);
                    source.m_288197_(() -> Component.m_237113_("§6提示: 使用 /iwm play <索引> 或 /iwm play <歌曲ID> 播放"), false);
                    source.m_288197_(() -> Component.m_237113_("§7----------------"), false);
                    
                    // The parser can return up to 100 songs but only 20 are listed. The rest can
                    // still be played by index through the cache.
                    for (int i = 0; i < Math.min(results.size(), 20); i++) {
                        SearchResultCache.SongResult result = results.get(i);
                        int index = i + 1;
                        
                        // The click suggests the song ID rather than the list index, so it still
                        // plays the right song after a newer search replaces the cache.
                        Component songMsg = Component.m_237113_("")
                            .m_7220_(Component.m_237113_("§e" + index + ". "))
                            .m_7220_(Component.m_237113_("§f" + result.name + " ").m_130938_(style -> 
                                style.m_131142_(new ClickEvent(
                                    ClickEvent.Action.SUGGEST_COMMAND,
                                    "/iwm play " + result.id
                                ))
                                .m_131144_(new HoverEvent(
                                    HoverEvent.Action.f_130831_,
                                    Component.m_237113_("§a点击自动填写播放命令\n§7然后按回车播放\n§7ID: " + result.id)
                                ))
                            ))
                            .m_7220_(Component.m_237113_("§7- "))
                            .m_7220_(Component.m_237113_("§b" + result.artist + " "))
                            .m_7220_(Component.m_237113_("§7["))
                            .m_7220_(Component.m_237113_("§f" + result.getFormattedDuration() + "§7]"));
                        
                        source.m_288197_(() -> songMsg, false);
                    }
                    
                    if (results.size() > 20) {
                        source.m_288197_(() -> Component.m_237113_("§7... 还有 " + (results.size() - 20) + " 首歌曲"), false);
                    }
                    
                    source.m_288197_(() -> Component.m_237113_("§7================"), false);
                } else {
                    source.m_288197_(() -> Component.m_237113_("§c搜索失败: " + response.getMessage()), false);
                }
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("搜索歌曲失败", e);
                source.m_288197_(() -> Component.m_237113_("§c搜索时发生错误: " + e.getMessage()), false);
            }
        }, API_EXECUTOR);
        
        return 1;
    }
    
    private static int playSong(CommandContext<CommandSourceStack> context) {
        String target = StringArgumentType.getString(context, "target");
        CommandSourceStack source = context.getSource();
        
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        // Rejected while a load is in progress; returns 0 so the command counts as failed.
        if (audioPlayer.isLoading()) {
            source.m_288197_(() -> Component.m_237113_("§c正在加载中，请稍后再试 " + Kaomoji.loading()), true);
            return 0;
        }
        
        try {
            // Digits only, so signs and negatives are refused here. Numbers too long for a long
            // still reach the NumberFormatException handler below.
            if (!target.matches("^\\d+$")) {
                source.m_288197_(() -> Component.m_237113_("§c无效的参数，请输入数字序号或歌曲ID"), false);
                return 0;
            }
            
            long number = Long.parseLong(target);
            long songId;
            
            SearchResultCache cache = SearchResultCache.getInstance();
            List<SearchResultCache.SongResult> results = cache.getResults();
            
            // A number from 1 to the cached result count is an index; anything else is a song ID.
            // So with 20 cached results, ID 5 plays the fifth result. Only the index path updates
            // the current playing song; the ID path leaves the previous one in place for /status.
            if (!results.isEmpty() && number >= 1 && number <= results.size()) {
                SearchResultCache.SongResult result = results.get((int)(number - 1));
                songId = result.id;
                SearchResultCache.getInstance().setCurrentPlayingSong(result);
                source.m_288197_(() -> Component.m_237113_("§a播放搜索结果的第 " + number + " 首歌曲"), false);
            } else {
                songId = number;
                source.m_288197_(() -> Component.m_237113_("§a播放歌曲 ID: " + songId), false);
            }
            
            return playSongById(source, songId);
        } catch (NumberFormatException e) {
            source.m_288197_(() -> Component.m_237113_("§c无效的数字格式"), false);
            return 0;
        }
    }
    
    /**
     * Returns 1 before the link is fetched. Success or failure is reported later through the
     * callback.
     */
    private static int playSongById(CommandSourceStack source, long songId) {
        source.m_288197_(() -> Component.m_237113_("§7正在获取播放链接..."), false);
        
        IWannaMusic.LOGGER.info("【命令播放】开始获取歌曲 ID={} 的播放链接", songId);
        
        AudioController.playSongById(songId, (success) -> {
            if (success) {
                source.m_288197_(() -> Component.m_237113_("§a开始播放! " + Kaomoji.success()), false);
                source.m_288197_(() -> Component.m_237113_("§7================"), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("§c该歌曲暂无播放链接 " + Kaomoji.notFound()), false);
                source.m_288197_(() -> Component.m_237113_("§7可能原因: 版权限制或VIP歌曲"), false);
                source.m_288197_(() -> Component.m_237113_("§7================"), false);
            }
        });
        
        return 1;
    }
    
    
    private static int status(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        AudioController controller = AudioController.getInstance();
        
        controller.getState();
        controller.getCurrentSource();
        long position = controller.getPosition();
        controller.getTotalLength();
        controller.getProgressPercent();
        int volume = controller.getVolume();
        
        source.m_288197_(() -> Component.m_237113_("§6===== I Wanna Music 状态 ====="), false);
        
        SearchResultCache.SongResult currentSong = SearchResultCache.getInstance().getCurrentPlayingSong();
        IWannaMusic.LOGGER.info("【Status命令】当前播放歌曲信息: {}", currentSong != null ? currentSong.name + " - " + currentSong.artist : "null");
        
        if (currentSong != null) {
            source.m_288197_(() -> Component.m_237113_("§e当前歌曲: §f" + currentSong.name), false);
            source.m_288197_(() -> Component.m_237113_("§e歌手: §b" + currentSong.artist), false);
            
            // Position comes from the controller but the total comes from the cached song's
            // duration, both in milliseconds. Example: position 83500 and duration 215000 show
            // "1:23 / 3:35". A song with duration 0 shows a total of "0:00".
            long currentSeconds = position / 1000;
            long totalSeconds = currentSong.duration / 1000;
            String currentFormatted = String.format("%d:%02d", currentSeconds / 60, currentSeconds % 60);
            String totalFormatted = String.format("%d:%02d", totalSeconds / 60, totalSeconds % 60);
            source.m_288197_(() -> Component.m_237113_("§e播放进度: §f" + currentFormatted + " / " + totalFormatted), false);
            source.m_288197_(() -> Component.m_237113_("§e歌曲时长: §f" + totalFormatted), false);
        } else {
            source.m_288197_(() -> Component.m_237113_("§7暂无播放歌曲信息"), false);
        }
        
        String statusText;
        // Playing is checked before paused, so if both report true the status reads as playing.
        if (controller.isPlaying()) {
            statusText = "§a播放中 " + Kaomoji.playing();
        } else if (controller.isPaused()) {
            statusText = "§e已暂停 " + Kaomoji.paused();
        } else {
            statusText = "§7未播放 " + Kaomoji.notPlaying();
        }
        source.m_288197_(() -> Component.m_237113_("§e播放状态: " + statusText), false);
        
        source.m_288197_(() -> Component.m_237113_("§e当前音量: §f" + volume + "%"), false);
        
        source.m_288197_(() -> Component.m_237113_("§6=========================="), false);
        
        return 1;
    }
}
