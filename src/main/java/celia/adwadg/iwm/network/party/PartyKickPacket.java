/*
 * Server-bound kick request that names its target only by player name. The handler passes the
 * sender and that name to PartyManager.kickMember, which decides whether the kick goes ahead. The
 * returned string is then wrapped in a Component and passed to m_213846_ on the sender.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;
import celia.adwadg.iwm.server.PartyManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PartyKickPacket implements IPacket {

    private String targetPlayerName;

    public PartyKickPacket() {}

    public PartyKickPacket(String targetPlayerName) {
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
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sender there is nobody to check permission for or to reply to, so nothing is
            // done.
            if (player == null) {
                return;
            }

            String result = PartyManager.getInstance()
                    .kickMember(player, targetPlayerName);
            player.m_213846_(Component.m_237113_(result));
        });
    }

    public String getTargetPlayerName() {
        return targetPlayerName;
    }
}
