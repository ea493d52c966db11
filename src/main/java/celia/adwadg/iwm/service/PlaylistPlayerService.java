/*
 * Tracks a cursor into the track ID list of one loaded playlist and moves it according to a play
 * order taken from the mod config at startup. loadPlaylist sets the list and resets the cursor.
 * hasNext and hasPrevious decide whether a step is allowed, getNextSongId and getPreviousSongId
 * only peek at a target, and moveToNext and moveToPrevious change the index. autoPlayNext combines
 * the play-state check, the step and the lookup. shuffle and sortById reorder the track list in
 * place and find the current song again. A static map caches name, artists and duration per song
 * ID, and an entry counts as expired after five minutes.
 */
package celia.adwadg.iwm.service;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.config.ModConfig;
import celia.adwadg.iwm.model.Playlist;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 播放列表播放器服务
 * 管理播放列表的播放顺序和切换逻辑
 */
public class PlaylistPlayerService {
    
    // 播放顺序
    public enum PlayOrder {
        SEQUENTIAL,  // 顺序播放
        SHUFFLE,     // 随机播放
        REPEAT_ONE,  // 单曲循环
        REPEAT_ALL   // 列表循环
    }
    
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static PlaylistPlayerService instance;
    
    /**
     * Null until loadPlaylist succeeds and again after clear. Most methods return early, return
     * null, or return zero while it is null.
     */
    private Playlist currentPlaylist;
    /**
     * Zero-based index into the track list; getCurrentPosition reports it plus one.
     */
    private int currentIndex = 0;
    private PlayOrder playOrder;
    /**
     * Changed only by setPlaying. loadPlaylist and clear reset it to false, and autoPlayNext does
     * nothing while it is false.
     */
    private boolean isPlaying;
    /**
     * One generator is shared by all shuffle draws, both peeks and moves.
     */
    private final Random random;
    
    // 歌曲信息缓存
    private static final Map<Long, SongInfoCache> songInfoCache = new HashMap<>();
    
    private PlaylistPlayerService() {
        String configOrder = ModConfig.DEFAULT_PLAY_ORDER.get();
        try {
            // The config text is upper-cased first, so "shuffle" maps to SHUFFLE. Any name that
            // matches no constant falls back to SEQUENTIAL.
            this.playOrder = PlayOrder.valueOf(configOrder.toUpperCase());
        } catch (IllegalArgumentException e) {
            IWannaMusic.LOGGER.warn("无效的播放顺序配置: {}，使用默认值 SEQUENTIAL", configOrder);
            this.playOrder = PlayOrder.SEQUENTIAL;
        }
        this.isPlaying = false;
        this.random = new Random();
        
        IWannaMusic.LOGGER.info("PlaylistPlayerService 初始化完成，播放顺序: {}", getPlayOrderName());
    }
    
    public static synchronized PlaylistPlayerService getInstance() {
        if (instance == null) {
            instance = new PlaylistPlayerService();
        }
        return instance;
    }
    
    /**
     * 加载播放列表
     */
    public boolean loadPlaylist(Playlist playlist) {
        // Empty lists are rejected, so a freshly loaded playlist has at least one track at index
        // 0.
        if (playlist == null || playlist.getTrackIds().isEmpty()) {
            IWannaMusic.LOGGER.warn("播放列表为空");
            return false;
        }
        
        this.currentPlaylist = playlist;
        this.currentIndex = 0;
        this.isPlaying = false;
        
        IWannaMusic.LOGGER.info("加载播放列表: {}, 共 {} 首歌曲", 
            playlist.getName(), playlist.getTrackIds().size());
        
        return true;
    }
    
    /**
     * 获取当前播放列表
     */
    public Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * 获取当前歌曲ID
     */
    public Long getCurrentSongId() {
        if (currentPlaylist == null || currentPlaylist.getTrackIds().isEmpty()) {
            return null;
        }
        // Returns null instead of throwing when the index lies outside the list, e.g. -1.
        if (currentIndex >= 0 && currentIndex < currentPlaylist.getTrackIds().size()) {
            return currentPlaylist.getTrackIds().get(currentIndex);
        }
        return null;
    }
    
    /**
     * 获取播放列表总歌曲数
     */
    public int getTotalSongs() {
        return currentPlaylist != null ? currentPlaylist.getTrackIds().size() : 0;
    }
    
    /**
     * 获取当前播放位置（从1开始）
     */
    public int getCurrentPosition() {
        // With no playlist loaded this still reports 1, because the index rests at 0.
        return currentIndex + 1;
    }
    
    /**
     * 获取播放顺序
     */
    public PlayOrder getPlayOrder() {
        return playOrder;
    }
    
    /**
     * 获取播放顺序的显示名称（静态方法，供外部调用）
     */
    public static String getPlayOrderName(PlayOrder order) {
        switch (order) {
            case SEQUENTIAL:
                return "顺序播放";
            case SHUFFLE:
                return "随机播放";
            case REPEAT_ONE:
                return "单曲循环";
            case REPEAT_ALL:
                return "列表循环";
            default:
                return "未知";
        }
    }
    
    /**
     * 获取播放顺序的显示名称（实例方法）
     */
    public String getPlayOrderName() {
        return getPlayOrderName(playOrder);
    }
    
    /**
     * 检查是否有下一首
     */
    public boolean hasNext() {
        if (currentPlaylist == null || currentPlaylist.getTrackIds().isEmpty()) {
            return false;
        }
        
        switch (playOrder) {
            case SEQUENTIAL:
            case REPEAT_ALL:
                // Example with 5 tracks at index 4: SEQUENTIAL gives false because it stops at the
                // end, while REPEAT_ALL gives true because it wraps.
                return currentIndex < currentPlaylist.getTrackIds().size() - 1 || playOrder == PlayOrder.REPEAT_ALL;
            case SHUFFLE:
                // Shuffle needs a second track to pick one different from the current one.
                // REPEAT_ONE always allows a step, since it replays the same track.
                return currentPlaylist.getTrackIds().size() > 1;
            case REPEAT_ONE:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * 检查是否有上一首
     */
    public boolean hasPrevious() {
        if (currentPlaylist == null || currentPlaylist.getTrackIds().isEmpty()) {
            return false;
        }
        
        switch (playOrder) {
            case SEQUENTIAL:
            case REPEAT_ALL:
                // At index 0, SEQUENTIAL has no previous track, while REPEAT_ALL wraps to the last
                // one.
                return currentIndex > 0 || playOrder == PlayOrder.REPEAT_ALL;
            case SHUFFLE:
                return currentPlaylist.getTrackIds().size() > 1;
            case REPEAT_ONE:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * 获取下一首歌曲ID（不改变索引，仅用于获取）
     */
    public Long getNextSongId() {
        if (!hasNext()) {
            return null;
        }
        
        switch (playOrder) {
            case SEQUENTIAL: {
                int nextIndex = currentIndex + 1;
                if (nextIndex >= currentPlaylist.getTrackIds().size()) {
                    nextIndex = 0;
                }
                return currentPlaylist.getTrackIds().get(nextIndex);
            }
            case SHUFFLE: {
                if (currentPlaylist.getTrackIds().size() > 1) {
                    int newIndex;
                    do {
                        // Draws again until the index differs from the current one; a size above 1
                        // guarantees the loop ends. The peeked ID is not stored, so a later
                        // moveToNext draws afresh and may land on a different track.
                        newIndex = random.nextInt(currentPlaylist.getTrackIds().size());
                    } while (newIndex == currentIndex);
                    return currentPlaylist.getTrackIds().get(newIndex);
                }
                return getCurrentSongId();
            }
            case REPEAT_ONE: {
                return getCurrentSongId();
            }
            case REPEAT_ALL: {
                // Example: 5 tracks at index 4 gives (4+1)%5 = 0, the first track.
                int nextIndex = (currentIndex + 1) % currentPlaylist.getTrackIds().size();
                return currentPlaylist.getTrackIds().get(nextIndex);
            }
            default:
                return null;
        }
    }
    
    /**
     * 获取上一首歌曲ID（不改变索引，仅用于获取）
     */
    public Long getPreviousSongId() {
        if (!hasPrevious()) {
            return null;
        }
        
        switch (playOrder) {
            case SEQUENTIAL: {
                int prevIndex = currentIndex - 1;
                if (prevIndex < 0) {
                    prevIndex = currentPlaylist.getTrackIds().size() - 1;
                }
                return currentPlaylist.getTrackIds().get(prevIndex);
            }
            case SHUFFLE: {
                if (currentPlaylist.getTrackIds().size() > 1) {
                    int newIndex;
                    do {
                        // Same redraw as for the next track; a shuffled "previous" is just another
                        // random track other than the current one.
                        newIndex = random.nextInt(currentPlaylist.getTrackIds().size());
                    } while (newIndex == currentIndex);
                    return currentPlaylist.getTrackIds().get(newIndex);
                }
                return getCurrentSongId();
            }
            case REPEAT_ONE: {
                return getCurrentSongId();
            }
            case REPEAT_ALL: {
                // Adding the size before the modulo keeps the result non-negative: index 0 with 5
                // tracks gives (0-1+5)%5 = 4.
                int prevIndex = (currentIndex - 1 + currentPlaylist.getTrackIds().size()) % currentPlaylist.getTrackIds().size();
                return currentPlaylist.getTrackIds().get(prevIndex);
            }
            default:
                return null;
        }
    }
    
    /**
     * 移动到下一首
     */
    public void moveToNext() {
        if (!hasNext()) {
            return;
        }
        
        switch (playOrder) {
            case SEQUENTIAL:
                // hasNext has already confirmed a step is allowed, so the index moves forward
                // here.
                currentIndex++;
                if (currentIndex >= currentPlaylist.getTrackIds().size()) {
                    currentIndex = 0;
                }
                break;
            case SHUFFLE:
                if (currentPlaylist.getTrackIds().size() > 1) {
                    int newIndex;
                    do {
                        newIndex = random.nextInt(currentPlaylist.getTrackIds().size());
                    } while (newIndex == currentIndex);
                    currentIndex = newIndex;
                }
                break;
            case REPEAT_ONE:
                // REPEAT_ONE模式下循环，不改变索引
                break;
            case REPEAT_ALL:
                // Wraps from the last track to the first, as in getNextSongId.
                currentIndex = (currentIndex + 1) % currentPlaylist.getTrackIds().size();
                break;
        }
        
        IWannaMusic.LOGGER.info("移动到下一首: 位置 {}/{}", currentIndex + 1, getTotalSongs());
    }
    
    /**
     * 移动到上一首
     */
    public void moveToPrevious() {
        if (!hasPrevious()) {
            return;
        }
        
        switch (playOrder) {
            case SEQUENTIAL:
                currentIndex--;
                if (currentIndex < 0) {
                    // hasPrevious has already confirmed a step is allowed, so the index moves back
                    // here.
                    currentIndex = currentPlaylist.getTrackIds().size() - 1;
                }
                break;
            case SHUFFLE:
                if (currentPlaylist.getTrackIds().size() > 1) {
                    int newIndex;
                    do {
                        newIndex = random.nextInt(currentPlaylist.getTrackIds().size());
                    } while (newIndex == currentIndex);
                    currentIndex = newIndex;
                }
                break;
            case REPEAT_ONE:
                // REPEAT_ONE模式下循环，不改变索引
                break;
            case REPEAT_ALL:
                currentIndex = (currentIndex - 1 + currentPlaylist.getTrackIds().size()) % currentPlaylist.getTrackIds().size();
                break;
        }
        
        IWannaMusic.LOGGER.info("移动到上一首: 位置 {}/{}", currentIndex + 1, getTotalSongs());
    }
    
    /**
     * 设置播放顺序
     */
    public void setPlayOrder(PlayOrder order) {
        // The current index is kept, so the next step under the new order continues from the same
        // track.
        this.playOrder = order;
        IWannaMusic.LOGGER.info("播放顺序已设置为: {}", getPlayOrderName(order));
    }
    
    /**
     * 设置播放状态
     */
    public void setPlaying(boolean playing) {
        this.isPlaying = playing;
    }
    
    /**
     * 是否在播放
     */
    public boolean isPlaying() {
        return isPlaying;
    }
    
    /**
     * 随机打乱播放列表
     */
    public void shuffle() {
        if (currentPlaylist == null || currentPlaylist.getTrackIds().size() <= 1) {
            return;
        }
        
        List<Long> trackIds = currentPlaylist.getTrackIds();
        Long currentSongId = getCurrentSongId();
        
        // Reorders the list returned by getTrackIds in place. The current song is then located
        // again so the cursor keeps pointing at the same track.
        Collections.shuffle(trackIds);
        
        // 找到当前歌曲的新位置
        if (currentSongId != null) {
            // If an ID appears more than once, indexOf lands on its first copy.
            int newIndex = trackIds.indexOf(currentSongId);
            if (newIndex != -1) {
                currentIndex = newIndex;
            }
        }
        
        IWannaMusic.LOGGER.info("播放列表已随机打乱");
    }
    
    /**
     * 按ID升序排列播放列表
     */
    public void sortById() {
        if (currentPlaylist == null) {
            return;
        }
        
        Long currentSongId = getCurrentSongId();
        
        // Sorts by ascending numeric ID. Example: [30,10,20] with the cursor on 20 becomes
        // [10,20,30] with the index at 1.
        Collections.sort(currentPlaylist.getTrackIds());
        
        // 找到当前歌曲的新位置
        if (currentSongId != null) {
            currentIndex = currentPlaylist.getTrackIds().indexOf(currentSongId);
        }
        
        IWannaMusic.LOGGER.info("播放列表已按ID排序");
    }
    
    /**
     * 清空当前播放列表
     */
    public void clear() {
        this.currentPlaylist = null;
        this.currentIndex = 0;
        this.isPlaying = false;
        IWannaMusic.LOGGER.info("播放列表已清空");
    }
    
    /**
     * 强制设置当前播放的歌曲ID（根据ID查找索引）
     */
    public boolean setCurrentSong(long songId) {
        if (currentPlaylist == null) {
            return false;
        }
        
        // Keeps the current position when it already holds this ID, so a repeated ID does not jump
        // back to its first copy; otherwise picks the first position holding it.
        int index = Long.valueOf(songId).equals(getCurrentSongId())
                ? currentIndex : currentPlaylist.getTrackIds().indexOf(songId);
        // -1 means the ID is not in the list. The index is then left unchanged and false is
        // returned.
        if (index != -1) {
            currentIndex = index;
            IWannaMusic.LOGGER.info("设置当前歌曲: {}, 位置 {}/{}", songId, currentIndex + 1, getTotalSongs());
            return true;
        }
        
        return false;
    }
    
    /**
     * 歌曲信息缓存类
     */
    public static class SongInfoCache {
        public final String songName;
        public final String artists;
        public final int duration;
        public final long timestamp;  // 缓存时间戳
        
        public SongInfoCache(String songName, String artists, int duration) {
            this.songName = songName;
            this.artists = artists;
            this.duration = duration;
            // The timestamp is taken at construction, so storing an ID again through
            // setSongInfoCache restarts its five-minute life.
            this.timestamp = System.currentTimeMillis();
        }
        
        /**
         * 检查缓存是否过期（5分钟）
         */
        public boolean isExpired() {
            // The comparison is strictly greater than 300,000 ms, so an entry exactly five minutes
            // old still counts as fresh.
            return System.currentTimeMillis() - timestamp > 300000;  // 5分钟
        }
    }
    
    /**
     * 获取歌曲信息缓存
     */
    public static SongInfoCache getSongInfoCache(long songId) {
        return songInfoCache.get(songId);
    }
    
    /**
     * 设置歌曲信息缓存
     */
    public static void setSongInfoCache(long songId, String songName, String artists, int duration) {
        songInfoCache.put(songId, new SongInfoCache(songName, artists, duration));
    }
    
    /**
     * 清理过期的歌曲信息缓存
     */
    public static void clearExpiredCache() {
        // removeIf on the entry set removes entries from the map itself.
        songInfoCache.entrySet().removeIf(entry -> entry.getValue().isExpired());
    }
    
    /**
     * 自动播放下一首（用于自动循环）
     * @return 是否成功切换到下一首
     */
    public boolean autoPlayNext() {
        if (currentPlaylist == null) {
            return false;
        }
        
        // 只在播放状态下自动播放
        if (!isPlaying) {
            return false;
        }
        
        // 检查是否有下一首
        if (!hasNext()) {
            return false;
        }
        
        // 移动到下一首（更新索引），再获取歌曲ID
        moveToNext();
        // In REPEAT_ONE the index does not move, so this returns the same ID again. Only the
        // cursor changes here; true is returned without playing anything.
        Long nextSongId = getCurrentSongId();
        if (nextSongId == null) {
            return false;
        }
        
        IWannaMusic.LOGGER.info("【PlaylistPlayerService】自动播放下一首: ID={}", nextSongId);
        
        return true;
    }
}
