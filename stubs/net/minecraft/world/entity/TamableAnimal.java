// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal (host stub, not the real class).
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** An animal with an owner; the owner is found again by UUID among the level's players if its instance is gone. */
public abstract class TamableAnimal extends Animal {
    private EntityReference<LivingEntity> owner;
    private boolean tame;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    public boolean isTame() { return tame; }

    public EntityReference<LivingEntity> getOwnerReference() { return owner; }
    public void setOwnerReference(EntityReference<LivingEntity> ref) { this.owner = ref; }
    public void setOwner(LivingEntity owner) {
        this.owner = owner == null ? null : new EntityReference<>(owner);
        if (owner != null) tame = true;
    }
    public LivingEntity getOwner() {
        if (owner == null) return null;
        LivingEntity e = owner.getEntity();
        if (e != null && !e.isRemoved()) return e;
        for (Player p : level().players()) if (p.getUUID().equals(owner.getUUID())) return p;
        return null;
    }

    public boolean wantsToAttack(LivingEntity target, LivingEntity owner) { return true; }

    /** Moves next to the owner (two blocks to one side) if there is one in the same level. */
    public void tryToTeleportToOwner() {
        LivingEntity o = getOwner();
        if (o == null || o.level() != level()) return;
        // The real animal tries random spots a few blocks around the owner and checks each is safe
        // to stand on; this one always lands two blocks east.
        snapTo(o.getX() + 2, o.getY(), o.getZ(), getYRot(), getXRot());
        navigation.stop();
    }
}
