// Stand-in for Minecraft's net.minecraft.world.entity.InterpolationHandler (host stub, not the real class).
package net.minecraft.world.entity;

/** Client-side smoothing of an entity's position between server updates; the stand-in applies updates directly. */
public class InterpolationHandler {
    public InterpolationHandler(Entity entity, int steps) {}

    /**
     * Does nothing, but Minecraft moves the entity toward its target.
     */
    public void interpolate() {}
}
