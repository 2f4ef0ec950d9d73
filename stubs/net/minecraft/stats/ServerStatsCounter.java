// Stand-in for Minecraft's net.minecraft.stats.ServerStatsCounter (host stub, not the real class).
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A player's stat values (0 until set or incremented). */
public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }
    public void setValue(Stat<?> stat, int value) { values.put(stat, value); }
    /**
     * The sum is not clamped; the game's counter caps the sum at Integer.MAX_VALUE.
     */
    public void increment(Stat<?> stat, int by) { values.merge(stat, by, Integer::sum); }
}
