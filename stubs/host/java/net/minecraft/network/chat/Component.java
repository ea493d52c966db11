// Stand-in for Minecraft's Component: chat text with a style and appended siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

public interface Component extends Message {
    /** literal(String) */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** empty() */
    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }

    /** The plain text of this component followed by its siblings' (§ codes stay as written). */
    @Override
    String getString();

    List<Component> getSiblings();

    Style getStyle();
}
