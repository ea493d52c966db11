/*
 * Entry point of the mod. The constructor registers the client config, hooks `setup` on the mod
 * bus and subscribes the instance for command registration; on the client it also registers a
 * handler that pauses playback when the player logs out and resumes it shortly after the next
 * login. That handler's three methods share the static `wasPlayingBeforeLeave` flag and the
 * `resumeDelayTicks` countdown. Logout sets or clears the flag and zeroes the countdown, login
 * arms the countdown when the flag is set, and the END phase of each client tick counts down and
 * attempts the resume at zero.
 */
package celia.adwadg.iwm;

import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * I Wanna Music Mod 主类
 * Minecraft 音乐播放模组
 */
@Mod("iwm")
public class IWannaMusic {
    
    public static final String MODID = "iwm";
    public static final Logger LOGGER = LogUtils.getLogger();
    
    // 跟踪是否是因为离开世界而暂停的播放
    private static boolean wasPlayingBeforeLeave = false;
    // 延迟恢复计数器（游戏刻）
    private static int resumeDelayTicks = 0;
    
    public IWannaMusic() {
        // 注册配置（客户端配置）
        net.minecraftforge.fml.ModLoadingContext.get().registerConfig(
            net.minecraftforge.fml.config.ModConfig.Type.CLIENT,
            celia.adwadg.iwm.config.ModConfig.SPEC
        );
        
        // 注册设置事件监听器
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::setup);
        
        // 注册事件总线
        MinecraftForge.EVENT_BUS.register(this);
        
        // 仅在客户端注册客户端事件监听器
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // `DistExecutor.unsafeRunWhenOn` runs the nested supplier only on the client dist, so
            // the client-only event handler class is never instantiated on a dedicated server.
            MinecraftForge.EVENT_BUS.register(new ClientEventHandler());
            LOGGER.info("客户端事件监听器已注册");
        });
    }
    
    /**
     * Runs during common setup, after the constructor. The network handler is registered before
     * the services that may use it. `MusicManager.getInstance()` is called only to create that
     * singleton early.
     */
    private void setup(final FMLCommonSetupEvent event) {
        LOGGER.info("I Wanna Music 模组初始化完成");
        
        // 注册网络处理器
        celia.adwadg.iwm.network.NetworkHandler.register();
        LOGGER.info("Network handler 已注册");
        
        // 初始化音乐管理器
        celia.adwadg.iwm.audio.MusicManager.getInstance();
        
        // 初始化 BossBar 服务配置
        celia.adwadg.iwm.service.BossBarService.initConfig();
        
        // 初始化歌词服务配置
        celia.adwadg.iwm.service.LyricsService.initConfig();
        
        // 注册 BossBar 服务事件监听器
        MinecraftForge.EVENT_BUS.register(celia.adwadg.iwm.service.BossBarService.class);
        // BossBarService and HudService are registered as classes, so Forge subscribes their
        // static `@SubscribeEvent` methods rather than instance methods.
        LOGGER.info("BossBar 服务已注册");
        
        // 注册 HUD 服务事件监听器
        MinecraftForge.EVENT_BUS.register(celia.adwadg.iwm.service.HudService.class);
        LOGGER.info("HUD 服务已注册");
    }
    
    /**
     * Client command registration fires only on the client, so the music commands exist only in
     * the player's own client.
     */
    @SubscribeEvent
    public void onClientRegisterCommands(RegisterClientCommandsEvent event) {
        // 注册音乐相关命令
        celia.adwadg.iwm.command.IWMCommands.register(event.getDispatcher());
        LOGGER.info("I Wanna Music 客户端命令已注册");
    }
    
    /**
     * `RegisterCommandsEvent` is the server-side command registration, so the social commands go
     * through the server's dispatcher.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // 注册社交相关命令
        celia.adwadg.iwm.command.SocialCommands.register(event.getDispatcher());
        LOGGER.info("I Wanna Music 社交命令已注册");
    }
    
    /**
     * 客户端事件处理器
     */
    private static class ClientEventHandler {
        
        /**
         * Playlists are saved on every logout, whether or not music was playing, before any pause
         * is applied.
         */
        @SubscribeEvent
        public void onPlayerLeave(ClientPlayerNetworkEvent.LoggingOut event) {
            // 离开世界时保存播放列表，自动保存一分钟内的改动不会丢失
            celia.adwadg.iwm.service.PlaylistManager.getInstance().savePlaylists();
            // 玩家离开世界时暂停播放
            if (celia.adwadg.iwm.audio.AudioController.getInstance().isPlaying()) {
                wasPlayingBeforeLeave = true;
                celia.adwadg.iwm.audio.AudioController.getInstance().pause();
                LOGGER.info("玩家离开世界，已暂停播放");
            } else {
                // The flag is cleared here so that joining after a silent session does not resume
                // an old pause, unless a resume from the last join is still pending.
                wasPlayingBeforeLeave = resumeDelayTicks > 0;
            }
            // A pending resume waits for the next join instead of running outside the world.
            resumeDelayTicks = 0;
        }
        
        /**
         * Login only arms the countdown; nothing is resumed here, because the actual resume
         * happens in `onClientTick`.
         */
        @SubscribeEvent
        public void onPlayerJoin(ClientPlayerNetworkEvent.LoggingIn event) {
            // 玩家进入世界时，如果之前在播放，则设置延迟恢复
            if (wasPlayingBeforeLeave) {
                // 延迟 2 秒（约 40 个游戏刻）再恢复播放
                resumeDelayTicks = 40;
                LOGGER.info("玩家进入世界，将在40帧后尝试恢复播放");
            }
        }
        
        @SubscribeEvent
        public void onClientTick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
            // Client tick events fire in both START and END phases; filtering to END makes the
            // countdown drop by exactly one per tick.
            if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) {
                return;
            }
            
            // 处理延迟恢复
            if (resumeDelayTicks > 0) {
                // Login sets 40, so the resume is attempted on the 40th END tick after joining,
                // about two seconds at 20 ticks per second.
                resumeDelayTicks--;
                
                if (resumeDelayTicks == 0) {
                    LOGGER.info("延迟结束，尝试恢复播放");
                    // If the player resumed, stopped or started another song during the delay, the
                    // state is not paused and no resume happens. The flag is cleared in both
                    // branches, so a later join will not retry.
                    if (celia.adwadg.iwm.audio.AudioController.getInstance().isPaused()) {
                        celia.adwadg.iwm.audio.AudioController.getInstance().resume();
                        LOGGER.info("玩家进入世界，已恢复播放");
                        wasPlayingBeforeLeave = false;
                    } else {
                        LOGGER.warn("无法恢复播放：当前状态不是暂停，状态={}", celia.adwadg.iwm.audio.AudioController.getInstance().getState());
                        wasPlayingBeforeLeave = false;
                    }
                }
            }
        }
    }
}
