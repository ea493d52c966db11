/*
 * Holds the on/off flag for the song overlay, read from and saved to the BOSSBAR_ENABLED config
 * entry, and forwards each load and change to HudService so both classes hold the same value.
 */
package celia.adwadg.iwm.service;

import celia.adwadg.iwm.config.ModConfig;

public class BossBarService {
    
    private static boolean enabled = false;
    
    public static void initConfig() {
        enabled = ModConfig.BOSSBAR_ENABLED.get();
        HudService.initConfig();
    }
    
    public static void setEnabled(boolean value) {
        enabled = value;
        ModConfig.BOSSBAR_ENABLED.set(value);
        ModConfig.BOSSBAR_ENABLED.save();
        HudService.setEnabled(value);
    }
    
    public static boolean isEnabled() {
        return enabled;
    }
    
    public static void enable() {
        setEnabled(true);
    }
    
    public static void disable() {
        setEnabled(false);
    }
}
