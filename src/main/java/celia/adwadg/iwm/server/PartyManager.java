/*
 * Keeps all listening rooms in memory in one shared instance, with concurrent maps from room ID to
 * Party and from player UUID to room ID that the room operations check and update together.
 * Create, join, leave, dismiss, kick, transfer, invite and chat each check those maps and the
 * caller's role, change the Party, then send member-list packets, notice packets or text to the
 * members whose lookup succeeds. For synced playback, requestPartySync fetches song detail and a
 * play URL through MusicService and records the room's server in a third map. It then sends sync
 * packets and starts a 30-second timeout thread on the Party. Members report through
 * onMemberLoaded, and the play packet goes out once every current member has reported or the
 * timeout fires. A reported load failure cancels the wait instead.
 */
package celia.adwadg.iwm.server;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.api.MusicService;
import celia.adwadg.iwm.api.NeteaseMusicApi;
import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.NetworkHandler;
import celia.adwadg.iwm.network.music.MusicLoadedPacket;
import celia.adwadg.iwm.network.music.MusicNextPacket;
import celia.adwadg.iwm.network.music.MusicPausePacket;
import celia.adwadg.iwm.network.music.MusicPlayPacket;
import celia.adwadg.iwm.network.music.MusicPrevPacket;
import celia.adwadg.iwm.network.music.MusicSeekPacket;
import celia.adwadg.iwm.network.music.MusicStopPacket;
import celia.adwadg.iwm.network.music.MusicSyncPacket;
import celia.adwadg.iwm.network.party.PartyChatMessagePacket;
import celia.adwadg.iwm.network.party.PartyDisbandNotifyPacket;
import celia.adwadg.iwm.network.party.PartyInviteNotifyPacket;
import celia.adwadg.iwm.network.party.PartyJoinNotifyPacket;
import celia.adwadg.iwm.network.party.PartyKickNotifyPacket;
import celia.adwadg.iwm.network.party.PartyLeaveNotifyPacket;
import celia.adwadg.iwm.network.party.PartyMemberListPacket;
import celia.adwadg.iwm.network.party.PartyMusicFailPacket;
import celia.adwadg.iwm.network.party.PartyMusicPlayPacket;
import celia.adwadg.iwm.network.party.PartyMusicSyncPacket;
import celia.adwadg.iwm.network.party.PartyTransferNotifyPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 歌房管理器
 * 管理所有歌房和成员
 */
public class PartyManager {
    
    // 单例
    private static final PartyManager INSTANCE = new PartyManager();
    
    // 歌房数据：房间ID -> Party
    private final Map<String, Party> parties = new ConcurrentHashMap<>();
    
    // 玩家UUID -> 歌房ID 映射
    private final Map<UUID, String> playerToParty = new ConcurrentHashMap<>();

    // 歌房ID -> 服务器实例 映射（用于歌房同步）
    private final Map<String, MinecraftServer> roomToServer = new ConcurrentHashMap<>();
    
    /**
     * Private so that INSTANCE, built when the class loads, is the only manager and all callers
     * share the same three maps.
     */
    private PartyManager() {
    }
    
    public static PartyManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * 创建歌房
     * @param roomId 房间ID（自定义）
     * @param password 密码（可空）
     * @param owner 房主
     * @return 结果信息
     */
    public String createParty(String roomId, String password, ServerPlayer owner) {
        // 检查社交功能
        if (!SocialSettingsManager.getInstance().isEnableSocial(owner.m_20148_())) {
            // Each outcome comes back as a user-facing message rather than an exception. The
            // checks run in a fixed order: the social setting first, then ID format, password
            // format, ID uniqueness and existing membership. A player with social features off is
            // refused before any input is inspected.
            return "您已关闭社交功能，无法使用歌房功能";
        }
        
        // 检查房间ID是否合法（只能包含字母数字）
        if (!roomId.matches("^[a-zA-Z0-9]+$")) {
            // The pattern needs one or more ASCII letters or digits. "Room42" passes, while "my
            // room", "房间1" and an empty ID are all rejected.
            return "房间ID只能包含字母和数字";
        }
        
        // 检查密码是否合法（只能包含字母数字）
        if (password != null && !password.isEmpty() && !password.matches("^[a-zA-Z0-9]+$")) {
            // A null or empty password means an open room and skips the format check. Any other
            // password must match the same letters-and-digits pattern as the ID.
            return "密码只能包含字母和数字";
        }
        
        // 检查房间ID是否已存在
        if (parties.containsKey(roomId)) {
            // IDs are compared exactly as map keys, so "Room1" and "room1" are two different
            // rooms.
            return "房间ID已存在";
        }
        
        // 检查玩家是否已在房间
        if (playerToParty.containsKey(owner.m_20148_())) {
            // A player may belong to only one room at a time. Every join path checks this
            // UUID-to-room map before adding anyone.
            return "您已在其他房间中，请先离开";
        }
        
        // 创建房间
        Party party = new Party(roomId, password, owner.m_20148_(), owner.m_6302_());
        parties.put(roomId, party);
        playerToParty.put(owner.m_20148_(), roomId);
        
        // 通知房主
        NetworkHandler.sendToClient(new PartyJoinNotifyPacket(owner.m_6302_()), owner);
        
        IWannaMusic.LOGGER.info("玩家 {} 创建了歌房: {}", owner.m_6302_(), roomId);
        return "歌房创建成功！房间ID: " + roomId;
    }
    
    /**
     * 加入歌房
     * @param roomId 房间ID
     * @param password 密码
     * @param player 玩家
     * @return 结果信息
     */
    public String joinParty(String roomId, String password, ServerPlayer player) {
        // 检查社交功能
        if (!SocialSettingsManager.getInstance().isEnableSocial(player.m_20148_())) {
            return "您已关闭社交功能，无法使用歌房功能";
        }
        
        // An unknown ID is reported before the password or membership checks run.
        Party party = parties.get(roomId);
        
        if (party == null) {
            return "房间不存在";
        }
        
        // 检查密码
        if (party.hasPassword() && !party.getPassword().equals(password)) {
            // Only rooms with a non-empty password are checked, and the supplied string must equal
            // it exactly. A null supplied password fails that comparison. Because this check comes
            // before the membership check, a player already in another room who gives a wrong
            // password is told the password is wrong.
            return "密码错误";
        }
        
        // 检查玩家是否已在房间
        if (playerToParty.containsKey(player.m_20148_())) {
            return "您已在其他房间中，请先离开";
        }
        
        // 加入房间
        party.addMember(player.m_20148_(), player.m_6302_());
        playerToParty.put(player.m_20148_(), roomId);
        
        // 通知所有成员更新列表
        broadcastPartyUpdate(party, player);
        
        // 通知所有成员有新成员加入
        for (UUID uuid : party.getMembers().keySet()) {
            // The loop covers the newcomer as well, so the joining player gets the same join
            // notice as everyone else. Members whose lookup returns null are skipped.
            ServerPlayer memberPlayer = player.m_20194_().m_6846_().m_11259_(uuid);
            if (memberPlayer != null) {
                NetworkHandler.sendToClient(new PartyJoinNotifyPacket(player.m_6302_()), memberPlayer);
            }
        }
        
        IWannaMusic.LOGGER.info("玩家 {} 加入了歌房: {}", player.m_6302_(), roomId);
        return "成功加入歌房！";
    }
    
    /**
     * 离开歌房
     * @param player 玩家
     * @return 结果信息
     */
    public String leaveParty(ServerPlayer player) {
        // Leaving follows one of three paths: a sole owner disbands the room, an owner with
        // company hands ownership on, and a plain member just leaves. All three clear the caller's
        // UUID mapping.
        UUID playerUuid = player.m_20148_();
        String roomId = playerToParty.get(playerUuid);
        
        if (roomId == null) {
            return "您不在任何歌房中";
        }
        
        Party party = parties.get(roomId);
        
        // The mapping points at a room that no longer exists, so it is dropped to let the player
        // create or join again.
        if (party == null) {
            playerToParty.remove(playerUuid);
            return "房间不存在";
        }
        
        // 移除玩家前先记录房主状态
        boolean wasOwner = party.isOwner(playerUuid);
        
        if (wasOwner) {
            // 房主离开
            if (party.getMemberCount() == 1) {
                // 只有自己，直接删除
                parties.remove(roomId);
                // This path returns early, so it clears the player mapping and the room's server
                // entry itself instead of reaching the shared removal at the end.
                playerToParty.remove(playerUuid);
                roomToServer.remove(roomId);
                
                // 通知玩家房间已解散
                NetworkHandler.sendToClient(new PartyDisbandNotifyPacket(roomId, "房主离开，房间已解散"), player);
                IWannaMusic.LOGGER.info("歌房 {} 已解散（房主离开）", roomId);
                return "您离开了歌房，房间已解散";
            } else {
                // 转让房主权限
                UUID newOwner = party.transferOwnership(playerUuid);
                // transferOwnership picks the first other member in the members map's iteration
                // order, which is not join order. The new owner is set before the old owner is
                // removed, so the room never has an owner who is not a member.
                if (newOwner != null) {
                    ServerPlayer newOwnerPlayer = player.m_20194_().m_6846_().m_11259_(newOwner);
                    // 先移除成员
                    party.removeMember(playerUuid);
                    // The notices below run only when the new owner is online.
                    if (newOwnerPlayer != null) {
                        // 通知所有成员权限转让和列表更新
                        broadcastPartyUpdate(party, player);
                        // 发送权限转让通知
                        for (UUID uuid : party.getMembers().keySet()) {
                            // The old owner was removed above, so they get neither the member list
                            // nor the transfer notice. The only packet they receive is the leave
                            // notice after this block.
                            ServerPlayer memberPlayer = player.m_20194_().m_6846_().m_11259_(uuid);
                            if (memberPlayer != null) {
                                NetworkHandler.sendToClient(new PartyTransferNotifyPacket(player.m_6302_(), newOwnerPlayer.m_6302_()), memberPlayer);
                            }
                        }
                    }
                }
                // 通知玩家已离开
                NetworkHandler.sendToClient(new PartyLeaveNotifyPacket(player.m_6302_(), "房主转让后离开"), player);
            }
        } else {
            // 普通成员离开
            party.removeMember(playerUuid);
            
            // 通知所有成员更新列表
            broadcastPartyUpdate(party, player);
            
            // 通知其他成员有人离开
            for (UUID uuid : party.getMembers().keySet()) {
                // The leaver was removed first, so this loop reaches only the members who stay.
                // The leaver's own notice is sent separately just below.
                ServerPlayer memberPlayer = player.m_20194_().m_6846_().m_11259_(uuid);
                if (memberPlayer != null) {
                    NetworkHandler.sendToClient(new PartyLeaveNotifyPacket(player.m_6302_(), "主动离开"), memberPlayer);
                }
            }
            
            // 通知玩家已离开
            NetworkHandler.sendToClient(new PartyLeaveNotifyPacket(player.m_6302_(), "主动离开"), player);
        }

        // 最后移除玩家映射
        playerToParty.remove(playerUuid);
        
        // The log reports the room ID read at the start, which stays valid even when the room has
        // been handed to a new owner.
        IWannaMusic.LOGGER.info("玩家 {} 离开了歌房: {}", player.m_6302_(), roomId);
        return "您已离开歌房";
    }
    
    /**
     * 玩家下线时静默离开歌房（不发送通知包给下线玩家）
     * @param player 玩家
     */
    public void leavePartySilent(ServerPlayer player) {
        // Same three paths as leaveParty, but nothing is sent to the departing player. The others
        // get § colour-coded text lines, not notice packets.
        UUID playerUuid = player.m_20148_();
        String roomId = playerToParty.get(playerUuid);
        
        if (roomId == null) {
            return;
        }
        
        Party party = parties.get(roomId);
        
        if (party == null) {
            playerToParty.remove(playerUuid);
            return;
        }
        
        // 移除玩家前先记录房主状态
        boolean wasOwner = party.isOwner(playerUuid);
        
        if (wasOwner) {
            // 房主离开
            if (party.getMemberCount() == 1) {
                // 只有自己，直接删除
                parties.remove(roomId);
                // A sole owner's room is dropped together with its server mapping, so later sync
                // lookups for this ID return null.
                playerToParty.remove(playerUuid);
                roomToServer.remove(roomId);
                
                // 不发送通知包给下线玩家
                IWannaMusic.LOGGER.info("歌房 {} 已解散（房主退出服务器）", roomId);
                return;
            } else {
                // 转让房主权限
                UUID newOwner = party.transferOwnership(playerUuid);
                // As in leaveParty, the old owner is removed whenever a successor exists; unlike
                // leaveParty, the notices below go out even when the new owner is offline.
                if (newOwner != null) {
                    // 先移除成员
                    party.removeMember(playerUuid);
                    
                    // 通知所有在线成员房间变化
                    broadcastPartyUpdateSilent(party, player.m_20194_());
                    
                    // 通知在线成员
                    for (UUID uuid : party.getMembers().keySet()) {
                        ServerPlayer memberPlayer = player.m_20194_().m_6846_().m_11259_(uuid);
                        if (memberPlayer != null) {
                            // The new owner's name is read from the members map after the old
                            // owner's removal. newOwner is still a member, so the lookup finds an
                            // entry.
                            memberPlayer.m_213846_(Component.m_237113_(
                                    "§e[歌房] §f房主 §c" + player.m_6302_() + " §f已退出服务器，房主权限已转让给 §a" + party.getMembers().get(newOwner).getName()));
                        }
                    }
                }
            }
        } else {
            // 普通成员直接离开
            party.removeMember(playerUuid);
            
            // 通知所有在线成员
            broadcastPartyUpdateSilent(party, player.m_20194_());
            
            for (UUID uuid : party.getMembers().keySet()) {
                ServerPlayer memberPlayer = player.m_20194_().m_6846_().m_11259_(uuid);
                if (memberPlayer != null) {
                    // The text uses § formatting codes for the colour of the tag, the name and the
                    // message.
                    memberPlayer.m_213846_(Component.m_237113_(
                            "§e[歌房] §f玩家 §c" + player.m_6302_() + " §f已退出服务器"));
                }
            }
        }

        // 移除玩家映射
        playerToParty.remove(playerUuid);
        
        // The player mapping is removed only after the room and the other members have been
        // updated, matching leaveParty.
        IWannaMusic.LOGGER.info("玩家 {} 退出服务器，已离开歌房: {}", player.m_6302_(), roomId);
    }
    
    /**
     * 房主手动解散房间
     * @param player 玩家（必须是房主）
     * @return 结果信息
     */
    public String dismissParty(ServerPlayer player) {
        // Only the owner may dismiss a room. Every member found on the server gets a disband
        // notice and loses their mapping, and then the room itself is removed.
        UUID playerUuid = player.m_20148_();
        String roomId = playerToParty.get(playerUuid);
        
        if (roomId == null) {
            return "您不在任何歌房中";
        }
        
        Party party = parties.get(roomId);
        
        if (party == null) {
            playerToParty.remove(playerUuid);
            return "房间不存在";
        }
        
        // A non-owner leaves the room and all mappings untouched.
        if (!party.isOwner(playerUuid)) {
            return "只有房主可以解散房间";
        }
        
        // 通知所有成员房间解散
        for (Member member : party.getMembers().values()) {
            // The owner is also in the members map, so they receive the same disband notice and
            // their mapping is removed in this loop.
            ServerPlayer memberPlayer = player.m_20194_().m_6846_().m_11259_(member.getUuid());
            if (memberPlayer != null) {
                NetworkHandler.sendToClient(new PartyDisbandNotifyPacket(roomId, "房间已被房主解散"), memberPlayer);
                playerToParty.remove(member.getUuid());
            }
        }
        
        // 删除房间
        parties.remove(roomId);
        // 停止加载等待并移除服务器映射，解散后不再向前成员发送播放指令
        party.cancelLoadSync();
        roomToServer.remove(roomId);
        
        IWannaMusic.LOGGER.info("歌房 {} 已被房主 {} 解散", roomId, player.m_6302_());
        return "歌房已解散";
    }
    
    /**
     * 踢出成员（仅房主）
     * @param owner 房主
     * @param targetPlayerName 目标玩家名
     * @return 结果信息
     */
    public String kickMember(ServerPlayer owner, String targetPlayerName) {
        // The target is found by display name within the room, and the caller must be its owner.
        UUID ownerUuid = owner.m_20148_();
        String roomId = playerToParty.get(ownerUuid);
        
        if (roomId == null) {
            return "您不在任何歌房中";
        }
        
        Party party = parties.get(roomId);
        
        if (party == null) {
            playerToParty.remove(ownerUuid);
            return "房间不存在";
        }
        
        if (!party.isOwner(ownerUuid)) {
            return "只有房主可以踢出成员";
        }
        
        // 查找目标玩家
        Member targetMember = party.getMemberByName(targetPlayerName);
        // getMemberByName needs an exact, case-sensitive match against the stored names, so a name
        // typed with different case is reported as not in the room.
        if (targetMember == null) {
            return "玩家不在房间内";
        }
        
        // This guards against removing the owner, which would leave ownerUuid pointing at a
        // non-member.
        if (targetMember.getUuid().equals(ownerUuid)) {
            return "不能踢出房主";
        }
        
        // 移除成员
        party.removeMember(targetMember.getUuid());
        // The target leaves both the Party and the UUID map before the broadcast, so the new list
        // goes only to the members who remain.
        playerToParty.remove(targetMember.getUuid());
        
        // 通知所有成员更新列表
        broadcastPartyUpdate(party, owner);

        // 通知被踢玩家
        ServerPlayer targetPlayer = owner.m_20194_().m_6846_().m_11259_(targetMember.getUuid());
        // The kicked player gets a dedicated kick packet, naming the room and the owner, instead
        // of the member list.
        if (targetPlayer != null) {
            NetworkHandler.sendToClient(new PartyKickNotifyPacket(roomId, owner.m_6302_(), "被房主踢出"), targetPlayer);
        }

        // 通知其他成员
        for (UUID uuid : party.getMembers().keySet()) {
            ServerPlayer memberPlayer = owner.m_20194_().m_6846_().m_11259_(uuid);
            if (memberPlayer != null) {
                // The text uses the name as the owner typed it, which matched a stored member name
                // exactly.
                memberPlayer.m_213846_(Component.m_237113_(
                        "§e[歌房] §f玩家 §c" + targetPlayerName + " §f已被房主踢出"));
            }
        }

        IWannaMusic.LOGGER.info("玩家 {} 被房主 {} 踢出歌房", targetPlayerName, owner.m_6302_());
        return "已踢出玩家: " + targetPlayerName;
    }
    
    /**
     * 转让房主权限
     * @param owner 当前房主
     * @param targetPlayerName 目标玩家名
     * @return 结果信息
     */
    public String transferOwnership(ServerPlayer owner, String targetPlayerName) {
        // The previous owner stays in the room as a plain member. Only the owner field changes,
        // and no one is added or removed.
        UUID ownerUuid = owner.m_20148_();
        String roomId = playerToParty.get(ownerUuid);
        
        if (roomId == null) {
            return "您不在任何歌房中";
        }
        
        Party party = parties.get(roomId);
        
        if (party == null) {
            playerToParty.remove(ownerUuid);
            return "房间不存在";
        }
        
        if (!party.isOwner(ownerUuid)) {
            return "只有房主可以转让权限";
        }
        
        // 查找目标玩家
        Member targetMember = party.getMemberByName(targetPlayerName);
        if (targetMember == null) {
            return "玩家不在房间内";
        }
        
        if (targetMember.getUuid().equals(ownerUuid)) {
            // Naming yourself is rejected before anything changes.
            return "不能转让给自己";
        }
        
        // 转让权限
        String oldOwnerName = party.getMembers().get(ownerUuid).getName();
        // The old owner's name was captured just before this line, and the broadcast after it
        // marks the target as owner in every member's list.
        party.setOwner(targetMember.getUuid());
        
        // 通知所有成员
        broadcastPartyUpdate(party, owner);
        
        // 发送权限转让通知
        for (UUID uuid : party.getMembers().keySet()) {
            ServerPlayer memberPlayer = owner.m_20194_().m_6846_().m_11259_(uuid);
            if (memberPlayer != null) {
                // The same old and new names go to every member found, the new owner included.
                NetworkHandler.sendToClient(new PartyTransferNotifyPacket(oldOwnerName, targetMember.getName()), memberPlayer);
            }
        }
        
        IWannaMusic.LOGGER.info("歌房 {} 的房主权限已从 {} 转让给 {}", roomId, oldOwnerName, targetPlayerName);
        return "房主权限已转让给: " + targetPlayerName;
    }
    
    /**
     * 邀请玩家加入歌房
     * @param inviter 邀请人
     * @param targetPlayerName 目标玩家名
     * @return 结果信息
     */
    public String invitePlayer(ServerPlayer inviter, String targetPlayerName) {
        // Only the owner can invite. The target must be found by name on the server, and is not
        // checked for existing room membership.
        UUID inviterUuid = inviter.m_20148_();
        String roomId = playerToParty.get(inviterUuid);
        
        if (roomId == null) {
            return "您不在任何歌房中";
        }
        
        Party party = parties.get(roomId);
        
        if (party == null) {
            playerToParty.remove(inviterUuid);
            return "房间不存在";
        }
        
        if (!party.isOwner(inviterUuid)) {
            return "只有房主可以邀请玩家";
        }
        
        // 查找目标玩家
        ServerPlayer targetPlayer = inviter.m_20194_().m_6846_().m_11255_(targetPlayerName);
        // The invite packet carries the room ID and the stored password, which may be null, so the
        // invited client has what joinParty expects.
        if (targetPlayer == null) {
            return "玩家不存在或离线";
        }
        
        // 发送邀请
        NetworkHandler.sendToClient(new PartyInviteNotifyPacket(inviter.m_6302_(), roomId, party.getPassword()), targetPlayer);
        
        IWannaMusic.LOGGER.info("玩家 {} 邀请 {} 加入歌房 {}", inviter.m_6302_(), targetPlayerName, roomId);
        return "已发送邀请给: " + targetPlayerName;
    }
    
    /**
     * 发送聊天消息
     * @param sender 发送者
     * @param message 消息
     */
    public void sendChatMessage(ServerPlayer sender, String message) {
        // A player not in a room, or with a stale mapping, is ignored without any reply.
        UUID senderUuid = sender.m_20148_();
        String roomId = playerToParty.get(senderUuid);
        
        if (roomId == null) {
            return;
        }
        
        Party party = parties.get(roomId);
        
        if (party == null) {
            playerToParty.remove(senderUuid);
            return;
        }
        
        // 广播消息给所有成员
        for (Member member : party.getMembers().values()) {
            ServerPlayer memberPlayer = sender.m_20194_().m_6846_().m_11259_(member.getUuid());
            if (memberPlayer != null) {
                // The sender is a member too, so their own message comes back to them in the same
                // packet type.
                NetworkHandler.sendToClient(new PartyChatMessagePacket(sender.m_6302_(), message), memberPlayer);
            }
        }
    }
    
    /**
     * 获取玩家所在的歌房
     * @param playerUuid 玩家UUID
     * @return 歌房
     */
    @Nullable
    public Party getPlayerParty(UUID playerUuid) {
        String roomId = playerToParty.get(playerUuid);
        // The result is null both when the player has no mapping and when the mapped room has been
        // removed.
        return roomId != null ? parties.get(roomId) : null;
    }
    
    /**
     * 清除玩家的房间状态映射
     * @param playerUuid 玩家UUID
     */
    public void clearPlayerRoomState(UUID playerUuid) {
        // Valid mappings are left alone. A mapping is removed only when its room is gone or the
        // player is no longer in that room's members map.
        String roomId = playerToParty.get(playerUuid);
        if (roomId == null) {
            return;
        }
        
        // 检查房间是否还存在
        Party party = parties.get(roomId);
        if (party != null) {
            // 检查玩家是否还在房间成员列表中
            if (!party.getMembers().containsKey(playerUuid)) {
                // 玩家已被移除，清理映射
                playerToParty.remove(playerUuid);
                IWannaMusic.LOGGER.info("清理玩家 {} 的房间状态映射", playerUuid);
            }
        } else {
            // 房间已删除，清理映射
            playerToParty.remove(playerUuid);
            IWannaMusic.LOGGER.info("清理玩家 {} 的房间状态映射（房间不存在）", playerUuid);
        }
    }
    
    /**
     * 广播房间更新
     */
    private void broadcastPartyUpdate(Party party, ServerPlayer player) {
        // 构建成员列表数据包
        List<PartyMemberListPacket.MemberInfo> memberInfos = new ArrayList<>();
        // The list is built once from the current members. The owner flag is computed against the
        // owner at call time, and the online flag is always true.
        for (Member member : party.getMembers().values()) {
            memberInfos.add(new PartyMemberListPacket.MemberInfo(
                member.getName(), 
                member.getUuid().equals(party.getOwnerUuid()),
                true // 默认在线
            ));
        }
        PartyMemberListPacket packet = new PartyMemberListPacket(memberInfos);
        
        // 发送给所有成员
        for (Member member : party.getMembers().values()) {
            // The server is reached through the passed player, who may already have left the room.
            // That only matters for finding the server, not for who receives the list.
            ServerPlayer memberPlayer = player.m_20194_().m_6846_().m_11259_(member.getUuid());
            if (memberPlayer != null) {
                NetworkHandler.sendToClient(packet, memberPlayer);
            }
        }
    }

    /**
     * 广播房间更新（静默版本，用于玩家下线时）
     */
    private void broadcastPartyUpdateSilent(Party party, net.minecraft.server.MinecraftServer server) {
        // 构建成员列表数据包
        List<PartyMemberListPacket.MemberInfo> memberInfos = new ArrayList<>();
        // Same list as broadcastPartyUpdate, but the server is passed directly because the
        // departing player is on their way out.
        for (Member member : party.getMembers().values()) {
            memberInfos.add(new PartyMemberListPacket.MemberInfo(
                member.getName(),
                member.getUuid().equals(party.getOwnerUuid()),
                true // 默认在线
            ));
        }
        PartyMemberListPacket packet = new PartyMemberListPacket(memberInfos);

        // 发送给所有在线成员
        for (Member member : party.getMembers().values()) {
            // Members whose lookup returns null are skipped, so offline members get no update.
            ServerPlayer memberPlayer = server.m_6846_().m_11259_(member.getUuid());
            if (memberPlayer != null) {
                NetworkHandler.sendToClient(packet, memberPlayer);
            }
        }
    }
    
    /**
     * 歌房数据类
     */
    public static class Party {
        /**
         * The room ID is fixed for the room's lifetime and is also the key in the manager's
         * parties map.
         */
        private final String roomId;           // 房间ID（自定义）
        private final String password;         // 密码（可空）
        /**
         * This is the only mutable identity field. It is changed by transferOwnership and setOwner
         * and read by isOwner and the member-list builders.
         */
        private UUID ownerUuid;               // 房主UUID
        /**
         * Keyed by player UUID. It is a concurrent map because timeout threads read it while
         * commands change it.
         */
        private final Map<UUID, Member> members;  // 成员列表
        private final long createTime;        // 创建时间
        /**
         * Updated by syncMusicToMembers and used as the song ID when the two-argument
         * onMemberLoaded sends its play packet.
         */
        private long currentSongId;           // 当前播放的歌曲ID
        
        // 同步管理字段
        private Set<UUID> loadedMembers = ConcurrentHashMap.newKeySet(); // 已加载完成的成员
        /**
         * True between the start of a load wait and the point where play is sent, the wait times
         * out, or it is cancelled. Load reports outside that window are ignored.
         */
        private boolean isWaitingForLoad = false;                         // 是否在等待加载
        /**
         * Both startLoadTimeoutCheck overloads store their thread here, so resetLoadStatus or
         * cancelLoadSync can interrupt it.
         */
        private Thread loadTimeoutThread;                                 // 加载超时检测线程
        
        public Party(String roomId, String password, UUID ownerUuid, String ownerName) {
            this.roomId = roomId;
            this.password = password;
            this.ownerUuid = ownerUuid;
            this.members = new ConcurrentHashMap<>();
            // Creation time in epoch milliseconds, taken once.
            this.createTime = System.currentTimeMillis();
            
            // 房主作为第一个成员
            addMember(ownerUuid, ownerName);
        }
        
        /**
         * 添加成员
         */
        public void addMember(UUID uuid, String name) {
            // A UUID that is already present is replaced with a fresh Member, which resets its
            // join time rather than adding a duplicate.
            members.put(uuid, new Member(uuid, name));
        }
        
        /**
         * 移除成员
         */
        public void removeMember(UUID uuid) {
            // Only the members map changes here. The manager's UUID map and the loaded set are the
            // callers' job.
            members.remove(uuid);
        }
        
        /**
         * 根据名称获取成员
         */
        public Member getMemberByName(String name) {
            // Returns the first exact match in the map's iteration order, or null when no name
            // matches.
            return members.values().stream()
                    .filter(m -> m.getName().equals(name))
                    .findFirst()
                    .orElse(null);
        }
        
        /**
         * 转让房主权限
         * @param oldOwner 旧房主UUID
         * @return 新房主UUID
         */
        public UUID transferOwnership(UUID oldOwner) {
            // With only the owner left there is no successor. leaveParty checks the count first
            // and disbands instead.
            if (members.size() <= 1) {
                return null;
            }
            
            // 找一个非房主成员作为新房主
            for (UUID uuid : members.keySet()) {
                if (!uuid.equals(oldOwner)) {
                    // Only the owner field changes here, and the old owner stays in the map. For
                    // members {A owner, B, C}, either B or C may be picked, depending on hash
                    // order.
                    this.ownerUuid = uuid;
                    return uuid;
                }
            }
            return null;
        }
        
        // Getters
        public String getRoomId() { return roomId; }
        public String getPassword() { return password; }
        /**
         * A null or empty password both count as no password, which matches the check at creation.
         */
        public boolean hasPassword() { return password != null && !password.isEmpty(); }
        public UUID getOwnerUuid() { return ownerUuid; }
        /**
         * ownerUuid is never null after construction, so a null argument just yields false.
         */
        public boolean isOwner(UUID uuid) { return ownerUuid.equals(uuid); }
        public void setOwner(UUID uuid) { this.ownerUuid = uuid; }
        /**
         * This is the live map, not a copy. Callers iterate it directly, and the manager's methods
         * change it through addMember and removeMember.
         */
        public Map<UUID, Member> getMembers() { return members; }
        public int getMemberCount() { return members.size(); }
        public long getCreateTime() { return createTime; }
        public long getCurrentSongId() { return currentSongId; }
        public void setCurrentSongId(long songId) { this.currentSongId = songId; }
        public Set<UUID> getLoadedMembers() { return loadedMembers; }
        public boolean isWaitingForLoad() { return isWaitingForLoad; }
        public void setWaitingForLoad(boolean waiting) { this.isWaitingForLoad = waiting; }
        
        /**
         * 重置加载状态
         */
        public void resetLoadStatus() {
            // Clears reports from any earlier song. A running timeout thread is interrupted, so
            // its sleep ends and it sends nothing.
            this.loadedMembers.clear();
            this.isWaitingForLoad = false;
            // Only a live tracked thread is interrupted and forgotten.
            if (loadTimeoutThread != null && loadTimeoutThread.isAlive()) {
                loadTimeoutThread.interrupt();
                this.loadTimeoutThread = null;
            }
        }
        
        /**
         * 标记成员加载完成
         */
        public void markMemberLoaded(UUID memberUuid) {
            // The set ignores duplicates, so a member reporting twice still counts once.
            loadedMembers.add(memberUuid);
        }
        
        /**
         * 检查是否所有成员都已加载完成
         */
        public boolean allMembersLoaded() {
            // Every current member must have reported; a UUID that later left does not count.
            return loadedMembers.containsAll(members.keySet());
        }
        
        /**
         * 成员加载完成时的回调
         * 当所有成员都加载完成后，发送统一播放指令
         */
        public synchronized void onMemberLoaded(UUID memberUuid) {
            // Reports that arrive after a timeout, a cancellation or a previous completion fall
            // through here without effect.
            if (!isWaitingForLoad) {
                return;
            }
            
            // The progress line is logged before this report is added. Three of three members
            // reporting therefore logs 2/3 for the last one.
            IWannaMusic.LOGGER.info("【歌房同步】成员 {} 加载完成，进度: {}/{}", 
                memberUuid, loadedMembers.size(), members.size());
            
            // Adding to the set and checking completeness happen under the room's lock, so two
            // last reports cannot both see completion.
            markMemberLoaded(memberUuid);
            
            // 检查是否所有成员都已加载完成
            if (allMembersLoaded()) {
                IWannaMusic.LOGGER.info("【歌房同步】所有成员加载完成，发送播放指令");
                // Both this method and the timeout's check hold the room's lock, and the flag is
                // cleared here first, so the timeout cannot send a second play command.
                cancelLoadSync();
                // 发送开始播放通知
                sendPlayCommand();
                isWaitingForLoad = false;
            }
        }
        
        /**
         * 启动加载超时检测
         * @param server 服务器实例
         * @param songId 歌曲ID
         */
        public void startLoadTimeoutCheck(MinecraftServer server, long songId) {
            // The flag is raised before the thread starts, so reports can be accepted as soon as
            // this call returns.
            this.isWaitingForLoad = true;
            this.loadTimeoutThread = new Thread(() -> {
                try {
                    // 30秒超时
                    Thread.sleep(30000);
                    // The wake-up takes the same lock as onMemberLoaded, so a completion and a
                    // timeout cannot interleave.
                    synchronized (Party.this) {
                        if (isWaitingForLoad) {
                            IWannaMusic.LOGGER.warn("【歌房同步】加载超时，强制播放");
                            cancelLoadSync();
                            // 强制发送播放指令给所有成员
                            sendPlayCommand();
                            isWaitingForLoad = false;
                        }
                    }
                } catch (InterruptedException e) {
                    // Interruption comes from resetLoadStatus or cancelLoadSync. The thread
                    // restores the flag and ends without sending anything.
                    Thread.currentThread().interrupt();
                }
            }, "Party-Load-Timeout-" + roomId);
            loadTimeoutThread.start();
        }
        
        /**
         * 取消加载同步
         */
        public void cancelLoadSync() {
            // The flag is cleared whether or not a thread is running, so onMemberLoaded stops
            // accepting reports right away.
            this.isWaitingForLoad = false;
            if (loadTimeoutThread != null && loadTimeoutThread.isAlive()) {
                loadTimeoutThread.interrupt();
                this.loadTimeoutThread = null;
            }
        }

        /**
         * 向所有在线成员发送开始播放指令
         */
        private void sendPlayCommand() {
            // The server comes from the manager's room-to-server map, which requestPartySync fills
            // and dismissal or a lone owner's leave clears. Without it no play packet is sent.
            MinecraftServer server = PartyManager.getInstance().getServerForRoom(roomId);
            if (server == null) {
                IWannaMusic.LOGGER.warn("【歌房同步】无法获取服务器实例，跳过发送播放指令");
                return;
            }
            for (UUID uuid : members.keySet()) {
                ServerPlayer memberPlayer = server.m_6846_().m_11259_(uuid);
                if (memberPlayer != null) {
                    // Every member found gets the play packet, including members who never
                    // reported loading.
                    NetworkHandler.sendToClient(new PartyMusicPlayPacket(), memberPlayer);
                }
            }
        }

        /**
         * 获取服务器实例
         * @return MinecraftServer实例，如果无法获取则返回null
         */
        public MinecraftServer getServer() {
            // 通过PartyManager获取服务器实例
            return PartyManager.getInstance().getServerForRoom(roomId);
        }
        
        /**
         * 同步音乐操作到房间所有成员
         * @param server 服务器实例
         * @param songId 歌曲ID
         * @param operation 操作类型（play/pause/resume/next/prev/stop/seek）
         * @param position 播放位置
         */
        public void syncMusicToMembers(MinecraftServer server, long songId, String operation, long position) {
            // Runs a whole change of song for the room: it resets the load wait, fetches metadata
            // and a URL, sends a sync packet to each member found, then either waits for loading
            // or sends the operation at once.
            if (server == null) {
                return;
            }

            // 检查是否所有成员都允许自动播放
            boolean allowAutoPlay = true;
            // A single member with auto-play turned off disables the load wait for the whole room.
            for (UUID uuid : members.keySet()) {
                if (!SocialSettingsManager.getInstance().isAllowAutoPlay(uuid)) {
                    allowAutoPlay = false;
                    break;
                }
            }

            // 重置加载状态
            resetLoadStatus();
            // The new song ID is stored after the reset, so the two-argument onMemberLoaded plays
            // this song.
            currentSongId = songId;
            
            if (!allowAutoPlay) {
                // 有人禁止自动播放，取消加载等待
                isWaitingForLoad = false;
            } else {
                // 等待成员加载
                isWaitingForLoad = true;
            }

            // 获取歌曲信息和播放链接
            String songName = "未知歌曲";
            // These defaults stay in place whenever the lookups fail, and the sync packet is still
            // sent with them.
            String artistName = "未知歌手";
            long duration = 0;
            String playUrl = "";

            try {
                // 获取歌曲详情
                NeteaseMusicApi.ApiResponse songResponse = MusicService.getSongDetail(String.valueOf(songId));
                // Expects an object with a "songs" array. Name, duration "dt" and the first
                // artist's name come from the first entry.
                if (songResponse != null && songResponse.getData() != null) {
                    JsonElement data = songResponse.getData();
                    if (data.isJsonObject()) {
                        JsonArray songs = data.getAsJsonObject().getAsJsonArray("songs");
                        if (songs != null && songs.size() > 0) {
                            JsonObject songObj = songs.get(0).getAsJsonObject();
                            songName = songObj.has("name") ? songObj.get("name").getAsString() : "未知歌曲";
                            duration = songObj.has("dt") ? songObj.get("dt").getAsLong() : 0;
                            if (songObj.has("ar")) {
                                JsonArray artists = songObj.getAsJsonArray("ar");
                                if (artists != null && artists.size() > 0) {
                                    artistName = artists.get(0).getAsJsonObject().get("name").getAsString();
                                }
                            }
                        }
                    }
                }

                // 获取播放链接
                NeteaseMusicApi.ApiResponse urlResponse = MusicService.getSongUrl(String.valueOf(songId), 320000);
                // 320000 is the bitrate passed to the URL lookup. The URL is taken from the first
                // entry of the "data" array.
                if (urlResponse != null && urlResponse.getData() != null) {
                    JsonElement data = urlResponse.getData();
                    if (data.isJsonObject()) {
                        JsonArray urls = data.getAsJsonObject().getAsJsonArray("data");
                        if (urls != null && urls.size() > 0) {
                            JsonObject urlObj = urls.get(0).getAsJsonObject();
                            playUrl = urlObj.has("url") ? urlObj.get("url").getAsString() : "";
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure during either lookup is only logged. Unlike requestPartySync, the
                // method carries on and sends the sync packet with the defaults and an empty URL.
                IWannaMusic.LOGGER.error("获取歌曲信息失败", e);
            }

            // 先发送同步包通知客户端预加载
            MusicSyncPacket syncPacket = new MusicSyncPacket(songId, songName, artistName, duration, position, 100, false, playUrl);

            // One sync packet object is built and sent to every member found.
            for (UUID uuid : members.keySet()) {
                ServerPlayer player = server.m_6846_().m_11259_(uuid);
                if (player != null) {
                    NetworkHandler.sendToClient(syncPacket, player);
                    
                    // With auto play, clients get a loaded packet, and start is coordinated
                    // through load reports and the 30 s timeout. Without it, the requested
                    // operation packet is sent right after the sync packets.
                    if (allowAutoPlay) {
                        // 自动播放模式：发送加载完成包触发自动播放
                        NetworkHandler.sendToClient(new MusicLoadedPacket(true), player);
                    }
                }
            }

            // Started only after all packets are sent.
            if (allowAutoPlay) {
                // 异步启动加载超时检测
                startLoadTimeoutCheck(server, operation, songId, position);
            } else {
                // 不允许自动播放：直接发送原始操作包（发给每个在线成员一次）
                sendOperationPacket(server, operation, songId, position);
            }
        }

        /**
         * 启动加载超时检测，超时后发送操作包
         * @param server 服务器实例
         * @param operation 操作类型
         * @param songId 歌曲ID
         * @param position 播放位置
         */
        private void startLoadTimeoutCheck(MinecraftServer server, String operation, long songId, long position) {
            // Stored in loadTimeoutThread, so a later sync or a cancel interrupts it.
            this.loadTimeoutThread = new Thread(() -> {
                // This overload has no synchronized block, unlike the two-argument one. After 30
                // seconds it sends the requested operation rather than PartyMusicPlayPacket.
                try {
                    Thread.sleep(30000); // 30秒超时
                    // A completed or cancelled wait has already cleared the flag, so nothing is
                    // sent in that case.
                    if (isWaitingForLoad) {
                        // 超时后强制发送操作包
                        sendOperationPacket(server, operation, songId, position);
                        isWaitingForLoad = false;
                    }
                } catch (InterruptedException e) {
                    // resetLoadStatus and cancelLoadSync interrupt the thread while it sleeps,
                    // which ends it here without sending.
                    Thread.currentThread().interrupt();
                }
            }, "Party-Load-Timeout-" + roomId);
            loadTimeoutThread.start();
        }

        /**
         * 发送具体操作数据包
         * @param server 服务器实例
         * @param operation 操作类型
         * @param songId 歌曲ID
         * @param position 播放位置
         */
        private void sendOperationPacket(MinecraftServer server, String operation, long songId, long position) {
            if (server == null) {
                return;
            }

            IPacket packet;
            // "resume" reuses the play packet. Only "seek" uses the position. Any other string
            // returns without sending anything.
            switch (operation) {
                case "play":
                    packet = new MusicPlayPacket();
                    break;
                case "pause":
                    packet = new MusicPausePacket();
                    break;
                case "resume":
                    packet = new MusicPlayPacket(); // resume使用play包
                    break;
                case "next":
                    packet = new MusicNextPacket();
                    break;
                case "prev":
                    packet = new MusicPrevPacket();
                    break;
                case "stop":
                    packet = new MusicStopPacket();
                    break;
                case "seek":
                    packet = new MusicSeekPacket(position);
                    break;
                default:
                    return;
            }

            // The same packet object goes to every member found.
            for (UUID uuid : members.keySet()) {
                ServerPlayer player = server.m_6846_().m_11259_(uuid);
                if (player != null) {
                    NetworkHandler.sendToClient(packet, player);
                }
            }
        }
        
        /**
         * 成员加载完成回调
         * @param memberUuid 成员UUID
         * @param server 服务器实例
         */
        public void onMemberLoaded(UUID memberUuid, MinecraftServer server) {
            // Unlike the one-argument overload, this one is not synchronized and sends the "play"
            // operation packet from position 0 for currentSongId, not PartyMusicPlayPacket.
            if (!isWaitingForLoad) {
                return;
            }
            
            markMemberLoaded(memberUuid);
            
            // 检查是否所有成员都已加载完成
            if (allMembersLoaded()) {
                // 发送开始播放指令
                if (server != null) {
                    // With a null server the packet is skipped, but the wait below is still ended.
                    sendOperationPacket(server, "play", currentSongId, 0);
                }
                isWaitingForLoad = false;
            }
        }
    }
    
    /**
     * 请求房间同步播放
     * 向服务器请求同步给所有房间成员
     * @param server 服务器实例
     * @param roomId 房间ID
     * @param songId 歌曲ID
     * @param position 起始位置（毫秒）
     */
    public void requestPartySync(MinecraftServer server, String roomId, long songId, long position) {
        // A missing room or server makes this a no-op, so no mapping is stored and no packets are
        // sent.
        Party party = parties.get(roomId);
        if (party == null || server == null) {
            return;
        }

        // 存储房间与服务器的映射关系
        roomToServer.put(roomId, server);

        // The server was stored first, so sendPlayCommand and onMemberLoadFailed can reach the
        // room's members later.
        IWannaMusic.LOGGER.info("【歌房同步】房主请求同步播放: 房间={}, 歌曲={}", roomId, songId);

        // 获取歌曲信息和播放链接
        String songName = "未知歌曲";
        String artistName = "未知歌手";
        long duration = 0;
        String playUrl = "";

        try {
            // 获取歌曲详情
            IWannaMusic.LOGGER.info("【歌房同步】步骤1: 开始获取歌曲详情, songId={}", songId);
            NeteaseMusicApi.ApiResponse songResponse = MusicService.getSongDetail(String.valueOf(songId));
            IWannaMusic.LOGGER.info("【歌房同步】步骤2: 歌曲详情响应: success={}, data={}", 
                songResponse != null ? songResponse.isSuccess() : null,
                (songResponse != null && songResponse.getData() != null) ? songResponse.getData().toString() : null);
            
            if (songResponse != null && songResponse.getData() != null) {
                JsonElement data = songResponse.getData();
                IWannaMusic.LOGGER.info("【歌房同步】步骤3: 解析歌曲详情, dataType={}", data.getClass().getSimpleName());
                
                JsonArray songs = null;
                // More lenient than syncMusicToMembers: the data may be the songs array itself or
                // an object that holds it under "songs".
                if (data.isJsonArray()) {
                    songs = data.getAsJsonArray();
                } else if (data.isJsonObject()) {
                    songs = data.getAsJsonObject().getAsJsonArray("songs");
                } else {
                    IWannaMusic.LOGGER.warn("【歌房同步】步骤3: data既不是JsonArray也不是JsonObject");
                }
                
                if (songs != null && songs.size() > 0) {
                    JsonObject songObj = songs.get(0).getAsJsonObject();
                    songName = songObj.has("name") ? songObj.get("name").getAsString() : "未知歌曲";
                    duration = songObj.has("dt") ? songObj.get("dt").getAsLong() : 0;
                    IWannaMusic.LOGGER.info("【歌房同步】步骤4: 解析歌曲基本信息: name={}, duration={}ms", songName, duration);
                    
                    if (songObj.has("ar")) {
                        JsonArray artists = songObj.getAsJsonArray("ar");
                        if (artists != null && artists.size() > 0) {
                            artistName = artists.get(0).getAsJsonObject().get("name").getAsString();
                        }
                    }
                } else {
                    IWannaMusic.LOGGER.warn("【歌房同步】步骤4: songs数组为空或不存在");
                }
            } else {
                IWannaMusic.LOGGER.warn("【歌房同步】步骤2: songResponse或data为null");
            }

            // 获取播放链接
            IWannaMusic.LOGGER.info("【歌房同步】步骤5: 开始获取播放URL, songId={}, bitrate=320000", songId);
            NeteaseMusicApi.ApiResponse urlResponse = MusicService.getSongUrl(String.valueOf(songId), 320000);
            IWannaMusic.LOGGER.info("【歌房同步】步骤6: 播放URL响应: success={}, data={}", 
                urlResponse != null ? urlResponse.isSuccess() : null,
                (urlResponse != null && urlResponse.getData() != null) ? urlResponse.getData().toString() : null);
            
            if (urlResponse != null && urlResponse.getData() != null) {
                JsonElement data = urlResponse.getData();
                IWannaMusic.LOGGER.info("【歌房同步】步骤7: 解析播放URL, dataType={}", data.getClass().getSimpleName());
                
                JsonArray urls = null;
                if (data.isJsonArray()) {
                    // The same leniency applies to the URL response, which may be the array itself
                    // or an object holding it under "data".
                    urls = data.getAsJsonArray();
                } else if (data.isJsonObject()) {
                    urls = data.getAsJsonObject().getAsJsonArray("data");
                } else {
                    IWannaMusic.LOGGER.warn("【歌房同步】步骤7: data既不是JsonArray也不是JsonObject");
                }
                
                if (urls != null && urls.size() > 0) {
                    JsonObject urlObj = urls.get(0).getAsJsonObject();
                    playUrl = urlObj.has("url") ? urlObj.get("url").getAsString() : "";
                    IWannaMusic.LOGGER.info("【歌房同步】步骤8: 解析播放URL成功: urlLength={}", playUrl.length());
                    if (playUrl.length() > 0) {
                        // Only the first 50 characters at most are logged. For a 30-character URL,
                        // Math.min gives 30 and the whole URL is printed.
                        IWannaMusic.LOGGER.info("【歌房同步】步骤9: 播放URL前50字符: {}", playUrl.substring(0, Math.min(50, playUrl.length())));
                    }
                } else {
                    IWannaMusic.LOGGER.warn("【歌房同步】步骤8: urls数组为空或不存在");
                }
            } else {
                IWannaMusic.LOGGER.warn("【歌房同步】步骤6: urlResponse或data为null");
            }
        } catch (Exception e) {
            // A lookup failure ends the request before any sync packet or load wait. Members get
            // the exception message, and any earlier wait is left as it was.
            IWannaMusic.LOGGER.error("【歌房同步】获取歌曲信息异常", e);
            // 发送失败通知
            for (UUID uuid : party.getMembers().keySet()) {
                ServerPlayer player = server.m_6846_().m_11259_(uuid);
                if (player != null) {
                    NetworkHandler.sendToClient(new PartyMusicFailPacket("获取歌曲信息异常: " + e.getMessage()), player);
                }
            }
            return;
        }

        if (playUrl == null || playUrl.isEmpty()) {
            // Without a URL no sync can start. Each member gets a failure packet, and the room's
            // load state is not touched.
            IWannaMusic.LOGGER.error("【歌房同步】播放URL为空, playUrl=null或空字符串");
            // 发送失败通知
            for (UUID uuid : party.getMembers().keySet()) {
                ServerPlayer player = server.m_6846_().m_11259_(uuid);
                if (player != null) {
                    NetworkHandler.sendToClient(new PartyMusicFailPacket("暂无播放链接"), player);
                }
            }
            return;
        }

        // 发送同步数据包给所有房间成员
        IWannaMusic.LOGGER.info("【歌房同步】步骤10: 准备发送同步数据包给{}个成员", party.getMemberCount());
        // The reset comes before the packets, so reports and a running timeout left from a
        // previous song cannot count toward this one.
        party.resetLoadStatus();
        for (UUID uuid : party.getMembers().keySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) {
                // Each member's packet says whether they are the owner, so every client learns its
                // own role.
                boolean isOwner = party.isOwner(uuid);
                IWannaMusic.LOGGER.info("【歌房同步】步骤11: 发送同步包给成员: {}, isOwner={}", player.m_6302_(), isOwner);
                NetworkHandler.sendToClient(new PartyMusicSyncPacket(songId, songName, artistName, duration, position, playUrl, isOwner), player);
            }
        }

        // 启动加载超时检测（30秒）
        party.startLoadTimeoutCheck(server, songId);

        // Play now waits for onMemberLoaded to see every member reported, or for the 30-second
        // timeout, unless onMemberLoadFailed cancels the wait first.
        IWannaMusic.LOGGER.info("【歌房同步】步骤12: 同步请求完成，等待成员加载");
    }

    /**
     * 成员加载完成通知
     * @param memberUuid 成员UUID
     * @param roomId 房间ID
     */
    public void onMemberLoaded(UUID memberUuid, String roomId) {
        // Reports for unknown or dismissed rooms are dropped. Otherwise the report goes to the
        // synchronized single-argument Party method.
        Party party = parties.get(roomId);
        if (party == null) {
            return;
        }

        party.onMemberLoaded(memberUuid);
    }

    /**
     * 成员加载失败通知
     * @param memberUuid 成员UUID
     * @param roomId 房间ID
     * @param errorMessage 错误信息
     */
    public void onMemberLoadFailed(UUID memberUuid, String roomId, String errorMessage) {
        // One member's failure cancels the wait for the whole room, so neither completion nor the
        // timeout will send a play packet.
        Party party = parties.get(roomId);
        if (party == null) {
            return;
        }

        // 转发错误信息给房间所有成员
        IWannaMusic.LOGGER.warn("【歌房同步】成员加载失败: {}", errorMessage);
        // The server is present only after requestPartySync for this room. Without it the error is
        // not forwarded, but the wait is still cancelled.
        MinecraftServer server = roomToServer.get(roomId);
        if (server != null) {
            for (UUID uuid : party.getMembers().keySet()) {
                ServerPlayer player = server.m_6846_().m_11259_(uuid);
                if (player != null) {
                    NetworkHandler.sendToClient(new PartyMusicFailPacket(errorMessage), player);
                }
            }
        }

        // 取消加载同步
        party.cancelLoadSync();
    }
    
    /**
     * 成员数据类
     */
    public static class Member {
        private final UUID uuid;
        private final String name;
        private final long joinTime;
        
        public Member(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
            // The join time is taken at construction, so re-adding the same UUID through addMember
            // gives a new time.
            this.joinTime = System.currentTimeMillis();
        }
        
        // Getters
        public UUID getUuid() { return uuid; }
        public String getName() { return name; }
        public long getJoinTime() { return joinTime; }
    }
    
    /**
     * 根据UUID获取歌房
     */
    @Nullable
    public Party getPartyByMember(UUID memberUuid) {
        // Same lookup as getPlayerParty: null if the player has no mapping or the mapped room is
        // gone.
        String roomId = playerToParty.get(memberUuid);
        if (roomId == null) {
            return null;
        }
        return parties.get(roomId);
    }
    
    /**
     * 根据UUID获取歌房ID
     */
    public String getPlayerPartyId(UUID playerUuid) {
        // Returns the raw mapped ID without checking that the room still exists.
        return playerToParty.get(playerUuid);
    }
    
    /**
     * 检查是否是房主
     * @param roomId 房间ID
     * @param playerUuid 玩家UUID
     * @return 是否是房主
     */
    public boolean isOwner(String roomId, UUID playerUuid) {
        // An unknown room ID gives false, never an exception.
        Party party = parties.get(roomId);
        return party != null && party.isOwner(playerUuid);
    }
    
    /**
     * 获取房间对应的服务器实例
     * @param roomId 房间ID
     * @return MinecraftServer实例，如果不存在则返回null
     */
    public net.minecraft.server.MinecraftServer getServerForRoom(String roomId) {
        // Null until requestPartySync has run for this room, and again after the room is disbanded
        // through leave or dismissal.
        return roomToServer.get(roomId);
    }
}
