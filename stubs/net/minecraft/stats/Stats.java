// Stand-in for Minecraft's net.minecraft.stats.Stats (host stub, not the real class).
package net.minecraft.stats;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

/**
 * Only some of Minecraft's custom stats, and two of its stat types, are declared here.
 */
public final class Stats {
    private Stats() {}

    public static final StatType<Identifier> CUSTOM = new StatType<>("custom");
    public static final StatType<EntityType<?>> ENTITY_KILLED = new StatType<>("killed");

    public static final Identifier LEAVE_GAME = id("leave_game");
    public static final Identifier PLAY_TIME = id("play_time");
    public static final Identifier DEATHS = id("deaths");
    public static final Identifier MOB_KILLS = id("mob_kills");
    public static final Identifier PLAYER_KILLS = id("player_kills");
    public static final Identifier JUMP = id("jump");
    public static final Identifier WALK_ONE_CM = id("walk_one_cm");
    public static final Identifier CROUCH_ONE_CM = id("crouch_one_cm");
    public static final Identifier SPRINT_ONE_CM = id("sprint_one_cm");
    public static final Identifier WALK_ON_WATER_ONE_CM = id("walk_on_water_one_cm");
    public static final Identifier WALK_UNDER_WATER_ONE_CM = id("walk_under_water_one_cm");
    public static final Identifier SWIM_ONE_CM = id("swim_one_cm");
    public static final Identifier FLY_ONE_CM = id("fly_one_cm");
    public static final Identifier AVIATE_ONE_CM = id("aviate_one_cm");
    public static final Identifier CLIMB_ONE_CM = id("climb_one_cm");
    public static final Identifier BOAT_ONE_CM = id("boat_one_cm");
    public static final Identifier HORSE_ONE_CM = id("horse_one_cm");
    public static final Identifier MINECART_ONE_CM = id("minecart_one_cm");
    public static final Identifier STRIDER_ONE_CM = id("strider_one_cm");
    public static final Identifier HAPPY_GHAST_ONE_CM = id("happy_ghast_one_cm");
    public static final Identifier NAUTILUS_ONE_CM = id("nautilus_one_cm");

    /**
     * This only builds the identifier. Minecraft's Stats also registers each custom stat and
     * creates its Stat under CUSTOM with a formatter.
     */
    private static Identifier id(String path) { return Identifier.withDefaultNamespace(path); }
}
