/*
 * Carries a join request with a room id and password from client to server. The server-side
 * handler passes both strings, together with the sending player, to PartyManager.joinParty, then
 * wraps whatever string comes back in a Component and hands it to m_213846_ on that player. encode
 * and decode must keep the room id before the password, because decode reads the fields back by
 * position.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;
import celia.adwadg.iwm.server.PartyManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PartyJoinPacket implements IPacket {

    private String roomId;
    private String password;

    /**
     * The no-argument constructor leaves both fields null; decode fills them in.
     */
    public PartyJoinPacket() {}

    public PartyJoinPacket(String roomId, String password) {
        this.roomId = roomId;
        this.password = password;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(roomId);
        buffer.m_130070_(password);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.roomId = buffer.m_130277_();
        this.password = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sender there is no player to join with, so the request is dropped without a
            // reply.
            if (player == null) {
                return;
            }
            String result = PartyManager.getInstance().joinParty(roomId, password, player);
            player.m_213846_(Component.m_237113_(result));
        });
    }

    public String getRoomId() {
        return roomId;
    }

    public String getPassword() {
        return password;
    }
}
