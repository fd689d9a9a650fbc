// Stand-in for the Forge event bus's listener (the Forge event bus is served by no registry here).
package net.minecraftforge.eventbus.api;

@FunctionalInterface
public interface IEventListener {
    void invoke(Event event);
}
