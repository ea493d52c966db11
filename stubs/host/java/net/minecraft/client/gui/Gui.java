// Stand-in for Minecraft's Gui: the boss overlay, the chat and the action bar; chat and action bar
// lines are printed to the console (the action bar only when its text changes).
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private String lastOverlay = "";

    /** getBossOverlay */
    public BossHealthOverlay m_93090_() {
        return bossOverlay;
    }

    /** Host side: a chat line on this client. */
    public synchronized void addMessage(Component message) {
        Main.print("[聊天] " + describe(message));
    }

    /** Host side: the action bar text of this client; printed when it changes (an empty one clears it). */
    public synchronized void setOverlayMessage(Component message) {
        String text = describe(message);
        if (!text.equals(lastOverlay)) {
            lastOverlay = text;
            if (!text.isEmpty()) {
                Main.print("[动作栏] " + text);
            }
        }
    }

    /** Host side: a component as the player reads it, then the command each click event suggests. */
    public static String describe(Component message) {
        StringBuilder out = new StringBuilder(stripFormatting(message.getString()));
        appendClicks(message, out);
        return out.toString();
    }

    private static void appendClicks(Component component, StringBuilder out) {
        ClickEvent click = component.getStyle().getClickEvent();
        if (click != null) {
            out.append(" [点击: ").append(click.getValue()).append(']');
        }
        for (Component sibling : component.getSiblings()) {
            appendClicks(sibling, out);
        }
    }

    /** Host side: the text without § formatting codes. */
    public static String stripFormatting(String text) {
        return text.replaceAll("§.", "");
    }
}
