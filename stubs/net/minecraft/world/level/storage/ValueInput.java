// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput (host stub, not the real class).
package net.minecraft.world.level.storage;

import java.util.Map;

/** Saved entity data read from a plain key/value map. */
public class ValueInput {
    private final Map<String, Object> values;

    public ValueInput(Map<String, Object> values) { this.values = Map.copyOf(values); }

    public String getStringOr(String key, String fallback) {
        return values.get(key) instanceof String s ? s : fallback;
    }
}
