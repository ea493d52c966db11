/*
 * Announces a room join to a client by member name. When the name matches the local player, audio,
 * playlist, search results and lyrics are cleared first, so the joiner starts from an empty state.
 * The join line is printed in every case, including for the joiner.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.audio.AudioController;
import celia.adwadg.iwm.command.SearchResultCache;
import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;
import celia.adwadg.iwm.service.LyricsService;
import celia.adwadg.iwm.service.PlaylistPlayerService;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * 加入歌房通知数据包
 * 服务端 → 客户端: 有成员加入
 *
 * 客户端收到后：
 * - 如果是自己加入：清除之前的播放内容，保持空状态
 * - 如果是别人加入：显示加入消息，不影响当前播放
 */
public class PartyJoinNotifyPacket implements IPacket {

    private String memberName;

    public PartyJoinNotifyPacket() {
    }

    public PartyJoinNotifyPacket(String memberName) {
        this.memberName = memberName;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(memberName);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        memberName = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            // 客户端处理
            Minecraft mc = Minecraft.m_91087_();
            // Nothing is cleared or shown when mc.f_91074_ is null.
            if (mc.f_91074_ == null) {
                return;
            }

            // 检查是否是自己加入
            boolean isSelf = mc.f_91074_.m_6302_().equals(memberName);
            if (isSelf) {
                // 只有自己加入歌房时，才清除当前播放
                AudioController.getInstance().stop();
                PlaylistPlayerService.getInstance().clear();
                SearchResultCache.getInstance().clear();
                LyricsService.clearLyrics();
                IWannaMusic.LOGGER.info("加入歌房，已清除当前播放歌曲");
            }

            // 显示加入消息
            String message = String.format("§e[歌房] §f玩家 §a%s §f已加入歌房", memberName);
            mc.f_91074_.m_5661_(Component.m_237113_(message), false);
        });
    }

    public String getMemberName() {
        return memberName;
    }
}
