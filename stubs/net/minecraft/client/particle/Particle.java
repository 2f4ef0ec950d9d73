// Stand-in for Minecraft's net.minecraft.client.particle.Particle (host stub, not the real class).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/** A client particle: position, age and lifetime; by default it dies when its age reaches its lifetime. */
public abstract class Particle {
    protected final ClientLevel level;
    protected double x, y, z;
    protected int age;
    protected int lifetime = 20;
    protected boolean hasPhysics = true;
    protected boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void tick() {
        // Only ageing happens here; the real tick also moves the particle by its speed and
        // gravity.
        if (age++ >= lifetime) remove();
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }
}
