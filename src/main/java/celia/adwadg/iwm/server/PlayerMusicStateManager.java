/*
 * Keeps one mutable PlayerMusicState per player UUID in a concurrent map, reached through one
 * shared instance created on the first getInstance call. updatePlayerState creates a player's
 * record on the first report, overwrites every field and then calls update() on it. getPlayerState
 * returns null for a player never reported or already removed, and cleanupExpiredStates drops each
 * record whose isExpired() is true.
 */
package celia.adwadg.iwm.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerMusicStateManager {
    
    private static PlayerMusicStateManager instance;
    
    private final Map<UUID, PlayerMusicState> playerStates;
    
    private PlayerMusicStateManager() {
        this.playerStates = new ConcurrentHashMap<>();
    }
    
    public static PlayerMusicStateManager getInstance() {
        if (instance == null) {
            instance = new PlayerMusicStateManager();
        }
        return instance;
    }
    
    public PlayerMusicState getPlayerState(UUID playerUuid) {
        return playerStates.get(playerUuid);
    }
    
    public void updatePlayerState(UUID playerUuid, long songId, String songName, String artistName, 
                                 long currentPosition, long duration, boolean isPlaying) {
        // PlayerMusicState::new receives the UUID key, so a new record is built for that player
        // only when none exists yet.
        PlayerMusicState state = playerStates.computeIfAbsent(playerUuid, PlayerMusicState::new);
        state.setSongId(songId);
        state.setSongName(songName);
        state.setArtistName(artistName);
        state.setCurrentPosition(currentPosition);
        state.setDuration(duration);
        state.setPlaying(isPlaying);
        state.update();
    }
    
    public void removePlayerState(UUID playerUuid) {
        playerStates.remove(playerUuid);
    }
    
    public void cleanupExpiredStates() {
        playerStates.entrySet().removeIf(entry -> entry.getValue().isExpired());
    }
}
