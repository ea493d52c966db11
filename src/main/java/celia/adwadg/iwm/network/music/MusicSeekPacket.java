package celia.adwadg.iwm.network.music;

import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * 歌房跳转包
 * 广播到客户端跳转到指定位置
 */
public class MusicSeekPacket implements IPacket {

    private long position; // 跳转位置

    public MusicSeekPacket() {
        // 默认构造函数
    }

    public MusicSeekPacket(long position) {
        this.position = position;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // One long is written here and read back by decode in the same order.
        buffer.writeLong(position);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.position = buffer.readLong();
    }

    @Override
    public void handle(PacketContext context) {
        // position is in milliseconds; the notice shows it as a raw number, so 90000 shows as
        // "跳转到: 90000", and playback moves to that many whole seconds.
        context.enqueueWork(() -> {
            AudioController.getInstance().seek(position / 1000);
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(
                    Component.m_237113_("§b[歌房] §f跳转到: " + position),
                    false
                );
            }
        });
    }

    public long getPosition() {
        return position;
    }
}
