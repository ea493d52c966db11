/*
 * Server-to-client instruction with an empty body. It wipes the client's cached room info through
 * ClientPartyManager and only writes a log line, showing nothing in chat.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.client.ClientPartyManager;
import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.network.FriendlyByteBuf;

/**
 * 歌房状态清除数据包
 * 服务端 → 客户端: 清除客户端歌房缓存
 *
 * 客户端收到后：清除本地缓存，不显示消息
 */
public class PartyClearStatePacket implements IPacket {

    public PartyClearStatePacket() {
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // 无数据
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        // 无数据
    }

    @Override
    public void handle(PacketContext context) {
        // Unlike the disband and join handlers, this one leaves audio, playlist, search and lyric
        // state untouched and does not check mc state before clearing.
        context.enqueueWork(() -> {
            // 清除客户端歌房缓存（不显示消息）
            ClientPartyManager.getInstance().clearPartyInfo();
            IWannaMusic.LOGGER.info("客户端歌房状态已清除（静默）");
        });
    }
}
