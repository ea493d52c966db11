/*
 * Holds the ordered song list, the index of the song treated as current, and the shuffle and
 * repeat flags, and works out which song comes next or before. Every call that changes the list
 * writes the whole list as JSON to iwm_playlist.json, and the constructor reads it back. Only the
 * songs survive a restart; the index, shuffle and repeat start fresh. Callers move the index with
 * playAt, next and previous and read it through getCurrentSong. removeSong and moveSong shift the
 * index so it keeps naming the same song.
 */
package celia.adwadg.iwm.audio;

import celia.adwadg.iwm.IWannaMusic;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 播放列表管理器
 * 管理播放列表、播放逻辑、持久化存储
 */
public class PlaylistManager {
    
    private static final Gson GSON = new Gson();
    /**
     * The anonymous TypeToken subclass keeps the element type at runtime, so Gson builds
     * PlaylistItem objects rather than generic maps when reading.
     */
    private static final Type PLAYLIST_TYPE = new TypeToken<List<PlaylistItem>>(){}.getType();
    
    /**
     * Copy-on-write: each add or remove copies the backing array, and the loop in findById walks a
     * snapshot, so changes made meanwhile do not throw.
     */
    private final List<PlaylistItem> playlist = new CopyOnWriteArrayList<>();
    /**
     * -1 means no current song: getCurrentSong returns null for it, and next() from -1 without
     * shuffle steps to index 0.
     */
    private int currentIndex = -1;
    private boolean shuffle = false;
    private boolean repeat = false;
    
    /**
     * 播放列表项
     */
    public static class PlaylistItem {
        /**
         * Gson fills these final fields by reflection when loading, without calling the
         * constructor.
         */
        private final String id;
        private final String name;
        private final String artist;
        private final String url;
        private final long duration;
        private final String coverUrl;
        
        public PlaylistItem(String id, String name, String artist, String url, long duration, String coverUrl) {
            this.id = id;
            this.name = name;
            this.artist = artist;
            this.url = url;
            this.duration = duration;
            this.coverUrl = coverUrl;
        }
        
        public String getId() { return id; }
        public String getName() { return name; }
        public String getArtist() { return artist; }
        public String getUrl() { return url; }
        public long getDuration() { return duration; }
        public String getCoverUrl() { return coverUrl; }
        
        /**
         * With an artist the text is "artist - name"; a null or empty artist gives the name alone.
         */
        public String getDisplayName() {
            if (artist != null && !artist.isEmpty()) {
                return artist + " - " + name;
            }
            return name;
        }
    }
    
    public PlaylistManager() {
        // Loading here means a list saved earlier is present as soon as the manager exists; a
        // missing or unreadable file leaves it empty.
        loadPlaylist();
    }
    
    /**
     * 添加歌曲到播放列表
     */
    public void addSong(PlaylistItem item) {
        playlist.add(item);
        savePlaylist();
        IWannaMusic.LOGGER.info("添加歌曲到播放列表: {}", item.getDisplayName());
    }
    
    /**
     * 批量添加歌曲
     */
    public void addSongs(List<PlaylistItem> items) {
        // Items are appended in the given order and the file is written once for the whole batch.
        playlist.addAll(items);
        savePlaylist();
        IWannaMusic.LOGGER.info("批量添加 {} 首歌曲到播放列表", items.size());
    }
    
    /**
     * 从播放列表移除歌曲
     */
    public void removeSong(int index) {
        // An out-of-range index is ignored, with no save and no log line.
        if (index >= 0 && index < playlist.size()) {
            PlaylistItem removed = playlist.remove(index);
            savePlaylist();
            
            // 调整当前索引
            if (index == currentIndex) {
                // Removing the current song leaves no current song, so the following next()
                // without shuffle starts again at index 0.
                currentIndex = -1;
            } else if (index < currentIndex) {
                // Example: with the current index 2, removing index 0 shifts it to 1, so it still
                // names the same song.
                currentIndex--;
            }
            
            IWannaMusic.LOGGER.info("从播放列表移除歌曲: {}", removed.getDisplayName());
        }
    }
    
    /**
     * 清空播放列表
     */
    public void clear() {
        playlist.clear();
        currentIndex = -1;
        savePlaylist();
        IWannaMusic.LOGGER.info("清空播放列表");
    }
    
    /**
     * 获取当前播放的歌曲
     */
    public PlaylistItem getCurrentSong() {
        if (currentIndex >= 0 && currentIndex < playlist.size()) {
            return playlist.get(currentIndex);
        }
        return null;
    }
    
    /**
     * 播放指定索引的歌曲
     */
    public PlaylistItem playAt(int index) {
        // Only records the index; nothing is played here.
        if (index >= 0 && index < playlist.size()) {
            currentIndex = index;
            return playlist.get(index);
        }
        return null;
    }
    
    /**
     * 播放下一首
     */
    public PlaylistItem next() {
        if (playlist.isEmpty()) {
            return null;
        }
        
        if (shuffle) {
            // 随机播放
            currentIndex = (int) (Math.random() * playlist.size());
        } else {
            // 顺序播放
            currentIndex++;
            // Example with 3 songs at index 2: the index becomes 3. With repeat it wraps to 0;
            // otherwise it goes to -1 and the null return ends playback.
            if (currentIndex >= playlist.size()) {
                if (repeat) {
                    currentIndex = 0;
                } else {
                    currentIndex = -1;
                    return null;
                }
            }
        }
        
        return getCurrentSong();
    }
    
    /**
     * 播放上一首
     */
    public PlaylistItem previous() {
        if (playlist.isEmpty()) {
            return null;
        }
        
        currentIndex--;
        // Always steps back in list order, even with shuffle on. Example with 3 songs at index 0:
        // the index becomes -1, which turns into 2 with repeat, or stays at 0 without it, so the
        // first song is returned again.
        if (currentIndex < 0) {
            if (repeat) {
                currentIndex = playlist.size() - 1;
            } else {
                currentIndex = 0;
            }
        }
        
        return getCurrentSong();
    }
    
    /**
     * 获取播放列表
     */
    public List<PlaylistItem> getPlaylist() {
        // A read-only view over the live list, so later changes show through it and writes through
        // it throw UnsupportedOperationException.
        return Collections.unmodifiableList(playlist);
    }
    
    /**
     * 获取播放列表大小
     */
    public int size() {
        return playlist.size();
    }
    
    /**
     * 是否为空
     */
    public boolean isEmpty() {
        return playlist.isEmpty();
    }
    
    /**
     * 获取当前索引
     */
    public int getCurrentIndex() {
        return currentIndex;
    }
    
    /**
     * 设置随机播放
     */
    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
        IWannaMusic.LOGGER.info("随机播放: {}", shuffle);
    }
    
    /**
     * 是否随机播放
     */
    public boolean isShuffle() {
        return shuffle;
    }
    
    /**
     * 设置循环播放
     */
    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
        IWannaMusic.LOGGER.info("循环播放: {}", repeat);
    }
    
    /**
     * 是否循环播放
     */
    public boolean isRepeat() {
        return repeat;
    }
    
    /**
     * 保存播放列表
     */
    private void savePlaylist() {
        try {
            File playlistFile = getPlaylistFile();
            File parentDir = playlistFile.getParentFile();
            // For a bare file name getParentFile() returns null, so no directory is created.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            
            // Rewrites the file in full each time; an IOException is only logged, so the list in
            // memory and the file can differ afterwards.
            try (FileWriter writer = new FileWriter(playlistFile)) {
                GSON.toJson(playlist, writer);
            }
        } catch (IOException e) {
            IWannaMusic.LOGGER.error("保存播放列表失败", e);
        }
    }
    
    /**
     * 加载播放列表
     */
    private void loadPlaylist() {
        try {
            File playlistFile = getPlaylistFile();
            if (playlistFile.exists()) {
                try (FileReader reader = new FileReader(playlistFile)) {
                    List<PlaylistItem> loaded = GSON.fromJson(reader, PLAYLIST_TYPE);
                    // Gson returns null for an empty file, and in that case the list is left as it
                    // was.
                    if (loaded != null) {
                        playlist.clear();
                        playlist.addAll(loaded);
                        IWannaMusic.LOGGER.info("加载播放列表: {} 首歌曲", playlist.size());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, malformed JSON included, is logged and the list keeps whatever it
            // already held.
            IWannaMusic.LOGGER.error("加载播放列表失败", e);
        }
    }
    
    /**
     * 获取播放列表文件
     */
    private File getPlaylistFile() {
        // A relative path, resolved against the process's working directory.
        return new File("iwm_playlist.json");
    }
    
    /**
     * 根据ID查找歌曲
     */
    public PlaylistItem findById(String id) {
        // Linear search in list order: the first match wins, and null is returned when none
        // matches.
        for (PlaylistItem item : playlist) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }
    
    /**
     * 移动歌曲位置
     */
    public void moveSong(int fromIndex, int toIndex) {
        // A move to the same index or to a position outside the list does nothing, not even a
        // save.
        if (fromIndex >= 0 && fromIndex < playlist.size() &&
            toIndex >= 0 && toIndex < playlist.size() &&
            fromIndex != toIndex) {
            
            PlaylistItem item = playlist.remove(fromIndex);
            playlist.add(toIndex, item);
            
            // 调整当前索引
            if (currentIndex == fromIndex) {
                currentIndex = toIndex;
            } else if (fromIndex < currentIndex && toIndex >= currentIndex) {
                // Example: [A,B,C,D] with current 1 (B), moving 0 to 2 gives [B,C,A,D]; B is now
                // at 0, so the index drops by one.
                currentIndex--;
            } else if (fromIndex > currentIndex && toIndex <= currentIndex) {
                // Example: [A,B,C,D] with current 1 (B), moving 3 to 1 gives [A,D,B,C]; B is now
                // at 2, so the index rises by one.
                currentIndex++;
            }
            
            savePlaylist();
        }
    }
}
