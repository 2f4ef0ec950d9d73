// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal (host stub, not the real class).
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

/** Targets whatever last hurt the owner. */
public class OwnerHurtByTargetGoal extends TargetGoal {
    private final TamableAnimal tame;
    private int seenTimestamp;

    public OwnerHurtByTargetGoal(TamableAnimal tame) { super(tame); this.tame = tame; }

    @Override public boolean canUse() {
        LivingEntity owner = tame.getOwner();
        // The real goal also refuses while the animal is ordered to sit.
        if (!tame.isTame() || owner == null) return false;
        LivingEntity by = owner.getLastHurtByMob();
        if (by == null || owner.getLastHurtByMobTimestamp() == seenTimestamp || !tame.wantsToAttack(by, owner)) return false;
        targetMob = by;
        return true;
    }
    @Override public void start() {
        LivingEntity owner = tame.getOwner();
        if (owner != null) seenTimestamp = owner.getLastHurtByMobTimestamp();
        super.start();
    }
}
