// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.TargetGoal (host stub, not the real class).
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/** Picks a target in canUse (into targetMob), sets it on start, keeps it while it lives and the mob may attack it. */
public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected LivingEntity targetMob;

    protected TargetGoal(Mob mob) { this.mob = mob; }

    @Override public void start() { mob.setTarget(targetMob); }
    /**
     * The real goal also drops a target beyond follow range or one unseen for too long; here
     * distance and sight never matter.
     */
    @Override public boolean canContinueToUse() {
        LivingEntity t = mob.getTarget();
        return t != null && t.isAlive() && mob.canAttack(t);
    }
    @Override public void stop() { mob.setTarget(null); targetMob = null; }
}
