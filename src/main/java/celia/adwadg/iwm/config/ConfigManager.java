/*
 * Listens on the mod event bus for the config loading and reloading events. Each one logs a
 * refresh line with the current API_BASE_URL value, and the class keeps no state.
 */
package celia.adwadg.iwm.config;

import celia.adwadg.iwm.IWannaMusic;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

@Mod.EventBusSubscriber(modid = "iwm", bus = Mod.EventBusSubscriber.Bus.MOD)
public class ConfigManager {
    
    @SubscribeEvent
    public static void onLoad(final ModConfigEvent.Loading configEvent) {
        refreshConfig();
    }
    
    @SubscribeEvent
    public static void onReload(final ModConfigEvent.Reloading configEvent) {
        refreshConfig();
    }
    
    /**
     * Reads the value at event time, so the log shows what was just loaded.
     */
    private static void refreshConfig() {
        IWannaMusic.LOGGER.info("模组配置已刷新");
        IWannaMusic.LOGGER.info("网易云音乐 API 地址: {}", ModConfig.API_BASE_URL.get());
    }
}
