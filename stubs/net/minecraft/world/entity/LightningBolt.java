// Stand-in for Minecraft's net.minecraft.world.entity.LightningBolt (host stub, not the real class).
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

/** A lightning strike; it lasts a few ticks and is gone. Visual-only bolts deal no damage (none do here). */
public class LightningBolt extends Entity {

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    /**
     * Ignored here, but in Minecraft a visual-only bolt starts no fires and hurts nothing.
     */
    public void setVisualOnly(boolean visualOnly) {}

    @Override public void tick() {
        super.tick();
        if (tickCount >= 3 && !level().isClientSide()) discard();
    }
}
