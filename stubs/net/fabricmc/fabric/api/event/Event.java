// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event (host stub, not the real class).
package net.fabricmc.fabric.api.event;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Listeners of one kind. The invoker is made once from the live listener list by the holder's function, so calling
 * it reaches every listener registered so far, in registration order.
 */
public final class Event<T> {
    /** Every event made so far, so the launcher can start the mod again in one JVM (clearAllListeners). */
    private static final Set<Event<?>> ALL = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /**
     * The constructor is public here and builds the invoker once; Fabric API's Event is abstract
     * and is made through EventFactory.createArrayBacked.
     */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
        ALL.add(this);
    }

    /** Launcher only: drops the listeners of every event. */
    public static void clearAllListeners() {
        synchronized (ALL) {
            for (Event<?> e : ALL) e.listeners.clear();
        }
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}
