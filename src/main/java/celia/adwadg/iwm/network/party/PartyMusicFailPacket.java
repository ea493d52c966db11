/*
 * Server-to-client notice that room playback failed, carrying a single reason string. The handler
 * shows the reason in chat when mc.f_91074_ is set, stops the AudioPlayer singleton either way,
 * and logs the reason.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.audio.AudioPlayer;
import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * 服务端通知播放失败
 */
public class PartyMusicFailPacket implements IPacket {

    private String reason;

    public PartyMusicFailPacket() {}

    public PartyMusicFailPacket(String reason) {
        this.reason = reason;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(reason);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.reason = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(Component.m_237113_("§c[歌房] 播放失败: " + reason), false);
            }
            // This call sits outside the null check, so the player is stopped whether or not the
            // chat line could be posted.
            AudioPlayer.getInstance().stop();
            IWannaMusic.LOGGER.info("【歌房同步】播放失败: {}", reason);
        });
    }

    public String getReason() {
        return reason;
    }
}
