// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes (host stub, not the real class).
package net.minecraft.world.damagesource;

/** The damage kinds the stand-in deals; the real host keys these by ResourceKey, here they are the types themselves. */
public final class DamageTypes {
    private DamageTypes() {}

    public static final DamageType GENERIC = new DamageType("generic");
    public static final DamageType IN_WALL = new DamageType("inWall");
    public static final DamageType CRAMMING = new DamageType("cramming");
    public static final DamageType FELL_OUT_OF_WORLD = new DamageType("outOfWorld");
    public static final DamageType FALL = new DamageType("fall");
    public static final DamageType DROWN = new DamageType("drown");
    public static final DamageType MAGIC = new DamageType("magic");
    public static final DamageType INDIRECT_MAGIC = new DamageType("indirectMagic");
    public static final DamageType MOB_ATTACK = new DamageType("mob");
    public static final DamageType PLAYER_ATTACK = new DamageType("player");
    public static final DamageType THORNS = new DamageType("thorns");
    public static final DamageType SONIC_BOOM = new DamageType("sonic_boom");
}
