// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation (host stub, not the real class).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/** Straight-line walking: each tick the mob steps toward its goal point (or followed entity). */
public class PathNavigation {
    private final Mob mob;
    private Vec3 goal;
    private Entity follow;
    private double speedModifier;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(double x, double y, double z, double speed) {
        goal = new Vec3(x, y, z);
        follow = null;
        speedModifier = speed;
        return true;
    }
    public boolean moveTo(Entity target, double speed) {
        follow = target;
        goal = target.position();
        speedModifier = speed;
        return true;
    }
    public void stop() { goal = null; follow = null; }
    public boolean isDone() { return goal == null; }

    public void tick() {
        if (follow != null) {
            if (follow.isRemoved()) { stop(); return; }
            goal = follow.position();
        }
        if (goal == null) return;
        // Height is dropped, so only x and z steer the mob; the real navigation follows a computed
        // path instead.
        Vec3 d = new Vec3(goal.x - mob.getX(), 0, goal.z - mob.getZ());
        double dist = d.length();
        if (dist < 0.5) { if (follow == null) stop(); return; }
        double step = Math.min(dist, mob.getSpeed() * speedModifier);
        mob.setYRot((float) Math.toDegrees(Math.atan2(d.z, d.x)) - 90f);
        mob.move(MoverType.SELF, d.normalize().scale(step));
    }
}
