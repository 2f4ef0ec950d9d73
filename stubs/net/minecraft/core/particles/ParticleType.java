// Stand-in for Minecraft's net.minecraft.core.particles.ParticleType (host stub, not the real class).
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;

/** A registered kind of particle. */
public class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    public ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.PARTICLE_TYPE.getKey(this)); }
}
