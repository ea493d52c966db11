/*
 * Carries one client's playback state (song id, song and artist names, position, duration and
 * playing flag) to the server. There, the handler writes it into the PlayerMusicStateManager
 * singleton, keyed by the value of sender.m_20148_(). encode and decode move the six fields in the
 * same fixed order, so a field that is added or reordered has to change in both methods together.
 * The no-argument constructor leaves every field at its default for decode to fill on the
 * receiving side.
 */
package celia.adwadg.iwm.network.music;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;
import celia.adwadg.iwm.server.PlayerMusicStateManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * 音乐状态同步数据包
 * 客户端 -> 服务端：播放进度更新
 */
public class MusicStateSyncPacket implements IPacket {

    private long songId;
    private String songName;
    private String artistName;
    private long currentPosition;
    private long duration;
    private boolean isPlaying;

    public MusicStateSyncPacket() {
    }

    public MusicStateSyncPacket(long songId, String songName, String artistName,
                                long currentPosition, long duration, boolean isPlaying) {
        this.songId = songId;
        this.songName = songName;
        this.artistName = artistName;
        this.currentPosition = currentPosition;
        this.duration = duration;
        this.isPlaying = isPlaying;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // Wire order is id, song name, artist name, position, duration, then flag; decode reads
        // the same sequence, and any mismatch makes every later field come from the wrong bytes.
        buffer.writeLong(songId);
        buffer.m_130070_(songName);
        buffer.m_130070_(artistName);
        buffer.writeLong(currentPosition);
        buffer.writeLong(duration);
        buffer.writeBoolean(isPlaying);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.songId = buffer.readLong();
        this.songName = buffer.m_130277_();
        this.artistName = buffer.m_130277_();
        this.currentPosition = buffer.readLong();
        this.duration = buffer.readLong();
        this.isPlaying = buffer.readBoolean();
    }

    @Override
    public void handle(PacketContext context) {
        // The update runs as queued work through the context rather than directly in handle. The
        // fields are passed to updatePlayerState unchanged, with no checks on range or emptiness.
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // A null sender drops the packet without touching the state manager.
            if (sender == null) return;

            // 更新服务端的播放状态管理器
            PlayerMusicStateManager.getInstance().updatePlayerState(
                sender.m_20148_(), songId, songName, artistName,
                currentPosition, duration, isPlaying
            );
        });
    }

    // Getters
    public long getSongId() { return songId; }
    public String getSongName() { return songName; }
    public String getArtistName() { return artistName; }
    public long getCurrentPosition() { return currentPosition; }
    public long getDuration() { return duration; }
    public boolean isPlaying() { return isPlaying; }
}
