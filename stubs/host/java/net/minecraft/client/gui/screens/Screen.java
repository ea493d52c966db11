// Stand-in for Minecraft's Screen (the host never opens one).
package net.minecraft.client.gui.screens;

public class Screen {
    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }
}
