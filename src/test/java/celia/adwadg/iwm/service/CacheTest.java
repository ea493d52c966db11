/*
 * Tests /iwm cache. With the cache on, a played song is written under iwm_cache, counted by cache
 * status, played from the cache the next time, and removed by clear. With the cache off, nothing
 * is written. An empty metadata file yields an empty cache. After each test the hook stops
 * playback and clears the cache with it switched on, then leaves the cache off.
 */
package celia.adwadg.iwm.service;

import celia.adwadg.iwm.Game;
import celia.adwadg.iwm.config.ModConfig;
import celia.adwadg.iwm.util.AudioCacheManager;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /iwm cache: a played song is kept under iwm_cache/ and played from there the next time. */
class CacheTest {

    /**
     * This is the file the cache writes for song 1004, under the name the cache message reports.
     */
    private static final Path SONG = Path.of("iwm_cache", "song_1004_320000.mp3");

    /**
     * The hook turns the cache on, clears it, then turns it off, so the next test starts with the
     * cache off and empty.
     */
    @AfterEach
    void cacheOffAndEmpty() {
        Game.waitWhileLoading();
        Game.type("/iwm stop");
        Game.type("/iwm cache on");
        Game.type("/iwm cache clear");
        Game.type("/iwm cache off");
    }

    @Test
    void aPlayedSongIsCachedPlayedFromTheCacheCountedAndCleared() {
        assertTrue(Game.type("/iwm cache on").contains("音频缓存已启用"));
        assertTrue(ModConfig.ENABLE_AUDIO_CACHE.get());
        // The first play downloads the song and reports it cached, and the status then counts one
        // file.
        Game.typeAndAwait("/iwm play 1004", "音频已缓存: song_1004_320000", 10);
        assertTrue(Files.isRegularFile(SONG));
        assertTrue(Game.type("/iwm cache status").contains("缓存文件数: 1"));

        // The second play of the same ID reports that it plays from the cache before playback
        // starts.
        Game.typeAndAwait("/iwm play 1004", "从缓存播放歌曲: songId=1004", 10);
        Game.await("开始播放，音量", 5);
        Game.type("/iwm stop");

        assertTrue(Game.type("/iwm cache clear").contains("音频缓存已清空"));
        assertFalse(Files.exists(SONG));
        assertTrue(Game.type("/iwm cache status").contains("缓存文件数: 0"));
        assertTrue(Game.type("/iwm cache clear").contains("缓存为空，无需清理"));
    }

    @Test
    void withTheCacheOffNothingIsWritten() {
        Game.type("/iwm cache off");
        assertFalse(ModConfig.ENABLE_AUDIO_CACHE.get());
        Game.typeAndAwait("/iwm play 1004", "开始播放，音量", 10);
        // The direct-from-URL log line and the absence of the file together show the song bypassed
        // the cache.
        assertTrue(Main.output().contains("不使用缓存，直接从URL获取: songId=1004"), Main.output());
        assertFalse(Files.exists(SONG));
    }

    @Test
    void anEmptyMetadataFileLeavesAnEmptyCache() throws Exception {
        Path meta = Path.of("iwm_cache", "cache_meta.json");
        Files.createDirectories(meta.getParent());
        Files.writeString(meta, "");
        try {
            // An empty metadata file gives a cache status of 0 total files. The finally block
            // deletes the file even if the assertion fails.
            assertEquals(0, new AudioCacheManager(500, 168).getCacheStatus().get("totalFiles").getAsInt());
        } finally {
            Files.delete(meta);
        }
    }
}
