// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb (host stub, not the real class).
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An orb worth some experience, lying in the world. */
public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }

    public int getValue() { return value; }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        discard();
        return true;
    }

    /** Drops orbs worth the given total at pos (one orb; the stand-in doesn't split them). */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        if (amount <= 0) return;
        // A single orb carries the whole amount, but Minecraft splits it into several orbs of
        // standard sizes.
        ExperienceOrb orb = new ExperienceOrb(EntityTypes.EXPERIENCE_ORB, level);
        orb.value = amount;
        orb.snapTo(pos);
        level.addFreshEntity(orb);
    }
}
