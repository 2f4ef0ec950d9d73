// Stand-in for Minecraft's net.minecraft.util.ExtraCodecs (host stub, not the real class).
package net.minecraft.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Codec helpers; only the id mapper the mod adds to is here. */
public final class ExtraCodecs {
    private ExtraCodecs() {}

    /** An id -> value table that can be filled after creation. */
    public static class LateBoundIdMapper<I, V> {
        private final Map<I, V> byId = new LinkedHashMap<>();

        public LateBoundIdMapper<I, V> put(I id, V value) {
            byId.put(id, value);
            return this;
        }

        public V getValue(I id) { return byId.get(id); }
    }
}
