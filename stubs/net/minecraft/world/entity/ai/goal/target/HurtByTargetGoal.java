// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal (host stub, not the real class).
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/** Targets whatever last hurt the mob. */
public class HurtByTargetGoal extends TargetGoal {
    private int seenTimestamp;

    public HurtByTargetGoal(PathfinderMob mob) { super(mob); }

    @Override public boolean canUse() {
        LivingEntity by = mob.getLastHurtByMob();
        if (by == null || mob.getLastHurtByMobTimestamp() == seenTimestamp || !mob.canAttack(by)) return false;
        targetMob = by;
        return true;
    }
    @Override public void start() { seenTimestamp = mob.getLastHurtByMobTimestamp(); super.start(); }
}
