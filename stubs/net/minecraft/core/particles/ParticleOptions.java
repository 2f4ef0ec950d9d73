// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions (host stub, not the real class).
package net.minecraft.core.particles;

/** A particle to spawn: its type plus any parameters. toString() names it for the launcher's log. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
