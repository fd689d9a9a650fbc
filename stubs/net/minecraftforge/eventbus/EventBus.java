// Stand-in for the Forge event bus (served by no registry here): post hands each listener to the
// instance invoke(IEventListener, Event), the call that the project's listener patch wraps.
package net.minecraftforge.eventbus;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventListener;

public class EventBus {
    private final List<IEventListener> listeners = new ArrayList<>();

    public void register(IEventListener listener) {
        listeners.add(listener);
    }

    public void post(Event event) {
        for (IEventListener listener : listeners) {
            invoke(listener, event);
        }
    }

    private void invoke(IEventListener listener, Event event) {
        listener.invoke(event);
    }
}
