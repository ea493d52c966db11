/*
 * Server-to-client description of one room: id, owner name, member count, password flag, full flag
 * and capacity, each exposed through a getter. On arrival the handler queues an empty task, so
 * receiving it changes no client state by itself.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.network.FriendlyByteBuf;

/**
 * 歌房信息数据包
 * 服务端 → 客户端: 返回歌房信息
 */
public class PartyInfoPacket implements IPacket {

    private String roomId;
    private String ownerName;
    private int memberCount;
    private boolean hasPassword;
    /**
     * isFull travels as its own flag and is not computed from memberCount and maxMembers in this
     * class, so its value is whatever the sender set.
     */
    private boolean isFull;
    private int maxMembers;

    public PartyInfoPacket() {
    }

    public PartyInfoPacket(String roomId, String ownerName, int memberCount,
                          boolean hasPassword, boolean isFull, int maxMembers) {
        this.roomId = roomId;
        this.ownerName = ownerName;
        this.memberCount = memberCount;
        this.hasPassword = hasPassword;
        this.isFull = isFull;
        this.maxMembers = maxMembers;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // Order is id, owner, member count, password flag, full flag, then max members; decode
        // reads the same sequence.
        buffer.m_130070_(roomId);
        buffer.m_130070_(ownerName);
        buffer.writeInt(memberCount);
        buffer.writeBoolean(hasPassword);
        buffer.writeBoolean(isFull);
        buffer.writeInt(maxMembers);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        roomId = buffer.m_130277_();
        ownerName = buffer.m_130277_();
        memberCount = buffer.readInt();
        hasPassword = buffer.readBoolean();
        isFull = buffer.readBoolean();
        maxMembers = buffer.readInt();
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            // 收到后不做任何处理
        });
    }

    public String getRoomId() {
        return roomId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public boolean hasPassword() {
        return hasPassword;
    }

    public boolean isFull() {
        return isFull;
    }

    public int getMaxMembers() {
        return maxMembers;
    }
}
