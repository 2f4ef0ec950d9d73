/*
 * Lazily registers one end-of-tick listener on the first scheduled task, then counts ticks and
 * runs each queued task once when its due tick arrives.
 */
package ru.calrarel.sync;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

/** Tiny delayed-task scheduler run on the server tick. */
final class Later {
    private static final List<Object[]> Q = new ArrayList<>(); // {dueTick, Runnable}
    private static long TICK;
    private static boolean HOOKED;

    private Later() {}

    static synchronized void run(int delayTicks, Runnable task) {
        if (!HOOKED) { HOOKED = true; ServerTickEvents.END_SERVER_TICK.register(s -> poll()); }
        // Delay is clamped to one tick minimum; at TICK 5 a delay of 0 gives due tick 6, the next
        // poll.
        Q.add(new Object[]{ TICK + Math.max(1, delayTicks), task });
    }

    private static void poll() {
        List<Runnable> due = new ArrayList<>();
        synchronized (Later.class) {
            TICK++;
            Q.removeIf(e -> { if ((long) e[0] <= TICK) { due.add((Runnable) e[1]); return true; } return false; });
        }
        // Due tasks run after the lock is released, so a task scheduled from inside one waits for
        // a later tick.
        for (Runnable r : due) {
            try { r.run(); } catch (Exception e) { AdminServer.LOG.warn("[later] {}", e.toString()); }
        }
    }
}
