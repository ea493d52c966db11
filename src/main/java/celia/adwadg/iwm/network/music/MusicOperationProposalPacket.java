/*
 * A client asks the server to control its party's music. The server finds the proposer's party:
 * the owner's request goes straight to Party.syncMusicToMembers, while a member's request only
 * becomes two chat lines for the owner, if the owner is online. The operation travels as an enum
 * ordinal and a seek position. decode checks the ordinal's range, and an out-of-range value
 * becomes null, which the handler ignores.
 */
package celia.adwadg.iwm.network.music;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;
import celia.adwadg.iwm.server.PartyManager;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * 音乐操作提议包
 * 客户端 → 服务端
 * 提议操作歌房音乐（播放/暂停/停止/切换歌曲等）
 */
public class MusicOperationProposalPacket implements IPacket {

    /**
     * The wire carries the constant's ordinal, from PLAY as 0 to SEEK as 5, so client and server
     * must declare these constants in the same order.
     */
    public enum OperationType {
        PLAY,      // 播放
        PAUSE,     // 暂停
        STOP,      // 停止
        NEXT,      // 下一首
        PREV,      // 上一首
        SEEK       // 跳转到指定位置
    }

    private OperationType operationType;
    /**
     * This field is written for every operation; types other than SEEK carry the 0 set by the
     * one-argument constructor.
     */
    private long seekPosition; // 仅用于 SEEK 操作

    public MusicOperationProposalPacket() {
        // 默认构造函数
    }

    public MusicOperationProposalPacket(OperationType operationType) {
        this.operationType = operationType;
        this.seekPosition = 0;
    }

    public MusicOperationProposalPacket(OperationType operationType, long seekPosition) {
        this.operationType = operationType;
        this.seekPosition = seekPosition;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // operationType must be set before encoding, because ordinal() is called on it.
        buffer.writeInt(operationType.ordinal());
        buffer.writeLong(seekPosition);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        int ordinal = buffer.readInt();
        OperationType[] types = OperationType.values();
        // For example, ordinal 6 or -1 gives null, and the handler then returns without replying.
        this.operationType = ordinal >= 0 && ordinal < types.length ? types[ordinal] : null;
        // The long is read even when the type is null, so the whole payload is always consumed.
        this.seekPosition = buffer.readLong();
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            // 获取发送者
            ServerPlayer proposer = context.getSender();
            if (proposer == null || operationType == null) {
                // The proposer gets no reply when either check fails.
                return;
            }

            // 获取玩家所在的歌房
            PartyManager partyManager = PartyManager.getInstance();
            // A null result means the proposer's m_20148_ belongs to no party, and a red notice is
            // sent back.
            PartyManager.Party party = partyManager.getPartyByMember(proposer.m_20148_());

            if (party == null) {
                proposer.m_213846_(Component.m_237113_("§c[提议失败] 你不在任何歌房中"));
                return;
            }

            // 检查发送者是否是歌房队长
            if (party.isOwner(proposer.m_20148_())) {
                // 队长直接执行操作
                executeOperation(proposer, party, operationType.name(), 0);
                // Returning here keeps the owner from also receiving a proposal about their own
                // action.
                return;
            }

            // 非队长发送操作提议给队长
            UUID ownerUuid = party.getOwnerUuid();
            // With no server nothing reaches the owner, and the proposer gets no feedback.
            MinecraftServer server = proposer.m_20194_();
            if (server != null) {
                // Null when the owner is offline, and then the proposal is dropped without notice.
                ServerPlayer owner = server.m_6846_().m_11259_(ownerUuid);
                if (owner != null) {
                    // 发送操作提议消息给队长
                    String operationText = getOperationText(operationType);
                    // Builds a blue prefix, the proposer's name in yellow and the action text in
                    // white, for example "提议: 暂停播放" for PAUSE.
                    owner.m_213846_(
                            Component.m_237113_("§b[操作提议] ")
                                    .m_7220_(Component.m_237113_(proposer.m_6302_())
                                            .m_130940_(ChatFormatting.YELLOW))
                                    .m_7220_(Component.m_237113_(" 提议: " + operationText)
                                            .m_130940_(ChatFormatting.WHITE))
                    );
                    // A second grey line follows the proposal, pointing the owner to the /iwm
                    // command.
                    owner.m_213846_(Component.m_237113_("§7提示: 使用 /iwm 命令执行相应操作以接受提议"));
                }
            }
        });
    }

    /**
     * 执行操作
     */
    private void executeOperation(ServerPlayer player, PartyManager.Party party,
                                 String operationName, long songId) {
        // Matching is done on name strings. A name with no case here falls through and nothing is
        // sent.
        switch (operationName) {
            case "PLAY":
                // songId is passed through; when called from handle it is 0.
                party.syncMusicToMembers(player.m_20194_(), songId, "play", 0);
                break;
            case "PAUSE":
                party.syncMusicToMembers(player.m_20194_(), 0, "pause", 0);
                break;
            case "RESUME":
                party.syncMusicToMembers(player.m_20194_(), 0, "resume", 0);
                break;
            case "NEXT":
                party.syncMusicToMembers(player.m_20194_(), 0, "next", 0);
                break;
            case "PREV":
                party.syncMusicToMembers(player.m_20194_(), 0, "prev", 0);
                break;
            case "STOP":
                party.syncMusicToMembers(player.m_20194_(), 0, "stop", 0);
                break;
            case "SEEK":
                // Only SEEK forwards a position, taken from this packet's seekPosition field, so a
                // proposal of 90000 reaches syncMusicToMembers as 90000.
                party.syncMusicToMembers(player.m_20194_(), 0, "seek", seekPosition);
                break;
        }
    }

    /**
     * 获取操作类型的展示文本
     */
    private String getOperationText(OperationType operationType) {
        // handle has already rejected a null type, which matters because a switch on a null enum
        // throws NullPointerException.
        switch (operationType) {
            case PLAY: return "播放歌曲";
            case PAUSE: return "暂停播放";
            case STOP: return "停止播放";
            case NEXT: return "切换到下一首";
            case PREV: return "切换到上一首";
            case SEEK: return "跳转播放位置";
            default: return "未知操作";
        }
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public long getSeekPosition() {
        return seekPosition;
    }
}
