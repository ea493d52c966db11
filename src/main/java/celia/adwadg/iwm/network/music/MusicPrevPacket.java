/*
 * A server-to-client packet with no payload. On the main thread the client stops current playback
 * through AudioController and shows the local player a notice that the previous track is loading.
 */
package celia.adwadg.iwm.network.music;

import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * 歌房上一首包
 * 广播到客户端切换到上一首歌
 */
public class MusicPrevPacket implements IPacket {

    /**
     * Both sides read and write nothing, so encode and decode must stay empty together.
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
            // 停止当前播放
            AudioController.getInstance().stop();

            // 显示切换提示
            Minecraft mc = Minecraft.m_91087_();
            // When f_91074_ is null the notice is skipped, but the stop above has already run.
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(
                    Component.m_237113_("§b[歌房] §f正在切换到上一首..."),
                    false
                );
            }
        });
    }
}
