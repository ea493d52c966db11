/*
 * Shows a client-side chat message saying that another player shared a song. Encode and decode
 * keep one fixed order: sender name, song ID, song name, artist name. handle queues work that
 * builds a single message from styled parts, with the song name clickable to prefill a play
 * command for that ID. The message is shown only when mc.f_91074_ is non-null.
 */
package celia.adwadg.iwm.network.social;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

public class SongShareNotifyPacket implements IPacket {
    private String senderName;
    private long songId;
    private String songName;
    private String artistName;

    public SongShareNotifyPacket() {}

    public SongShareNotifyPacket(String senderName, long songId, String songName, String artistName) {
        this.senderName = senderName;
        this.songId = songId;
        this.songName = songName;
        this.artistName = artistName;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // This order must mirror decode. SongSharePacket fills the sender name from the
        // server-side sending player.
        buffer.m_130070_(senderName);
        buffer.writeLong(songId);
        buffer.m_130070_(songName);
        buffer.m_130070_(artistName);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.senderName = buffer.m_130277_();
        this.songId = buffer.readLong();
        this.songName = buffer.m_130277_();
        this.artistName = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            // When mc.f_91074_ is null, nothing is shown and the notification is dropped.
            if (mc.f_91074_ != null) {
                // 构建聊天消息组件
                net.minecraft.network.chat.MutableComponent message = Component.m_237113_("")
                    .m_7220_(Component.m_237113_("§d[音乐分享] ").m_130940_(net.minecraft.ChatFormatting.LIGHT_PURPLE))
                    .m_7220_(Component.m_237113_(senderName).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_(" 与你分享了歌曲: ").m_130940_(net.minecraft.ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(songName + " ").m_130938_(style -> 
                        style.m_131142_(new net.minecraft.network.chat.ClickEvent(
                            net.minecraft.network.chat.ClickEvent.Action.SUGGEST_COMMAND,
                            "/iwm play " + songId
                        )).m_131144_(new net.minecraft.network.chat.HoverEvent(
                            net.minecraft.network.chat.HoverEvent.Action.f_130831_,
                            Component.m_237113_("§a点击自动填写播放命令\n§7ID: " + songId)
                        ))
                    ))
                    .m_7220_(Component.m_237113_("- ").m_130940_(net.minecraft.ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_(artistName).m_130940_(net.minecraft.ChatFormatting.AQUA));

                // 在聊天栏显示消息
                mc.f_91074_.m_5661_(message, false);
            }
        });
    }

    /**
     * The getters return the constructed or decoded values unchanged.
     */
    public String getSenderName() {
        return senderName;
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
