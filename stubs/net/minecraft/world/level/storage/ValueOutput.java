// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueOutput (host stub, not the real class).
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;

/** Saved entity data as a plain key/value map; read it back with new ValueInput(output.values()). */
public class ValueOutput {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) { values.put(key, value); }
    public Map<String, Object> values() { return values; }
}
