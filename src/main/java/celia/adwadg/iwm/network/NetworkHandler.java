/*
 * Sets up one Forge SimpleChannel and registers each of the mod's 41 packet classes on it, then
 * offers static helpers that send a packet to the server, to every player, to one player or to a
 * group of players. Registration goes through PacketHandler.registerC2S and registerS2C, which
 * rebuild each packet on arrival through its no-argument constructor and drop a packet that
 * arrives in the wrong direction. The ids come from the shared counter packetId in call order, so
 * client and server must run the same registerPackets sequence, and register() must run before any
 * send.
 */
package celia.adwadg.iwm.network;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.network.music.MusicLoadedPacket;
import celia.adwadg.iwm.network.music.MusicNextPacket;
import celia.adwadg.iwm.network.music.MusicOperationProposalPacket;
import celia.adwadg.iwm.network.music.MusicPausePacket;
import celia.adwadg.iwm.network.music.MusicPlayPacket;
import celia.adwadg.iwm.network.music.MusicPrevPacket;
import celia.adwadg.iwm.network.music.MusicSeekPacket;
import celia.adwadg.iwm.network.music.MusicStateSyncPacket;
import celia.adwadg.iwm.network.music.MusicStopPacket;
import celia.adwadg.iwm.network.music.MusicSyncPacket;
import celia.adwadg.iwm.network.party.PartyChatMessagePacket;
import celia.adwadg.iwm.network.party.PartyChatPacket;
import celia.adwadg.iwm.network.party.PartyClearStatePacket;
import celia.adwadg.iwm.network.party.PartyCreatePacket;
import celia.adwadg.iwm.network.party.PartyDisbandNotifyPacket;
import celia.adwadg.iwm.network.party.PartyDisbandPacket;
import celia.adwadg.iwm.network.party.PartyInfoPacket;
import celia.adwadg.iwm.network.party.PartyInviteNotifyPacket;
import celia.adwadg.iwm.network.party.PartyInvitePacket;
import celia.adwadg.iwm.network.party.PartyJoinNotifyPacket;
import celia.adwadg.iwm.network.party.PartyJoinPacket;
import celia.adwadg.iwm.network.party.PartyKickNotifyPacket;
import celia.adwadg.iwm.network.party.PartyKickPacket;
import celia.adwadg.iwm.network.party.PartyLeaveNotifyPacket;
import celia.adwadg.iwm.network.party.PartyLeavePacket;
import celia.adwadg.iwm.network.party.PartyMemberListPacket;
import celia.adwadg.iwm.network.party.PartyMusicControlPacket;
import celia.adwadg.iwm.network.party.PartyMusicControlRequestPacket;
import celia.adwadg.iwm.network.party.PartyMusicFailPacket;
import celia.adwadg.iwm.network.party.PartyMusicLoadedPacket;
import celia.adwadg.iwm.network.party.PartyMusicPlayPacket;
import celia.adwadg.iwm.network.party.PartyMusicRequestPacket;
import celia.adwadg.iwm.network.party.PartyMusicSyncPacket;
import celia.adwadg.iwm.network.party.PartyOwnerChangeNotifyPacket;
import celia.adwadg.iwm.network.party.PartySyncPacket;
import celia.adwadg.iwm.network.party.PartyTransferNotifyPacket;
import celia.adwadg.iwm.network.party.PartyTransferPacket;
import celia.adwadg.iwm.network.social.SocialMessagePacket;
import celia.adwadg.iwm.network.social.SocialSettingsPacket;
import celia.adwadg.iwm.network.social.SongShareNotifyPacket;
import celia.adwadg.iwm.network.social.SongSharePacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * 网络处理器
 * 集中管理所有网络包的注册和发送
 */
public class NetworkHandler {

    /**
     * Both acceptance predicates demand an exact match with this string, so a peer reporting any
     * other value is refused on this channel.
     */
    private static final String PROTOCOL_VERSION = "1";
    /**
     * Every packet below shares this one channel, iwm:main, and is told apart only by its numeric
     * id.
     */
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
        ResourceLocation.fromNamespaceAndPath("iwm", "main"),
        () -> PROTOCOL_VERSION,
        version -> PROTOCOL_VERSION.equals(version),
        version -> PROTOCOL_VERSION.equals(version)
    );

    /**
     * Each registration takes the current value and then increments it, so ids run from 0 for
     * PartyCreatePacket up to 40 for SocialMessagePacket.
     */
    private static int packetId = 0;

    /**
     * 注册所有网络包
     */
    public static void register() {
        // The log line follows registration, so it appears only after all 41 ids are assigned.
        registerPackets();
        IWannaMusic.LOGGER.info("Network handler initialized");
    }

    /**
     * 注册所有数据包
     */
    private static void registerPackets() {
        // 客户端到服务端的包
        PacketHandler.registerC2S(INSTANCE, packetId++, PartyCreatePacket.class);
        // The client-to-server party requests hold ids 0 to 7, with PartyCreatePacket above at 0
        // and PartyChatPacket at 7.
        PacketHandler.registerC2S(INSTANCE, packetId++, PartyJoinPacket.class);
        PacketHandler.registerC2S(INSTANCE, packetId++, PartyLeavePacket.class);
        PacketHandler.registerC2S(INSTANCE, packetId++, PartyDisbandPacket.class);
        PacketHandler.registerC2S(INSTANCE, packetId++, PartyKickPacket.class);
        PacketHandler.registerC2S(INSTANCE, packetId++, PartyTransferPacket.class);
        PacketHandler.registerC2S(INSTANCE, packetId++, PartyInvitePacket.class);
        PacketHandler.registerC2S(INSTANCE, packetId++, PartyChatPacket.class);

        // 服务端到客户端的包
        PacketHandler.registerS2C(INSTANCE, packetId++, PartySyncPacket.class);
        // The server-to-client party notices hold ids 8 to 19: PartySyncPacket above is 8 and
        // PartyClearStatePacket is 19.
        PacketHandler.registerS2C(INSTANCE, packetId++, PartyMemberListPacket.class);
        PacketHandler.registerS2C(INSTANCE, packetId++, PartyInfoPacket.class);
        PacketHandler.registerS2C(INSTANCE, packetId++, PartyInviteNotifyPacket.class);
        PacketHandler.registerS2C(INSTANCE, packetId++, PartyKickNotifyPacket.class);
        PacketHandler.registerS2C(INSTANCE, packetId++, PartyDisbandNotifyPacket.class);
        PacketHandler.registerS2C(INSTANCE, packetId++, PartyChatMessagePacket.class);
        PacketHandler.registerS2C(INSTANCE, packetId++, PartyTransferNotifyPacket.class);
        PacketHandler.registerS2C(INSTANCE, packetId++, PartyOwnerChangeNotifyPacket.class);
        PacketHandler.registerS2C(INSTANCE, packetId++, PartyLeaveNotifyPacket.class);
        PacketHandler.registerS2C(INSTANCE, packetId++, PartyJoinNotifyPacket.class);
        PacketHandler.registerS2C(INSTANCE, packetId++, PartyClearStatePacket.class);

        // 音乐同步包 - 服务端到客户端
        PacketHandler.registerS2C(INSTANCE, packetId++, MusicSyncPacket.class);
        // The music commands from the server run from MusicSyncPacket at 20 to MusicSeekPacket at
        // 26.
        PacketHandler.registerS2C(INSTANCE, packetId++, MusicPlayPacket.class);
        PacketHandler.registerS2C(INSTANCE, packetId++, MusicPausePacket.class);
        PacketHandler.registerS2C(INSTANCE, packetId++, MusicStopPacket.class);
        PacketHandler.registerS2C(INSTANCE, packetId++, MusicNextPacket.class);
        PacketHandler.registerS2C(INSTANCE, packetId++, MusicPrevPacket.class);
        PacketHandler.registerS2C(INSTANCE, packetId++, MusicSeekPacket.class);

        // 音乐同步包 - 客户端到服务端
        PacketHandler.registerC2S(INSTANCE, packetId++, MusicOperationProposalPacket.class);
        // MusicOperationProposalPacket above is 27, this one is 28 and MusicStateSyncPacket is 29.
        PacketHandler.registerC2S(INSTANCE, packetId++, MusicLoadedPacket.class);
        PacketHandler.registerC2S(INSTANCE, packetId++, MusicStateSyncPacket.class);

        // 歌房音乐广播
        PacketHandler.registerC2S(INSTANCE, packetId++, PartyMusicRequestPacket.class);
        
        // The party music exchange alternates direction: PartyMusicRequestPacket 30 goes up,
        // PartyMusicSyncPacket 31 goes down and PartyMusicLoadedPacket 32 goes back up.
        PacketHandler.registerS2C(INSTANCE, packetId++, PartyMusicSyncPacket.class);
        PacketHandler.registerC2S(INSTANCE, packetId++, PartyMusicLoadedPacket.class);
        
        // Ids 33 to 36 follow, with PartyMusicControlRequestPacket as the only client-to-server
        // one among them.
        PacketHandler.registerS2C(INSTANCE, packetId++, PartyMusicPlayPacket.class);
        PacketHandler.registerS2C(INSTANCE, packetId++, PartyMusicFailPacket.class);
        PacketHandler.registerC2S(INSTANCE, packetId++, PartyMusicControlRequestPacket.class);
        PacketHandler.registerS2C(INSTANCE, packetId++, PartyMusicControlPacket.class);

        // 歌曲分享包
        PacketHandler.registerC2S(INSTANCE, packetId++, SongSharePacket.class);
        
        // 社交包
        PacketHandler.registerS2C(INSTANCE, packetId++, SongShareNotifyPacket.class);
        
        // SongSharePacket and SongShareNotifyPacket above took 37 and 38, so these two take the
        // last ids, 39 and 40.
        PacketHandler.registerC2S(INSTANCE, packetId++, SocialSettingsPacket.class);
        PacketHandler.registerS2C(INSTANCE, packetId++, SocialMessagePacket.class);
    }

    /**
     * 发送数据包到服务端
     * 
     * @param packet 要发送的数据包
     */
    public static void sendToServer(IPacket packet) {
        // Called on the client; the server-side handler then sees this player as the sender, and
        // that sender is what lets PacketHandler accept packets registered as client-to-server.
        INSTANCE.sendToServer(packet);
    }

    /**
     * 发送数据包到所有客户端
     * 
     * @param packet 要发送的数据包
     */
    public static void sendToAllPlayers(IPacket packet) {
        // PacketDistributor.ALL reaches every player currently connected to the server.
        INSTANCE.send(PacketDistributor.ALL.noArg(), packet);
    }

    public static void sendToAll(IPacket packet) {
        // Uses the same distributor as sendToAllPlayers, so the two calls deliver the packet in
        // the same way.
        INSTANCE.send(PacketDistributor.ALL.noArg(), packet);
    }

    /**
     * 发送数据包到特定客户端
     * 
     * @param packet 要发送的数据包
     * @param player 目标玩家
     */
    public static void sendToClient(IPacket packet, ServerPlayer player) {
        // The supplier just returns the given player, so only that player's connection receives
        // the packet.
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * 发送数据包到多个客户端
     * 
     * @param packet 要发送的数据包
     * @param players 目标玩家列表
     */
    public static void sendToPlayers(IPacket packet, Iterable<ServerPlayer> players) {
        // One send per element: an empty iterable sends nothing, and a player listed twice
        // receives the packet twice.
        for (ServerPlayer player : players) {
            // Each pass of the loop has its own player variable, so each lambda captures the
            // player of that pass.
            INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    /**
     * 获取网络通道实例
     * 
     * @return SimpleChannel 实例
     */
    public static SimpleChannel getInstance() {
        // Returns the same static channel as INSTANCE.
        return INSTANCE;
    }
}
