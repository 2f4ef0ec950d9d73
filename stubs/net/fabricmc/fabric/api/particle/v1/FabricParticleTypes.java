// Stand-in for Fabric API's net.fabricmc.fabric.api.particle.v1.FabricParticleTypes (host stub, not the real class).
package net.fabricmc.fabric.api.particle.v1;

import net.minecraft.core.particles.SimpleParticleType;

/** New particle types for mods to register. */
public final class FabricParticleTypes {
    private FabricParticleTypes() {}

    public static SimpleParticleType simple() {
        return simple(false);
    }

    /** alwaysSpawn: shown whatever the client's particle setting. */
    public static SimpleParticleType simple(boolean alwaysSpawn) {
        return new SimpleParticleType(alwaysSpawn);
    }
}
