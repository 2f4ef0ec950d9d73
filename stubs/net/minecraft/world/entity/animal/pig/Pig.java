// Stand-in for Minecraft's net.minecraft.world.entity.animal.pig.Pig (host stub, not the real class).
package net.minecraft.world.entity.animal.pig;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Pig extends Animal {
    public Pig(EntityType<? extends Pig> type, Level level) { super(type, level); }

    /**
     * Sets stats only; Minecraft's Pig also adds goals such as breeding and tempting.
     */
    @Override protected void defaultAttributes() {
        setBase(Attributes.MAX_HEALTH, 10);
        setBase(Attributes.MOVEMENT_SPEED, 0.25);
    }
}
