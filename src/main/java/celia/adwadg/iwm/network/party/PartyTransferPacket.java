/*
 * Sends a target player name from the requester. Handling resolves the sender, asks
 * PartyManager.transferOwnership to hand ownership to that name, and returns the resulting string
 * to the sender.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;
import celia.adwadg.iwm.server.PartyManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * 【归舍】房主转让数据包 (C2S)
 * 
 * 功能：
 * 客户端请求转让房主权限给指定玩家
 */
public class PartyTransferPacket implements IPacket {

    private String targetPlayerName;

    public PartyTransferPacket() {
    }

    public PartyTransferPacket(String targetPlayerName) {
        this.targetPlayerName = targetPlayerName;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(targetPlayerName);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.targetPlayerName = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        // 服务端处理：转让房主权限
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A missing sender ends the task before PartyManager is touched.
            if (player == null) {
                return;
            }

            String result = PartyManager.getInstance().transferOwnership(player, targetPlayerName);
            // The result is sent verbatim, so all success and refusal wording comes from
            // transferOwnership.
            player.m_213846_(Component.m_237113_(result));
        });
    }

    public String getTargetPlayerName() {
        return targetPlayerName;
    }
}
