// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RandomLookAroundGoal (host stub, not the real class).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

/** Looking around is cosmetic; the stand-in keeps the goal but it never runs. */
public class RandomLookAroundGoal extends Goal {
    public RandomLookAroundGoal(Mob mob) {}
    @Override public boolean canUse() { return false; }
}
