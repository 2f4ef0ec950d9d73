// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.Zombie (host stub, not the real class).
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) { super(type, level); }
    public Zombie(Level level) { this(EntityTypes.ZOMBIE, level); }

    @Override protected void defaultAttributes() {
        setBase(Attributes.MOVEMENT_SPEED, 0.23);
        setBase(Attributes.ATTACK_DAMAGE, 3);
        // The real zombie also raises follow range to 35; here it stays at the default 32.
        setBase(Attributes.ARMOR, 2);
    }
    @Override public boolean isInvertedHealAndHarm() { return true; }
}
