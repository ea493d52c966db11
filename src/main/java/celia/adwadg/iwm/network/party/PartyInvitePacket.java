/*
 * Client request naming a player to invite. The server passes the sender and that name to
 * PartyManager.invitePlayer and shows the returned text to the sender.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;
import celia.adwadg.iwm.server.PartyManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * 邀请玩家数据包
 * 客户端 → 服务端: 邀请玩家加入歌房
 */
public class PartyInvitePacket implements IPacket {

    private String targetPlayerName;

    public PartyInvitePacket() {
    }

    public PartyInvitePacket(String targetPlayerName) {
        this.targetPlayerName = targetPlayerName;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(targetPlayerName);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        targetPlayerName = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            // 服务端处理
            ServerPlayer player = context.getSender();
            // A null sender ends the work; this class does no check on the target name before
            // handing it on.
            if (player == null) {
                return;
            }

            // 邀请玩家
            String result = PartyManager.getInstance().invitePlayer(player, targetPlayerName);
            player.m_213846_(Component.m_237113_(result));
        });
    }

    public String getTargetPlayerName() {
        return targetPlayerName;
    }
}
