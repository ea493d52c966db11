package celia.adwadg.iwm.server;

import java.util.UUID;

/**
 * 玩家播放状态（服务端）
 * 记录客户端上报的当前歌曲和进度，由 PlayerMusicStateManager 按玩家保存。
 */
public class PlayerMusicState {

    /**
     * A state not updated for this long (5 minutes) counts as expired. Clients report only when a
     * song starts, so the age must outlast an ordinary song.
     */
    private static final long EXPIRE_TIME_MS = 5 * 60 * 1000L;

    private final UUID playerUuid;
    private long songId;
    private String songName;
    private String artistName;
    private long currentPosition;
    private long duration;
    private boolean playing;
    private volatile long lastUpdateTime;

    public PlayerMusicState(UUID playerUuid) {
        this.playerUuid = playerUuid;
        this.lastUpdateTime = System.currentTimeMillis();
    }

    public void setSongId(long songId) {
        this.songId = songId;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    /**
     * @param currentPosition 播放位置（毫秒）
     */
    public void setCurrentPosition(long currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * @param duration 歌曲时长（毫秒）
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /**
     * 记录本次更新时间
     */
    public void update() {
        this.lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * 距上次更新超过 5 分钟即为过期
     */
    public boolean isExpired() {
        return System.currentTimeMillis() - lastUpdateTime > EXPIRE_TIME_MS;
    }
}
