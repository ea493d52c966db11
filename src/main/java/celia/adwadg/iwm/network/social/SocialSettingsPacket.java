/*
 * Carries four social-setting flags from client to server. Handling looks up the sender and passes
 * the flags to SocialSettingsManager.updateSettings, keyed by the sender's m_20148_() value, then
 * sends a fixed confirmation. The flags are written and read as four booleans in one fixed order.
 */
package celia.adwadg.iwm.network.social;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;
import celia.adwadg.iwm.server.SocialSettingsManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * 【社交】设置同步数据包 (C2S)
 * 
 * 功能：
 * 客户端向服务端同步社交设置
 */
public class SocialSettingsPacket implements IPacket {

    private boolean enableSocial;
    private boolean receiveMessages;
    private boolean allowInfoGet;
    private boolean allowAutoPlay;

    public SocialSettingsPacket() {
    }

    public SocialSettingsPacket(boolean enableSocial, boolean receiveMessages, 
                               boolean allowInfoGet, boolean allowAutoPlay) {
        this.enableSocial = enableSocial;
        this.receiveMessages = receiveMessages;
        this.allowInfoGet = allowInfoGet;
        this.allowAutoPlay = allowAutoPlay;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // The order is enableSocial, receiveMessages, allowInfoGet, allowAutoPlay. Because all
        // four are booleans, a mismatched order on one side would raise no error and would simply
        // swap two settings.
        buffer.writeBoolean(enableSocial);
        buffer.writeBoolean(receiveMessages);
        buffer.writeBoolean(allowInfoGet);
        buffer.writeBoolean(allowAutoPlay);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.enableSocial = buffer.readBoolean();
        this.receiveMessages = buffer.readBoolean();
        this.allowInfoGet = buffer.readBoolean();
        this.allowAutoPlay = buffer.readBoolean();
    }

    @Override
    public void handle(PacketContext context) {
        // 服务端处理：更新玩家社交设置
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sender there is no key for the update, so the task ends early.
            if (player == null) {
                return;
            }

            // The key comes from m_20148_() of the sender; the packet itself carries no key.
            SocialSettingsManager.getInstance().updateSettings(
                player.m_20148_(),
                enableSocial,
                receiveMessages,
                allowInfoGet,
                allowAutoPlay
            );

            // Sent unconditionally once updateSettings returns; the text does not depend on the
            // flag values.
            player.m_213846_(Component.m_237113_("§a[设置成功] 社交设置已更新"));
        });
    }

    public boolean isEnableSocial() {
        return enableSocial;
    }

    public boolean isReceiveMessages() {
        return receiveMessages;
    }

    public boolean isAllowInfoGet() {
        return allowInfoGet;
    }

    public boolean isAllowAutoPlay() {
        return allowAutoPlay;
    }
}
