package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;
import celia.adwadg.iwm.server.PartyManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * 解散歌房数据包
 * 客户端 → 服务端: 房主解散自己的歌房
 */
public class PartyDisbandPacket implements IPacket {

    public PartyDisbandPacket() {
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // No payload: the server finds the room from the sending player and checks ownership.
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
    }

    @Override
    public void handle(PacketContext context) {
        // A null sender is ignored. Otherwise dismissParty's text, success or refusal, goes back
        // to the sender unchanged.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            // 解散歌房
            String result = PartyManager.getInstance().dismissParty(player);
            player.m_213846_(Component.m_237113_(result));
        });
    }
}
