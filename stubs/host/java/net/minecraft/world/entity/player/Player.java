// Stand-in for Minecraft's Player: a name, a UUID, a tick count, and chat (sent on by each side).
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class Player {
    private final String name;
    private final UUID uuid;
    /** tickCount: ticks this player has lived. */
    public int f_19797_;

    protected Player(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** getScoreboardName */
    public String m_6302_() {
        return name;
    }

    /** sendSystemMessage: to this player's chat. */
    public abstract void m_213846_(Component message);

    /** displayClientMessage: to the action bar (true) or the chat (false). */
    public abstract void m_5661_(Component message, boolean actionBar);
}
