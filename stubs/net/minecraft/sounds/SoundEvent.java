// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent (host stub, not the real class).
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/**
 * This record holds no fixed range; the game's SoundEvent stores one as an optional.
 */
public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier id) { return new SoundEvent(id); }
}
