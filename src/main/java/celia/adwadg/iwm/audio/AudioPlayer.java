/*
 * Plays MP3 audio through JLayer's Player from a URL or a local file, using one background worker
 * that decodes one frame per loop pass into a device with adjustable volume. Public calls such as
 * playOnline, playLocal, stop and seek run on the caller's thread; they set shared atomic flags
 * and fields that the queued playback task reads. stop advances a request counter, raises
 * shouldStop, interrupts the worker and closes the open resources, which ends both the running
 * task and any task still queued. URL playback may go through the audio cache keyed by the current
 * song id: a hit plays the stored data, and a miss downloads the whole song, stores it and plays
 * it from memory. When the stream ends on its own, the registered completion callback runs on the
 * worker thread; a stop does not fire it.
 */
package celia.adwadg.iwm.audio;

import javazoom.jl.player.Player;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.config.ModConfig;
import celia.adwadg.iwm.util.AudioCacheManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class AudioPlayer {

    private static AudioPlayer instance;
    /**
     * A single daemon worker runs playback tasks in submission order, so at most one playStream
     * loop is active at a time and a new task waits for the previous one to return.
     */
    private static final ExecutorService PLAYER_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "IWM-AudioPlayer");
        t.setDaemon(true);
        return t;
    });

    private Player player;
    private UniversalAudioDevice audioDevice;
    private BufferedInputStream inputStream;
    private final AtomicBoolean isPlaying = new AtomicBoolean(false);
    private final AtomicBoolean isPaused = new AtomicBoolean(false);
    /**
     * Set by stop and cleanup to end the frame loop; each queued task clears it on the worker just
     * before deciding whether to play.
     */
    private final AtomicBoolean shouldStop = new AtomicBoolean(false);
    private final AtomicLong position = new AtomicLong(0);
    private final AtomicLong totalLength = new AtomicLong(0);
    /**
     * Kept clamped to 0 to 100 and applied to the device as a fraction; for example, 75 becomes
     * 0.75f.
     */
    private int volume = 100;
    private boolean useVolumeControl = false;
    private String currentSource;
    private PlayState currentState = PlayState.STOPPED;
    private PlaybackInfo playbackInfo = new PlaybackInfo();
    private Consumer<Void> playbackCompleteCallback;
    private Thread currentPlaybackThread;
    /**
     * Set to true only when the decoder reports the end of the stream; stop resets it so that a
     * stopped playback fires no completion callback.
     */
    private boolean isPlaybackComplete = false;

    private final AtomicBoolean isLoading = new AtomicBoolean(false);
    /**
     * Counts play requests and stops; a queued task that a later request or stop() has passed does
     * not play.
     */
    private final AtomicLong playRequests = new AtomicLong(0);
    /**
     * Where the next playback starts, in milliseconds; set by seek and taken by playStream.
     */
    private volatile long seekTargetMs = 0;

    private AudioCacheManager cacheManager;
    /**
     * Read on the worker thread when the queued task runs, not when playOnline is called; a null
     * value skips the cache.
     */
    private Long currentSongId;

    public enum PlayState {
        STOPPED,
        PLAYING,
        PAUSED,
        LOADING,
        ERROR
    }

    public static class PlaybackInfo {
        private String source;
        private long positionFrames;
        private long totalFrames;
        private int volume = 100;
        private boolean muted = false;

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public long getPositionFrames() {
            return positionFrames;
        }

        public void setPositionFrames(long positionFrames) {
            this.positionFrames = positionFrames;
        }

        public long getTotalFrames() {
            return totalFrames;
        }

        public void setTotalFrames(long totalFrames) {
            this.totalFrames = totalFrames;
        }

        public int getVolume() {
            return volume;
        }

        public void setVolume(int volume) {
            this.volume = Math.max(0, Math.min(100, volume));
        }

        public boolean isMuted() {
            return muted;
        }

        public void setMuted(boolean muted) {
            this.muted = muted;
        }

        /**
         * Integer percentage of frames played; for example, 250 of 1000 gives 25. A zero or
         * negative total returns 0 instead of dividing by it.
         */
        public int getProgressPercent() {
            if (totalFrames <= 0) {
                return 0;
            }
            return (int) ((positionFrames * 100) / totalFrames);
        }
    }

    /**
     * If building the cache manager throws, the player still works without caching, and
     * getCacheManager tries again later.
     */
    private AudioPlayer() {
        this.volume = ModConfig.DEFAULT_VOLUME.get();
        playbackInfo.setVolume(this.volume);

        IWannaMusic.LOGGER.info("音频播放器已初始化，默认音量: {}%", this.volume);

        if (ModConfig.ENABLE_AUDIO_CACHE.get()) {
            try {
                int maxCacheSizeMb = ModConfig.CACHE_MAX_SIZE_MB.get();
                int expireHours = ModConfig.CACHE_EXPIRE_HOURS.get();
                this.cacheManager = new AudioCacheManager(maxCacheSizeMb, expireHours);
                IWannaMusic.LOGGER.info("音频缓存管理器已初始化");
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("音频缓存管理器初始化失败: {}", e.getMessage());
                this.cacheManager = null;
            }
        }
    }

    /**
     * The second null check inside the lock makes a thread that lost the race for the first call
     * reuse the instance already built.
     */
    public static AudioPlayer getInstance() {
        if (instance == null) {
            synchronized (AudioPlayer.class) {
                if (instance == null) {
                    instance = new AudioPlayer();
                }
            }
        }
        return instance;
    }

    public void playOnline(String url) {
        playOnline(url, false);
    }

    /**
     * Unlike playLocal, there is no isLoading check. stop() ends the current playback and the new
     * task is queued behind any pending one, which then does not play.
     */
    public void playOnline(String url, boolean bypassCache) {
        stop();
        isLoading.set(true);
        currentSource = url;
        currentState = PlayState.LOADING;
        playbackInfo.setSource(url);

        submitPlayback(() -> playFromUrl(url, bypassCache));
    }

    public void playLocal(File file) {
        // Refuses a new file while a request is still loading; seek and replay get past this check
        // because their stop clears isLoading first.
        if (isLoading.get()) {
            IWannaMusic.LOGGER.warn("【AudioPlayer】正在加载中，拒绝新的播放请求");
            return;
        }

        stop();
        isLoading.set(true);
        currentSource = file.getAbsolutePath();
        currentState = PlayState.LOADING;
        playbackInfo.setSource(file.getAbsolutePath());

        submitPlayback(() -> playFromFile(file));
    }

    /**
     * Queues a playback task; it plays only if no later request or stop() has come meanwhile.
     */
    private void submitPlayback(Runnable playback) {
        long request = playRequests.get();
        PLAYER_EXECUTOR.execute(() -> {
            // The flag is cleared before the check so the value left by the preceding stop does
            // not end the new loop at once.
            shouldStop.set(false);
            if (request == playRequests.get()) {
                playback.run();
            }
        });
    }

    private void playFromUrl(String urlString) {
        playFromUrl(urlString, false);
    }

    private void playFromUrl(String urlString, boolean bypassCache) {
        currentPlaybackThread = Thread.currentThread();
        isPlaybackComplete = false;
        try {
            // The cache is used only when it is not bypassed, is enabled in the config, the
            // manager exists and is enabled, and a song id is known; otherwise the song streams
            // straight from the URL.
            boolean shouldUseCache = !bypassCache
                && ModConfig.ENABLE_AUDIO_CACHE.get()
                && cacheManager != null
                && cacheManager.isEnabled()
                && currentSongId != null;

            if (shouldUseCache) {
                // The key depends only on the song id and the fixed 320000, so the same id maps to
                // the same entry whatever the URL is.
                String cacheKey = AudioCacheManager.generateCacheKey(currentSongId, 320000);

                InputStream cachedStream = cacheManager.getCachedAudio(cacheKey);

                if (cachedStream != null) {
                    IWannaMusic.LOGGER.info("从缓存播放歌曲: songId={}, cacheKey={}", currentSongId, cacheKey);
                    inputStream = new BufferedInputStream(cachedStream);
                    playStream(inputStream);
                    return;
                } else {
                    IWannaMusic.LOGGER.info("缓存未命中，从网络下载并缓存歌曲: songId={}", currentSongId);

                    URL url = new URL(urlString);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                    // The timeouts are in milliseconds, 10 s to connect and 30 s between reads; a
                    // stalled server ends up in the catch below.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);

                    // Download the whole song first so it can be both cached and played
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try (InputStream is = new BufferedInputStream(connection.getInputStream())) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = is.read(buffer)) != -1) {
                            baos.write(buffer, 0, bytesRead);
                        }
                    }
                    // Memory use grows with the song's size; the same array feeds the cache write
                    // and then a fresh stream for playback.
                    byte[] audioData = baos.toByteArray();

                    try (InputStream dataStream = new ByteArrayInputStream(audioData)) {
                        cacheManager.cacheAudio(cacheKey, dataStream, audioData.length);
                    }

                    inputStream = new BufferedInputStream(new ByteArrayInputStream(audioData));
                    playStream(inputStream);
                }
            } else {
                String reason = bypassCache ? "绕过缓存，直接播放（歌房同步）" : "不使用缓存，直接从URL获取";
                IWannaMusic.LOGGER.info("{}: songId={}", reason, currentSongId);

                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);

                inputStream = new BufferedInputStream(connection.getInputStream());
                playStream(inputStream);
            }
        } catch (Exception e) {
            IWannaMusic.LOGGER.error("播放在线音频失败: {}", urlString, e);
            currentState = PlayState.ERROR;
            isLoading.set(false);
            cleanup();
        }
    }

    private void playFromFile(File file) {
        currentPlaybackThread = Thread.currentThread();
        isPlaybackComplete = false;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            playStream(inputStream);
        } catch (Exception e) {
            IWannaMusic.LOGGER.error("播放本地音频失败: {}", file.getAbsolutePath(), e);
            currentState = PlayState.ERROR;
            isLoading.set(false);
            cleanup();
        }
    }

    private void playStream(BufferedInputStream stream) {
        try {
            // A new device for each playback, given the current volume before any frame is
            // written, so a volume set while loading still applies.
            audioDevice = new UniversalAudioDevice();
            audioDevice.setVolume(volume / 100.0f);
            // A task that a stop has already passed leaves the seek target to the next one.
            if (!shouldStop.get()) {
                // For example, seek(90) stored 90000, which is passed to the device's skip; the
                // target is then zeroed so that later plays start from the beginning.
                audioDevice.skip(seekTargetMs);
                seekTargetMs = 0;
            }

            player = new Player(stream, audioDevice);
            useVolumeControl = true;

            isPlaying.set(true);
            isPaused.set(false);
            position.set(0);

            isLoading.set(false);

            currentState = PlayState.PLAYING;

            IWannaMusic.LOGGER.info("开始播放，音量: {}%", volume);
            // Decode one frame at a time so pause and stop take effect promptly
            while (!shouldStop.get()) {
                if (isPaused.get()) {
                    Thread.sleep(100);
                    continue;
                }

                // play(1) decodes one frame and returns false once the stream has no more frames,
                // which marks a natural end rather than a stop.
                if (!player.play(1)) {
                    isPlaybackComplete = true;
                    break;
                }

                position.set(player.getPosition());
            }

        } catch (Exception e) {
            // Exceptions raised while shouldStop is set come from a stop closing the stream or
            // interrupting the pause sleep, so they are not logged as errors.
            if (!shouldStop.get()) {
                IWannaMusic.LOGGER.error("音频播放异常", e);
                currentState = PlayState.ERROR;
            }
        } catch (Error e) {
            if (!shouldStop.get()) {
                IWannaMusic.LOGGER.error("音频播放严重错误: {}", e.getMessage(), e);
                currentState = PlayState.ERROR;
            }
        } finally {
            // Resources are released and the state reset before the callback, so a callback that
            // starts the next song finds the player idle; its new task queues behind this one.
            isLoading.set(false);
            cleanup();
            isPlaying.set(false);
            currentState = PlayState.STOPPED;
            currentPlaybackThread = null;
            if (isPlaybackComplete) {
                IWannaMusic.LOGGER.info("【AudioPlayer】播放自然完成，触发回调");
                notifyPlaybackComplete();
            } else {
                IWannaMusic.LOGGER.info("【AudioPlayer】播放被手动停止，不触发回调");
            }
        }
    }

    /**
     * Only sets the flag; the loop sees it before the next frame and then sleeps in 100 ms steps,
     * with the decoder and stream left open.
     */
    public void pause() {
        if (isPlaying.get() && !isPaused.get()) {
            isPaused.set(true);
            currentState = PlayState.PAUSED;
            IWannaMusic.LOGGER.debug("音频已暂停");
        }
    }

    public void resume() {
        if (isPlaying.get() && isPaused.get()) {
            isPaused.set(false);
            currentState = PlayState.PLAYING;
            IWannaMusic.LOGGER.debug("音频继续播放");
        }
    }

    public void stop() {
        // A task queued before this stop sees the count move on and does not play; one still
        // loading finds shouldStop set when it reaches playStream.
        playRequests.incrementAndGet();
        shouldStop.set(true);
        isPlaybackComplete = false;

        // Interrupting wakes the worker from the pause sleep; the field is null when no task is
        // inside playFromUrl or playFromFile.
        if (currentPlaybackThread != null) {
            try {
                currentPlaybackThread.interrupt();
                IWannaMusic.LOGGER.debug("【AudioPlayer】中断播放线程");
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("【AudioPlayer】中断播放线程失败", e);
            }
        }

        // Closes the resources on the calling thread instead of waiting for the worker, so the
        // worker's own cleanup later finds the fields already null.
        cleanup();
        isPlaying.set(false);
        isPaused.set(false);
        position.set(0);
        playbackInfo.setPositionFrames(0);
        isLoading.set(false);
        currentState = PlayState.STOPPED;
        IWannaMusic.LOGGER.debug("音频已停止");
    }

    /**
     * Any source starting with http, which includes https, replays as a URL; anything else is
     * treated as a file path.
     */
    public void replay() {
        if (currentSource != null) {
            IWannaMusic.LOGGER.debug("重新播放: {}", currentSource);
            stop();
            if (currentSource.startsWith("http")) {
                playOnline(currentSource);
            } else {
                playLocal(new File(currentSource));
            }
        }
    }

    /**
     * Negative seconds or no current source do nothing. The target is stored after stop and before
     * the new request, so the restarted task starts from it.
     */
    public void seek(long seconds) {
        if (currentSource != null && seconds >= 0) {
            IWannaMusic.LOGGER.debug("跳转到: {}秒", seconds);
            stop();
            seekTargetMs = seconds * 1000;
            if (currentSource.startsWith("http")) {
                playOnline(currentSource);
            } else {
                playLocal(new File(currentSource));
            }
        }
    }

    /**
     * Clamps first, so 150 becomes 100 and -5 becomes 0; with no open device the value is only
     * stored and is applied by the next playStream.
     */
    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(100, volume));
        playbackInfo.setVolume(this.volume);
        IWannaMusic.LOGGER.info("设置音量: {}%", this.volume);

        if (useVolumeControl && audioDevice != null) {
            audioDevice.setVolume(this.volume / 100.0f);
        }
    }

    public int getVolume() {
        return playbackInfo.getVolume();
    }

    public void setMuted(boolean muted) {
        playbackInfo.setMuted(muted);
        IWannaMusic.LOGGER.debug("静音: {}", muted);
    }

    public boolean isMuted() {
        return playbackInfo.isMuted();
    }

    public PlayState getState() {
        return currentState;
    }

    public boolean isPlaying() {
        return isPlaying.get() && !isPaused.get();
    }

    public boolean isPaused() {
        return isPaused.get();
    }

    public boolean isStopped() {
        return currentState == PlayState.STOPPED;
    }

    /**
     * Copies the field first, so a cleanup that nulls player between the check and the call cannot
     * cause a NullPointerException; with no player it returns the last recorded position, which
     * stop resets to 0.
     */
    public long getPosition() {
        Player current = player;
        if (current != null) {
            return current.getPosition();
        }
        return position.get();
    }

    public long getTotalLength() {
        return 0;
    }

    public String getCurrentSource() {
        return currentSource;
    }

    public int getProgressPercent() {
        if (isPlaying.get()) {
            return -1;
        }
        return 0;
    }

    public PlaybackInfo getPlaybackInfo() {
        return playbackInfo;
    }

    /**
     * Sets shouldStop, then closes player, device and stream in that order and nulls each one, so
     * a second call, such as stop followed by the worker's finally, does nothing more.
     */
    private void cleanup() {
        shouldStop.set(true);

        if (player != null) {
            player.close();
            player = null;
        }

        if (audioDevice != null) {
            try {
                audioDevice.close();
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("关闭音频设备失败", e);
            }
            audioDevice = null;
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                IWannaMusic.LOGGER.error("关闭音频流失败", e);
            }
            inputStream = null;
        }
        useVolumeControl = false;
    }

    public boolean isPlaybackComplete() {
        return isPlaybackComplete;
    }

    public boolean isLoading() {
        return isLoading.get();
    }

    public void setLoadingState(boolean loading) {
        this.isLoading.set(loading);
    }

    /**
     * Stops playback, then shutdownNow interrupts the worker and drops queued tasks; because the
     * executor is static, later submissions are rejected.
     */
    public static void shutdown() {
        if (instance != null) {
            instance.stop();
        }
        PLAYER_EXECUTOR.shutdownNow();
    }

    public void setPlaybackCompleteCallback(Consumer<Void> callback) {
        this.playbackCompleteCallback = callback;
    }

    /**
     * Runs on the worker thread; an exception from the callback is logged and does not escape the
     * playback task.
     */
    private void notifyPlaybackComplete() {
        if (playbackCompleteCallback != null) {
            try {
                playbackCompleteCallback.accept(null);
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("播放完成回调执行失败", e);
            }
        }
    }

    /**
     * Tries again when the cache manager is still null and caching is enabled, and returns null if
     * that attempt fails too.
     */
    public AudioCacheManager getCacheManager() {
        if (cacheManager == null && ModConfig.ENABLE_AUDIO_CACHE.get()) {
            try {
                int maxCacheSizeMb = ModConfig.CACHE_MAX_SIZE_MB.get();
                int expireHours = ModConfig.CACHE_EXPIRE_HOURS.get();
                cacheManager = new AudioCacheManager(maxCacheSizeMb, expireHours);
                IWannaMusic.LOGGER.info("音频缓存管理器已延迟初始化");
            } catch (Exception e) {
                IWannaMusic.LOGGER.error("音频缓存管理器延迟初始化失败: {}", e.getMessage());
            }
        }
        return cacheManager;
    }

    /**
     * Takes a primitive, so once it has been called the id is non-null for every later URL play.
     */
    public void setCurrentSongId(long songId) {
        this.currentSongId = songId;
    }
}
