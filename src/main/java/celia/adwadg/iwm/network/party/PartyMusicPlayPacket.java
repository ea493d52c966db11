/*
 * Empty server-to-client signal to start synchronized room playback. The handler posts a chat line
 * when mc.f_91074_ is set and logs the AudioPlayer state. It then acts on that state: PAUSED,
 * STOPPED and LOADING call resume, and PLAYING does nothing further.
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
 * 服务端发送播放指令
 */
public class PartyMusicPlayPacket implements IPacket {

    /**
     * Nothing is written or read, so the packet type alone carries the command.
     */
    @Override
    public void encode(FriendlyByteBuf buffer) {
        // 空包，无需数据
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        // 空包，无需数据
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            AudioPlayer player = AudioPlayer.getInstance();

            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(Component.m_237113_("§a[歌房] 开始同步播放！"), false);
            }

            IWannaMusic.LOGGER.info("【歌房同步】收到播放指令，当前播放器状态: {}", player.getState());

            // 无论当前状态如何，都确保播放
            switch (player.getState()) {
                case PAUSED:
                    IWannaMusic.LOGGER.info("【歌房同步】当前状态为暂停，恢复播放");
                    player.resume();
                    break;
                // An already playing player is left alone, so a repeated play packet triggers no
                // further call.
                case PLAYING:
                    IWannaMusic.LOGGER.info("【歌房同步】当前状态为播放中，无需操作");
                    break;
                // STOPPED and LOADING reach the same resume call as PAUSED, but log a warning
                // first; what resume does from these states is up to AudioPlayer.
                case STOPPED:
                case LOADING:
                    IWannaMusic.LOGGER.warn("【歌房同步】当前状态为{}，播放可能未完成", player.getState());
                    // 如果是停止状态或加载状态，尝试开始播放
                    player.resume();
                    break;
                default:
                    IWannaMusic.LOGGER.warn("【歌房同步】未知的播放器状态: {}", player.getState());
                    break;
            }

            IWannaMusic.LOGGER.info("【歌房同步】播放指令处理完成");
        });
    }
}
