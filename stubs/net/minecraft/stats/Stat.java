// Stand-in for Minecraft's net.minecraft.stats.Stat (host stub, not the real class).
package net.minecraft.stats;

/** One counter: a stat type and the value it counts (a custom stat id, an entity type …). */
public record Stat<T>(StatType<T> type, T value) {
    public StatType<T> getType() { return type; }
    public T getValue() { return value; }
}
