// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.ThrownTrident (host stub, not the real class).
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A thrown trident carrying the item stack it was thrown from. */
public class ThrownTrident extends Entity {
    private ItemStack pickupItem = ItemStack.EMPTY;

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) { super(type, level); }

    /**
     * Defines no synced data, unlike the real trident, which syncs its loyalty level and its
     * enchantment glint.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    public ItemStack getPickupItemStackOrigin() { return pickupItem; }
    public void setPickupItemStack(ItemStack stack) { this.pickupItem = stack; }
}
