// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal (host stub, not the real class).
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

/** About once every interval ticks, targets the nearest living T within follow range that passes the selector. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    private final Class<T> targetType;
    private final int interval;
    private final TargetingConditions.Selector selector;

    /**
     * mustSee and mustReach are ignored; the real goal uses them to skip unseen or unreachable
     * targets.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int interval, boolean mustSee, boolean mustReach,
                                       TargetingConditions.Selector selector) {
        super(mob);
        this.targetType = targetType;
        this.interval = Math.max(1, interval);
        this.selector = selector;
    }

    @Override public boolean canUse() {
        // The real goal starts its search by random chance, 1 in interval, instead of on every
        // interval-th tick.
        if (mob.getTarget() != null || mob.tickCount % interval != 0 || !(mob.level() instanceof ServerLevel sl)) return false;
        double r = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        targetMob = sl.getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(r, 4, r),
                        e -> e != mob && e.isAlive() && mob.canAttack(e) && (selector == null || selector.test(e, sl)))
                .stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        return targetMob != null;
    }
}
