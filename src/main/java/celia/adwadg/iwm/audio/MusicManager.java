/*
 * Fronts the audio layer: each playback or playlist call is forwarded either to the shared
 * AudioController or to a PlaylistManager this instance owns. A matching AudioEvents event is then
 * posted on the Forge event bus so other code can react. The PlaylistManager decides which song
 * and index are current or come next, while the controller is handed only a URL. State reports
 * from the controller come back through onStateChanged, which keeps the previous state so it can
 * tell a finished track from other changes and chain into playNext. Volume is kept here as 0 to 1
 * and passed on as a 0 to 100 integer.
 */
package celia.adwadg.iwm.audio;

import celia.adwadg.iwm.IWannaMusic;

import java.util.List;

import net.minecraftforge.common.MinecraftForge;

/**
 * 音乐管理器（单例模式）
 * 统一管理所有播放操作
 */
public class MusicManager {
    
    /**
     * Created lazily by getInstance, so the PlaylistManager, and with it the playlist loaded from
     * disk, exists only after the first call.
     */
    private static MusicManager instance;
    
    private final AudioController audioController;
    private final PlaylistManager playlistManager;
    /**
     * Starts at full volume, but this value reaches the controller only when setVolume is called.
     */
    private float volume = 1.0f;
    
    // 状态变化检测
    private AudioPlayer.PlayState lastState = AudioPlayer.PlayState.STOPPED;
    
    /**
     * Registers onStateChanged as the controller's listener, so every state change the controller
     * reports passes through this instance.
     */
    private MusicManager() {
        this.audioController = AudioController.getInstance();
        this.playlistManager = new PlaylistManager();
        
        // 设置状态变化监听
        audioController.setStateChangeListener(this::onStateChanged);
        
        IWannaMusic.LOGGER.info("音乐管理器初始化完成");
    }
    
    /**
     * 获取单例
     */
    public static MusicManager getInstance() {
        if (instance == null) {
            instance = new MusicManager();
        }
        return instance;
    }
    
    // ==================== 播放控制 ====================
    
    /**
     * 播放指定歌曲
     */
    public void playSong(PlaylistManager.PlaylistItem song) {
        if (song == null) {
            return;
        }
        
        // 在播放列表中找到这首歌的索引
        int index = playlistManager.getPlaylist().indexOf(song);
        // indexOf compares with equals, which PlaylistItem does not override, so only the very
        // object taken from the playlist is found. An item built elsewhere still plays, but the
        // current index keeps its old value.
        if (index != -1) {
            playlistManager.playAt(index);
        }
        
        // The controller gets only the URL; which song counts as current is tracked by the
        // PlaylistManager alone.
        audioController.playOnline(song.getUrl());
        
        // 发布播放开始事件
        MinecraftForge.EVENT_BUS.post(new AudioEvents.PlayStartEvent(song.getUrl()));
    }
    
    /**
     * 播放播放列表中指定索引的歌曲
     */
    public void playAt(int index) {
        // An out-of-range index yields null, so nothing plays and no event is posted; for a valid
        // one, playSong looks the same song up again by indexOf and sets the same index.
        PlaylistManager.PlaylistItem song = playlistManager.playAt(index);
        if (song != null) {
            playSong(song);
        }
    }
    
    /**
     * 播放下一首
     */
    public void playNext() {
        // The old song is read before next() moves the index, so the SongChangedEvent can carry
        // both. When next() returns null, at the end of a non-repeating list, nothing plays, no
        // event is posted and the playlist is left with no current song.
        PlaylistManager.PlaylistItem oldSong = playlistManager.getCurrentSong();
        PlaylistManager.PlaylistItem newSong = playlistManager.next();
        if (newSong != null) {
            playSong(newSong);
            MinecraftForge.EVENT_BUS.post(new AudioEvents.SongChangedEvent(
                playlistManager.getCurrentIndex(), newSong, oldSong
            ));
        }
    }
    
    /**
     * 播放上一首
     */
    public void playPrevious() {
        // Same order as playNext; previous() returns null only for an empty list, since it clamps
        // instead of running off the start.
        PlaylistManager.PlaylistItem oldSong = playlistManager.getCurrentSong();
        PlaylistManager.PlaylistItem newSong = playlistManager.previous();
        if (newSong != null) {
            playSong(newSong);
            MinecraftForge.EVENT_BUS.post(new AudioEvents.SongChangedEvent(
                playlistManager.getCurrentIndex(), newSong, oldSong
            ));
        }
    }
    
    /**
     * 暂停
     */
    public void pause() {
        audioController.pause();
        MinecraftForge.EVENT_BUS.post(new AudioEvents.PauseEvent());
    }
    
    /**
     * 恢复播放
     */
    public void resume() {
        audioController.resume();
        MinecraftForge.EVENT_BUS.post(new AudioEvents.ResumeEvent());
    }
    
    /**
     * 停止
     */
    public void stop() {
        audioController.stop();
        MinecraftForge.EVENT_BUS.post(new AudioEvents.StopEvent());
    }
    
    /**
     * 重新播放
     */
    public void replay() {
        audioController.replay();
    }
    
    /**
     * 切换播放/暂停
     */
    public void togglePlayPause() {
        // No PauseEvent or ResumeEvent is posted here, unlike pause and resume.
        audioController.togglePlayPause();
    }
    
    // ==================== 播放列表控制 ====================
    
    /**
     * 添加歌曲到播放列表
     */
    public void addSong(PlaylistManager.PlaylistItem song) {
        playlistManager.addSong(song);
        // The song is appended, so its index is size() - 1: adding to a list of 3 songs posts
        // index 3.
        MinecraftForge.EVENT_BUS.post(new AudioEvents.SongAddedEvent(
            playlistManager.size() - 1, song
        ));
        MinecraftForge.EVENT_BUS.post(new AudioEvents.PlaylistUpdateEvent());
    }
    
    /**
     * 批量添加歌曲
     */
    public void addSongs(List<PlaylistManager.PlaylistItem> songs) {
        playlistManager.addSongs(songs);
        // A batch posts only the update event, with no SongAddedEvent per item.
        MinecraftForge.EVENT_BUS.post(new AudioEvents.PlaylistUpdateEvent());
    }
    
    /**
     * 从播放列表移除歌曲
     */
    public void removeSong(int index) {
        // Starts from the current song, so for an out-of-range index the list is left as it is,
        // yet the SongRemovedEvent still goes out carrying that song, or null.
        PlaylistManager.PlaylistItem song = playlistManager.getCurrentSong();
        if (index >= 0 && index < playlistManager.size()) {
            song = playlistManager.getPlaylist().get(index);
        }
        
        playlistManager.removeSong(index);
        MinecraftForge.EVENT_BUS.post(new AudioEvents.SongRemovedEvent(index, song));
        MinecraftForge.EVENT_BUS.post(new AudioEvents.PlaylistUpdateEvent());
    }
    
    /**
     * 清空播放列表
     */
    public void clearPlaylist() {
        // Stops first, while the current song is still set, and only then empties the list and
        // resets its index.
        stop();
        playlistManager.clear();
        MinecraftForge.EVENT_BUS.post(new AudioEvents.PlaylistUpdateEvent());
    }
    
    // ==================== 设置控制 ====================
    
    /**
     * 设置随机播放
     */
    public void setShuffle(boolean shuffle) {
        // Only the choice made by the next call to playNext is affected; the song already playing
        // carries on.
        playlistManager.setShuffle(shuffle);
    }
    
    /**
     * 设置循环播放
     */
    public void setRepeat(boolean repeat) {
        playlistManager.setRepeat(repeat);
    }
    
    /**
     * 设置音量
     */
    public void setVolume(float volume) {
        float oldVolume = this.volume;
        // Clamped, then scaled and rounded for the controller: 1.5 becomes 1.0 and sends 100;
        // 0.755 sends 76.
        this.volume = Math.max(0, Math.min(1, volume));
        audioController.setVolume(Math.round(this.volume * 100));
        MinecraftForge.EVENT_BUS.post(new AudioEvents.VolumeChangedEvent(oldVolume, this.volume));
        IWannaMusic.LOGGER.info("音量设置为: {}", this.volume);
    }
    
    /**
     * 获取音量
     */
    public float getVolume() {
        return volume;
    }
    
    // ==================== 状态获取 ====================
    
    /**
     * 获取音频控制器
     */
    public AudioController getAudioController() {
        return audioController;
    }
    
    /**
     * 获取播放列表管理器
     */
    public PlaylistManager getPlaylistManager() {
        return playlistManager;
    }
    
    /**
     * 状态变化回调
     */
    private void onStateChanged(AudioPlayer.PlayState newState) {
        // lastState starts as STOPPED, so the first report from the controller is compared against
        // that.
        AudioPlayer.PlayState oldState = lastState;
        lastState = newState;
        
        // 发布状态变化事件
        MinecraftForge.EVENT_BUS.post(new AudioEvents.StateChangeEvent(oldState, newState));
        
        // 检查是否播放完成（从 PLAYING 变为 STOPPED）
        if (newState == AudioPlayer.PlayState.STOPPED && oldState == AudioPlayer.PlayState.PLAYING) {
            // 播放完成，发布事件并自动播放下一首
            MinecraftForge.EVENT_BUS.post(new AudioEvents.PlaybackCompleteEvent(
                audioController.getCurrentSource()
            ));
            // Only a change from PLAYING to STOPPED counts as a finished track; stopping from
            // PAUSED or ERROR does not advance. At the last song with repeat off, playNext finds
            // nothing and playback simply ends.
            playNext();
        } else if (newState == AudioPlayer.PlayState.ERROR) {
            // 发生错误
            MinecraftForge.EVENT_BUS.post(new AudioEvents.PlaybackErrorEvent(
                audioController.getCurrentSource(), "播放错误"
            ));
        }
    }
    
    /**
     * 获取播放状态
     */
    public AudioPlayer.PlayState getState() {
        return audioController.getState();
    }
    
    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        return audioController.isPlaying();
    }
    
    /**
     * 是否已暂停
     */
    public boolean isPaused() {
        return audioController.isPaused();
    }
    
    /**
     * 获取随机播放状态
     */
    public boolean isShuffle() {
        return playlistManager.isShuffle();
    }
    
    /**
     * 获取循环播放状态
     */
    public boolean isRepeat() {
        return playlistManager.isRepeat();
    }
    
    /**
     * 获取当前播放的歌曲
     */
    public PlaylistManager.PlaylistItem getCurrentSong() {
        return playlistManager.getCurrentSong();
    }
    
    /**
     * 获取播放进度百分比
     */
    public int getProgressPercent() {
        return audioController.getProgressPercent();
    }
}
