// Stand-in for Forge's tick event (Forge is served by no registry here): the event that the server
// posts each tick.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class TickEvent extends Event {
}
