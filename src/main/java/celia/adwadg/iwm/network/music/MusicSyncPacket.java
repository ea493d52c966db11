/*
 * Tells a client which song to load. The client stops current audio, prints a loading line with
 * the song and artist names, and starts loading by song id. Once loading ends, it sends a
 * MusicLoadedPacket back to the server. The eight fields travel in one fixed order shared by
 * encode and decode. When playUrl is null or empty, no load starts and the acknowledgement is sent
 * at once instead of from the load callback.
 */
package celia.adwadg.iwm.network.music;

import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.NetworkHandler;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * 音乐同步数据包
 * 服务端 → 客户端: 播放同步
 *
 * 客户端收到后：停止当前播放并加载指定歌曲
 */
public class MusicSyncPacket implements IPacket {

    private long songId;
    private String songName;
    private String artistName;
    private long duration;
    private long position;
    private int volume;
    private boolean isPlaying;
    private String playUrl;

    public MusicSyncPacket() {
    }

    public MusicSyncPacket(long songId, String songName, String artistName, long duration,
                          long position, int volume, boolean isPlaying, String playUrl) {
        this.songId = songId;
        this.songName = songName;
        this.artistName = artistName;
        this.duration = duration;
        this.position = position;
        this.volume = volume;
        this.isPlaying = isPlaying;
        this.playUrl = playUrl;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // Order is id, song name, artist, duration, position, volume, flag, then playUrl; decode
        // reads the same sequence, so changing one method means changing the other the same way.
        buffer.writeLong(songId);
        buffer.m_130070_(songName);
        buffer.m_130070_(artistName);
        buffer.writeLong(duration);
        buffer.writeLong(position);
        buffer.writeInt(volume);
        buffer.writeBoolean(isPlaying);
        buffer.m_130070_(playUrl);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        songId = buffer.readLong();
        songName = buffer.m_130277_();
        artistName = buffer.m_130277_();
        duration = buffer.readLong();
        position = buffer.readLong();
        volume = buffer.readInt();
        isPlaying = buffer.readBoolean();
        playUrl = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            // 客户端处理
            Minecraft mc = Minecraft.m_91087_();
            // When mc.f_91074_ is null, nothing is stopped, loaded or acknowledged.
            if (mc.f_91074_ == null) {
                return;
            }

            // 停止当前播放
            AudioController.getInstance().stop();

            // 显示加载消息
            String message = String.format("§b[歌房] §f正在加载歌曲: §e%s §f- §a%s", songName, artistName);
            mc.f_91074_.m_5661_(Component.m_237113_(message), false);

            // 播放歌曲
            if (playUrl != null && !playUrl.isEmpty()) {
                // 按歌曲 ID 加载播放
                loadSongAndNotify(playUrl, songId, songName, artistName);
            } else {
                // Reached when playUrl is null or empty: an error line is shown and
                // MusicLoadedPacket(true) goes out immediately, the same value the load path
                // sends.
                mc.f_91074_.m_5661_(Component.m_237113_("§c[歌房] §f无法获取播放链接"), false);
                // 仍向服务端发送加载结束确认
                NetworkHandler.sendToServer(new MusicLoadedPacket(true));
            }
        });
    }

    /**
     * 加载歌曲并在完成后回复服务端
     */
    private void loadSongAndNotify(String url, long songId, String songName, String artistName) {
        // playSongById gets the song id and a callback taking a success flag, so the result
        // arrives through the callback rather than a return value. The callback looks up Minecraft
        // again instead of reusing an outer variable and checks mc.f_91074_ before printing. It
        // sends MusicLoadedPacket(true) after the message whether success is true or false, so the
        // server hears back from this client on both outcomes.
        AudioController.playSongById(songId, success -> {
            // 这个回调在音频加载结束后执行
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                if (success) {
                    mc.f_91074_.m_5661_(Component.m_237113_("§b[歌房] §f歌曲加载完成，等待全员同步..."), false);
                } else {
                    mc.f_91074_.m_5661_(Component.m_237113_("§c[歌房] §f歌曲加载失败"), false);
                }
            }
            // 发送加载完成确认给服务端
            NetworkHandler.sendToServer(new MusicLoadedPacket(true));
        });
    }

    // Getters
    public long getSongId() {
        return songId;
    }

    public String getSongName() {
        return songName;
    }

    public String getArtistName() {
        return artistName;
    }

    public long getDuration() {
        return duration;
    }

    public long getPosition() {
        return position;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public String getPlayUrl() {
        return playUrl;
    }
}
