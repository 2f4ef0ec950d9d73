// Stand-in for Minecraft's net.minecraft.world.entity.monster.warden.Warden (host stub, not the real class).
package net.minecraft.world.entity.monster.warden;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Warden extends Monster {
    private static final EntityDataAccessor<Integer> CLIENT_ANGER_LEVEL =
            SynchedEntityData.defineId(Warden.class, EntityDataSerializers.INT);

    public Warden(EntityType<? extends Monster> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CLIENT_ANGER_LEVEL, 0);
    }

    @Override protected void defaultAttributes() {
        setBase(Attributes.MAX_HEALTH, 500);
        setBase(Attributes.MOVEMENT_SPEED, 0.3);
        setBase(Attributes.KNOCKBACK_RESISTANCE, 1);
        setBase(Attributes.ATTACK_DAMAGE, 30);
    }

    public void setAttackTarget(LivingEntity target) { setTarget(target); }

    /** Whether the warden may pick this entity as a target. */
    public boolean canTargetEntity(net.minecraft.world.entity.Entity target) {
        return target instanceof LivingEntity l && l.isAlive() && l != this;
    }

    /** Anger per entity; at 80 or more the warden targets it. */
    private final java.util.Map<LivingEntity, Integer> anger = new java.util.HashMap<>();
    /**
     * playSound is ignored, canTargetEntity is never checked and anger never decays here, unlike
     * the real warden.
     */
    public void increaseAngerAt(LivingEntity target, int amount, boolean playSound) {
        int a = Math.min(150, anger.getOrDefault(target, 0) + amount);
        anger.put(target, a);
        if (a >= 80) setTarget(target);
    }
}
