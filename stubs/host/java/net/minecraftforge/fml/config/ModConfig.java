// Stand-in for Forge's ModConfig: only its Type (which config file a spec belongs to).
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }
}
