/*
 * Registers one sound event for each IDS entry under the calrarel_sync namespace during mod
 * initialization, and keeps the events in EVENTS for lookup by their short id.
 */
package ru.calrarel.sync;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** Звуковые события фамильяра-спрингтрапа: calrarel_sync:springtrap.*. */
public final class SpringtrapSounds implements ModInitializer {
    /**
     * Each id is registered as calrarel_sync:springtrap.<id>. The same strings are the keys for
     * event().
     */
    static final String[] IDS = {"fall", "restart", "scream", "vanish", "emerge",
            "trap_arm", "trap_snap", "mark", "nightmare", "nightmare_hit"};

    private static final Map<String, SoundEvent> EVENTS = new HashMap<>();

    @Override
    public void onInitialize() {
        for (String id : IDS) {
            Identifier eid = Identifier.fromNamespaceAndPath("calrarel_sync", "springtrap." + id);
            // Registry.register returns the registered event, and that is the object event() hands
            // out.
            EVENTS.put(id, Registry.register(BuiltInRegistries.SOUND_EVENT, eid,
                    SoundEvent.createVariableRangeEvent(eid)));
        }
    }

    /**
     * Returns null for an id not in IDS, or if onInitialize has not run yet.
     */
    static SoundEvent event(String id) {
        return EVENTS.get(id);
    }
}
