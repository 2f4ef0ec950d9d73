// Stand-in for Minecraft's net.minecraft.world.food.FoodData (host stub, not the real class).
package net.minecraft.world.food;

/** A player's hunger: food level 0-20. */
public class FoodData {
    /**
     * Always 20; no eating, saturation or exhaustion.
     */
    private int foodLevel = 20;

    public int getFoodLevel() { return foodLevel; }
}
