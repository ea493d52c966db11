/*
 * Carries a client's report to the server that a track load succeeded or failed, with error text,
 * as a boolean followed by a string. It is registered client-to-server, and its handler reads the
 * sender on the main thread.
 */
package celia.adwadg.iwm.network.music;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public class MusicLoadedPacket implements IPacket {

    private boolean success;
    private String errorMessage;

    public MusicLoadedPacket() {
    }

    /**
     * Sets an empty errorMessage for success-only reports, so encode always has a string to write.
     */
    public MusicLoadedPacket(boolean success) {
        this.success = success;
        this.errorMessage = "";
    }

    public MusicLoadedPacket(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        // decode reads the boolean before the string, so the two orders must stay matched.
        buffer.writeBoolean(success);
        buffer.m_130070_(errorMessage);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        this.success = buffer.readBoolean();
        this.errorMessage = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Returns when there is no sending player.
            if (player == null) return;
        });
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
