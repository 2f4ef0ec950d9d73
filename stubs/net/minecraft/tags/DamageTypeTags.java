// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags (host stub, not the real class).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageType;

/** Vanilla damage-type tags the mod names, with their members. */
public final class DamageTypeTags {
    private DamageTypeTags() {}

    public static final TagKey<DamageType> IS_FALL = TagKey.bind(Registries.DAMAGE_TYPE, "is_fall", "fall",
            "stalagmite", "ender_pearl");
    public static final TagKey<DamageType> IS_DROWNING = TagKey.bind(Registries.DAMAGE_TYPE, "is_drowning", "drown");
}
