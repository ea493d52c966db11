/*
 * Carries a typed message with a title, a body and an array of action strings. On handling it
 * builds a component from a fixed yellow prefix and the body in white, then passes it to m_5661_
 * of f_91074_. The type, title and actions travel on the wire and are available through the
 * getters.
 */
package celia.adwadg.iwm.network.social;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * 【社交】系统消息数据包 (S2C)
 * 
 * 功能：
 * 发送系统消息到玩家聊天窗口
 */
public class SocialMessagePacket implements IPacket {

    /**
     * Sent as its ordinal, so the declaration order of these constants is part of the wire format;
     * reordering or inserting a constant changes how the receiver maps the number.
     */
    public enum MessageType {
        INFO,       // 信息
        SUCCESS,    // 成功
        WARNING,    // 警告
        ERROR       // 错误
    }

    private MessageType messageType;
    private String title;
    private String message;
    private String[] clickActions; // 可点击的操作指令

    public SocialMessagePacket() {
    }

    /**
     * This form stores an empty action array, so encode writes a count of zero and no action
     * strings.
     */
    public SocialMessagePacket(MessageType messageType, String title, String message) {
        this.messageType = messageType;
        this.title = title;
        this.message = message;
        this.clickActions = new String[0];
    }

    public SocialMessagePacket(MessageType messageType, String title, String message, 
                              String[] clickActions) {
        this.messageType = messageType;
        this.title = title;
        this.message = message;
        this.clickActions = clickActions;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        buffer.writeInt(messageType.ordinal());
        buffer.m_130070_(title);
        buffer.m_130070_(message);
        // The count goes ahead of the strings so decode knows how many to read; for example, two
        // actions write 2 and then two strings.
        buffer.writeInt(clickActions.length);
        for (String action : clickActions) {
            buffer.m_130070_(action);
        }
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        // The int is used directly as an index into values(), so it has to be an ordinal of the
        // same enum on the sending side.
        this.messageType = MessageType.values()[buffer.readInt()];
        this.title = buffer.m_130277_();
        this.message = buffer.m_130277_();
        int actionCount = buffer.readInt();
        // The array is sized from the count just read; a count of zero yields an empty array.
        this.clickActions = new String[actionCount];
        for (int i = 0; i < actionCount; i++) {
            clickActions[i] = buffer.m_130277_();
        }
    }

    @Override
    public void handle(PacketContext context) {
        // 客户端处理：显示系统消息
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                // Prefix and body are separate parts, each given its own ChatFormatting value,
                // YELLOW and WHITE, through m_130940_.
                Component msg = Component.m_237113_("")
                    .m_7220_(Component.m_237113_("§e[系统消息] ").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_(message).m_130940_(ChatFormatting.WHITE));

                mc.f_91074_.m_5661_(msg, false);
            }
        });
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this packet.
     */
    public String[] getClickActions() {
        return clickActions;
    }
}
