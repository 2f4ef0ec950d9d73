// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources (host stub, not the real class).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Factory for the damage sources the mod deals; a level hands out one of these from damageSources(). */
public class DamageSources {
    /**
     * Each call here builds a new source, while the game hands out one cached source for generic
     * and magic.
     */
    public DamageSource generic() { return new DamageSource(DamageTypes.GENERIC); }
    public DamageSource magic() { return new DamageSource(DamageTypes.MAGIC); }
    public DamageSource indirectMagic(Entity direct, Entity causing) {
        return new DamageSource(DamageTypes.INDIRECT_MAGIC, direct, causing);
    }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource playerAttack(Player player) { return new DamageSource(DamageTypes.PLAYER_ATTACK, player); }
    public DamageSource thorns(Entity source) { return new DamageSource(DamageTypes.THORNS, source); }
    public DamageSource sonicBoom(Entity source) { return new DamageSource(DamageTypes.SONIC_BOOM, source); }
}
