// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal (host stub, not the real class).
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

/** Targets whatever the owner last hit. */
public class OwnerHurtTargetGoal extends TargetGoal {
    private final TamableAnimal tame;
    private int seenTimestamp;

    public OwnerHurtTargetGoal(TamableAnimal tame) { super(tame); this.tame = tame; }

    @Override public boolean canUse() {
        LivingEntity owner = tame.getOwner();
        // The real goal also refuses while the animal is ordered to sit.
        if (!tame.isTame() || owner == null) return false;
        LivingEntity hit = owner.getLastHurtMob();
        if (hit == null || owner.getLastHurtMobTimestamp() == seenTimestamp || !tame.wantsToAttack(hit, owner)) return false;
        targetMob = hit;
        return true;
    }
    @Override public void start() {
        LivingEntity owner = tame.getOwner();
        if (owner != null) seenTimestamp = owner.getLastHurtMobTimestamp();
        super.start();
    }
}
