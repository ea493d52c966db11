package celia.adwadg.iwm.network;

import net.minecraft.network.FriendlyByteBuf;

/**
 * 网络数据包接口
 */
public interface IPacket {
    
    /**
     * 将数据包编码到缓冲区
     * 
     * @param buffer 网络缓冲区
     */
    void encode(FriendlyByteBuf buffer);
    
    /**
     * 从缓冲区解码数据包
     * 
     * @param buffer 网络缓冲区
     */
    void decode(FriendlyByteBuf buffer);
    
    /**
     * 处理数据包
     * 
     * @param context 数据包上下文
     */
    void handle(PacketContext context);
    
    /**
     * 是否需要在服务器端处理
     * 
     * @return true 如果需要在服务器端处理
     */
    default boolean isServerSide() {
        // Every packet that does not override this reports false.
        return false;
    }
}
