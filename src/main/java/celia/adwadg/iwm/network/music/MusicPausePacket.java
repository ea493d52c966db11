/*
 * A server-to-client packet with no payload. On the main thread the client pauses AudioPlayer and,
 * when a local player exists, shows a notice that playback is paused.
 */
package celia.adwadg.iwm.network.music;

import celia.adwadg.iwm.audio.AudioPlayer;
import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * 歌房暂停包
 * 广播到客户端暂停播放
 */
public class MusicPausePacket implements IPacket {

    /**
     * There is no payload, so encode and decode must both stay empty to keep the stream aligned.
     */
    @Override
    public void encode(FriendlyByteBuf buffer) {
        // 无需写入任何数据
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        // 无需读取任何数据
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            // 执行暂停操作
            AudioPlayer.getInstance().pause();

            // 显示暂停提示
            Minecraft mc = Minecraft.m_91087_();
            // Without f_91074_ only the notice is skipped; the pause above still takes effect.
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(
                    Component.m_237113_("§b[歌房] §f已暂停"),
                    false
                );
            }
        });
    }
}
