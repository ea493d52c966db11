/*
 * Client-to-server chat line for the sender's room. The server passes the sending player and the
 * text to PartyManager.sendChatMessage, which handles delivery to other players.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;
import celia.adwadg.iwm.server.PartyManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * 歌房聊天数据包
 * 客户端 → 服务端: 发送歌房聊天消息
 * 服务端将消息广播给同房间所有玩家
 */
public class PartyChatPacket implements IPacket {

    private String message;

    public PartyChatPacket() {
    }

    public PartyChatPacket(String message) {
        this.message = message;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(message);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        message = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // A null sender ends the work without calling the manager; the text is passed on
            // exactly as decoded, with no length or content checks here.
            if (sender == null) {
                return;
            }

            // 广播消息给同房间所有玩家
            PartyManager.getInstance().sendChatMessage(sender, message);
        });
    }

    public String getMessage() {
        return message;
    }
}
