// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil (host stub, not the real class).
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The nearest entity in the box (other than the shooter) whose box the segment from..to passes through. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box,
                                                     Predicate<Entity> filter, double maxDistanceSqr) {
        EntityHitResult best = null;
        double bestDist = maxDistanceSqr;
        for (Entity e : shooter.level().getEntitiesOfClass(Entity.class, box, x -> x != shooter && filter.test(x))) {
            var hit = e.getBoundingBox().inflate(0.3).clip(from, to);
            if (hit.isEmpty()) continue;
            double d = from.distanceToSqr(hit.get());
            if (d < bestDist) {
                bestDist = d;
                best = new EntityHitResult(e, hit.get());
            }
        }
        return best;
    }
}
