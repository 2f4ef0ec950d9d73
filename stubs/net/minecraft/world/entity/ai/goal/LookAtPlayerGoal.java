// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.LookAtPlayerGoal (host stub, not the real class).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Looking around is cosmetic; the stand-in keeps the goal but it never runs. */
public class LookAtPlayerGoal extends Goal {
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAt, float distance) {}
    @Override public boolean canUse() { return false; }
}
