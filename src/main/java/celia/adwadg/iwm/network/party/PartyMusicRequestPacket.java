/*
 * Client-to-server request to start synced playback of a song at a position. A sender in no room
 * gets a PartyMusicSyncPacket sent straight back. A non-owner is refused with a chat message. An
 * owner's request goes to PartyManager.requestPartySync with the server, the room id, the song id
 * and the position.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.NetworkHandler;
import celia.adwadg.iwm.network.PacketContext;
import celia.adwadg.iwm.server.PartyManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * 客户端请求服务端开始歌房同步播放（房主专用）
 */
public class PartyMusicRequestPacket implements IPacket {

    private long songId;
    private long position;

    public PartyMusicRequestPacket() {}

    public PartyMusicRequestPacket(long songId, long position) {
        this.songId = songId;
        this.position = position;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // The song id comes before the position, both as longs, and decode reads them in the same
        // order.
        buffer.writeLong(songId);
        buffer.writeLong(position);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.songId = buffer.readLong();
        this.position = buffer.readLong();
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
            // Outside a room the sync packet goes back to the sender alone. Only in-room non-owners
            // are refused.
            if (roomId == null) {
                // 玩家不在歌房中，只把歌曲同步包发回给该玩家
                NetworkHandler.sendToClient(new PartyMusicSyncPacket(songId, "", "", 0L, position, "", false), player);
                return;
            }

            // 检查是否是房主
            if (!PartyManager.getInstance().isOwner(roomId, player.m_20148_())) {
                player.m_213846_(Component.m_237113_("§c[歌房] 只有房主可以同步播放"));
                return;
            }

            // 房主同步播放逻辑
            PartyManager.getInstance().requestPartySync(player.m_20194_(), roomId, songId, position);
        });
    }

    public long getSongId() {
        return songId;
    }

    public long getPosition() {
        return position;
    }
}
