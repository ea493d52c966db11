/*
 * Holds the latest song search results and the song now playing in one lazily created instance.
 * setResults replaces the list with a copy, and getByIndex and getBySongName look entries up in
 * it. getResults returns a copy, so callers cannot change the cache. clear empties only the
 * results and leaves currentPlayingSong set. SongResult is an immutable value with helpers for
 * formatting.
 */
package celia.adwadg.iwm.command;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索结果缓存管理器
 * 用于缓存音乐搜索结果和当前播放的音乐信息
 */
public class SearchResultCache {
    
    private static SearchResultCache instance;
    private List<SongResult> searchResults;
    private SongResult currentPlayingSong;
    
    private SearchResultCache() {
        this.searchResults = new ArrayList<>();
        this.currentPlayingSong = null;
    }
    
    public static SearchResultCache getInstance() {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (instance == null) {
            instance = new SearchResultCache();
        }
        return instance;
    }
    
    /**
     * 设置搜索结果
     */
    public void setResults(List<SongResult> results) {
        this.searchResults = new ArrayList<>(results);
    }
    
    /**
     * 获取搜索结果
     */
    public List<SongResult> getResults() {
        return new ArrayList<>(searchResults);
    }
    
    /**
     * 设置当前播放的歌曲
     */
    public void setCurrentPlayingSong(SongResult song) {
        this.currentPlayingSong = song;
    }
    
    /**
     * 获取当前播放的歌曲
     */
    public SongResult getCurrentPlayingSong() {
        return currentPlayingSong;
    }
    
    /**
     * 根据序号获取歌曲
     */
    public SongResult getByIndex(int index) {
        // Indexes are 1-based: with three results, 1 maps to get(0) and 3 to get(2), while 0,
        // negatives and 4 return null.
        if (index >= 1 && index <= searchResults.size()) {
            return searchResults.get(index - 1);
        }
        return null;
    }
    
    /**
     * 根据歌名获取歌曲（精确匹配）
     */
    public SongResult getBySongName(String songName) {
        for (SongResult result : searchResults) {
            // The comparison ignores case and returns the first match in list order; a null
            // songName matches nothing.
            if (result.name.equalsIgnoreCase(songName)) {
                return result;
            }
        }
        return null;
    }
    
    /**
     * 清空缓存
     */
    public void clear() {
        // currentPlayingSong is deliberately left untouched.
        searchResults.clear();
    }
    
    /**
     * 获取结果数量
     */
    public int size() {
        return searchResults.size();
    }
    
    /**
     * 检查是否为空
     */
    public boolean isEmpty() {
        return searchResults.isEmpty();
    }
    
    /**
     * 歌曲结果
     */
    public static class SongResult {
        public final long id;
        public final String name;
        public final String artist;
        public final String album;
        public final long duration;
        public final String url;
        
        public SongResult(long id, String name, String artist, String album, long duration, String url) {
            this.id = id;
            this.name = name;
            this.artist = artist;
            this.album = album;
            this.duration = duration;
            this.url = url;
        }
        
        /**
         * 格式化时长
         */
        public String getFormattedDuration() {
            // duration is in milliseconds: 215500 gives 215 s, that is 3 min 35 s, shown as
            // "3:35". Minutes are not capped, so 3725000 shows as "62:05".
            long seconds = duration / 1000;
            long minutes = seconds / 60;
            seconds = seconds % 60;
            return String.format("%d:%02d", minutes, seconds);
        }
        
        /**
         * 获取格式化的显示文本
         */
        public String getDisplayName() {
            return artist + " - " + name;
        }
    }
}
