// Stand-in for Minecraft's ServerPlayer: name, UUID, server; chat to the local client's Gui when it is
// the local player, else to the console with the player's name.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final boolean local;
    private String lastOverlay = "";

    /** local: this is the player of the client running in this process. */
    public ServerPlayer(String name, UUID uuid, MinecraftServer server, boolean local) {
        super(name, uuid);
        this.server = server;
        this.local = local;
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return server;
    }

    @Override
    public void m_213846_(Component message) {
        if (isLocalClient()) {
            Minecraft.m_91087_().f_91065_.addMessage(message);
        } else {
            Main.print("[" + m_6302_() + "] " + Gui.describe(message));
        }
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (!actionBar) {
            m_213846_(message);
        } else if (isLocalClient()) {
            Minecraft.m_91087_().f_91065_.setOverlayMessage(message);
        } else {
            String text = Gui.describe(message);
            if (!text.equals(lastOverlay)) {
                lastOverlay = text;
                Main.print("[" + m_6302_() + " 动作栏] " + text);
            }
        }
    }

    /** Host side: the local player, still connected, so its client in this process gets what is sent. */
    public boolean isLocalClient() {
        return local && server.m_6846_().getPlayers().contains(this);
    }

    /** Host side: the player of the client running in this process (connected or not). */
    public boolean isLocal() {
        return local;
    }
}
