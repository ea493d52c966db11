// Stand-in for Minecraft's LocalPlayer: the player on this client; its chat goes to this client's Gui.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(String name, UUID uuid) {
        super(name, uuid);
    }

    @Override
    public void m_213846_(Component message) {
        Minecraft.m_91087_().f_91065_.addMessage(message);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) {
            Minecraft.m_91087_().f_91065_.setOverlayMessage(message);
        } else {
            Minecraft.m_91087_().f_91065_.addMessage(message);
        }
    }
}
