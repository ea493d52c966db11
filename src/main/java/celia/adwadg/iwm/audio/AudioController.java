/*
 * Singleton facade over the `AudioPlayer` singleton. It starts playback, forwards pause, resume,
 * stop, seek and volume calls, and reports each state change to one optional listener.
 * `playSongById` either sends the song to the server when the client is in a party, or fetches the
 * stream URL and song details on a background thread and then calls `playOnline`. `AudioPlayer`'s
 * loading flag rejects overlapping requests. `playOnline` keeps `PlaylistPlayerService` in step
 * with what is playing. The completion callback set in the constructor calls
 * `autoPlayNextIfInPlaylist`, which feeds the next track back into `playSongById`, so a playlist
 * plays through one song after another.
 */
package celia.adwadg.iwm.audio;

import static celia.adwadg.iwm.IWannaMusic.LOGGER;

import celia.adwadg.iwm.api.MusicService;
import celia.adwadg.iwm.api.NeteaseMusicApi;
import celia.adwadg.iwm.command.SearchResultCache;
import celia.adwadg.iwm.service.PlaylistPlayerService;

import java.io.File;
import java.util.function.Consumer;

public class AudioController {
    
    private static AudioController instance;
    private final AudioPlayer audioPlayer;
    private Consumer<AudioPlayer.PlayState> stateChangeListener;
    
    /**
     * The completion callback is installed once, when the singleton is created; every finished
     * track then goes through `autoPlayNextIfInPlaylist`.
     */
    private AudioController() {
        this.audioPlayer = AudioPlayer.getInstance();
        
        // 设置播放完成回调
        audioPlayer.setPlaybackCompleteCallback(v -> {
            LOGGER.info("【AudioController】检测到播放完成，检查是否需要自动播放下一首");
            autoPlayNextIfInPlaylist();
        });
    }
    
    /**
     * The instance is created lazily on the first call and reused afterwards.
     */
    public static AudioController getInstance() {
        if (instance == null) {
            instance = new AudioController();
        }
        return instance;
    }
    
    /**
     * 统一处理歌曲播放
     * 自动识别普通模式和歌房同步模式
     * 防重复播放：如果正在加载中，将拒绝新的播放请求
     * 
     * @param songId 歌曲ID
     * @param onComplete 播放启动结果回调（成功为 true）
     */
    public static void playSongById(long songId, Consumer<Boolean> onComplete) {
        LOGGER.info("【统一播放】开始播放歌曲 ID={}", songId);
        
        // 检查是否正在加载中，如果是则拒绝新的播放请求
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        // While an earlier request still holds the loading flag, a new request leaves playback
        // alone and reports false to its callback straight away.
        if (audioPlayer.isLoading()) {
            LOGGER.warn("【统一播放】正在加载中，拒绝新的播放请求");
            if (onComplete != null) {
                onComplete.accept(false);
            }
            return;
        }
        
        // 设置加载状态
        audioPlayer.setLoadingState(true);
        
        // 检查是否在歌房中
        boolean inParty = celia.adwadg.iwm.client.ClientPartyManager.getInstance().isInParty();
        
        // In a party no audio is loaded locally, so the loading flag is cleared at once. The
        // callback reports true as soon as the request packet is sent, not when playback starts.
        if (inParty) {
            // 歌房模式：调用同步播放
            LOGGER.info("【歌房同步】检测到在歌房中，使用同步播放模式");
            celia.adwadg.iwm.network.NetworkHandler.sendToServer(
                new celia.adwadg.iwm.network.party.PartyMusicRequestPacket(songId, 0L)
            );
            // 清除加载状态
            audioPlayer.setLoadingState(false);
            if (onComplete != null) {
                onComplete.accept(true);
            }
            return;
        }
        
        // 普通模式：获取播放链接后本地播放
        LOGGER.info("【统一播放】不在歌房中，使用正常播放模式");
        
        // `runAsync` without an executor runs on the common fork-join pool, so the network calls
        // do not block the caller. For the same reason, `onComplete` is invoked on that pool
        // thread rather than on the calling thread.
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                // 1. 获取播放链接
                LOGGER.info("【统一播放】正在获取歌曲 {} 的播放链接", songId);
                NeteaseMusicApi.ApiResponse urlResponse = MusicService.getSongUrl(
                    String.valueOf(songId), 320000
                );
                
                if (urlResponse.isSuccess() && urlResponse.getData() != null) {
                    String url = celia.adwadg.iwm.command.IWMCommands.extractSongUrlFromResponse(urlResponse.getData());
                    
                    // A URL that is null, empty or the literal text "null" is all treated as "no
                    // playable link".
                    if (url != null && !url.isEmpty() && !url.equals("null")) {
                        LOGGER.info("【统一播放】成功获取播放链接: {}", url);
                        
                        // 获取歌曲详情并缓存（在播放前完成）
                        try {
                            // The details lookup runs before playback so the current-song cache is
                            // filled when playback starts. Any failure here is only logged, and
                            // the song still plays.
                            LOGGER.info("【统一播放】正在获取歌曲 {} 的详情", songId);
                            NeteaseMusicApi.ApiResponse detailResponse = MusicService.getSongDetail(String.valueOf(songId));
                            if (detailResponse.isSuccess() && detailResponse.getData() != null) {
                                // 记录原始数据以便调试
                                LOGGER.info("【统一播放】歌曲详情数据: {}", detailResponse.getData().toString());
                                
                                java.util.List<celia.adwadg.iwm.command.SearchResultCache.SongResult> details = 
                                    celia.adwadg.iwm.command.IWMCommands.parseSearchResults(detailResponse.getData());
                                if (!details.isEmpty()) {
                                    // Only the first parsed result is used as the song's metadata.
                                    celia.adwadg.iwm.command.SearchResultCache.SongResult song = details.get(0);
                                    LOGGER.info("【统一播放】解析到的歌曲: {} - {} (ID: {}, 时长: {}ms)", 
                                        song.artist, song.name, song.id, song.duration);
                                    
                                    SearchResultCache.getInstance().setCurrentPlayingSong(song);
                                    LOGGER.info("【统一播放】✓ 设置当前播放歌曲成功");
                                    
                                    // 验证设置是否成功
                                    celia.adwadg.iwm.command.SearchResultCache.SongResult verifySong = 
                                        celia.adwadg.iwm.command.SearchResultCache.getInstance().getCurrentPlayingSong();
                                    // The read-back compares by id only, to confirm that the cache
                                    // now holds this song.
                                    if (verifySong != null && verifySong.id == song.id) {
                                        LOGGER.info("【统一播放】✓ 验证成功，歌曲信息已正确缓存");
                                    } else {
                                        LOGGER.warn("【统一播放】✗ 验证失败，歌曲信息未正确缓存");
                                    }
                                } else {
                                    LOGGER.warn("【统一播放】解析歌曲详情失败，结果为空");
                                }
                            } else {
                                LOGGER.warn("【统一播放】获取歌曲详情失败: {}", detailResponse.getMessage());
                            }
                        } catch (Exception e) {
                            LOGGER.error("【统一播放】获取歌曲详情异常", e);
                        }
                        
                        // 开始播放
                        getInstance().playOnline(url, songId);
                        LOGGER.info("【统一播放】歌曲播放已启动");
                        
                        if (onComplete != null) {
                            onComplete.accept(true);
                        }
                    } else {
                        LOGGER.warn("【统一播放】歌曲 {} 暂无播放链接", songId);
                        // 失败时清除加载状态
                        audioPlayer.setLoadingState(false);
                        if (onComplete != null) {
                            onComplete.accept(false);
                        }
                    }
                } else {
                    LOGGER.error("【统一播放】获取播放链接失败: {}", urlResponse.getMessage());
                    // 失败时清除加载状态
                    audioPlayer.setLoadingState(false);
                    if (onComplete != null) {
                        onComplete.accept(false);
                    }
                }
            } catch (Exception e) {
                // Any exception in the lookup chain clears the loading flag and reports false, so
                // a later request is not rejected.
                LOGGER.error("【统一播放】播放歌曲失败", e);
                // 异常时清除加载状态
                audioPlayer.setLoadingState(false);
                if (onComplete != null) {
                    onComplete.accept(false);
                }
            }
        });
    }
    
    /**
     * 简化重载（无回调）
     */
    public static void playSongById(long songId) {
        playSongById(songId, null);
    }
    
    // 播放在线音乐（不带歌曲ID）
    public void playOnline(String url) {
        // This variant does not set a song ID, does not touch the playlist state and does not load
        // lyrics.
        LOGGER.info("开始播放在线音频: {}", url);
        audioPlayer.playOnline(url);
        notifyStateChange();
    }
    
    // 播放在线音乐（自动加载歌词）
    public void playOnline(String url, long songId) {
        LOGGER.info("开始播放在线音频: {}", url);
        audioPlayer.setCurrentSongId(songId);
        
        // 检查是否来自播放列表
        PlaylistPlayerService playlistPlayer = PlaylistPlayerService.getInstance();
        // Playlist membership decides whether auto-advance stays on. For example, with a playlist
        // of tracks [5, 7, 9], playing 7 marks 7 as current and sets playing to true, while
        // playing 12 sets playing to false, so its completion will not advance. With no playlist
        // loaded, neither branch runs.
        if (playlistPlayer.getCurrentPlaylist() != null) {
            // 检查当前播放的歌曲是否在播放列表中
            boolean songInPlaylist = playlistPlayer.getCurrentPlaylist().getTrackIds().contains(songId);
            
            if (songInPlaylist) {
                // 播放列表中的歌曲，更新播放列表状态
                playlistPlayer.setCurrentSong(songId);
                playlistPlayer.setPlaying(true);
                LOGGER.info("【歌单播放】播放列表中的歌曲，位置 {}/{}", 
                    playlistPlayer.getCurrentPosition(), playlistPlayer.getTotalSongs());
            } else {
                // 不在播放列表中的单曲，停止播放列表自动播放
                playlistPlayer.setPlaying(false);
                LOGGER.info("【单曲播放】播放单曲（不在播放列表中），停止播放列表自动播放");
            }
        }
        
        audioPlayer.playOnline(url);
        notifyStateChange();
        
        // 加载对应的歌词
        celia.adwadg.iwm.service.LyricsService.loadLyrics(songId);
    }
    
    // 播放本地音乐
    public void playLocal(String filePath) {
        // A missing or unreadable file is only logged; the player is not called and the listener
        // is not notified.
        File file = new File(filePath);
        
        if (!file.exists()) {
            LOGGER.error("音频文件不存在: {}", filePath);
            return;
        }
        
        if (!file.canRead()) {
            LOGGER.error("无法读取音频文件: {}", filePath);
            return;
        }
        
        LOGGER.info("开始播放本地音频: {}", filePath);
        audioPlayer.playLocal(file);
        notifyStateChange();
    }
    
    // 暂停播放
    public void pause() {
        // Each control method checks the player state first. A call that does not apply, such as
        // pausing when nothing is playing, does nothing and sends no notification.
        if (audioPlayer.isPlaying()) {
            LOGGER.info("暂停播放");
            audioPlayer.pause();
            notifyStateChange();
        }
    }
    
    // 继续播放
    public void resume() {
        if (audioPlayer.isPaused()) {
            LOGGER.info("继续播放");
            audioPlayer.resume();
            notifyStateChange();
        }
    }
    
    // 停止播放
    public void stop() {
        // Any state other than STOPPED, paused included, can be stopped.
        if (audioPlayer.getState() != AudioPlayer.PlayState.STOPPED) {
            LOGGER.info("停止播放");
            audioPlayer.stop();
            notifyStateChange();
        }
    }
    
    // 重新播放
    public void replay() {
        // Replay and seek both require a current source; without one they do nothing.
        if (audioPlayer.getCurrentSource() != null) {
            LOGGER.info("重新播放");
            audioPlayer.replay();
            notifyStateChange();
        }
    }
    
    // 快进/快退
    public void seek(long positionSeconds) {
        if (audioPlayer.getCurrentSource() != null) {
            LOGGER.info("跳转到: {}秒", positionSeconds);
            audioPlayer.seek(positionSeconds);
            notifyStateChange();
        }
    }
    
    // 切换播放/暂停
    public void togglePlayPause() {
        // In the STOPPED state, toggling does nothing, because it only switches between playing
        // and paused.
        if (audioPlayer.isPlaying()) {
            pause();
        } else if (audioPlayer.isPaused()) {
            resume();
        }
    }
    
    // 设置音量
    public void setVolume(int volume) {
        // The value is passed through without any range check here; the log shows it as a
        // percentage.
        audioPlayer.setVolume(volume);
        LOGGER.info("音量已设置为: {}%", volume);
    }
    
    // 获取音量
    public int getVolume() {
        return audioPlayer.getVolume();
    }
    
    // 获取播放状态
    public AudioPlayer.PlayState getState() {
        return audioPlayer.getState();
    }
    
    // 是否正在播放
    public boolean isPlaying() {
        return audioPlayer.isPlaying();
    }
    
    // 是否暂停
    public boolean isPaused() {
        return audioPlayer.isPaused();
    }
    
    // 是否停止
    public boolean isStopped() {
        return audioPlayer.getState() == AudioPlayer.PlayState.STOPPED;
    }
    
    // 获取当前播放位置
    public long getPosition() {
        return audioPlayer.getPosition();
    }
    
    // 获取总时长
    public long getTotalLength() {
        return audioPlayer.getTotalLength();
    }
    
    // 获取当前音频源
    public String getCurrentSource() {
        return audioPlayer.getCurrentSource();
    }
    
    // 获取播放进度百分比
    public int getProgressPercent() {
        // A total of zero or less returns 0, which avoids dividing by zero. For example, a
        // position of 45 with a total of 180 gives 4500 / 180 = 25.
        long total = audioPlayer.getTotalLength();
        long current = audioPlayer.getPosition();
        if (total <= 0) {
            return 0;
        }
        return (int) ((current * 100) / total);
    }
    
    // 设置状态改变监听器
    public void setStateChangeListener(Consumer<AudioPlayer.PlayState> listener) {
        // Only one listener is kept: setting a new one replaces the old one, and null turns
        // notifications off.
        this.stateChangeListener = listener;
    }
    
    // 通知状态改变
    private void notifyStateChange() {
        if (stateChangeListener != null) {
            // The listener receives the state read after the player call has returned.
            stateChangeListener.accept(audioPlayer.getState());
        }
    }
    
    // 获取音频播放器实例
    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }
    
    /**
     * 播放完成后自动播放下一首（如果在播放列表中）
     */
    private void autoPlayNextIfInPlaylist() {
        // Auto-advance needs both a loaded playlist and the playing flag; `playOnline` clears that
        // flag when a song outside the playlist is played.
        PlaylistPlayerService playlistPlayer = PlaylistPlayerService.getInstance();
        if (playlistPlayer.getCurrentPlaylist() == null || !playlistPlayer.isPlaying()) {
            LOGGER.info("【自动播放】没有播放列表或播放已停止，不自动播放下一首");
            return;
        }
        
        // 检查是否还有下一首
        if (!playlistPlayer.hasNext()) {
            LOGGER.info("【自动播放】播放列表已播放完成");
            playlistPlayer.setPlaying(false);
            return;
        }
        
        // 移动到下一首
        playlistPlayer.moveToNext();
        Long nextSongId = playlistPlayer.getCurrentSongId();
        
        if (nextSongId != null) {
            LOGGER.info("【自动播放】自动播放下一首歌曲: ID={}, 位置 {}/{}", 
                nextSongId, playlistPlayer.getCurrentPosition(), playlistPlayer.getTotalSongs());
            
            // 使用统一的播放接口
            playSongById(nextSongId, success -> {
                if (!success) {
                    LOGGER.warn("【自动播放】下一首歌曲播放失败");
                    playlistPlayer.setPlaying(false);
                }
            });
        } else {
            LOGGER.warn("【自动播放】下一首歌曲ID为空");
            playlistPlayer.setPlaying(false);
        }
    }
}
