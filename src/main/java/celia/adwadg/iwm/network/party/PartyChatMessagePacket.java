/*
 * Server-to-client delivery of one room chat line. The client tags the sender as owner or member,
 * adds the room prefix and shows the result in chat. Sender name and text travel as two strings,
 * written and read in the same order.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.client.ClientPartyManager;
import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * 歌房聊天消息同步数据包
 * 服务端 → 客户端: 把成员聊天消息广播到所有成员
 *
 * 客户端收到后：显示成员发来的消息
 */
public class PartyChatMessagePacket implements IPacket {

    private String senderName;
    private String message;

    public PartyChatMessagePacket() {
    }

    public PartyChatMessagePacket(String senderName, String message) {
        this.senderName = senderName;
        this.message = message;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(senderName);
        buffer.m_130070_(message);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        senderName = buffer.m_130277_();
        message = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            // 客户端处理
            Minecraft mc = Minecraft.m_91087_();
            // Nothing is shown when mc.f_91074_ is null.
            if (mc.f_91074_ == null) {
                return;
            }

            // 判断是否是房主
            ClientPartyManager partyManager = ClientPartyManager.getInstance();
            // Owner status comes from comparing the packet's senderName with the owner name cached
            // in ClientPartyManager. If the cached name is null or differs, equals yields false
            // and the member tag is used. Example: with the owner cached as "PlayerA", sender
            // "PlayerA" gets the gold owner tag and "PlayerB" the gray member tag.
            boolean isOwner = senderName.equals(partyManager.getCurrentOwnerName());
            String prefix = isOwner ? "§6[房主]§f " : "§7[成员]§f ";

            // 显示消息
            String chatMessage = String.format("§b[歌房] §f%s%s: §f%s", prefix, senderName, message);
            mc.f_91074_.m_5661_(Component.m_237113_(chatMessage), false);
        });
    }

    public String getSenderName() {
        return senderName;
    }

    public String getMessage() {
        return message;
    }
}
