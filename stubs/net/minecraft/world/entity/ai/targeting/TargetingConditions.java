// Stand-in for Minecraft's net.minecraft.world.entity.ai.targeting.TargetingConditions (host stub, not the real class).
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class TargetingConditions {
    private TargetingConditions() {}

    @FunctionalInterface
    public interface Selector { boolean test(LivingEntity target, ServerLevel level); }
}
