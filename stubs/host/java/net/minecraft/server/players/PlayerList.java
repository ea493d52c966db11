// Stand-in for Minecraft's PlayerList: the players on the server, found by UUID or name.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    /** getPlayer(UUID) */
    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    /** getPlayerByName: the name is matched ignoring case, as the game does. */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_6302_().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** Host side: the players online now. */
    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    /** Host side: a player joins. */
    public void add(ServerPlayer player) {
        players.add(player);
    }

    /** Host side: a player leaves. */
    public void remove(ServerPlayer player) {
        players.remove(player);
    }
}
