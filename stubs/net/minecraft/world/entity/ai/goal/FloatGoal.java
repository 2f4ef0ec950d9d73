// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FloatGoal (host stub, not the real class).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

/** Swims up in water; the stand-in has no water, so it only runs while the mob reports being in water. */
public class FloatGoal extends Goal {
    private final Mob mob;
    public FloatGoal(Mob mob) { this.mob = mob; }
    @Override public boolean canUse() { return mob.isInWater(); }
    /**
     * The real goal makes the mob jump, and also floats it in lava.
     */
    @Override public void tick() { mob.push(0, 0.04, 0); }
}
