// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType (host stub, not the real class).
package net.minecraft.core.particles;

/** A particle type without parameters; it is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    @Override
    public SimpleParticleType getType() { return this; }
}
