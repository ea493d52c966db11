/*
 * Server-side handler for a client's request to pause, resume or stop room playback. It resolves
 * the sender's room id and refuses anyone who is not that room's owner with a chat message. It
 * then looks the party up by member and sends a PartyMusicControlPacket with the same ControlType
 * to each member UUID that m_11259_ resolves to a player. Member UUIDs that resolve to null
 * receive nothing.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.NetworkHandler;
import celia.adwadg.iwm.network.PacketContext;
import celia.adwadg.iwm.server.PartyManager;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * 客户端请求服务端广播播放控制指令
 */
public class PartyMusicControlRequestPacket implements IPacket {

    private PartyMusicControlPacket.ControlType controlType;

    public PartyMusicControlRequestPacket() {}

    public PartyMusicControlRequestPacket(PartyMusicControlPacket.ControlType controlType) {
        this.controlType = controlType;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130068_(controlType);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.controlType = buffer.m_130066_(PartyMusicControlPacket.ControlType.class);
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            // 获取玩家所在的歌房
            String roomId = PartyManager.getInstance().getPlayerPartyId(player.m_20148_());
            // A sender in no room is ignored without a reply, unlike a non-owner, who is told why.
            if (roomId == null) {
                return;
            }

            // 检查是否是房主
            if (!PartyManager.getInstance().isOwner(roomId, player.m_20148_())) {
                player.m_213846_(Component.m_237113_("§c[歌房] 只有房主可以控制播放"));
                return;
            }

            // 广播控制指令给所有成员
            MinecraftServer server = player.m_20194_();
            if (server == null) {
                return;
            }

            // The party is fetched a second time by member UUID rather than by roomId; if that
            // lookup returns null, no member is sent anything.
            PartyManager.Party party = PartyManager.getInstance().getPartyByMember(player.m_20148_());
            if (party == null) {
                return;
            }

            for (UUID uuid : party.getMembers().keySet()) {
                ServerPlayer memberPlayer = server.m_6846_().m_11259_(uuid);
                if (memberPlayer != null) {
                    // A fresh packet is built for each member, each carrying the requested
                    // controlType.
                    NetworkHandler.sendToClient(new PartyMusicControlPacket(controlType), memberPlayer);
                }
            }
        });
    }

    public PartyMusicControlPacket.ControlType getControlType() {
        return controlType;
    }
}
