package celia.adwadg.iwm.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 网络包上下文
 * 封装 Forge 的 NetworkEvent.Context
 */
public class PacketContext {
    
    private final NetworkEvent.Context context;
    
    public PacketContext(NetworkEvent.Context context) {
        this.context = context;
    }
    
    /**
     * 获取发送者
     * 
     * @return ServerPlayer 发送者，在客户端接收时返回 null
     */
    public ServerPlayer getSender() {
        // Handlers must null-check the result. MusicOperationProposalPacket and MusicLoadedPacket
        // return early on null.
        return context.getSender();
    }
    
    /**
     * 获取底层的 NetworkEvent.Context
     * 
     * @return NetworkEvent.Context
     */
    public NetworkEvent.Context getNetworkContext() {
        return context;
    }
    
    /**
     * 设置数据包处理完成
     */
    public void setPacketHandled() {
        context.setPacketHandled(true);
    }
    
    /**
     * 获取方向
     * 
     * @return NetworkEvent.Context 底层上下文
     */
    public NetworkEvent.Context getDirection() {
        return context;
    }
    
    /**
     * 入队任务到主线程执行
     * 
     * @param runnable 要执行的任务
     */
    public void enqueueWork(Runnable runnable) {
        // The task runs later on the main thread and sees the fields set by decode. PacketHandler
        // marks the packet handled before the task runs.
        context.enqueueWork(runnable);
    }
}
