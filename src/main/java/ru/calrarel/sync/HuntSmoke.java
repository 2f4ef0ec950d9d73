/*
 * Mod entry point that registers the hunt_smoke particle type. TYPE stays null until onInitialize
 * runs, and the client initializer registers its provider against this field.
 */
package ru.calrarel.sync;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Серверная часть дымового следа охоты: регистрация типа частицы. */
public final class HuntSmoke implements ModInitializer {
    static SimpleParticleType TYPE;

    @Override
    public void onInitialize() {
        TYPE = Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath("calrarel_sync", "hunt_smoke"), FabricParticleTypes.simple());
    }
}
