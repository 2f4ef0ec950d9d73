// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.VehicleEntity (host stub, not the real class).
package net.minecraft.world.entity.vehicle;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** Base for rideable vehicles; subclasses name the item they drop when broken. */
public abstract class VehicleEntity extends Entity {
    protected VehicleEntity(EntityType<?> type, Level level) { super(type, level); }

    /**
     * Defines no synced data, unlike the real vehicle, which syncs its hurt time, hurt direction
     * and damage.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    protected abstract Item getDropItem();
}
