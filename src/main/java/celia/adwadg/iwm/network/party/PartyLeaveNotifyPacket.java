/*
 * Client-side notice that a room member left, carrying the member name and a reason in that wire
 * order. The handler compares the name with the local player's m_6302_ value. On a match it clears
 * party info, stops audio, empties the playlist, search cache and lyrics, and shows a self-leave
 * message. Otherwise it only posts a chat line naming the member who left.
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
 * 服务端通知客户端有成员离开歌房
 */
public class PartyLeaveNotifyPacket implements IPacket {

    private String memberName;
    private String reason;

    public PartyLeaveNotifyPacket() {}

    public PartyLeaveNotifyPacket(String memberName, String reason) {
        this.memberName = memberName;
        this.reason = reason;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(memberName);
        buffer.m_130070_(reason);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.memberName = buffer.m_130277_();
        this.reason = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) {
                return;
            }

            // The match is an exact, case-sensitive String.equals, so a name that differs only in
            // case takes the other-member branch and leaves local playback running.
            boolean isSelf = mc.f_91074_.m_6302_().equals(memberName);
            if (isSelf) {
                // 自己离开歌房，清除歌房信息和当前播放
                ClientPartyManager.getInstance().clearPartyInfo();
                AudioController.getInstance().stop();
                PlaylistPlayerService.getInstance().clear();
                SearchResultCache.getInstance().clear();
                LyricsService.clearLyrics();
                IWannaMusic.LOGGER.info("退出歌房，已清除当前播放歌曲");

                String message = String.format(
                        "§e[歌房] §f您已离开歌房\n§7原因: %s",
                        reason
                );
                mc.f_91074_.m_5661_(Component.m_237113_(message), false);
            } else {
                // Another member leaving changes no local state; only this chat line is posted.
                String message = String.format(
                        "§e[歌房] §f玩家 §a%s §f已离开歌房\n§7原因: %s",
                        memberName, reason
                );
                mc.f_91074_.m_5661_(Component.m_237113_(message), false);
            }
        });
    }

    public String getMemberName() {
        return memberName;
    }

    public String getReason() {
        return reason;
    }
}
