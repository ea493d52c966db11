// Stand-in for Minecraft's LerpingBossEvent: a boss bar shown on the client (only counted here).
package net.minecraft.client.gui.components;

public class LerpingBossEvent {
}
