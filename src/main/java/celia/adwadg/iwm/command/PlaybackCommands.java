/*
 * Command handlers for music playback. Each one calls AudioController, MusicManager,
 * BossBarService, LyricsService or the party network path, then reports back to the command
 * source. Searches and lookups by song name run on the shared API_EXECUTOR and report from there.
 * Playback starts through AudioController.playSongById, whose boolean callback delivers the final
 * success or failure message. SearchResultCache links the handlers: searchSongs fills it, playSong
 * maps a small number onto its entries, and status reads the current song from it. Pause, resume
 * and stop are sent to the server as party requests when the client is in a party, and act on the
 * local player otherwise.
 */
package celia.adwadg.iwm.command;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.api.MusicService;
import celia.adwadg.iwm.api.NeteaseMusicApi;
import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.audio.AudioPlayer;
import celia.adwadg.iwm.audio.MusicManager;
import celia.adwadg.iwm.client.ClientPartyManager;
import celia.adwadg.iwm.command.IWMCommands.Kaomoji;
import celia.adwadg.iwm.config.ModConfig;
import celia.adwadg.iwm.network.NetworkHandler;
import celia.adwadg.iwm.network.party.PartyMusicControlPacket;
import celia.adwadg.iwm.network.party.PartyMusicControlRequestPacket;
import celia.adwadg.iwm.service.BossBarService;
import celia.adwadg.iwm.service.LyricsService;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

import static celia.adwadg.iwm.command.IWMCommands.API_EXECUTOR;
import static celia.adwadg.iwm.command.IWMCommands.parseSearchResults;

/**
 * The class has no fields and only static package-private handlers. All state lives in the
 * singletons it calls: AudioController, AudioPlayer, SearchResultCache and ClientPartyManager.
 */
public class PlaybackCommands {

    /**
     * The url argument is passed to AudioController exactly as typed. The confirmation goes out
     * first and the method returns 1 before any audio has loaded, so the message appears even if
     * playback fails later.
     */
    static int playOnline(CommandContext<CommandSourceStack> context) {
        String url = StringArgumentType.getString(context, "url");
        CommandSourceStack source = context.getSource();
        
        IWannaMusic.LOGGER.info("播放在线音频: {}", url);
        source.m_288197_(() -> Component.m_237113_("§a开始播放: " + url), true);
        
        AudioController.getInstance().playOnline(url);
        
        return 1;
    }
    
    /**
     * This follows the same flow as playOnline: the path argument goes to
     * AudioController.playLocal as typed, after the confirmation is sent.
     */
    static int playLocal(CommandContext<CommandSourceStack> context) {
        String path = StringArgumentType.getString(context, "path");
        CommandSourceStack source = context.getSource();
        
        IWannaMusic.LOGGER.info("播放本地音频: {}", path);
        source.m_288197_(() -> Component.m_237113_("§a开始播放本地文件: " + path), true);
        
        AudioController.getInstance().playLocal(path);
        
        return 1;
    }
    
    static int pause(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        // In a party, pausing is only requested from the server through a PAUSE control packet.
        // The local AudioController is not touched here, so the confirmation appears before the
        // server has acted.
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
    
    static int resume(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        // Resume uses the same party split as pause. In solo mode, the confirmation is sent before
        // AudioController.resume runs, which is the opposite order from pause and stop.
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
    
    static int stop(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        // In a party, stop sends a STOP request; in solo mode it calls AudioController.stop
        // directly. Neither branch changes SearchResultCache here, so the current song that status
        // reads is not cleared by this handler.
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
    
    static int searchSongs(CommandContext<CommandSourceStack> context) {
        String keywords = StringArgumentType.getString(context, "keywords");
        CommandSourceStack source = context.getSource();

        // These four lines are sent synchronously before the search starts. The count shown is the
        // same literal 20 that is passed to searchSong below.
        source.m_288197_(() -> Component.m_237113_("§6===== 搜索歌曲 ====="), false);
        source.m_288197_(() -> Component.m_237113_("§e关键词: §f" + keywords), false);
        source.m_288197_(() -> Component.m_237113_("§e数量: §f" + 20), false);
        source.m_288197_(() -> Component.m_237113_("§7正在搜索..."), false);

        // The network search runs on API_EXECUTOR, so the method returns 1 at once. Every later
        // message is sent from inside this task.
        CompletableFuture.runAsync(() -> {
            try {
                NeteaseMusicApi.ApiResponse response = MusicService.searchSong(keywords, 20);
                
                if (response.isSuccess() && response.getData() != null) {
                    List<SearchResultCache.SongResult> results = parseSearchResults(response.getData());
                    
                    // The cache is replaced even when the list is empty. So after a search with no
                    // hits, playSong treats every number as a song ID, not as an index into older
                    // results.
                    SearchResultCache.getInstance().setResults(results);
                    
                    if (results.isEmpty()) {
                        source.m_288197_(() -> Component.m_237113_("§c未找到相关歌曲 " + Kaomoji.notFound()), false);
                        return;
                    }
                    
                    source.m_288197_(() -> Component.m_237113_("§a搜索成功! 找到 " + results.size() + " 首歌曲 " + Kaomoji.success()), false);
                    source.m_288197_(() -> Component.m_237113_("§6提示: 使用 /iwm play <索引> 或 /iwm play <歌曲ID> 播放"), false);
                    source.m_288197_(() -> Component.m_237113_("§7----------------"), false);
                    
                    // At most 20 entries are listed, numbered from 1 so that the shown number is
                    // the index playSong accepts. For example, i = 0 prints '1.'.
                    for (int i = 0; i < Math.min(results.size(), 20); i++) {
                        SearchResultCache.SongResult result = results.get(i);
                        int index = i + 1;
                        
                        // Clicking the song name puts '/iwm play <id>' into the chat box through
                        // SUGGEST_COMMAND without running it. The suggestion uses the ID, not the
                        // index, so it still points to the same song after a later search replaces
                        // the cache.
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
                        
                        // songMsg is a new local on each pass of the loop, so each supplier
                        // captures its own song's Component.
                        source.m_288197_(() -> songMsg, false);
                    }
                    
                    // This line only appears if parseSearchResults returns more entries than the
                    // 20 requested.
                    if (results.size() > 20) {
                        source.m_288197_(() -> Component.m_237113_("§7... 还有 " + (results.size() - 20) + " 首歌曲"), false);
                    }
                    
                    source.m_288197_(() -> Component.m_237113_("§7================"), false);
                } else {
                    // This covers both an unsuccessful response and a successful one whose data is
                    // null. The API's message is shown unchanged.
                    source.m_288197_(() -> Component.m_237113_("§c搜索失败: " + response.getMessage()), false);
                }
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("搜索歌曲失败", e);
                source.m_288197_(() -> Component.m_237113_("§c搜索时发生错误: " + e.getMessage()), false);
            }
        }, API_EXECUTOR);
        
        return 1;
    }
    
    static int playSong(CommandContext<CommandSourceStack> context) {
        String target = StringArgumentType.getString(context, "target");
        CommandSourceStack source = context.getSource();
        
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        // While AudioPlayer reports a load in progress, the command is rejected with 0 before any
        // parsing or cache access.
        if (audioPlayer.isLoading()) {
            source.m_288197_(() -> Component.m_237113_("§c正在加载中，请稍后再试 " + Kaomoji.loading()), true);
            return 0;
        }
        
        try {
            // Only digits pass this check, so signs, spaces, decimals and empty input fail here. A
            // digit string too large for a long, such as twenty nines, does pass and is then
            // caught as a NumberFormatException below.
            if (!target.matches("^\\d+$")) {
                source.m_288197_(() -> Component.m_237113_("§c无效的参数，请输入数字序号或歌曲ID"), false);
                return 0;
            }
            
            long number = Long.parseLong(target);
            long songId;
            
            SearchResultCache cache = SearchResultCache.getInstance();
            List<SearchResultCache.SongResult> results = cache.getResults();
            
            // A number from 1 to the cached result count is an index; anything else is a song ID.
            // So with 20 cached results, ID 5 plays the fifth result. Only the index path sets the
            // current playing song here; on both paths AudioController.playSongById replaces it once
            // the song details load.
            if (!results.isEmpty() && number >= 1 && number <= results.size()) {
                // number is at most results.size() here, so the int cast and the minus one stay
                // inside the list. For example, target '3' reads results.get(2).
                SearchResultCache.SongResult result = results.get((int)(number - 1));
                songId = result.id;
                SearchResultCache.getInstance().setCurrentPlayingSong(result);
                source.m_288197_(() -> Component.m_237113_("§a播放搜索结果的第 " + number + " 首歌曲"), false);
            } else {
                // This branch takes 0, any number above the cached count, and any number at all
                // when the cache is empty.
                songId = number;
                source.m_288197_(() -> Component.m_237113_("§a播放歌曲 ID: " + songId), false);
            }
            
            // The value returned is playSongById's 1, given as soon as the request has started.
            return playSongById(source, songId);
        } catch (NumberFormatException e) {
            source.m_288197_(() -> Component.m_237113_("§c无效的数字格式"), false);
            return 0;
        }
    }
    
    static int playSongById(CommandSourceStack source, long songId) {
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
    
    
    static int status(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        AudioController controller = AudioController.getInstance();
        
        controller.getState();
        controller.getCurrentSource();
        // The position is in milliseconds from the controller. The total comes from the cached
        // song's duration instead, and is also divided by 1000.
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
            
            // Integer division drops the milliseconds: a position of 83500 gives 83 seconds, shown
            // as '1:23'. %02d pads the seconds, so 65 seconds shows as '1:05'.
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
        // isPlaying is tested first, so a controller that reports both playing and paused is shown
        // as playing. Any other state falls through to not playing.
        if (controller.isPlaying()) {
            statusText = "§a播放中 " + Kaomoji.playing();
        } else if (controller.isPaused()) {
            statusText = "§e已暂停 " + Kaomoji.paused();
        } else {
            statusText = "§7未播放 " + Kaomoji.notPlaying();
        }
        source.m_288197_(() -> Component.m_237113_("§e播放状态: " + statusText), false);
        
        // The volume printed here was read from AudioController earlier in this method. It is not
        // read from the ModConfig value that setVolume saves.
        source.m_288197_(() -> Component.m_237113_("§e当前音量: §f" + volume + "%"), false);
        
        source.m_288197_(() -> Component.m_237113_("§6=========================="), false);
        
        return 1;
    }

    // 设置音量
    static int setVolume(CommandContext<CommandSourceStack> context) {
        int value = IntegerArgumentType.getInteger(context, "value");
        CommandSourceStack source = context.getSource();
        
        // The percent argument becomes a 0-1 value for MusicManager: 50 gives 0.5f and 100 gives
        // 1.0f.
        float volume = value / 100.0f;
        MusicManager.getInstance().setVolume(volume);
        
        // 保存到配置
        ModConfig.DEFAULT_VOLUME.set(value);
        // The config stores the integer percent, not the float. save() is called straight after
        // set so the change is written out instead of only being held in memory.
        ModConfig.DEFAULT_VOLUME.save();
        
        IWannaMusic.LOGGER.info("设置音量: {}", volume);
        // Kaomoji.volume receives the raw percent, not the scaled float.
        String volumeEmoji = Kaomoji.volume(value);
        String message = "\u00A7a\u97F3\u91CF\u5DF2\u8BBE\u7F6E\u4E3A: " + value + "% " + volumeEmoji;
        source.m_288197_(() -> Component.m_237113_(message), true);
        return 1;
    }
    
    /**
     * 启用 BossBar 进度显示
     */
    static int enableBossBar(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        // This calls BossBarService without checking its current state, so enabling it twice just
        // sends the same confirmation again.
        BossBarService.enable();
        
        source.m_288197_(() -> Component.m_237113_("\u00A7aBossBar \u5DF2\u542F\u7528 " + Kaomoji.success()), true);
        return 1;
    }
    
    /**
     * 禁用 BossBar 进度显示
     */
    static int disableBossBar(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        // This mirrors enableBossBar: the state is not checked and the confirmation is always
        // sent.
        BossBarService.disable();
        
        source.m_288197_(() -> Component.m_237113_("\u00A7cBossBar \u5DF2\u7981\u7528 " + Kaomoji.stop()), true);
        return 1;
    }
    
    // 通过歌名播放
    static int playSongByName(CommandContext<CommandSourceStack> context) {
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
        // The search and the start of playback run on API_EXECUTOR, so the command returns before
        // any network reply arrives. Every result, including failure, reaches the player only
        // through the messages sent inside this block.
        CompletableFuture.runAsync(() -> {
            try {
                // 搜索歌曲
                NeteaseMusicApi.ApiResponse searchResponse = MusicService.searchSong(name, 1);
                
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
                        // An empty result list and a failed request get separate messages, and
                        // only this one repeats the searched name.
                        source.m_288197_(() -> Component.m_237113_("\u00A7c未找到歌曲: " + name + " " + Kaomoji.notFound()), false);
                    }
                } else {
                    source.m_288197_(() -> Component.m_237113_("\u00A7c搜索失败: " + searchResponse.getMessage()), false);
                }
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("播放歌曲失败", e);
                source.m_288197_(() -> Component.m_237113_("\u00A7c播放失败: " + e.getMessage()), false);
            }
        }, API_EXECUTOR);
        
        return 1;
    }
    
    // 设置歌词显示为聊天框模式
    static int setLyricChat(CommandContext<CommandSourceStack> context) {
        // setLyricChat, setLyricActionBar and setLyricOff each choose one of the three DisplayMode
        // values. Each sends a confirmation and returns 1.
        LyricsService.setDisplayMode(LyricsService.DisplayMode.CHAT);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00A7a歌词显示已设置为聊天框模式 " + Kaomoji.resume()), true);
        return 1;
    }
    
    // 设置歌词显示为Action Bar模式
    static int setLyricActionBar(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        LyricsService.setDisplayMode(LyricsService.DisplayMode.ACTIONBAR);
        source.m_288197_(() -> Component.m_237113_("\u00A7a歌词显示已设置为 ActionBar 模式 " + Kaomoji.success()), true);
        return 1;
    }
    
    // 关闭歌词显示
    static int setLyricOff(CommandContext<CommandSourceStack> context) {
        LyricsService.setDisplayMode(LyricsService.DisplayMode.OFF);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00A7c歌词显示已关闭 " + Kaomoji.stop()), true);
        return 1;
    }
    
    // 开启歌词翻译
    static int setLyricTranslateOn(CommandContext<CommandSourceStack> context) {
        // Only setTranslateEnabled is called here, with no display mode passed. The translation
        // switch is set separately from setDisplayMode.
        LyricsService.setTranslateEnabled(true);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00A7a歌词翻译已开启 " + Kaomoji.success()), true);
        return 1;
    }
    
    // 关闭歌词翻译
    static int setLyricTranslateOff(CommandContext<CommandSourceStack> context) {
        // This is the same as setLyricTranslateOn with false, and it also always returns 1.
        LyricsService.setTranslateEnabled(false);
        context.getSource().m_288197_(() -> Component.m_237113_("\u00A7c歌词翻译已关闭 " + Kaomoji.stop()), true);
        return 1;
    }
}
