// Stand-in for Forge's SimpleChannel: encodes each message into a FriendlyByteBuf (id byte first) and
// decodes and handles it on the other side, on the game thread. Copies for players with no client in
// this process are encoded and reported on the console, not handled.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.main.Main;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byId = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (index < 0 || index > 255) {
            throw new IllegalArgumentException("Message index out of range: " + index);
        }
        Message<M> message = new Message<>(index, messageType, encoder, decoder, messageConsumer);
        byId.put(index, message);
        byType.put(messageType, message);
    }

    /** Client to server: handled on the server with getSender() = the local player. */
    public <M> void sendToServer(M message) {
        byte[] bytes = encode(message);
        ServerPlayer sender = Main.localServerPlayer();
        if (sender == null) {
            Main.print("[network] not in a world, dropped " + message.getClass().getSimpleName());
            return;
        }
        // The handler runs through Main.execute on the game thread, while Forge calls
        // SimpleChannel handlers on the network thread, which is why handlers call enqueueWork.
        Main.execute(() -> receive(bytes, sender));
    }

    /** Server to clients: the local player's client handles its copy; other copies are reported. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        byte[] bytes = encode(message);
        for (ServerPlayer player : target.players()) {
            // Only the local connected client decodes and handles its copy, while copies for other
            // players are encoded but never delivered, unlike Forge, which sends each over that
            // player's connection.
            if (player.isLocalClient()) {
                Main.execute(() -> receive(bytes, null));
            } else {
                Main.print("[to " + player.m_6302_() + "] " + message.getClass().getSimpleName()
                    + " (" + bytes.length + " bytes)");
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message) {
        Message<M> type = (Message<M>) byType.get(message.getClass());
        if (type == null) {
            throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on channel " + name);
        }
        ByteBuf raw = Unpooled.buffer();
        raw.writeByte(type.id());
        type.encoder().accept(message, new FriendlyByteBuf(raw));
        byte[] bytes = new byte[raw.readableBytes()];
        raw.getBytes(raw.readerIndex(), bytes);
        return bytes;
    }

    @SuppressWarnings("unchecked")
    private <M> void receive(byte[] bytes, ServerPlayer sender) {
        ByteBuf raw = Unpooled.wrappedBuffer(bytes);
        int id = raw.readUnsignedByte();
        Message<M> type = (Message<M>) byId.get(id);
        if (type == null) {
            throw new IllegalStateException("Unknown message id " + id + " on channel " + name);
        }
        M message = type.decoder().apply(new FriendlyByteBuf(raw));
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        type.handler().accept(message, () -> context);
    }
}
