// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal (host stub, not the real class).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends PathfinderMob {
    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    public boolean isFood(ItemStack stack) { return false; }
    /**
     * The real check also needs both animals to be in love.
     */
    public boolean canMate(Animal other) { return other != this && other.getClass() == getClass(); }
}
