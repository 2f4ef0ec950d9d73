// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect (host stub, not the real class).
package net.minecraft.world.effect;

public class MobEffect {
    private final String id;
    private final MobEffectCategory category;

    public MobEffect(String id, MobEffectCategory category) {
        this.id = id;
        this.category = category;
    }

    public String id() { return id; }
    public MobEffectCategory getCategory() { return category; }
    @Override public String toString() { return "minecraft:" + id; }
}
