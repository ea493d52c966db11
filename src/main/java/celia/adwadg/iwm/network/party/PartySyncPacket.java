/*
 * Transports a room snapshot of id, owner name, member count and password flag. handle queues an
 * empty task, so the values can only be read through the getters after decode.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.network.FriendlyByteBuf;

/**
 * 【归舍】房间快照同步包 (S2C)
 * 服务端向所有相关玩家广播房间或成员状态的最新快照。
 */
public class PartySyncPacket implements IPacket {
    
    private String roomId;
    private String ownerName;
    private int memberCount;
    private boolean hasPassword;

    public PartySyncPacket() {}

    public PartySyncPacket(String roomId, String ownerName, int memberCount, boolean hasPassword) {
        this.roomId = roomId;
        this.ownerName = ownerName;
        this.memberCount = memberCount;
        this.hasPassword = hasPassword;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(roomId);
        buffer.m_130070_(ownerName);
        // memberCount goes out as a four-byte int between the two strings and the flag; decode
        // reads in this same order.
        buffer.writeInt(memberCount);
        buffer.writeBoolean(hasPassword);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.roomId = buffer.m_130277_();
        this.ownerName = buffer.m_130277_();
        this.memberCount = buffer.readInt();
        this.hasPassword = buffer.readBoolean();
    }

    @Override
    public void handle(PacketContext context) {
        // 客户端暂不处理
        context.enqueueWork(() -> {});
    }

    // Getters
    public String getRoomId() { return roomId; }
    public String getOwnerName() { return ownerName; }
    public int getMemberCount() { return memberCount; }
    /**
     * Reports only whether a password exists; the password itself is never part of the packet.
     */
    public boolean hasPassword() { return hasPassword; }
}
