// Stand-in for Forge's IEventBus: register handlers, add listeners, post events.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** An object (its non-static @SubscribeEvent methods) or a Class (its static ones); twice counts once. */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> listener);

    /** Calls every handler whose parameter type fits the event; always false (nothing here cancels). */
    boolean post(Event event);
}
