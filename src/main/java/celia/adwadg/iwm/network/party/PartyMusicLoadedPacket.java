/*
 * Client-to-server report of whether a song loaded, carrying the song id, a success flag and an
 * error message in that wire order. The server handler resolves the sender's room id. It calls
 * PartyManager.onMemberLoaded on success, or onMemberLoadFailed with the error text otherwise. The
 * song id is carried and exposed by its getter but not passed on, so the manager receives only the
 * player UUID and the room id.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;
import celia.adwadg.iwm.server.PartyManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * 客户端通知服务端歌曲加载结果
 */
public class PartyMusicLoadedPacket implements IPacket {

    private long songId;
    private boolean success;
    private String errorMessage;

    public PartyMusicLoadedPacket() {}

    public PartyMusicLoadedPacket(long songId, boolean success, String errorMessage) {
        this.songId = songId;
        this.success = success;
        this.errorMessage = errorMessage;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        buffer.writeLong(songId);
        buffer.writeBoolean(success);
        // The error text is written even when success is true; the server path then ignores it.
        buffer.m_130070_(errorMessage);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.songId = buffer.readLong();
        this.success = buffer.readBoolean();
        this.errorMessage = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            // 获取玩家所在的歌房
            String roomId = PartyManager.getInstance()
                    .getPlayerPartyId(player.m_20148_());
            // Reports from players outside any room are dropped without a reply.
            if (roomId == null) {
                return;
            }

            if (success) {
                // 通知服务端该成员加载成功
                PartyManager.getInstance()
                        .onMemberLoaded(player.m_20148_(), roomId);
            } else {
                // 通知服务端该成员加载失败
                PartyManager.getInstance()
                        .onMemberLoadFailed(player.m_20148_(), roomId, errorMessage);
            }
        });
    }

    public long getSongId() {
        return songId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
