// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (host stub, not the real class).
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Living entity: health, absorption, attributes, effects and equipment. Damage runs through the
 * Fabric ServerLivingEntityEvents (ALLOW_DAMAGE, AFTER_DAMAGE, ALLOW_DEATH, AFTER_DEATH).
 */
public abstract class LivingEntity extends Entity {
    private static final Identifier ABSORPTION_EFFECT = Identifier.withDefaultNamespace("effect.absorption");
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private float lastHurt;
    private boolean dead;
    public int hurtTime, deathTime;
    public float xxa, zza;
    public float attackAnim;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public float yBodyRot, yHeadRot;
    private LivingEntity lastHurtByMob, lastHurtMob;
    private int lastHurtByMobTimestamp, lastHurtMobTimestamp;
    private InteractionHand swingingArm;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        for (Holder<Attribute> a : Attributes.ALL) attributes.put(a, new AttributeInstance(a));
        defaultAttributes();
        this.health = getMaxHealth();
    }

    @Override protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}

    /** Sets the base values this kind of entity starts with (subclasses override). */
    protected void defaultAttributes() {}
    protected void setBase(Holder<Attribute> a, double v) { attributes.get(a).setBaseValue(v); }

    // attributes
    public AttributeInstance getAttribute(Holder<Attribute> a) { return attributes.get(a); }
    public double getAttributeValue(Holder<Attribute> a) { return attributes.get(a).getValue(); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public int getArmorValue() { return (int) getAttributeValue(Attributes.ARMOR); }
    @Override public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }
    public float getSpeed() { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }
    @Override public EntityDimensions getDimensions(Pose pose) { return super.getDimensions(pose).scale(getScale()); }

    // health
    public float getHealth() { return health; }
    public void setHealth(float h) {
        this.health = Math.max(0f, Math.min(getMaxHealth(), h));
        if (health > 0f) dead = false;
    }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (getHealth() > 0) setHealth(getHealth() + amount); }
    public boolean isDeadOrDying() { return health <= 0f; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0f; }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float a) { this.absorption = Math.max(0f, Math.min(getMaxAbsorption(), a)); }
    public float getMaxAbsorption() { return (float) getAttributeValue(Attributes.MAX_ABSORPTION); }
    /**
     * Always false here, but Minecraft checks the type's inverted-healing tag, which holds undead
     * such as zombies.
     */
    public boolean isInvertedHealAndHarm() { return false; }

    // combat memory
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public void setLastHurtMob(Entity e) { if (e instanceof LivingEntity l) { lastHurtMob = l; lastHurtMobTimestamp = tickCount; } }
    public LivingEntity getKillCredit() { return lastHurtByMob; }
    /** Melee damage: ATTACK_DAMAGE, +3 per Strength level, -4 per Weakness level, never below 0. */
    protected float meleeDamage() {
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        MobEffectInstance str = getEffect(MobEffects.STRENGTH);
        if (str != null) dmg += 3f * (str.getAmplifier() + 1);
        MobEffectInstance weak = getEffect(MobEffects.WEAKNESS);
        if (weak != null) dmg -= 4f * (weak.getAmplifier() + 1);
        return Math.max(0f, dmg);
    }
    public boolean canAttack(LivingEntity target) { return target.isAlive() && !target.isInvulnerable(); }

    /**
     * Deals damage: invulnerable or dead entities ignore it; ALLOW_DAMAGE may cancel it; for 10 ticks
     * after a hit only the part above that hit counts (invulnerableTime); Resistance takes 20% per
     * level; absorption soaks first; the rest comes off health; at 0 the entity dies unless
     * ALLOW_DEATH says no (then it keeps at least 1 health).
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerable() || isDeadOrDying() || isRemoved()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        float dealt = amount;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else {
            invulnerableTime = 20;
        }
        lastHurt = amount;
        // Armor and armor toughness reduce nothing here, but Minecraft applies them before
        // Resistance.
        MobEffectInstance res = getEffect(MobEffects.RESISTANCE);
        if (res != null) dealt *= Math.max(0f, 1f - 0.2f * (res.getAmplifier() + 1));
        float soaked = Math.min(absorption, dealt);
        absorption -= soaked;
        float taken = dealt - soaked;
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        hurtTime = 10;
        health = Math.max(0f, health - taken);
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, taken, false);
        if (health <= 0f) {
            if (ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, taken)) die(source);
            else if (health <= 0f) health = 1f;
        }
        return true;
    }

    /** Marks the entity dead, fires AFTER_DEATH and the killer's AFTER_KILLED_OTHER_ENTITY. */
    public void die(DamageSource source) {
        if (dead || isRemoved()) return;
        // No loot or experience drops here, but Minecraft's die drops both on a server level.
        dead = true;
        health = 0f;
        if (level() instanceof ServerLevel sl) {
            if (source.getEntity() != null)
                ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.invoker().afterKilledOtherEntity(sl, source.getEntity(), this, source);
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
    }

    /** Pushes the entity away from (dx, dz) relative to it, less by knockback resistance, lifting it if grounded. */
    public void knockback(double strength, double dx, double dz, DamageSource source, float damage) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0) return;
        Vec3 dir = new Vec3(dx, 0, dz).normalize().scale(strength);
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x / 2 - dir.x, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - dir.z);
        hurtMarked = true;
    }

    /** True when no solid block lies on the line between the two entities' eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        // No 128-block range limit here, unlike Minecraft, which fails the check beyond that
        // distance.
        return level().clip(new ClipContext(getEyePosition(), other.getEyePosition(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // effects
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }
    public MobEffectInstance getEffect(Holder<MobEffect> e) { return effects.get(e); }
    public boolean hasEffect(Holder<MobEffect> e) { return effects.containsKey(e); }
    public boolean addEffect(MobEffectInstance inst) { return addEffect(inst, null); }
    public boolean addEffect(MobEffectInstance inst, Entity source) {
        MobEffectInstance old = effects.get(inst.getEffect());
        // An equal or higher amplifier replaces the old effect outright, even with a shorter
        // duration. Minecraft keeps the longer duration for the same level and keeps a lower level
        // hidden underneath.
        if (old != null && old.getAmplifier() > inst.getAmplifier()) return false;
        effects.put(inst.getEffect(), inst);
        if (inst.getEffect() == MobEffects.ABSORPTION) {
            float amount = 4f * (inst.getAmplifier() + 1);
            getAttribute(Attributes.MAX_ABSORPTION).addOrUpdateTransientModifier(
                    new AttributeModifier(ABSORPTION_EFFECT, amount, AttributeModifier.Operation.ADD_VALUE));
            absorption = Math.max(absorption, amount);
        }
        return true;
    }
    public boolean removeEffect(Holder<MobEffect> e) {
        MobEffectInstance gone = effects.remove(e);
        if (gone != null && e == MobEffects.ABSORPTION) {
            getAttribute(Attributes.MAX_ABSORPTION).removeModifier(ABSORPTION_EFFECT);
            setAbsorptionAmount(absorption);
        }
        return gone != null;
    }

    // equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    /** Starts an arm swing; the stand-in only remembers which hand. */
    public void swing(InteractionHand hand) { swingingArm = hand; }

    // rotation
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float r) { yHeadRot = r; }
    @Override public void setYBodyRot(float r) { yBodyRot = r; }

    /** Whether the body is taken out of the level 20 ticks after death (players stay until they respawn). */
    protected boolean removeAfterDeath() { return true; }

    /** A tick: effect durations run down, timed effects act, motion is applied and decays. */
    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying()) {
            if (++deathTime >= 20 && removeAfterDeath() && !isRemoved() && !level().isClientSide()) remove(RemovalReason.KILLED);
            return;
        }
        if (!level().isClientSide()) tickEffects();
        Vec3 v = getDeltaMovement();
        if (v.lengthSqr() > 1.0E-7) {
            move(MoverType.SELF, v);
            // Vertical speed is dropped and horizontal speed is cut to 0.6 each tick, with no
            // gravity. Minecraft's travel applies gravity and friction from the block underneath.
            setDeltaMovement(v.x * 0.6, 0, v.z * 0.6);
        }
    }

    private void tickEffects() {
        for (MobEffectInstance inst : List.copyOf(effects.values())) {
            int amp = inst.getAmplifier();
            // One interval, 50 >> amplifier ticks, serves all three effects here; for example,
            // amplifier 0 acts every 50 ticks and amplifier 1 every 25. Minecraft uses 25 for
            // Poison and 40 for Wither, so here those two act more slowly.
            int every = Math.max(1, 50 >> amp);
            if (inst.getDuration() % every == 0 && level() instanceof ServerLevel sl) {
                if (inst.getEffect() == MobEffects.REGENERATION) heal(1f);
                else if (inst.getEffect() == MobEffects.POISON && getHealth() > 1f) hurtServer(sl, sl.damageSources().magic(), 1f);
                else if (inst.getEffect() == MobEffects.WITHER) hurtServer(sl, sl.damageSources().magic(), 1f);
            }
            if (inst.getDuration() != -1 && !inst.tick()) removeEffect(inst.getEffect());
        }
    }
}
