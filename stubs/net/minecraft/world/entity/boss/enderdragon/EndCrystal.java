// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EndCrystal (host stub, not the real class).
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;

/** A crystal; one hit breaks it. Its beam and bottom plate are only drawn, so they are not kept here. */
public class EndCrystal extends Entity {

    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) { super(type, level); }
    public EndCrystal(Level level, double x, double y, double z) {
        this(EntityTypes.END_CRYSTAL, level);
        setPos(x, y, z);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    /**
     * These two setters ignore their arguments; the real crystal keeps both as synced data.
     */
    public void setBeamTarget(BlockPos target) {}
    public void setShowBottom(boolean show) {}

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerable() || isRemoved()) return false;
        // The real crystal also explodes when hurt by most sources; here it is only removed.
        remove(RemovalReason.KILLED);
        return true;
    }
}
