// Stand-in for the Forge event bus's event (the Forge event bus is served by no registry here).
package net.minecraftforge.eventbus.api;

public class Event {
}
