// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes (host stub, not the real class).
package net.minecraft.world.entity.ai.attributes;

import java.util.List;

import net.minecraft.core.Holder;

/**
 * Only ten of Minecraft's attributes are declared here.
 */
public final class Attributes {
    private Attributes() {}

    public static final Holder<Attribute> ARMOR = make("armor", 0, 0, 30);
    public static final Holder<Attribute> ATTACK_DAMAGE = make("attack_damage", 2, 0, 2048);
    public static final Holder<Attribute> FOLLOW_RANGE = make("follow_range", 32, 0, 2048);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = make("knockback_resistance", 0, 0, 1);
    public static final Holder<Attribute> MAX_ABSORPTION = make("max_absorption", 0, 0, 2048);
    public static final Holder<Attribute> MAX_HEALTH = make("max_health", 20, 1, 1024);
    public static final Holder<Attribute> MOVEMENT_SPEED = make("movement_speed", 0.7, 0, 1024);
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = make("safe_fall_distance", 3, -1024, 1024);
    public static final Holder<Attribute> SCALE = make("scale", 1, 0.0625, 16);
    public static final Holder<Attribute> STEP_HEIGHT = make("step_height", 0.6, 0, 10);

    /** Every attribute above; each living entity gets an instance of each. */
    public static final List<Holder<Attribute>> ALL = List.of(ARMOR, ATTACK_DAMAGE, FOLLOW_RANGE,
            KNOCKBACK_RESISTANCE, MAX_ABSORPTION, MAX_HEALTH, MOVEMENT_SPEED, SAFE_FALL_DISTANCE, SCALE, STEP_HEIGHT);

    /**
     * Wraps each attribute in a direct holder, whereas Minecraft registers them and hands out
     * registry reference holders.
     */
    private static Holder<Attribute> make(String id, double def, double min, double max) {
        return Holder.direct(new Attribute(id, def, min, max));
    }
}
