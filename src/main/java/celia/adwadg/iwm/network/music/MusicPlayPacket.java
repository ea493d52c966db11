/*
 * A server-to-client packet with no payload. On the main thread the client calls resume on
 * AudioPlayer, continuing the current track rather than loading one, and shows a start notice to
 * the local player.
 */
package celia.adwadg.iwm.network.music;

import celia.adwadg.iwm.audio.AudioPlayer;
import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * 歌房播放包
 * 广播到客户端开始播放
 */
public class MusicPlayPacket implements IPacket {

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
            // 恢复播放
            AudioPlayer.getInstance().resume();

            // 显示播放提示
            Minecraft mc = Minecraft.m_91087_();
            // Without f_91074_ only the notice is skipped; the resume above still runs.
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(
                    Component.m_237113_("§b[歌房] §f开始播放"),
                    false
                );
            }
        });
    }
}
