// Stand-in for Forge's FMLCommonSetupEvent: posted on the MOD bus once the mod is built and configured.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
