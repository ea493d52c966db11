/*
 * Handles, on the client, being kicked from a room. It stops the audio controller, clears the
 * playlist player, the search result cache and the lyrics, and logs the event. It then posts the
 * room name and reason in chat and finally clears the client party info. The three strings are
 * written and read in the order room name, kicker name, reason. The kicker name travels on the
 * wire and has a getter, but the message does not use it.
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

public class PartyKickNotifyPacket implements IPacket {

    private String roomName;
    private String kickerName;
    private String reason;

    public PartyKickNotifyPacket() {}

    public PartyKickNotifyPacket(String roomName, String kickerName, String reason) {
        this.roomName = roomName;
        this.kickerName = kickerName;
        this.reason = reason;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(roomName);
        buffer.m_130070_(kickerName);
        buffer.m_130070_(reason);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.roomName = buffer.m_130277_();
        this.kickerName = buffer.m_130277_();
        this.reason = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            // If mc.f_91074_ is null the handler returns before anything is cleared, so playback,
            // caches and party info all stay as they were.
            if (mc.f_91074_ == null) {
                return;
            }

            // 清除当前播放的歌曲
            AudioController.getInstance().stop();
            PlaylistPlayerService.getInstance().clear();
            SearchResultCache.getInstance().clear();
            LyricsService.clearLyrics();
            IWannaMusic.LOGGER.info("被踢出歌房，已清除当前播放歌曲");

            String message = String.format(
                    "§c[歌房] §f你已被从歌房 §e%s §f中踢出\n§7原因: %s",
                    roomName, reason
            );
            mc.f_91074_.m_5661_(Component.m_237113_(message), false);

            // Party info is cleared last, after the chat line is posted, whereas the self-leave
            // path in PartyLeaveNotifyPacket clears it first.
            ClientPartyManager.getInstance().clearPartyInfo();
        });
    }

    public String getRoomName() {
        return roomName;
    }

    public String getKickerName() {
        return kickerName;
    }

    public String getReason() {
        return reason;
    }
}
