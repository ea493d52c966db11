/*
 * Stores downloaded audio as files in an iwm_cache folder under the working directory, tracked by
 * an in-memory map of sizes and timestamps that is written back to a JSON metadata file after
 * changes. Construction creates the folder, loads the metadata and deletes expired entries.
 * cacheAudio frees room by evicting the least recently accessed entries before it writes, and
 * getCachedAudio refreshes the access time on each hit. Entries expire by creation time, while
 * eviction order follows last access time. While the enabled flag is off, isCached, getCachedAudio
 * and cacheAudio report a miss or do nothing.
 */
package celia.adwadg.iwm.util;

import celia.adwadg.iwm.IWannaMusic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * 音频缓存管理器
 * 负责管理播放过的音乐文件的本地缓存，实现LRU缓存策略
 */
public class AudioCacheManager {
    // 缓存目录名称
    private static final String CACHE_DIR = "iwm_cache";
    /**
     * The metadata file sits inside the cache folder, which is why clearCache excludes it from the
     * files it deletes.
     */
    private static final String META_FILE = "cache_meta.json";
    
    // 缓存配置
    private final long maxCacheSize; // 最大缓存大小（字节）
    /**
     * Expiry is measured from createTime, not lastAccess, so even a frequently played file is
     * dropped once it is older than this.
     */
    private final long cacheExpireTime; // 缓存过期时间（毫秒）
    /**
     * Set to false when the cache folder cannot be created, and changeable later through
     * setEnabled.
     */
    private boolean enabled;
    
    // 缓存目录路径
    private final Path cacheDirectory;
    private final Path metaFilePath;
    
    // 缓存元数据
    private final Map<String, CacheMetaInfo> cacheMeta;
    
    // JSON处理
    private static final Gson GSON = new Gson();
    
    /**
     * 缓存元数据信息
     */
    private static class CacheMetaInfo {
        /**
         * size is the byte count actually copied in cacheAudio, not the contentLength hint, so
         * space totals follow real file sizes.
         */
        long size; // 文件大小（字节）
        /**
         * lastAccess is updated on each cache hit and sets eviction order; createTime is fixed
         * when the file is written and sets expiry.
         */
        long lastAccess; // 最后访问时间戳
        long createTime; // 创建时间戳
        
        CacheMetaInfo(long size, long lastAccess, long createTime) {
            this.size = size;
            this.lastAccess = lastAccess;
            this.createTime = createTime;
        }
    }
    
    /**
     * 构造函数
     */
    public AudioCacheManager(long maxCacheSizeMB, long cacheExpireHours) {
        // 转换配置为字节和毫秒
        this.maxCacheSize = maxCacheSizeMB * 1024 * 1024;
        // Example: 512 MB and 24 hours give 536870912 bytes and 86400000 ms.
        this.cacheExpireTime = TimeUnit.HOURS.toMillis(cacheExpireHours);
        this.enabled = true;
        
        // 初始化缓存目录
        this.cacheDirectory = Paths.get(".", CACHE_DIR);
        // If the folder cannot be created, the cache is disabled, but metadata loading and the
        // expiry sweep below still run.
        try {
            Files.createDirectories(cacheDirectory);
            IWannaMusic.LOGGER.info("音频缓存目录已创建: {}", cacheDirectory.toAbsolutePath());
        } catch (IOException e) {
            IWannaMusic.LOGGER.error("无法创建缓存目录: {}", e.getMessage());
            this.enabled = false;
        }
        
        // 初始化缓存元数据
        this.metaFilePath = cacheDirectory.resolve(META_FILE);
        // A concurrent map lets entries be read and removed while other streams iterate over it
        // without a ConcurrentModificationException.
        this.cacheMeta = new ConcurrentHashMap<>();
        // Metadata must be loaded before the expiry sweep, because cleanup only sees keys in the
        // map; a file on disk with no entry is neither expired nor counted toward the size.
        loadCacheMeta();
        
        // 清理过期缓存
        cleanupExpiredCache();
    }
    
    /**
     * 加载缓存元数据
     */
    @SuppressWarnings("null")
    private void loadCacheMeta() {
        // A missing file leaves the map empty; each top-level key is a cache key mapped to an
        // object holding size, lastAccess and createTime.
        if (Files.exists(metaFilePath)) {
            try (Reader reader = Files.newBufferedReader(metaFilePath)) {
                // If a record lacks one of the three fields, get returns null and the resulting
                // exception stops loading, keeping only the entries read before it.
                JsonObject metaJson = GSON.fromJson(reader, JsonObject.class);
                for (String key : metaJson.keySet()) {
                    JsonObject metaInfo = metaJson.getAsJsonObject(key);
                    cacheMeta.put(key, new CacheMetaInfo(
                            metaInfo.get("size").getAsLong(),
                            metaInfo.get("lastAccess").getAsLong(),
                            metaInfo.get("createTime").getAsLong()
                    ));
                }
                IWannaMusic.LOGGER.info("加载了 {} 个缓存文件的元数据", cacheMeta.size());
            } catch (IOException | RuntimeException e) {
                // An empty or cut-off file (a write that was interrupted) leaves the map empty.
                IWannaMusic.LOGGER.error("加载缓存元数据失败: {}", e.getMessage());
            }
        }
    }
    
    /**
     * 保存缓存元数据
     */
    @SuppressWarnings("null")
    private void saveCacheMeta() {
        // The whole file is rewritten from the map on each save, so every cache hit also costs one
        // full rewrite.
        try (Writer writer = Files.newBufferedWriter(metaFilePath)) {
            JsonObject metaJson = new JsonObject();
            for (Map.Entry<String, CacheMetaInfo> entry : cacheMeta.entrySet()) {
                JsonObject metaInfo = new JsonObject();
                metaInfo.addProperty("size", entry.getValue().size);
                metaInfo.addProperty("lastAccess", entry.getValue().lastAccess);
                metaInfo.addProperty("createTime", entry.getValue().createTime);
                metaJson.add(entry.getKey(), metaInfo);
            }
            GSON.toJson(metaJson, writer);
        } catch (IOException e) {
            IWannaMusic.LOGGER.error("保存缓存元数据失败: {}", e.getMessage());
        }
    }
    
    /**
     * 检查缓存是否启用
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * 设置缓存是否启用
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        IWannaMusic.LOGGER.info("音频缓存已{}", enabled ? "启用" : "禁用");
    }
    
    /**
     * 检查音频是否已缓存
     */
    public boolean isCached(@SuppressWarnings("null") String cacheKey) {
        if (!enabled) {
            return false;
        }
        
        // A hit needs both the file on disk and an entry that has not expired; a file with no map
        // entry counts as expired and therefore as a miss.
        Path cacheFile = getCacheFilePath(cacheKey);
        return Files.exists(cacheFile) && !isExpired(cacheKey);
    }
    
    /**
     * 获取缓存音频输入流
     */
    public InputStream getCachedAudio(@SuppressWarnings("null") String cacheKey) throws IOException {
        // A miss returns null instead of throwing, so callers must test for null before reading.
        if (!enabled || !isCached(cacheKey)) {
            return null;
        }
        
        // 更新最后访问时间
        CacheMetaInfo metaInfo = cacheMeta.get(cacheKey);
        // Refreshing lastAccess moves this entry to the back of the eviction order.
        if (metaInfo != null) {
            metaInfo.lastAccess = System.currentTimeMillis();
            saveCacheMeta();
        }
        
        IWannaMusic.LOGGER.info("从缓存读取音频: {}", cacheKey);
        // The caller owns the returned stream and must close it.
        return Files.newInputStream(getCacheFilePath(cacheKey));
    }
    
    /**
     * 缓存音频数据
     */
    @SuppressWarnings("null")
    public void cacheAudio(@SuppressWarnings("null") String cacheKey, @SuppressWarnings("null") InputStream audioStream, long contentLength) throws IOException {
        if (!enabled) {
            return;
        }
        
        // Space is freed using the contentLength hint before writing, so a hint of 0 frees nothing
        // even though the real file size is recorded afterwards.
        Path cacheFile = getCacheFilePath(cacheKey);
        
        // 检查缓存空间
        ensureCacheSpace(contentLength);
        
        // 写入缓存文件
        try (OutputStream out = Files.newOutputStream(cacheFile)) {
            byte[] buffer = new byte[8192]; // 8KB缓冲区
            int bytesRead;
            long totalBytes = 0;
            
            // Copies in 8 KB chunks until read returns -1, consuming the whole source stream;
            // audioStream is not closed here, so the caller must close it.
            while ((bytesRead = audioStream.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
            }
            
            // 更新缓存元数据
            long currentTime = System.currentTimeMillis();
            // Metadata is recorded only after the copy completes, so an exception during the copy
            // leaves the map unchanged for this key.
            cacheMeta.put(cacheKey, new CacheMetaInfo(totalBytes, currentTime, currentTime));
            saveCacheMeta();
            
            IWannaMusic.LOGGER.info("音频已缓存: {} (大小: {} bytes)", cacheKey, totalBytes);
        }
    }
    
    /**
     * 确保缓存空间足够，必要时清理旧缓存
     */
    @SuppressWarnings("null")
    private void ensureCacheSpace(long requiredSpace) throws IOException {
        // 数组包装，以便在 lambda 中修改
        long[] currentSize = {getCurrentCacheSize()};
        
        // Example: 500 MB cached, 30 MB required and a 512 MB limit give 530 > 512, so the oldest
        // entries are deleted until the total plus 30 MB fits.
        if (currentSize[0] + requiredSpace > maxCacheSize) {
            IWannaMusic.LOGGER.warn("缓存空间不足，需要清理 {} bytes", currentSize[0] + requiredSpace - maxCacheSize);
            
            // 按最后访问时间排序，优先删除最旧的缓存
            cacheMeta.entrySet().stream()
                    .sorted((e1, e2) -> Long.compare(e1.getValue().lastAccess, e2.getValue().lastAccess))
                    .forEachOrdered(entry -> {
                        // The size check is repeated for each entry, so eviction stops as soon as
                        // enough space is free; later entries are visited but left alone.
                        if (currentSize[0] + requiredSpace > maxCacheSize) {
                            try {
                                Files.deleteIfExists(getCacheFilePath(entry.getKey()));
                                // The entry leaves the map only after the delete succeeds, so a
                                // failed delete keeps both the entry and its counted size.
                                cacheMeta.remove(entry.getKey());
                                currentSize[0] -= entry.getValue().size;
                                IWannaMusic.LOGGER.info("已删除旧缓存: {} (释放 {} bytes)", entry.getKey(), entry.getValue().size);
                            } catch (IOException e) {
                                IWannaMusic.LOGGER.error("删除缓存文件失败: {}", e.getMessage());
                            }
                        }
                    });
            
            // Saved whenever the limit was exceeded, even if no deletion succeeded.
            saveCacheMeta();
        }
    }
    
    /**
     * 获取当前缓存总大小
     */
    private long getCurrentCacheSize() {
        // The total is the sum of recorded sizes, not a scan of the files on disk.
        return cacheMeta.values().stream().mapToLong(meta -> meta.size).sum();
    }
    
    /**
     * 检查缓存是否过期
     */
    private boolean isExpired(@SuppressWarnings("null") String cacheKey) {
        CacheMetaInfo metaInfo = cacheMeta.get(cacheKey);
        if (metaInfo == null) {
            return true;
        }
        
        // Example: with a 24-hour limit, an entry created 25 hours ago gives 90000000 ms >
        // 86400000 ms and is expired.
        return System.currentTimeMillis() - metaInfo.createTime > cacheExpireTime;
    }
    
    /**
     * 清理过期缓存
     */
    @SuppressWarnings("null")
    public void cleanupExpiredCache() {
        long startTime = System.currentTimeMillis();
        int removedCount = 0;
        
        // Expired entries are gathered into a list first, so removals happen after the stream that
        // selects them has finished.
        for (Map.Entry<String, CacheMetaInfo> entry : cacheMeta.entrySet().stream()
                .filter(e -> isExpired(e.getKey()))
                .toList()) {
            try {
                Files.deleteIfExists(getCacheFilePath(entry.getKey()));
                cacheMeta.remove(entry.getKey());
                removedCount++;
            } catch (IOException e) {
                IWannaMusic.LOGGER.error("删除过期缓存文件失败: {}", e.getMessage());
            }
        }
        
        if (removedCount > 0) {
            saveCacheMeta();
            IWannaMusic.LOGGER.info("清理了 {} 个过期缓存文件，耗时 {} ms", removedCount, System.currentTimeMillis() - startTime);
        }
    }
    
    /**
     * 清空所有缓存
     */
    @SuppressWarnings("null")
    public void clearCache() {
        // Every path under the folder except the folder itself and the metadata file is deleted,
        // including files that have no map entry.
        try (Stream<Path> walk = Files.walk(cacheDirectory)) {
            walk
                    .filter(path -> !path.equals(cacheDirectory) && !path.equals(metaFilePath))
                    .forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                            IWannaMusic.LOGGER.info("已删除缓存文件: {}", path.getFileName());
                        } catch (IOException e) {
                            IWannaMusic.LOGGER.error("删除缓存文件失败: {}", e.getMessage());
                        }
                    });
            
            // The map is cleared even if some deletes failed, so any file left behind stays on
            // disk with no entry.
            cacheMeta.clear();
            saveCacheMeta();
            IWannaMusic.LOGGER.info("已清空所有缓存");
        } catch (IOException e) {
            IWannaMusic.LOGGER.error("清空缓存失败: {}", e.getMessage());
        }
    }
    
    /**
     * 获取缓存状态信息
     */
    public JsonObject getCacheStatus() {
        JsonObject status = new JsonObject();
        status.addProperty("enabled", enabled);
        status.addProperty("totalFiles", cacheMeta.size());
        // Integer division truncates, so 1.9 MB is reported as 1.
        status.addProperty("totalSizeMB", getCurrentCacheSize() / (1024 * 1024));
        status.addProperty("maxSizeMB", maxCacheSize / (1024 * 1024));
        status.addProperty("expireHours", TimeUnit.MILLISECONDS.toHours(cacheExpireTime));
        
        // 计算内存使用情况
        Runtime runtime = Runtime.getRuntime();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        status.addProperty("usedMemoryMB", usedMemory / (1024 * 1024));
        status.addProperty("maxMemoryMB", maxMemory / (1024 * 1024));
        // The percentage is computed in long arithmetic and truncated, e.g. 300 MB used of 1024 MB
        // gives 29.
        status.addProperty("memoryUsagePercent", (int)(usedMemory * 100 / maxMemory));
        
        return status;
    }
    
    /**
     * 获取缓存文件路径
     */
    private Path getCacheFilePath(@SuppressWarnings("null") String cacheKey) {
        // Each key maps to a file named key plus ".mp3" directly in the cache folder; the key is
        // used unchanged in the file name.
        return cacheDirectory.resolve(cacheKey + ".mp3");
    }
    
    /**
     * 生成缓存键
     */
    public static String generateCacheKey(long songId, int bitrate) {
        // Example: song 12345 at bitrate 320000 gives song_12345_320000, so each bitrate of a song
        // is cached as a separate file.
        return "song_" + songId + "_" + bitrate;
    }
}
