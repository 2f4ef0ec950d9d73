// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects (host stub, not the real class).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    private MobEffects() {}

    public static final Holder<MobEffect> SPEED = make("speed", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> SLOWNESS = make("slowness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> HASTE = make("haste", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> MINING_FATIGUE = make("mining_fatigue", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> STRENGTH = make("strength", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> JUMP_BOOST = make("jump_boost", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> NAUSEA = make("nausea", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> REGENERATION = make("regeneration", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> RESISTANCE = make("resistance", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> FIRE_RESISTANCE = make("fire_resistance", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> WATER_BREATHING = make("water_breathing", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> BLINDNESS = make("blindness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> NIGHT_VISION = make("night_vision", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> HUNGER = make("hunger", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> WEAKNESS = make("weakness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> POISON = make("poison", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> WITHER = make("wither", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> ABSORPTION = make("absorption", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> GLOWING = make("glowing", MobEffectCategory.NEUTRAL);
    public static final Holder<MobEffect> SLOW_FALLING = make("slow_falling", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> DOLPHINS_GRACE = make("dolphins_grace", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> DARKNESS = make("darkness", MobEffectCategory.HARMFUL);

    /**
     * These are unregistered direct holders, while the game's MobEffects are registry references
     * with keys.
     */
    private static Holder<MobEffect> make(String id, MobEffectCategory category) {
        return Holder.direct(new MobEffect(id, category));
    }
}
