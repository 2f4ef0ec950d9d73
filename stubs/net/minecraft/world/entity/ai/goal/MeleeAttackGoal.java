// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.MeleeAttackGoal (host stub, not the real class).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/** Walks to the target and hits it when in reach, at most once every 20 ticks. */
public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speed;
    private int cooldown;

    /**
     * The last argument is ignored; the real goal uses it to keep chasing a target it cannot see.
     */
    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speed = speed;
    }

    @Override public boolean canUse() {
        LivingEntity t = mob.getTarget();
        return t != null && t.isAlive();
    }
    @Override public void start() { mob.getNavigation().moveTo(mob.getTarget(), speed); cooldown = 0; }
    @Override public void stop() { mob.getNavigation().stop(); }
    @Override public void tick() {
        LivingEntity t = mob.getTarget();
        if (t == null) return;
        if (cooldown > 0) cooldown--;
        double reach = mob.getBbWidth() * 2.0 + t.getBbWidth();
        if (mob.distanceToSqr(t) <= reach * reach && cooldown <= 0 && mob.level() instanceof ServerLevel sl) {
            cooldown = 20;
            mob.doHurtTarget(sl, t);
        }
    }
}
