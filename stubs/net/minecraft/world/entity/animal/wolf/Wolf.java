// Stand-in for Minecraft's net.minecraft.world.entity.animal.wolf.Wolf (host stub, not the real class).
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal {
    public Wolf(EntityType<? extends Wolf> type, Level level) { super(type, level); }

    @Override protected void defaultAttributes() {
        // Fixed at 8 here, whereas in Minecraft a wolf's max health rises to 40 once tamed.
        setBase(Attributes.MAX_HEALTH, 8);
        setBase(Attributes.MOVEMENT_SPEED, 0.3);
        setBase(Attributes.ATTACK_DAMAGE, 4);
    }
}
