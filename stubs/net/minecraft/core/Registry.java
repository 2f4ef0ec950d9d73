// Stand-in for Minecraft's net.minecraft.core.Registry (host stub, not the real class).
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A real id -> value map in registration order. Registering an id again replaces the old entry
 * (so the launcher can start the mod more than once in one JVM).
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.add(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.identifier(), value);
    }

    /**
     * Accepts entries at any time, whereas Minecraft's registries refuse new entries once they are
     * frozen.
     */
    private synchronized Holder.Reference<T> add(Identifier id, T value) {
        Holder.Reference<T> old = byId.get(id);
        if (old != null) byValue.remove(old.value());
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    public synchronized T getValue(Identifier id) {
        Holder.Reference<T> ref = byId.get(id);
        return ref == null ? null : ref.value();
    }

    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(getValue(id)); }

    public synchronized Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }

    public synchronized Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        Holder.Reference<T> ref = byId.get(key.identifier());
        if (ref == null) throw new IllegalStateException("Missing key in " + this.key.identifier() + ": " + key);
        return ref;
    }

    /** The registered entry for a value, or a bare holder when the value isn't registered. */
    public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    public synchronized boolean containsKey(Identifier id) { return byId.containsKey(id); }

    public synchronized Set<Identifier> keySet() { return Collections.unmodifiableSet(Set.copyOf(byId.keySet())); }

    public synchronized Stream<T> stream() { return byId.values().stream().map(Holder.Reference::value).toList().stream(); }

    @Override
    public Iterator<T> iterator() { return stream().iterator(); }

    /** Encodes a value as its id. */
    public Codec<T> byNameCodec() {
        return Identifier.CODEC.flatXmap(id -> {
            T v = getValue(id);
            return v != null ? DataResult.success(v) : DataResult.error(() -> "Unknown " + key.identifier() + ": " + id);
        }, v -> {
            Identifier id = getKey(v);
            return id != null ? DataResult.success(id) : DataResult.error(() -> "Unregistered " + key.identifier() + ": " + v);
        });
    }

    @Override
    public String toString() { return "Registry[" + key.identifier() + "]"; }
}
