/*
 * Server-to-client signal with no payload: the client stops local audio through the
 * AudioController singleton and posts a short chat notice.
 */
package celia.adwadg.iwm.network.music;

import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * 停止播放数据包
 * 服务端 → 客户端: 停止播放同步
 *
 * 客户端收到后：停止当前音频
 */
public class MusicStopPacket implements IPacket {

    public MusicStopPacket() {
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // 无额外数据
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        // 无额外数据
    }

    @Override
    public void handle(PacketContext context) {
        // The stop call comes before the null check on mc.f_91074_, so audio halts even when that
        // is null; in that case only the notice is skipped.
        context.enqueueWork(() -> {
            // 停止播放
            AudioController.getInstance().stop();

            // 显示通知
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(
                    Component.m_237113_("§b[歌房] §f已停止"),
                    false
                );
            }
        });
    }
}
