/*
 * Registers five sound events, calrarel_sync:achievement_1 to achievement_5, into SOUNDS indices 0
 * to 4; init must run before SOUNDS is read, or its entries are null.
 */
package ru.calrarel.sync;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class CalrarelSounds {
    public static final SoundEvent[] SOUNDS = new SoundEvent[5];

    private CalrarelSounds() {}

    public static void init() {
        for (int i = 1; i <= 5; i++) {
            Identifier id = Identifier.fromNamespaceAndPath("calrarel_sync", "achievement_" + i);
            SOUNDS[i - 1] = Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        }
    }
}
