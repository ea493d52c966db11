// Stand-in for Minecraft's Style: an unchangeable colour plus click and hover events.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null);

    /**
     * The colour is the ChatFormatting itself, whereas the game's Style keeps a TextColor plus
     * separate flags such as bold and italic.
     */
    private final ChatFormatting color;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** withClickEvent(ClickEvent) */
    public Style m_131142_(ClickEvent clickEvent) {
        return new Style(color, clickEvent, hoverEvent);
    }

    /** withHoverEvent(HoverEvent) */
    public Style m_131144_(HoverEvent hoverEvent) {
        return new Style(color, clickEvent, hoverEvent);
    }

    Style withColor(ChatFormatting color) {
        return new Style(color, clickEvent, hoverEvent);
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }
}
