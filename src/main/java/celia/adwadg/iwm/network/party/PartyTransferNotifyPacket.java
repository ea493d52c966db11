/*
 * Carries the previous and the new owner name, and on handling formats both into one notice passed
 * to m_5661_ of f_91074_.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * 【归舍】房主转让通知数据包 (S2C)
 * 
 * 功能：
 * 通知客户端房主权限已转让
 */
public class PartyTransferNotifyPacket implements IPacket {

    private String oldOwnerName;
    private String newOwnerName;

    public PartyTransferNotifyPacket() {
    }

    public PartyTransferNotifyPacket(String oldOwnerName, String newOwnerName) {
        this.oldOwnerName = oldOwnerName;
        this.newOwnerName = newOwnerName;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // The old name is written and read first; changing the order on one side only would swap
        // the two names in the notice.
        buffer.m_130070_(oldOwnerName);
        buffer.m_130070_(newOwnerName);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.oldOwnerName = buffer.m_130277_();
        this.newOwnerName = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        // 客户端处理：显示房主转让通知
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            // Nothing is built when f_91074_ is null.
            if (mc.f_91074_ == null) {
                return;
            }

            // Produces a single line with no extra notice for a receiver who became owner; for
            // example, old owner A and new owner B give one line naming A, then B.
            String message = String.format(
                "§e[歌房] §f房主权限已从 §a%s §f转让给 §a%s",
                oldOwnerName, newOwnerName
            );
            mc.f_91074_.m_5661_(Component.m_237113_(message), false);
        });
    }

    public String getOldOwnerName() {
        return oldOwnerName;
    }

    public String getNewOwnerName() {
        return newOwnerName;
    }
}
