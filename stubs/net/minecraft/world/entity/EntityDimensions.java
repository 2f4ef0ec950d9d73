// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions (host stub, not the real class).
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height) {
    public AABB makeBoundingBox(Vec3 at) {
        double w = width / 2.0;
        return new AABB(at.x - w, at.y, at.z - w, at.x + w, at.y + height, at.z + w);
    }
    /**
     * This always scales; Minecraft leaves fixed dimensions unscaled.
     */
    public EntityDimensions scale(float f) { return f == 1f ? this : new EntityDimensions(width * f, height * f); }
}
