// Stand-in for Minecraft's ChatFormatting: the text colours the mod applies (only those it uses).
package net.minecraft;

public enum ChatFormatting {
    AQUA('b'),
    GRAY('7'),
    LIGHT_PURPLE('d'),
    WHITE('f'),
    YELLOW('e');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    /** The section-sign code, e.g. "§e" for YELLOW. */
    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
