// Stand-in for Forge's ModLoadingContext: collects the configs a mod registers while it loads.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    public record Registered(ModConfig.Type type, ForgeConfigSpec spec) {}

    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    /** Host side: the configs registered so far, loaded by the host after the mod is built. */
    public final List<Registered> configs = new ArrayList<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new Registered(type, spec));
    }
}
