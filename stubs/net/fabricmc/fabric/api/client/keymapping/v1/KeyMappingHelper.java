// Stand-in for Fabric API's net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper (host stub, not the real class).
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

import java.util.HashSet;
import java.util.Set;

/** Adds mod key mappings to the game's controls. */
public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    private static final Set<String> NAMES = new HashSet<>();

    /** Launcher only: forgets the registered names, so the mod can be started again in one JVM. */
    public static synchronized void reset() {
        NAMES.clear();
    }

    /** Returns the mapping; a second one with the same name is refused. */
    public static synchronized KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (!NAMES.add(mapping.getName())) throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is already registered");
        // Only the name is recorded here, and the mapping joins no key list. Fabric API also
        // appends it to the game's key mappings, so it shows in the controls screen.
        return mapping;
    }
}
