/*
 * Carries a song's id, name, artist, duration, position and play URL, and on handling starts
 * loading that URL into the AudioPlayer singleton. handle defers its work through the context and
 * builds one of two messages depending on isOwner. It then either calls loadAndPlayWithUrl or,
 * when the URL is null or empty, answers with a failed PartyMusicLoadedPacket. loadAndPlayWithUrl
 * starts playback and hands the wait to a background thread that polls the player state. That
 * thread reports success or failure back with PartyMusicLoadedPacket; on success it also records
 * the song in SearchResultCache and sends a MusicStateSyncPacket.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.NetworkHandler;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;

/**
 * 【归舍】播放同步数据包 (S2C)
 * 服务端向房间内所有成员发送当前播放的歌曲信息。
 */
public class PartyMusicSyncPacket implements IPacket {

    private long songId;
    private String songName;
    private String artistName;
    private long duration;
    private long position;
    private String playUrl;
    /**
     * Only chooses which message handle builds; the song is loaded for both values.
     */
    private boolean isOwner;  // 是否是房主

    /**
     * The no-argument form lets the receiver create an empty packet and fill it through decode.
     */
    public PartyMusicSyncPacket() {}

    public PartyMusicSyncPacket(long songId, String songName, String artistName, long duration, long position, String playUrl, boolean isOwner) {
        this.songId = songId;
        this.songName = songName;
        this.artistName = artistName;
        this.duration = duration;
        this.position = position;
        this.playUrl = playUrl;
        this.isOwner = isOwner;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // Fields go out in a fixed order that decode must read back exactly; adding or moving a
        // write without the matching read shifts every later field.
        buffer.writeLong(songId);
        buffer.m_130070_(songName);
        buffer.m_130070_(artistName);
        buffer.writeLong(duration);
        buffer.writeLong(position);
        buffer.m_130070_(playUrl);
        buffer.writeBoolean(isOwner);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.songId = buffer.readLong();
        this.songName = buffer.m_130277_();
        this.artistName = buffer.m_130277_();
        this.duration = buffer.readLong();
        this.position = buffer.readLong();
        this.playUrl = buffer.m_130277_();
        this.isOwner = buffer.readBoolean();
    }

    @Override
    public void handle(PacketContext context) {
        // All handling, including the empty-URL reply to the server, is deferred through
        // enqueueWork rather than run where the packet arrives.
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            // The message is skipped when f_91074_ is null, but the load below still runs.
            if (mc.f_91074_ != null) {
                // 更新UI显示（房主和成员都更新）
                if (isOwner) {
                    mc.f_91074_.m_5661_(
                        net.minecraft.network.chat.Component.m_237113_("§a[歌房] 正在同步歌曲..."),
                        false
                    );
                } else {
                    mc.f_91074_.m_5661_(
                        net.minecraft.network.chat.Component.m_237113_("§e[歌房] 房主正在播放: §f" + songName + " - " + artistName),
                        false
                    );
                }
            }

            // 加载并播放歌房歌曲（房主和成员都需要加载）
            if (playUrl != null && !playUrl.isEmpty()) {
                // Reached only with a non-empty URL, which also keeps the substring in the log
                // line within bounds.
                loadAndPlayWithUrl(songId, songName, artistName, duration, position, playUrl, isOwner);
            } else {
                // 没有URL：通知服务器加载失败
                NetworkHandler.sendToServer(new PartyMusicLoadedPacket(songId, false, "播放URL为空"));
            }
        });
    }

    /**
     * 使用指定URL加载并播放歌曲（歌房模式）
     * @param isOwner 是否是房主
     */
    private void loadAndPlayWithUrl(long songId, String songName, String artistName, 
                                      long duration, long position, String playUrl, boolean isOwner) {
        // Logs at most the first 50 characters: a 30-character URL is logged whole, and a
        // 200-character one is cut to 50.
        IWannaMusic.LOGGER.info("【歌房同步】收到歌曲同步: {} - {}, URL前50字符: {}", songName, artistName, playUrl.substring(0, Math.min(50, playUrl.length())));
        
        // 设置加载状态
        celia.adwadg.iwm.audio.AudioPlayer.getInstance().setLoadingState(true);
        
        // 使用playOnline直接播放URL
        celia.adwadg.iwm.audio.AudioPlayer.getInstance().playOnline(playUrl, true);
        
        // 异步等待加载完成，然后发送加载完成消息
        new Thread(() -> {
            // The wait runs on its own thread so the 100 ms sleeps never hold up the queued task;
            // any exception, including an interrupt during a sleep, lands in the catch below.
            try {
                // 等待AudioPlayer开始播放或出错
                for (int i = 0; i < 100; i++) { // 最多等10秒
                    // Polls at most 100 times with 100 ms sleeps, so about 10 seconds in all. The
                    // instance is fetched again each round. A STOPPED state does not end the wait,
                    // as the playback being replaced may set it after this load began.
                    celia.adwadg.iwm.audio.AudioPlayer player = celia.adwadg.iwm.audio.AudioPlayer.getInstance();
                    // ERROR also breaks the loop, so a failed load is reported without waiting out
                    // the full 100 rounds.
                    if (player.getState() == celia.adwadg.iwm.audio.AudioPlayer.PlayState.PLAYING
                            || player.getState() == celia.adwadg.iwm.audio.AudioPlayer.PlayState.ERROR) {
                        IWannaMusic.LOGGER.info("【歌房同步】播放器状态变化: {}, song={}", player.getState(), songName);
                        break;
                    }
                    Thread.sleep(100);
                }

                // 出错、停止或超时仍未播放：报告加载失败
                if (celia.adwadg.iwm.audio.AudioPlayer.getInstance().getState() != celia.adwadg.iwm.audio.AudioPlayer.PlayState.PLAYING) {
                    // The state is read again after the loop, so a timeout, ERROR or any other
                    // non-PLAYING state takes this failure path and skips the cache update.
                    NetworkHandler.sendToServer(new PartyMusicLoadedPacket(songId, false, "歌曲加载失败"));
                    return;
                }
                
                // 更新当前播放歌曲
                celia.adwadg.iwm.command.SearchResultCache.SongResult song = 
                    new celia.adwadg.iwm.command.SearchResultCache.SongResult(songId, songName, artistName, "", duration, playUrl);
                // The cache is set before the success packet goes out; the empty string fills the
                // SongResult slot between artist and duration.
                celia.adwadg.iwm.command.SearchResultCache.getInstance().setCurrentPlayingSong(song);
                
                IWannaMusic.LOGGER.info("【歌房同步】歌曲加载完成: {}, 发送加载完成消息", songName);
                // 发送加载完成通知
                NetworkHandler.sendToServer(new PartyMusicLoadedPacket(songId, true, ""));
                // 发送播放状态同步
                NetworkHandler.sendToServer(new celia.adwadg.iwm.network.music.MusicStateSyncPacket(songId, songName, artistName, 0, duration, true));
            } catch (Exception e) {
                // The failure sent below uses the exception's own message as its reason text.
                IWannaMusic.LOGGER.error("【歌房同步】加载过程中发生异常", e);
                // 发送加载失败通知
                NetworkHandler.sendToServer(new PartyMusicLoadedPacket(songId, false, e.getMessage()));
            }
        }, "Party-Sync-Load").start();
    }

    // ===== Getter方法 =====
    public long getSongId() { return songId; }
    /**
     * Getters return the decoded values as they are.
     */
    public String getSongName() { return songName; }
    public String getArtistName() { return artistName; }
    public long getDuration() { return duration; }
    public long getPosition() { return position; }
    public String getPlayUrl() { return playUrl; }
    public boolean isOwner() { return isOwner; }
}
