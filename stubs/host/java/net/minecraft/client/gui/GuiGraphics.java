// Stand-in for Minecraft's GuiGraphics: records the strings and filled rectangles drawn into one frame.
package net.minecraft.client.gui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GuiGraphics {
    private final List<String> drawn = new CopyOnWriteArrayList<>();

    /** drawString: returns the x after the text. */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        drawn.add(String.format("text \"%s\" at (%d,%d) color #%06X", Gui.stripFormatting(text), x, y, color & 0xFFFFFF));
        return x + font.m_92895_(text);
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("fill (%d,%d)-(%d,%d) color #%08X", x1, y1, x2, y2, color));
    }

    /** Host side: what was drawn, one line each, in order. */
    public List<String> drawn() {
        return List.copyOf(drawn);
    }
}
