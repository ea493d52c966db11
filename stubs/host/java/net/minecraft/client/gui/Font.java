// Stand-in for Minecraft's Font: every visible glyph is 6 pixels wide; § formatting codes take none.
package net.minecraft.client.gui;

public class Font {
    /** width */
    public int m_92895_(String text) {
        String visible = Gui.stripFormatting(text);
        return 6 * visible.codePointCount(0, visible.length());
    }
}
