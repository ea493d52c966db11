/*
 * Server-to-client playback command carrying one ControlType. The handler applies it to the
 * AudioPlayer singleton as pause, resume or stop. It then posts a chat line with the matching
 * action word when mc.f_91074_ is set, and logs the action. PartyMusicControlRequestPacket builds
 * one of these for each member it can resolve to a player.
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
 * 服务端发送播放控制指令给所有成员
 */
public class PartyMusicControlPacket implements IPacket {

    private ControlType controlType;

    public enum ControlType {
        PAUSE,   // 暂停
        RESUME,  // 继续
        STOP     // 停止
    }

    public PartyMusicControlPacket() {}

    public PartyMusicControlPacket(ControlType controlType) {
        this.controlType = controlType;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // decode reads the value back with ControlType.class, so both sides resolve it against
        // this same enum.
        buffer.m_130068_(controlType);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.controlType = buffer.m_130066_(ControlType.class);
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            AudioPlayer player = AudioPlayer.getInstance();

            // The empty default is only kept if no case matches; each of the three constants sets
            // its own word.
            String actionName = "";

            switch (controlType) {
                case PAUSE:
                    actionName = "暂停";
                    player.pause();
                    break;
                case RESUME:
                    actionName = "恢复";
                    player.resume();
                    break;
                case STOP:
                    actionName = "停止";
                    player.stop();
                    break;
            }

            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(Component.m_237113_("§e[歌房] 房主" + actionName + "播放"), false);
            }

            IWannaMusic.LOGGER.info("【歌房同步】收到控制指令: {}", actionName);
        });
    }

    public ControlType getControlType() {
        return controlType;
    }
}
