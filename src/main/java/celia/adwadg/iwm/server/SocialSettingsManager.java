/*
 * Tracks four social permission flags per player and resets party state around login and logout.
 * Records live in a concurrent map behind a lazily created shared instance. getSettings creates a
 * record with every flag true, while the is* queries read the map without creating one. On join,
 * the static handlers clear the player's room state on the server, tell that client to clear its
 * own and create the default record; on leave they take the player out of any party.
 */
package celia.adwadg.iwm.server;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.network.NetworkHandler;
import celia.adwadg.iwm.network.party.PartyClearStatePacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iwm", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SocialSettingsManager {
    
    private static SocialSettingsManager instance;
    
    private final Map<UUID, SocialSettings> settingsMap;
    
    private SocialSettingsManager() {
        this.settingsMap = new ConcurrentHashMap<>();
    }
    
    public static SocialSettingsManager getInstance() {
        if (instance == null) {
            instance = new SocialSettingsManager();
        }
        return instance;
    }
    
    public SocialSettings getSettings(UUID playerUuid) {
        // Creating on read means every caller, updateSettings included, leaves a record behind, so
        // later is* checks see its flags instead of the false fallback.
        return settingsMap.computeIfAbsent(playerUuid, uuid -> new SocialSettings(uuid));
    }
    
    public void updateSettings(UUID playerUuid, boolean enableSocial, boolean receiveMessages, 
                              boolean allowInfoGet, boolean allowAutoPlay) {
        // Reuses or creates the record, then overwrites all four flags; there is no partial
        // update.
        SocialSettings settings = getSettings(playerUuid);
        settings.setEnableSocial(enableSocial);
        settings.setReceiveMessages(receiveMessages);
        settings.setAllowInfoGet(allowInfoGet);
        settings.setAllowAutoPlay(allowAutoPlay);
    }
    
    public boolean isEnableSocial(UUID playerUuid) {
        // A player with no record reads as false, even though a fresh record would read true.
        // onPlayerJoin creates the record, so a joined player reads true until changed. The three
        // queries below follow the same rule.
        SocialSettings settings = settingsMap.get(playerUuid);
        return settings != null && settings.isEnableSocial();
    }
    
    public boolean isReceiveMessages(UUID playerUuid) {
        SocialSettings settings = settingsMap.get(playerUuid);
        return settings != null && settings.isReceiveMessages();
    }
    
    public boolean isAllowInfoGet(UUID playerUuid) {
        SocialSettings settings = settingsMap.get(playerUuid);
        return settings != null && settings.isAllowInfoGet();
    }
    
    public boolean isAllowAutoPlay(UUID playerUuid) {
        SocialSettings settings = settingsMap.get(playerUuid);
        return settings != null && settings.isAllowAutoPlay();
    }
    
    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled; other entities in the event are ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Room state is cleared on the server first and then on that client, so neither side
            // starts the session inside an earlier room.
            PartyManager.getInstance().clearPlayerRoomState(player.m_20148_());
            NetworkHandler.sendToClient(new PartyClearStatePacket(), player);
            // Called only for its side effect: it creates the all-true record if the player has
            // none and leaves an existing one unchanged.
            getInstance().getSettings(player.m_20148_());
            IWannaMusic.LOGGER.info("玩家 {} 加入服务器，已清理房间状态", player.m_6302_());
        }
    }
    
    @SubscribeEvent
    public static void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The silent leave runs only when the player is in a party; players without one need
            // no cleanup.
            PartyManager.Party party = PartyManager.getInstance().getPlayerParty(player.m_20148_());
            if (party != null) {
                PartyManager.getInstance().leavePartySilent(player);
                IWannaMusic.LOGGER.info("玩家 {} 退出服务器，已自动退出歌房", player.m_6302_());
            }
        }
    }
    
    public static class SocialSettings {
        private UUID playerUuid;
        private boolean enableSocial;
        private boolean receiveMessages;
        private boolean allowInfoGet;
        private boolean allowAutoPlay;
        
        /**
         * Every flag starts true, so a player who never sends settings is opted in to all four.
         */
        public SocialSettings(UUID playerUuid) {
            this.playerUuid = playerUuid;
            this.enableSocial = true;
            this.receiveMessages = true;
            this.allowInfoGet = true;
            this.allowAutoPlay = true;
        }
        
        public UUID getPlayerUuid() {
            return playerUuid;
        }
        
        public boolean isEnableSocial() {
            return enableSocial;
        }
        
        public void setEnableSocial(boolean enableSocial) {
            this.enableSocial = enableSocial;
        }
        
        public boolean isReceiveMessages() {
            return receiveMessages;
        }
        
        public void setReceiveMessages(boolean receiveMessages) {
            this.receiveMessages = receiveMessages;
        }
        
        public boolean isAllowInfoGet() {
            return allowInfoGet;
        }
        
        public void setAllowInfoGet(boolean allowInfoGet) {
            this.allowInfoGet = allowInfoGet;
        }
        
        public boolean isAllowAutoPlay() {
            return allowAutoPlay;
        }
        
        public void setAllowAutoPlay(boolean allowAutoPlay) {
            this.allowAutoPlay = allowAutoPlay;
        }
    }
}
