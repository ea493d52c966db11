package celia.adwadg.iwm.network;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * 通用网络包处理器
 * 用于注册和处理不同类型的网络数据包
 */
public class PacketHandler {

    /**
     * 注册数据包到网络通道
     * 
     * @param <T> 数据包类型
     * @param channel 网络通道
     * @param id 数据包ID
     * @param messageClass 数据包类
     * @param networkDirection 网络方向
     */
    public static <T extends IPacket> void register(
            SimpleChannel channel,
            int id,
            Class<T> messageClass,
            NetworkDirection networkDirection) {
        
        channel.registerMessage(
            id,
            messageClass,
            IPacket::encode,
            buffer -> {
                try {
                    // Every packet class needs an accessible no-argument constructor, because
                    // decode fills a blank instance. A missing constructor or any exception thrown
                    // by decode is rethrown as a RuntimeException naming the class.
                    T packet = messageClass.getDeclaredConstructor().newInstance();
                    packet.decode(buffer);
                    return packet;
                } catch (Exception e) {
                    throw new RuntimeException("Failed to create packet instance: " + messageClass.getName(), e);
                }
            },
            (message, ctxSupplier) -> {
                NetworkEvent.Context ctx = ctxSupplier.get();
                // 方向不符的包直接丢弃：只有服务端收到的包带有发送者
                if ((ctx.getSender() != null) != (networkDirection == NetworkDirection.PLAY_TO_SERVER)) {
                    return;
                }
                PacketContext context = new PacketContext(ctx);
                message.handle(context);
                // Handlers here usually only enqueue work, so this marks the packet handled before
                // that work has run.
                context.setPacketHandled();
            }
        );
    }

    /**
     * 注册客户端到服务端的数据包
     * 
     * @param <T> 数据包类型
     * @param channel 网络通道
     * @param id 数据包ID
     * @param messageClass 数据包类
     */
    public static <T extends IPacket> void registerC2S(SimpleChannel channel, int id, Class<T> messageClass) {
        register(channel, id, messageClass, NetworkDirection.PLAY_TO_SERVER);
    }

    /**
     * 注册服务端到客户端的数据包
     * 
     * @param <T> 数据包类型
     * @param channel 网络通道
     * @param id 数据包ID
     * @param messageClass 数据包类
     */
    public static <T extends IPacket> void registerS2C(SimpleChannel channel, int id, Class<T> messageClass) {
        register(channel, id, messageClass, NetworkDirection.PLAY_TO_CLIENT);
    }
}
