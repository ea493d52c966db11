// Stand-in for Minecraft's client: the local player, the Gui, the open screen, the font and the window.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** player: null while not in a world. */
    public volatile LocalPlayer f_91074_;
    /** gui */
    public final Gui f_91065_ = new Gui();
    /** screen: the open screen, null when none (none is ever opened here). */
    public volatile Screen f_91080_;
    /** font */
    public final Font f_91062_ = new Font();
    private final Window window = new Window();

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }
}
