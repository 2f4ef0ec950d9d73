// Stand-in for Minecraft's net.minecraft.core.RegistryAccess (host stub, not the real class).
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/**
 * Access to registries by key. Every instance sees the one global table in
 * {@link BuiltInRegistries}, which also holds the data-driven registries (banner patterns,
 * structures), so server and client share the same entries.
 */
public class RegistryAccess {
    public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<E>> key) {
        Registry<E> r = BuiltInRegistries.lookup(key);
        if (r == null) throw new IllegalStateException("Missing registry: " + key.identifier());
        return r;
    }

    /** Codecs here resolve registry entries through the global table, so the ops need no wrapping. */
    public <T> DynamicOps<T> createSerializationContext(DynamicOps<T> ops) {
        // Minecraft wraps the ops in RegistryOps here; this stub hands them back unchanged.
        return ops;
    }
}
