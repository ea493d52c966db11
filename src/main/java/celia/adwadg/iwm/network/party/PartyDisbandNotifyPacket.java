/*
 * Tells a client its room was disbanded, carrying the room name and a reason. The client stops
 * audio and empties the playlist, search-result and lyric caches, then logs. It then posts a red
 * notice with both strings and finally clears its cached room info. The room name in the notice
 * comes from the packet, not from ClientPartyManager.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.client.ClientPartyManager;
import celia.adwadg.iwm.command.SearchResultCache;
import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;
import celia.adwadg.iwm.service.LyricsService;
import celia.adwadg.iwm.service.PlaylistPlayerService;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * 歌房解散通知数据包
 * 服务端 → 客户端: 歌房已被解散
 *
 * 客户端收到后：停止所有音乐播放，清理播放器缓存
 */
public class PartyDisbandNotifyPacket implements IPacket {

    private String roomName;
    private String reason;

    public PartyDisbandNotifyPacket() {
    }

    public PartyDisbandNotifyPacket(String roomName, String reason) {
        this.roomName = roomName;
        this.reason = reason;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(roomName);
        buffer.m_130070_(reason);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        roomName = buffer.m_130277_();
        reason = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            // 客户端处理
            Minecraft mc = Minecraft.m_91087_();
            // If mc.f_91074_ is null the whole handler is skipped, including the audio stop and
            // the room-info clear.
            if (mc.f_91074_ == null) {
                return;
            }

            // 停止所有音乐播放
            AudioController.getInstance().stop();

            // 清除播放列表缓存
            PlaylistPlayerService.getInstance().clear();

            // 清除搜索结果缓存
            SearchResultCache.getInstance().clear();

            // 清理歌词数据
            LyricsService.clearLyrics();

            IWannaMusic.LOGGER.info("歌房解散，已清除当前播放歌曲");

            // 显示消息
            String message = String.format("§c[歌房] §f歌房 §e%s §f已解散\n§7原因: %s", roomName, reason);
            // The \n in the format splits the notice into a title line and a gray reason line;
            // reason is inserted verbatim.
            mc.f_91074_.m_5661_(Component.m_237113_(message), false);

            // 清除歌房缓存
            ClientPartyManager.getInstance().clearPartyInfo();
        });
    }

    public String getRoomName() {
        return roomName;
    }

    public String getReason() {
        return reason;
    }
}
