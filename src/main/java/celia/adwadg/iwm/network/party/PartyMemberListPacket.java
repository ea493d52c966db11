/*
 * Server-to-client snapshot of a room's members, each given as a name plus owner and online flags.
 * encode writes the member count as an int, then the name, owner flag and online flag for each
 * member. decode must read in exactly that order to rebuild the list. The handler passes the list
 * to ClientPartyManager.updatePartyInfo together with an owner name derived from the flags.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.client.ClientPartyManager;
import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public class PartyMemberListPacket implements IPacket {

    private List<MemberInfo> members;

    /**
     * Starts with an empty list, so getMembers and handle still work on an instance that was never
     * decoded.
     */
    public PartyMemberListPacket() {
        this.members = new ArrayList<>();
    }

    public PartyMemberListPacket(List<MemberInfo> members) {
        this.members = members;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // 写入成员数量
        buffer.writeInt(members.size());
        
        // 写入每个成员信息
        for (MemberInfo member : members) {
            buffer.m_130070_(member.playerName);
            buffer.writeBoolean(member.isOwner);
            buffer.writeBoolean(member.isOnline);
        }
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        // 读取成员数量
        int count = buffer.readInt();
        this.members = new ArrayList<>(count);
        
        // 读取每个成员信息
        for (int i = 0; i < count; i++) {
            String playerName = buffer.m_130277_();
            boolean isOwner = buffer.readBoolean();
            boolean isOnline = buffer.readBoolean();
            members.add(new MemberInfo(playerName, isOwner, isOnline));
        }
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            // The packet carries no room id, so it stays empty. The owner is the member flagged
            // as owner, which the chat packet's owner tag reads back.
            String ownerName = members.stream().filter(m -> m.isOwner).map(m -> m.playerName).findFirst().orElse("");
            ClientPartyManager.getInstance().updatePartyInfo("", ownerName, members);
        });
    }

    public List<MemberInfo> getMembers() {
        return members;
    }

    /**
     * Mutable holder for one member entry; encode and decode read and write its public fields
     * directly.
     */
    public static class MemberInfo {
        public String playerName;
        public boolean isOwner;
        public boolean isOnline;

        public MemberInfo() {}

        public MemberInfo(String playerName, boolean isOwner, boolean isOnline) {
            this.playerName = playerName;
            this.isOwner = isOwner;
            this.isOnline = isOnline;
        }
    }
}
