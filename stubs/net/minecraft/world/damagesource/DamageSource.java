// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource (host stub, not the real class).
package net.minecraft.world.damagesource;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }
    public DamageSource(DamageType type, Entity entity) { this(type, entity, entity); }
    public DamageSource(DamageType type) { this(type, null, null); }

    public DamageType type() { return type; }
    /** The entity credited with the damage (the shooter, the attacker). */
    public Entity getEntity() { return causingEntity; }
    /** The entity that touched the victim (the arrow, the attacker itself). */
    public Entity getDirectEntity() { return directEntity; }

    public boolean is(DamageType t) { return type == t; }
    /**
     * Unlike the game, which checks whether the type belongs to the tag, only IS_FALL (for FALL)
     * and IS_DROWNING (for DROWN) match here, so any other tag gives false.
     */
    public boolean is(TagKey<DamageType> tag) {
        if (tag == DamageTypeTags.IS_FALL) return type == DamageTypes.FALL;
        if (tag == DamageTypeTags.IS_DROWNING) return type == DamageTypes.DROWN;
        return false;
    }

    @Override public String toString() { return "DamageSource(" + type.msgId() + ")"; }
}
