// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FollowOwnerGoal (host stub, not the real class).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

/** Walks to the owner once farther than startDistance, stops inside stopDistance, teleports past 12 blocks. */
public class FollowOwnerGoal extends Goal {
    private final TamableAnimal mob;
    private final double speed;
    private final float startDistance, stopDistance;

    public FollowOwnerGoal(TamableAnimal mob, double speed, float startDistance, float stopDistance) {
        this.mob = mob;
        this.speed = speed;
        this.startDistance = startDistance;
        this.stopDistance = stopDistance;
    }

    @Override public boolean canUse() {
        LivingEntity o = mob.getOwner();
        // The real goal also refuses while the animal sits, is leashed or is riding; this stub has
        // no such states.
        return o != null && !o.isSpectator() && mob.getTarget() == null && mob.distanceToSqr(o) > startDistance * startDistance;
    }
    @Override public boolean canContinueToUse() {
        LivingEntity o = mob.getOwner();
        return o != null && mob.getTarget() == null && mob.distanceToSqr(o) > stopDistance * stopDistance;
    }
    @Override public void start() { mob.getNavigation().moveTo(mob.getOwner(), speed); }
    @Override public void stop() { mob.getNavigation().stop(); }
    @Override public void tick() {
        LivingEntity o = mob.getOwner();
        if (o != null && mob.distanceToSqr(o) >= 144) mob.tryToTeleportToOwner();
    }
}
