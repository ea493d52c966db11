/*
 * Carries a song share from a client to the server, which checks it and forwards a
 * SongShareNotifyPacket to the named online player. Fields travel in the order sender name, target
 * name, song ID, song name, artist name. Inside the queued work, handle stops at the first failed
 * check: no sender, sender's social setting off, no server, target not online, or target not
 * accepting messages. Every failure except the two null cases passes a failure text to the sender.
 * No lookup is done, so the client's song and artist names are passed through as sent.
 */
package celia.adwadg.iwm.network.social;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.NetworkHandler;
import celia.adwadg.iwm.network.PacketContext;
import celia.adwadg.iwm.server.SocialSettingsManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class SongSharePacket implements IPacket {
    /**
     * Carried over the wire but not read by handle; the forwarded name comes from sender.m_6302_()
     * instead.
     */
    private String senderName;
    private String targetPlayerName;
    private long songId;
    private String songName;
    private String artistName;

    public SongSharePacket() {}

    public SongSharePacket(String senderName, String targetPlayerName, long songId, String songName, String artistName) {
        this.senderName = senderName;
        this.targetPlayerName = targetPlayerName;
        this.songId = songId;
        this.songName = songName;
        this.artistName = artistName;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // The write order must match decode field for field, or the strings and the long would be
        // read from each other's bytes.
        buffer.m_130070_(senderName);
        buffer.m_130070_(targetPlayerName);
        buffer.writeLong(songId);
        buffer.m_130070_(songName);
        buffer.m_130070_(artistName);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.senderName = buffer.m_130277_();
        this.targetPlayerName = buffer.m_130277_();
        this.songId = buffer.readLong();
        this.songName = buffer.m_130277_();
        this.artistName = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }

            // 检查发送者是否开启社交功能
            if (!SocialSettingsManager.getInstance().isEnableSocial(sender.m_20148_())) {
                sender.m_213846_(Component.m_237113_(
                    "§c[分享失败] 您已关闭社交功能"
                ));
                return;
            }

            // 获取服务器实例
            MinecraftServer server = sender.m_20194_();
            if (server == null) {
                return;
            }

            // 通过用户名查找玩家
            ServerPlayer targetPlayer = server.m_6846_().m_11255_(targetPlayerName);

            if (targetPlayer == null) {
                sender.m_213846_(Component.m_237113_(
                    "§c[分享失败] 玩家 " + targetPlayerName + " 不在线"
                ));
                return;
            }

            // 检查目标玩家是否开启接收消息
            if (!SocialSettingsManager.getInstance().isReceiveMessages(targetPlayer.m_20148_())) {
                sender.m_213846_(Component.m_237113_(
                    "§c[分享失败] 对方已关闭消息接收"
                ));
                return;
            }

            // 发送分享通知给目标玩家
            NetworkHandler.sendToClient(
                new SongShareNotifyPacket(sender.m_6302_(), songId, songName, artistName),
                targetPlayer
            );
        });
    }

    /**
     * The getters return the constructed or decoded values unchanged.
     */
    public String getSenderName() {
        return senderName;
    }

    public String getTargetPlayerName() {
        return targetPlayerName;
    }

    public long getSongId() {
        return songId;
    }

    public String getSongName() {
        return songName;
    }

    public String getArtistName() {
        return artistName;
    }
}
