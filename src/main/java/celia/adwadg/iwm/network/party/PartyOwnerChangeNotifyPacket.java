/*
 * Carries one new-owner name, and on handling formats it into a notice passed to m_5661_ of
 * f_91074_. A second notice is added when the m_6302_() result of f_91074_ equals that name.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * 【归舍】房主变更通知数据包 (S2C)
 * 
 * 功能：
 * 通知客户端歌房的房主已发生变更
 */
public class PartyOwnerChangeNotifyPacket implements IPacket {

    private String newOwnerName;

    public PartyOwnerChangeNotifyPacket() {
    }

    public PartyOwnerChangeNotifyPacket(String newOwnerName) {
        this.newOwnerName = newOwnerName;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // This is the only field on the wire, so decode reads back a single value.
        buffer.m_130070_(newOwnerName);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.newOwnerName = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        // 客户端处理：显示房主变更通知
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            // Returns before anything is built when f_91074_ is null, so neither notice is
            // produced.
            if (mc.f_91074_ == null) {
                return;
            }

            String message = String.format("§e[歌房] §f房主已变更为 §a%s", newOwnerName);
            mc.f_91074_.m_5661_(Component.m_237113_(message), false);

            // 如果自己成为了房主，显示特殊提示
            if (mc.f_91074_.m_6302_().equals(newOwnerName)) {
                mc.f_91074_.m_5661_(
                    Component.m_237113_("§6[歌房] §f你现在成为了房主！"),
                    false
                );
            }
        });
    }

    public String getNewOwnerName() {
        return newOwnerName;
    }
}
