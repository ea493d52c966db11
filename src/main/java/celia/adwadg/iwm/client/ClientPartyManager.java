/*
 * Keeps a single client-side record of the party room the player is in: the room ID, the owner's
 * name, a member list and an inParty flag. updatePartyInfo fills every field from the member data
 * of a PartyMemberListPacket, and clearPartyInfo resets them, so the getters show whichever of the
 * two ran last. getMemberListDisplay renders this state as multi-line text. isOwner compares the
 * stored owner name with the name from mc.f_91074_.m_6302_().
 */
package celia.adwadg.iwm.client;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.network.party.PartyMemberListPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * 客户端歌房管理器
 * 用于管理客户端的歌房状态和成员列表
 */
public class ClientPartyManager {
    
    /**
     * Created eagerly when the class loads; the private constructor makes getInstance the only way
     * to reach it.
     */
    private static final ClientPartyManager INSTANCE = new ClientPartyManager();
    
    private boolean inParty = false;
    private String currentRoomId = "";
    private String currentOwnerName = "";
    private List<PartyMemberListPacket.MemberInfo> members = new ArrayList<>();
    
    private ClientPartyManager() {}
    
    public static ClientPartyManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * 更新歌房信息
     */
    public void updatePartyInfo(String roomId, String ownerName, List<PartyMemberListPacket.MemberInfo> memberList) {
        this.currentRoomId = roomId;
        this.currentOwnerName = ownerName;
        // Copies the list so later changes to the caller's list leave this state alone; memberList
        // must not be null, because the copy and the size call would throw.
        this.members = new ArrayList<>(memberList);
        this.inParty = true;
        
        IWannaMusic.LOGGER.info("客户端歌房信息已更新: 房间={}, 房主={}, 成员数={}", 
            roomId, ownerName, memberList.size());
    }
    
    /**
     * 清除歌房信息
     */
    public void clearPartyInfo() {
        this.inParty = false;
        this.currentRoomId = "";
        this.currentOwnerName = "";
        // Clears the internal copy in place; getMembers only ever hands out copies, so no outside
        // list is affected.
        this.members.clear();
        
        IWannaMusic.LOGGER.info("客户端歌房信息已清除");
    }
    
    /**
     * 获取成员列表的显示文本
     */
    public Component getMemberListDisplay() {
        // Outside a party, the fixed message is returned and the stale fields are never shown.
        if (!inParty) {
            return Component.m_237113_("您不在任何歌房中");
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("=== 歌房成员列表 ===\n");
        sb.append("房间ID: ").append(currentRoomId).append("\n");
        sb.append("房主: ").append(currentOwnerName).append("\n");
        sb.append("成员数: ").append(members.size()).append("\n");
        
        // With owner A and member B this adds "  [房主] A" and "  B" as separate lines, and every
        // line, including the last, ends in a newline.
        for (PartyMemberListPacket.MemberInfo member : members) {
            String prefix = member.isOwner ? "[房主] " : "";
            sb.append("  ").append(prefix).append(member.playerName).append("\n");
        }
        
        return Component.m_237113_(sb.toString());
    }
    
    /**
     * 是否在歌房中
     */
    public boolean isInParty() {
        return inParty;
    }
    
    /**
     * 获取当前房间ID
     */
    public String getCurrentRoomId() {
        return currentRoomId;
    }
    
    /**
     * 获取当前房主名称
     */
    public String getCurrentOwnerName() {
        return currentOwnerName;
    }
    
    /**
     * 获取成员列表
     */
    public List<PartyMemberListPacket.MemberInfo> getMembers() {
        return new ArrayList<>(members);
    }
    
    /**
     * 检查当前玩家是否是房主
     */
    public boolean isOwner() {
        if (!inParty) {
            IWannaMusic.LOGGER.debug("【ClientPartyManager】不在歌房中，返回 false");
            return false;
        }
        
        Minecraft mc = Minecraft.m_91087_();
        // Returns false with a warning when mc.f_91074_ is null, rather than dereferencing it.
        if (mc.f_91074_ == null) {
            IWannaMusic.LOGGER.warn("【ClientPartyManager】无法获取玩家实例，可能是在命令执行期间调用");
            return false;
        }
        
        String playerName = mc.f_91074_.m_6302_();
        // Uses an exact, case-sensitive name comparison against currentOwnerName; the isOwner
        // flags stored in members are not consulted here.
        boolean isOwner = playerName.equals(currentOwnerName);
        
        IWannaMusic.LOGGER.info("【ClientPartyManager】检查是否为房主: 当前玩家={}, 房主={}, 结果={}", 
            playerName, currentOwnerName, isOwner);
        
        return isOwner;
    }
}
