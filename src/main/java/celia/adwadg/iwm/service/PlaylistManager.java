/*
 * Keeps two in-memory sets of playlists and saves both to one serialized file. Cloud playlists are
 * keyed by their positive ID. Local ones are keyed by their trimmed, lower-cased name. The single
 * instance reads that file when it is first created. Each change then calls autoSave, which writes
 * the full state only when at least a minute has passed since its last timed write; savePlaylists
 * and clearAll write at once. Every name lookup normalizes the same way, so " My List" and "my
 * list" refer to the same local playlist.
 */
package celia.adwadg.iwm.service;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.model.Playlist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 播放列表管理器
 * 统一管理云歌单和本地播放列表
 */
public class PlaylistManager {
    
    /**
     * The path is relative, so the file lands in the process working directory. It holds one
     * serialized map with the keys "cloudPlaylists" and "localPlaylists", which loadPlaylists
     * reads back section by section.
     */
    private static final String PLAYLISTS_FILE = "playlists.dat";
    /**
     * Minimum gap in milliseconds between the writes that autoSave triggers.
     */
    private static final long AUTO_SAVE_INTERVAL = 60000; // 60秒自动保存
    
    /**
     * Set lazily by getInstance while holding the class lock.
     */
    private static PlaylistManager instance;
    
    // 云歌单列表
    private final Map<Long, Playlist> cloudPlaylists = new ConcurrentHashMap<>();
    // 本地播放列表（用户自定义）
    private final Map<String, Playlist> localPlaylists = new ConcurrentHashMap<>();
    
    /**
     * Starts at construction time, so changes made in the first minute after startup do not write
     * the file. Only autoSave moves it forward; direct calls to savePlaylists or clearAll leave it
     * as it is.
     */
    private long lastSaveTime = System.currentTimeMillis();
    
    private PlaylistManager() {
        // Loading here means the file is read once, on the first getInstance call.
        loadPlaylists();
    }
    
    /**
     * Synchronized so that two threads racing on first use cannot each build an instance and load
     * the file twice.
     */
    public static synchronized PlaylistManager getInstance() {
        if (instance == null) {
            instance = new PlaylistManager();
        }
        return instance;
    }
    
    /**
     * 添加云歌单
     */
    public boolean addCloudPlaylist(Playlist playlist) {
        // Negative IDs mark local playlists, so only positive IDs are accepted as cloud entries.
        if (playlist == null || playlist.getId() <= 0) {
            return false;
        }
        
        // An existing entry with the same ID is replaced, not duplicated.
        cloudPlaylists.put(playlist.getId(), playlist);
        autoSave();
        return true;
    }
    
    /**
     * 添加本地播放列表
     */
    public boolean addLocalPlaylist(Playlist playlist) {
        if (playlist == null || playlist.getName() == null || playlist.getName().trim().isEmpty()) {
            return false;
        }
        
        // For example, " Chill " becomes the key "chill", while the playlist object keeps its name
        // exactly as given.
        String normalizedName = playlist.getName().trim().toLowerCase();
        
        // 检查名称是否已存在
        if (localPlaylists.containsKey(normalizedName)) {
            // A duplicate name leaves both the map and the passed playlist's ID unchanged.
            IWannaMusic.LOGGER.warn("本地歌单名称已存在: {}", playlist.getName());
            return false;
        }
        
        // 使用负数ID标识本地歌单
        playlist.setId(-(System.currentTimeMillis() % 1000000));
        // The ID set just above is the negated millisecond clock modulo 1,000,000. A clock ending
        // in 123456 gives -123456, so the value lies between -999999 and 0.
        localPlaylists.put(normalizedName, playlist);
        autoSave();
        return true;
    }
    
    /**
     * 创建本地播放列表
     */
    public Playlist createLocalPlaylist(String name, String description) {
        // Returns null rather than false for a blank or already taken name, so callers must
        // null-check the result.
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        
        String normalizedName = name.trim().toLowerCase();
        
        if (localPlaylists.containsKey(normalizedName)) {
            IWannaMusic.LOGGER.warn("本地歌单名称已存在: {}", name);
            return null;
        }
        
        Playlist playlist = new Playlist();
        // The display name keeps its case; only the map key is lower-cased.
        playlist.setName(name.trim());
        playlist.setDescription(description);
        playlist.setCreatorName("本地用户");
        playlist.setCreateTime(System.currentTimeMillis());
        playlist.setUpdateTime(System.currentTimeMillis());
        playlist.setCloudPlaylist(false);
        // Uses the same clock-based ID formula as addLocalPlaylist, with the same range of -999999
        // to 0.
        playlist.setId(-(System.currentTimeMillis() % 1000000)); // 负数ID
        
        localPlaylists.put(normalizedName, playlist);
        autoSave();
        return playlist;
    }
    
    /**
     * 删除云歌单
     */
    public boolean removeCloudPlaylist(long playlistId) {
        // remove returns null when the ID is absent, and then no save is attempted.
        Playlist removed = cloudPlaylists.remove(playlistId);
        if (removed != null) {
            autoSave();
            return true;
        }
        return false;
    }
    
    /**
     * 删除本地播放列表
     */
    public boolean removeLocalPlaylist(String name) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        
        // The key is normalized as it is when adding, so removal ignores case and surrounding
        // whitespace.
        Playlist removed = localPlaylists.remove(name.trim().toLowerCase());
        if (removed != null) {
            autoSave();
            return true;
        }
        return false;
    }
    
    /**
     * 更新本地播放列表名称和描述
     */
    public boolean updateLocalPlaylist(String name, String newName, String description) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        
        // If newName is null or blank, only the description and update time change and the key
        // stays the same.
        String oldName = name.trim().toLowerCase();
        Playlist playlist = localPlaylists.get(oldName);
        
        if (playlist == null) {
            return false;
        }
        
        // 如果名称有变化，需要更新 key
        if (newName != null && !newName.trim().isEmpty()) {
            String newNormalizedName = newName.trim().toLowerCase();
            
            // 检查新名称是否已存在（如果名称发生变化）
            if (!newNormalizedName.equals(oldName) && localPlaylists.containsKey(newNormalizedName)) {
                IWannaMusic.LOGGER.warn("目标歌单名称已存在: {}", newName);
                return false;
            }
            
            // The entry is re-keyed by removing the old key before putting the new one. When both
            // keys are equal, the put simply reinserts the same entry.
            localPlaylists.remove(oldName);
            playlist.setName(newName.trim());
            localPlaylists.put(newNormalizedName, playlist);
        }
        
        // A null description keeps the old text; an empty string replaces it with empty text.
        if (description != null) {
            playlist.setDescription(description);
        }
        
        playlist.setUpdateTime(System.currentTimeMillis());
        autoSave();
        return true;
    }
    
    /**
     * 本地歌单添加歌曲
     */
    public boolean addSongToLocalPlaylist(String playlistName, long songId) {
        if (playlistName == null || playlistName.trim().isEmpty()) {
            return false;
        }
        
        // Only local playlists can be edited by name here; cloud playlists have no matching
        // method.
        Playlist playlist = localPlaylists.get(playlistName.trim().toLowerCase());
        if (playlist == null) {
            return false;
        }
        
        playlist.addTrackId(songId);
        playlist.setUpdateTime(System.currentTimeMillis());
        autoSave();
        return true;
    }
    
    /**
     * 从本地歌单删除歌曲
     */
    public boolean removeSongFromLocalPlaylist(String playlistName, long songId) {
        if (playlistName == null || playlistName.trim().isEmpty()) {
            return false;
        }
        
        Playlist playlist = localPlaylists.get(playlistName.trim().toLowerCase());
        if (playlist == null) {
            return false;
        }
        
        // Returns true whenever the playlist exists, whether or not the song was in it.
        playlist.removeTrackId(songId);
        playlist.setUpdateTime(System.currentTimeMillis());
        autoSave();
        return true;
    }
    
    /**
     * 获取云歌单
     */
    public Playlist getCloudPlaylist(long playlistId) {
        return cloudPlaylists.get(playlistId);
    }
    
    /**
     * 获取本地歌单
     */
    public Playlist getLocalPlaylist(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        return localPlaylists.get(name.trim().toLowerCase());
    }
    
    /**
     * 获取所有云歌单
     */
    public List<Playlist> getAllCloudPlaylists() {
        // Returns a new list, so callers can iterate it while the map changes. The Playlist
        // objects in it are the same ones the manager holds.
        return new ArrayList<>(cloudPlaylists.values());
    }
    
    /**
     * 获取所有本地歌单
     */
    public List<Playlist> getAllLocalPlaylists() {
        return new ArrayList<>(localPlaylists.values());
    }
    
    /**
     * 检查本地歌单名称是否存在
     */
    public boolean isLocalPlaylistNameExists(String name) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        return localPlaylists.containsKey(name.trim().toLowerCase());
    }
    
    /**
     * 自动保存
     */
    private void autoSave() {
        long currentTime = System.currentTimeMillis();
        // Example: last save at t=0; a change at 30,000 ms writes nothing; a change at 61,000 ms
        // writes and moves the mark to 61,000.
        if (currentTime - lastSaveTime >= AUTO_SAVE_INTERVAL) {
            savePlaylists();
            lastSaveTime = currentTime;
        }
    }
    
    /**
     * 保存播放列表到文件
     */
    public void savePlaylists() {
        try {
            File file = new File(PLAYLISTS_FILE);
            // Opening the stream truncates the file before writing. writeObject throws
            // NotSerializableException, an IOException, if any playlist cannot be serialized, and
            // that is logged below.
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
                // Putting the two maps under string keys lets loadPlaylists restore each section
                // on its own.
                Map<String, Object> data = new HashMap<>();
                data.put("cloudPlaylists", cloudPlaylists);
                data.put("localPlaylists", localPlaylists);
                oos.writeObject(data);
                IWannaMusic.LOGGER.info("播放列表保存成功");
            }
        } catch (IOException e) {
            IWannaMusic.LOGGER.error("保存播放列表失败", e);
        }
    }
    
    /**
     * 从文件加载播放列表
     */
    @SuppressWarnings("unchecked")
    private void loadPlaylists() {
        File file = new File(PLAYLISTS_FILE);
        // A missing file is the normal first-run case, and both maps stay empty.
        if (!file.exists()) {
            IWannaMusic.LOGGER.info("播放列表文件不存在，使用空列表");
            return;
        }
        
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
            Map<String, Object> data = (Map<String, Object>) ois.readObject();
            
            if (data.containsKey("cloudPlaylists")) {
                // putAll merges into the maps, which are still empty because this runs only from
                // the constructor.
                cloudPlaylists.putAll((Map<Long, Playlist>) data.get("cloudPlaylists"));
            }
            
            if (data.containsKey("localPlaylists")) {
                localPlaylists.putAll((Map<String, Playlist>) data.get("localPlaylists"));
            }
            
            IWannaMusic.LOGGER.info("播放列表加载成功: 云歌单={}, 本地歌单={}",
                cloudPlaylists.size(), localPlaylists.size());
        } catch (IOException | ClassNotFoundException e) {
            // Read and class-lookup failures are logged and startup continues with whatever was
            // merged so far.
            IWannaMusic.LOGGER.error("加载播放列表失败", e);
        }
    }
    
    /**
     * 清空所有播放列表
     */
    public void clearAll() {
        // Writes at once rather than through autoSave, so the emptied state reaches the file even
        // within the one-minute window.
        cloudPlaylists.clear();
        localPlaylists.clear();
        savePlaylists();
    }
}
