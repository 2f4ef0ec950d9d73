// Stand-in for Minecraft's net.minecraft.world.entity.EntityTypes (host stub, not the real class).
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;

/** The vanilla entity types the mod names, each registered under minecraft:<name> in BuiltInRegistries.ENTITY_TYPE. */
public final class EntityTypes {
    private EntityTypes() {}

    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, MobCategory.MISC, 0.5f, 1.975f);
    /**
     * A null factory makes create and spawn return null here, as for the ender dragon and wither
     * below, but Minecraft's types build those mobs.
     */
    public static final EntityType<Mob> ELDER_GUARDIAN = register("elder_guardian", null, MobCategory.MONSTER, 1.9975f, 1.9975f);
    public static final EntityType<EndCrystal> END_CRYSTAL = register("end_crystal", EndCrystal::new, MobCategory.MISC, 2f, 2f);
    public static final EntityType<Mob> ENDER_DRAGON = register("ender_dragon", null, MobCategory.MONSTER, 16f, 8f);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", ExperienceOrb::new, MobCategory.MISC, 0.5f, 0.5f);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0f, 0f);
    public static final EntityType<Pig> PIG = register("pig", Pig::new, MobCategory.CREATURE, 0.9f, 0.9f);
    public static final EntityType<Player> PLAYER = register("player", null, MobCategory.MISC, 0.6f, 1.8f);
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", ThrownTrident::new, MobCategory.MISC, 0.5f, 0.5f);
    public static final EntityType<Warden> WARDEN = register("warden", Warden::new, MobCategory.MONSTER, 0.9f, 2.9f);
    public static final EntityType<Mob> WITHER = register("wither", null, MobCategory.MONSTER, 0.9f, 3.5f);
    public static final EntityType<Wolf> WOLF = register("wolf", Wolf::new, MobCategory.CREATURE, 0.6f, 0.85f);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, MobCategory.MONSTER, 0.6f, 1.95f);

    private static <T extends Entity> EntityType<T> register(String name, EntityType.EntityFactory<T> factory,
                                                             MobCategory category, float width, float height) {
        EntityType<T> type = new EntityType<>(name, factory, category, new EntityDimensions(width, height));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("minecraft", name), type);
    }
}
