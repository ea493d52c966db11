/*
 * Client request to create a room from a room id and password. The server passes both, with the
 * sending player, to PartyManager.createParty and shows the returned text to that player.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;
import celia.adwadg.iwm.server.PartyManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * 创建歌房数据包
 * 客户端 → 服务端: 创建歌房
 */
public class PartyCreatePacket implements IPacket {

    private String roomId;
    private String password;  // 可为空字符串

    public PartyCreatePacket() {
    }

    public PartyCreatePacket(String roomId, String password) {
        this.roomId = roomId;
        this.password = password;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // Room id then password; both strings are always written, so a room without a password
        // still sends an empty string rather than leaving the field out.
        buffer.m_130070_(roomId);
        buffer.m_130070_(password);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        roomId = buffer.m_130277_();
        password = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            // 服务端处理
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            // 创建歌房
            String result = PartyManager.getInstance().createParty(roomId, password, player);
            // The returned string is shown to the requesting player as is, so its wording is
            // decided by PartyManager.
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
