/*
 * Runs a server-side pet that reuses the wolf's movement and goal framework but takes its stats,
 * sounds, damage rules and attacks from data looked up by species id and level through
 * FamiliarDefs. The fields ownerId, famId, speciesId and lvl drive nearly everything: behavior(),
 * species() and power() read them on every call, so goals and abilities follow changes at once,
 * while attributes follow only when applyStats runs again. Each server tick, tick() handles regen,
 * then either the ceremony animation or, every ten ticks, the ability loop. That loop calls use()
 * for each unlocked ability and stores cooldown ends in cooldownUntil. Melee hits and ability hits
 * both write into hits, whose entries are aged out in tick() after the configured participation
 * window.
 */
package ru.calrarel.sync;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 Familiar pet built on the vanilla wolf: movement, pathfinding and goals come from Wolf,
 while stats, sounds and abilities come from the familiar's species.
 */
public final class FamiliarEntity extends Wolf {

    /**
     * Owner UUID. While it is null, fam() returns null, so behavior() falls back to 1. ownedBy
     * compares a player's UUID against this field.
     */
    UUID ownerId;
    UUID slot;                       // slot entry id
    String famId;                   // familiar id, used to look up the stored Fam
    String speciesId;                // species id
    /**
     * Level read live by power(), ability damage and the unlock checks. Attributes such as max
     * health and scale only follow a new value after applyStats runs again.
     */
    int lvl = 1;
    // entities this familiar hit (entity id → game time); old entries are pruned after participation_seconds
    final Map<Integer, Long> hits = new HashMap<>();
    // per-ability cooldown end, in game time
    final Map<String, Long> cooldownUntil = new HashMap<>();

    /** Starts a ceremony: the familiar hovers in place, navigation stopped and target cleared. */
    private int ceremonyTicks;
    /**
     * tick() counts this value down once per server tick and skips the ability loop until it
     * reaches zero, so the familiar cannot cast during a ceremony.
     */
    void ceremony(int ticks) {
        // At 20 ticks per second this is 70 ticks. tick() lifts the familiar while more than 45
        // remain and plays the finale when the counter reaches 12.
        ceremonyTicks = 70; // fixed 3.5 s ceremony
        getNavigation().stop();
        setTarget(null);
    }

    private boolean strikeCharged;     // Echo Strike: next hit deals bonus damage (0.6×damage) + knockback
    /**
     * Counts server ticks outside ceremonies. Every 10th count runs the ability loop and every
     * 200th count (10 seconds) also prunes hits.
     */
    private int abilityClock;

    /**
     * Registers under the vanilla wolf entity type. Species-driven stats come from applyStats, not
     * from this constructor.
     */
    public FamiliarEntity(Level level) { super(EntityTypes.WOLF, level); }

    // behaviour of the stored familiar; 1 when none is found
    int behavior() { FamiliarStore.Fam f = fam(); return f == null ? 1 : f.behavior; }
    // stored familiar for ownerId/famId; null without an owner
    FamiliarStore.Fam fam() { return ownerId == null ? null : FamiliarStore.find(ownerId, famId); }
    /**
     * Looks up species data by speciesId on each call. tick() and applyStats return early when the
     * result is null.
     */
    FamiliarDefs.Species species() { return FamiliarDefs.species(speciesId); }

    /**
     * Lower numbers win, as in the vanilla goal selectors. Each anonymous subclass gates a vanilla
     * goal on behavior(), which is read fresh every time canUse is polled, so a change to the
     * stored behaviour takes effect without registering goals again.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new FloatGoal(this));

        // melee attack, except in behaviour 3
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.3, true) {
            @Override public boolean canUse() { return behavior() != 3 && super.canUse(); }
        });
        // The follow distances are read from FamiliarDefs.cfg once, when the goal is built, so
        // later config changes do not reach this goal instance.
        goalSelector.addGoal(5, new FollowOwnerGoal(this, 1.25, (float) FamiliarDefs.cfg.follow_start, (float) FamiliarDefs.cfg.follow_stop));
        goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(10, new RandomLookAroundGoal(this));

        // targeting depends on behaviour: 1 defends the owner, 2 also assists and hunts hostiles, 3 stays passive
        targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this) { @Override public boolean canUse() { int b = behavior(); return (b == 1 || b == 2) && super.canUse(); } });
        targetSelector.addGoal(2, new OwnerHurtTargetGoal(this) { @Override public boolean canUse() { return behavior() == 2 && super.canUse(); } });
        targetSelector.addGoal(3, new HurtByTargetGoal(this) { @Override public boolean canUse() { return behavior() != 3 && super.canUse(); } });
        // Scans for the nearest Mob that is an Enemy and passes safeTarget, with line of sight
        // required (true) and reachability not required (false). The lambda's second parameter is
        // not used.
        targetSelector.addGoal(4, new NearestAttackableTargetGoal<Mob>(this, Mob.class, 20, true, false, (e, lvl2) -> e instanceof Enemy && FamiliarServer.safeTarget(this, e)) {
            @Override public boolean canUse() { return behavior() == 2 && super.canUse(); }
        });
    }

    /**
     * Reports tame regardless of any stored state, so the owner-based vanilla goals registered
     * above treat the familiar as tamed.
     */
    @Override public boolean isTame() { return true; }

    // never attack anything FamiliarServer.safeTarget rejects, whatever goal picked it
    @Override public boolean wantsToAttack(LivingEntity target, LivingEntity owner) { return FamiliarServer.safeTarget(this, target); }
    /**
     * Both checks must pass: safeTarget first, then the wolf's own canAttack rules.
     */
    @Override public boolean canAttack(LivingEntity target) { return FamiliarServer.safeTarget(this, target) && super.canAttack(target); }
    @Override public net.minecraft.world.InteractionResult mobInteract(Player p, net.minecraft.world.InteractionHand h) {
        return net.minecraft.world.InteractionResult.PASS; // no taming/breeding interaction
    }
    @Override public boolean canMate(net.minecraft.world.entity.animal.Animal o) { return false; }
    @Override public boolean isFood(net.minecraft.world.item.ItemStack s) { return false; }
    @Override public boolean canBeLeashed() { return false; }
    @Override public boolean shouldBeSaved() { return false; }                          // not saved with the world
    /**
     * Together with the empty checkDespawn below, distance from players never removes the
     * familiar.
     */
    @Override public boolean removeWhenFarAway(double dist) { return false; }
    @Override public void checkDespawn() { /* pet does not despawn by distance */ }
    @Override public boolean canUsePortal(boolean allowPassengerPortals) { return false; } // familiar doesn't go through portals
    @Override protected int getBaseExperienceReward(ServerLevel level) { return 0; }           // no XP

    /**
     * Filters damage in a fixed order: Springtrap downtime first, then attacker type, then damage
     * type. Only after that may FamKit rescale what reaches the wolf's own handler.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Springtrap: immune while down
        if (Springtrap.down(this)) return false;
        // Recorded before the attacker and damage-type filters, so ignored hits such as player
        // attacks or fall damage still restart the five-second regen delay in tick().
        lastHurtGT = level.getGameTime();
        Entity src = source.getEntity();
        if (src instanceof Player || src instanceof FamiliarEntity) return false;  // players and familiars deal no damage
        // Only damage that is not fall, in-wall, cramming or drowning enters this branch. Those
        // four types drop to the tail below and are never applied.
        if (!source.is(DamageTypeTags.IS_FALL) && !source.is(net.minecraft.world.damagesource.DamageTypes.IN_WALL)
                && !source.is(net.minecraft.world.damagesource.DamageTypes.CRAMMING)
                && !source.is(DamageTypeTags.IS_DROWNING)) {
            // fell out of the world: move back instead of dying
            if (source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD)) {
                FamiliarServer.unstuck(this);
                return false;
            }
            // FamKit.onHurt returns the amount actually applied. It receives the attacker only
            // when that is a LivingEntity, otherwise null. A result of zero or less cancels the
            // hit.
            float out = FamKit.onHurt(this, level, src instanceof LivingEntity l ? l : null, amount);
            if (out <= 0f) return false;
            return super.hurtServer(level, source, out);
        }
        // fall, cramming and drowning are ignored; stuck in a wall gets moved out
        if (source.is(net.minecraft.world.damagesource.DamageTypes.IN_WALL)) FamiliarServer.unstuck(this);
        // Every filtered case ends here with false, which reports the damage as not taken.
        return false;
    }

    /**
     * Wraps the wolf's melee hit with Springtrap's hooks. afterHit receives the vanilla result,
     * and its return value decides whether the hit counts for the bookkeeping below.
     */
    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        if (Springtrap.down(this)) return false;          // no attacks while down
        // Runs before the vanilla attack, even when that attack then fails.
        Springtrap.beforeHit(this, level, target);
        boolean hit = Springtrap.afterHit(super.doHurtTarget(level, target), this, level, target);
        if (hit && target instanceof LivingEntity le) {
            // Stores the game time of the hit under the entity id. A later hit on the same entity
            // overwrites the earlier time.
            hits.put(le.getId(), level.getGameTime());
            if (strikeCharged) {                    // Echo Strike: bonus damage + knockback
                strikeCharged = false;
                // Bonus is 60% of the species damage at this level, times power(). For example,
                // damage 10 at power 1.5 gives 10 × 0.6 × 1.5 = 9.
                float bonus = (float) (FamiliarDefs.damage(species(), lvl) * 0.6 * power());
                // Clears the hurt cooldown that the vanilla hit just set, so the bonus damage is
                // not swallowed as a repeat hit within the invulnerability window.
                le.invulnerableTime = 0;
                le.hurtServer(level, damageSources().mobAttack(this), bonus);
                double dx = le.getX() - getX(), dz = le.getZ() - getZ();
                le.knockback(0.6, getX() - le.getX(), getZ() - le.getZ(), damageSources().mobAttack(this), bonus);
                FamiliarServer.fx(this, "ability", "echo_strike");
                level.playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.35f, 1.7f);
            }
            // kit on-hit effects; an error there must not break the attack
            try { FamKit.onHit(this, level, le); } catch (Throwable kt) { AdminServer.LOG.warn("[fam kit] hit: {}", kt.toString()); }
            // Reached only after a successful hit on a living target.
            FamiliarServer.fx(this, "bite", null);
        }
        return hit;
    }

    /**
     * Springtrap gets the first say. When it intercepts the death, the owner is not cleared and
     * the vanilla death logic does not run.
     */
    @Override
    public void die(DamageSource src) {
        // Springtrap may intercept the death
        if (Springtrap.interceptDeath(this)) return;
        // Clearing the owner reference first means the superclass death handling runs with no
        // owner set.
        setOwnerReference(null);
        super.die(src);
        // The server-side check keeps onDeath from running for a client-side copy of the entity.
        if (level() instanceof ServerLevel sl) FamiliarServer.onDeath(this);
    }

    /** Species texture id, or empty if none. */
    String look() {
        FamiliarDefs.Species sp = species();
        return sp == null || sp.texture == null ? "" : sp.texture;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        if (random.nextInt(3) != 0) return null;              // only one time in three
        // The texture id picks a vanilla sound. Any id without a case, including an absent
        // texture, falls to the default, which checks for the dragon_ prefix before using the
        // warden sound.
        return switch (look()) {
            case "reindeer" -> SoundEvents.GOAT_AMBIENT;
            case "krab", "styx_fish" -> SoundEvents.TURTLE_AMBIENT_LAND;
            case "elderbark_treant", "tree_monster_small", "brambleback" -> SoundEvents.CREAKING_AMBIENT;
            case "moss_golem", "bastion" -> SoundEvents.IRON_GOLEM_STEP;
            case "lantern_wraith", "aurelion" -> SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM;
            case "sculken_raven" -> SoundEvents.PARROT_AMBIENT;
            case "abyssal_warden", "ekhorn" -> SoundEvents.WARDEN_AMBIENT;
            case "skeleton_lord", "dead_traveler" -> SoundEvents.SKELETON_AMBIENT;
            case "stormfeather_griffin", "peridot_scout" -> SoundEvents.RAVAGER_AMBIENT;
            case "fenaris", "salarion" -> SoundEvents.BLAZE_AMBIENT;
            case "irritator", "the_entity" -> SoundEvents.WARDEN_NEARBY_CLOSE;
            case "fire_dragon" -> SoundEvents.ENDER_DRAGON_AMBIENT;
            case "morgul" -> SoundEvents.RAVAGER_STUNNED;
            case "tavraks" -> SoundEvents.RAVAGER_AMBIENT;
            default -> look().startsWith("dragon_") ? SoundEvents.ENDER_DRAGON_AMBIENT : SoundEvents.WARDEN_AMBIENT;
        };
    }

    @Override
    protected SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource src) {
        // Uses the same texture-id scheme as the ambient sound, but with no random gate. Ids
        // without a case here, such as moss_golem or ekhorn, use the default branch.
        return switch (look()) {
            case "reindeer" -> SoundEvents.GOAT_HURT;
            case "krab", "styx_fish" -> SoundEvents.TURTLE_HURT;
            case "elderbark_treant", "tree_monster_small", "brambleback" -> SoundEvents.CREAKING_ATTACK;
            case "bastion" -> SoundEvents.IRON_GOLEM_HURT;
            case "lantern_wraith", "aurelion" -> SoundEvents.ALLAY_HURT;
            case "sculken_raven" -> SoundEvents.PARROT_HURT;
            case "abyssal_warden" -> SoundEvents.WARDEN_HURT;
            case "skeleton_lord", "dead_traveler" -> SoundEvents.SKELETON_HURT;
            case "fenaris", "salarion" -> SoundEvents.BLAZE_HURT;
            case "irritator", "the_entity" -> SoundEvents.ENDERMAN_HURT;
            case "fire_dragon" -> SoundEvents.ENDER_DRAGON_HURT;
            case "morgul", "tavraks" -> SoundEvents.RAVAGER_HURT;
            default -> look().startsWith("dragon_") ? SoundEvents.ENDER_DRAGON_HURT : SoundEvents.WARDEN_HURT;
        };
    }

    @Override
    protected SoundEvent getDeathSound() {
        // Maps texture ids the same way. Anything without a case uses the warden death sound.
        return switch (look()) {
            case "reindeer" -> SoundEvents.GOAT_DEATH;
            case "krab", "styx_fish" -> SoundEvents.TURTLE_DEATH;
            case "elderbark_treant", "brambleback" -> SoundEvents.CREAKING_DEATH;
            case "bastion" -> SoundEvents.IRON_GOLEM_DEATH;
            case "lantern_wraith", "aurelion" -> SoundEvents.ALLAY_DEATH;
            case "sculken_raven" -> SoundEvents.PARROT_DEATH;
            case "abyssal_warden" -> SoundEvents.WARDEN_DEATH;
            case "skeleton_lord", "dead_traveler" -> SoundEvents.SKELETON_DEATH;
            case "fenaris", "salarion" -> SoundEvents.BLAZE_DEATH;
            case "irritator", "the_entity" -> SoundEvents.ENDERMAN_DEATH;
            case "fire_dragon" -> SoundEvents.ENDER_DRAGON_DEATH;
            case "morgul", "tavraks" -> SoundEvents.RAVAGER_DEATH;
            default -> SoundEvents.WARDEN_DEATH;
        };
    }

    @Override
    protected void playStepSound(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // The empty case keeps the listed textures silent. Unlisted ids get a quiet, high-pitched
        // warden step.
        switch (look()) {
            case "bastion" -> playSound(SoundEvents.IRON_GOLEM_STEP, 0.6f, 1.0f);
            case "tavraks", "morgul", "ekhorn" -> playSound(SoundEvents.RAVAGER_STEP, 0.25f, 1.2f);
            // these make no step sounds
            case "aurelion", "salarion", "fenaris", "the_entity", "fire_dragon", "sculken_raven", "lantern_wraith" -> { }
            default -> playSound(SoundEvents.WARDEN_STEP, 0.25f, 1.4f);
        }
    }

    /**
     * Volume used for the ambient, hurt and death sounds in place of the vanilla default. The step
     * sounds above pass their own volumes.
     */
    @Override protected float getSoundVolume() { return 0.45f; }

    /** Species that count as fliers (they never accumulate fall distance). */
    static boolean FamiliarRender_flyer(String s2) {
        // Returns false for null. It matches exact ids plus any dragon_ prefix. playStepSound
        // silences a similar list that adds the_entity but leaves out the dragon_ prefix.
        return s2 != null && (s2.equals("fire_dragon") || s2.equals("sculken_raven") || s2.equals("lantern_wraith")
                || s2.equals("aurelion") || s2.equals("fenaris") || s2.equals("salarion") || s2.startsWith("dragon_"));
    }

    /** Power factor by level and stage. */
    double power() { return FamiliarDefs.power(lvl, FamiliarDefs.stage(lvl)); }

    /** Game time of the last damage taken (delays natural regen). */
    long lastHurtGT;

    /**
     * Runs vanilla ticking and the Springtrap hook first, then regen on the server and the fall
     * reset on both sides, then server-only ceremony or ability work. Regen example: max HP 40
     * heals 0.8 every 20 ticks, while max HP 10 would give 0.2, so the 0.5 floor applies.
     */
    @Override
    public void tick() {
        super.tick();
        Springtrap.entityTick(this);
        // natural regen: 2% of max HP (at least 0.5) per second once 5 s have passed without damage
        if (!level().isClientSide() && isAlive() && tickCount % 20 == 0 && getHealth() < getMaxHealth()
                && level().getGameTime() - lastHurtGT > 100) heal(Math.max(0.5f, getMaxHealth() * 0.02f));
        // fliers take no fall damage
        if (FamiliarRender_flyer(look())) this.resetFallDistance();

        // Everything below runs only on the server and stops once the familiar is dead.
        if (level() instanceof ServerLevel sl && isAlive()) {
            if (ceremonyTicks > 0) {          // ceremony: hovers in place with particles, navigation stopped
                ceremonyTicks--;
                // Gravity comes back on the tick the counter reaches zero, so the familiar drops
                // once the ceremony ends.
                setNoGravity(ceremonyTicks > 0);
                getNavigation().stop();
                // The counter is decremented first, so upward speed of 0.045 is set for the values
                // 69 down to 46, which is 24 ticks. After that the familiar holds still until the
                // end.
                setDeltaMovement(0, ceremonyTicks > 45 ? 0.045 : 0.0, 0);
                // Fires on counter values 65, 60 and so on down to 0.
                if (ceremonyTicks % 5 == 0) sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SCULK_SOUL,
                        getX(), getY() + 0.5, getZ(), 4, 0.6, 0.4, 0.6, 0.02);
                if (ceremonyTicks == 12) { // finale: flash and beacon sound
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, getX(), getY() + 0.6, getZ(),
                            40, 0.2, 0.2, 0.2, 0.25);
                    sl.playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE,
                            net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 1.4f);
                }
            } else {
                // abilities are checked every 10 ticks; cooldowns are kept in game time
                if (++abilityClock % 10 != 0) return;
                long gt = sl.getGameTime();
                // An entry older than participation_seconds × 20 ticks is removed. For example, 30
                // seconds keeps hits from the last 600 ticks.
                if (abilityClock % 200 == 0) hits.values().removeIf(t -> gt - t > 20L * FamiliarDefs.cfg.participation_seconds); // drop old hits
                FamiliarDefs.Species sp = species();
                // Springtrap handles its own abilities
                if (sp != null && Springtrap.legacyTick(this, sl, getOwner())) return;
                if (sp == null) return;
                LivingEntity owner = getOwner();
                int beh = behavior();
                // abilities unlocked by rarity and level
                for (int slotIdx = 0; slotIdx < sp.abilities.size() && slotIdx < sp.rarity && lvl >= FamiliarDefs.unlockLevel(slotIdx); slotIdx++) {
                    String id = sp.abilities.get(slotIdx);
                    FamiliarDefs.Ability ab = FamiliarDefs.ability(id);
                    if (ab == null) continue;
                    if (beh == 3 && !ab.kind.equals("support")) continue; // behaviour 3 casts only support abilities
                    Long cd = cooldownUntil.get(id);
                    if (cd != null && cd > gt) continue; // ability on cooldown
                    // The cooldown is set only when use returns true. Seconds shrink by 10% per
                    // stage, are rounded, get a floor of one second, and become ticks. For
                    // example, cooldown 12 at stage 2 gives round(12 / 1.2) = 10 s, stored as gt +
                    // 200.
                    if (use(sl, id, owner)) cooldownUntil.put(id, gt + 20L * Math.max(1, (int) Math.round(
                            ab.cooldown / (1 + 0.10 * FamiliarDefs.stage(lvl)))));
                }
            }
        }
    }

    /** Casts ability id; true if it fired (which starts its cooldown). */
    boolean use(ServerLevel sl, String id, LivingEntity owner) {
        // Target and owner are read once per call. Every case checks its own conditions and
        // returns false before any effect when they fail, so a failed cast starts no cooldown.
        LivingEntity target = getTarget();
        double pw = power();
        // Species base damage at this level. Area abilities multiply it by their own factor and by
        // power().
        double dmg = FamiliarDefs.damage(species(), lvl);
        switch (id) {
            case "echo_strike" -> {   // charges the next hit with bonus damage
                // 16 is a squared distance, so the target must be within 4 blocks. A strike that
                // is already charged is not charged again.
                if (strikeCharged || target == null || distanceToSqr(target) > 16) return false;
                strikeCharged = true;
                return true;
            }
            case "sculk_snare" -> {   // slows the current target
                if (target == null || !target.isAlive() || distanceToSqr(target) > 36) return false;
                // Amplifier 1 is Slowness II, lasting 50 × power ticks. For example, power 1.2
                // gives 60 ticks.
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, (int) (50 * pw), 1), this);
                sl.sendParticles(ParticleTypes.SCULK_CHARGE_POP, target.getX(), target.getY() + 0.3, target.getZ(),
                        12, 0.4, 0.2, 0.4, 0.01);
                FamiliarServer.fx(this, "ability", id);
                return true;
            }
            case "sonic_pulse" -> {   // AoE damage around the familiar
                var aoe = sl.getEntitiesOfClass(Mob.class, new AABB(blockPosition()).inflate(4),
                        m -> m instanceof Enemy && m.isAlive() && FamiliarServer.safeTarget(this, m));
                // With a current target, one hostile is enough. Without one, at least two are
                // needed. The target itself need not be inside the box.
                if (aoe.isEmpty() || (aoe.size() < 2 && target == null)) return false; // needs a target or at least two hostiles
                for (Mob m : aoe) {
                    // Each hostile takes 70% of base damage × power. This direct call does not go
                    // through hit(), so the participation record is written on the next line
                    // instead.
                    m.hurtServer(sl, damageSources().mobAttack(this), (float) (dmg * 0.7 * pw));
                    hits.put(m.getId(), sl.getGameTime()); // ability hits count for participation
                }
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SONIC_BOOM, getX(), getY() + 0.5, getZ(),
                        1, 0, 0, 0, 0);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.NEUTRAL, 0.5f, 1.6f);
                FamiliarServer.fx(this, "ability", id);
                return true;
            }
            case "deep_shield" -> {   // owner absorption when HP ≤ 50%
                // 400 is squared, so the owner must be within 20 blocks.
                if (owner == null || owner.getHealth() > owner.getMaxHealth() * 0.5f
                        || distanceToSqr(owner) > 400) return false;
                // Absorption for 200 ticks (10 s). The amplifier rises to 1, level II, once power
                // reaches 1.5.
                owner.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200, pw >= 1.5 ? 1 : 0), this);
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SCULK_SOUL, owner.getX(), owner.getY() + 1,
                        owner.getZ(), 10, 0.4, 0.6, 0.4, 0.02);
                FamiliarServer.fx(this, "ability", id);
                return true;
            }
            case "taunt" -> {   // pulls hostiles targeting the owner onto the familiar
                // Only checks that the owner has a last attacker on record. The box query below
                // then requires hostiles that currently target the owner.
                if (owner == null || hasNoAttacker(owner)) return false; // owner is not under attack
                var near = sl.getEntitiesOfClass(Mob.class, new AABB(owner.blockPosition()).inflate(10),
                        m -> m.getTarget() == owner && m instanceof Enemy);
                if (near.isEmpty()) return false; // no hostile targets the owner
                for (Mob m : near) m.setTarget(this);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_ROAR, SoundSource.NEUTRAL, 0.35f, 1.8f);
                FamiliarServer.fx(this, "ability", id);
                return true;
            }
            case "life_pulse" -> {   // heals the hurt owner and the familiar itself
                // The owner qualifies below 70% health and within 16 blocks (256 squared). The
                // familiar qualifies below 60% health.
                boolean healOwner = owner != null && owner.getHealth() < owner.getMaxHealth() * 0.7f
                        && distanceToSqr(owner) <= 256;
                boolean healSelf = getHealth() < getMaxHealth() * 0.6f;
                if (!healOwner && !healSelf) return false; // nobody needs healing
                // Both use the same amount; for example, power 1.5 heals 4.5. The self-heal runs
                // whenever either condition passed, even if only the owner needed healing.
                float heal = (float) (3.0 * pw);
                if (healOwner) owner.heal(heal);
                heal(heal);          // self-heal
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART, getX(), getY() + 0.8, getZ(),
                        3, 0.3, 0.2, 0.3, 0);
                FamiliarServer.fx(this, "ability", id);
                return true;
            }
            case "echolocation" -> {   // nearby hostiles get Glowing
                var aoe = sl.getEntitiesOfClass(Mob.class, new AABB(blockPosition()).inflate(14), m -> m instanceof Enemy && m.isAlive());
                // Needs hostiles in a 14-block box plus some sign of combat: a current target, or
                // an owner with a recorded attacker. Unlike the other area casts, this one does
                // not filter by safeTarget.
                if (aoe.isEmpty() || (target == null && (owner == null || owner.getLastHurtByMob() == null))) return false; // no fight going on
                // Glowing lasts 100 × power ticks, for example 150 at power 1.5.
                for (Mob m : aoe) m.addEffect(new MobEffectInstance(MobEffects.GLOWING, (int) (100 * pw), 0), this);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.NEUTRAL, 0.25f, 1.9f);
                FamiliarServer.fx(this, "ability", id);
                return true;
            }

            // ─── ancient abilities ───
            case "screamer" -> {     // teleports in front of the target and scares nearby hostiles
                // 324 is squared, so the target must be within 18 blocks.
                if (target == null || !target.isAlive() || distanceToSqr(target) > 324) return false;
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE, getX(), getY() + 1,
                        getZ(), 24, 0.3, 0.8, 0.3, 0.02);
                net.minecraft.world.phys.Vec3 look = target.getLookAngle();            // teleport in front of the target's face
                // The aim point is 1.3 blocks along the target's look direction, using only its
                // horizontal parts. The target's Y is reused for the teleport.
                double tx = target.getX() + look.x * 1.3, tz = target.getZ() + look.z * 1.3;
                net.minecraft.world.phys.AABB spot = getBoundingBox().move(tx - getX(), target.getY() - getY(), tz - getZ());
                // Teleports only if the moved bounding box hits no blocks and no liquid. Otherwise
                // the familiar stays put, but the rest of the scream still fires.
                if (sl.noCollision(this, spot) && !sl.containsAnyLiquid(spot)) teleportTo(tx, target.getY(), tz);
                lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, target.getEyePosition()); // stare into the eyes
                // foes() queries a 7-block box around the familiar's position after any teleport.
                // The target gets 1.4× damage only if it is in that list itself; every other foe
                // gets 0.6×.
                for (Mob m : foes(sl, 7)) {                                            // the target takes the heaviest hit
                    hit(sl, m, (float) (dmg * (m == target ? 1.4 : 0.6) * pw));
                    m.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0), this);
                    m.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1), this);
                    m.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 3), this); // flinch
                    // Passing the familiar-minus-mob vector makes vanilla knockback push each mob
                    // away from the familiar.
                    m.knockback(1.2, getX() - m.getX(), getZ() - m.getZ(), damageSources().mobAttack(this), 1f);
                    // scared mobs run 8 blocks away from the familiar
                    if (m instanceof PathfinderMob pm) {
                        // The flee point lies along the familiar-to-mob direction, 8 blocks past
                        // the mob. If both positions coincide, normalize yields a zero vector and
                        // the point is the mob's own position.
                        net.minecraft.world.phys.Vec3 away = m.position().subtract(position()).normalize().scale(8).add(m.position());
                        pm.getNavigation().moveTo(away.x, away.y, away.z, 1.4);
                    }
                }
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SQUID_INK, getX(), getY() + 1.6, getZ(),
                        30, 0.4, 0.6, 0.4, 0.08);
                sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(0xC0101A, 1.8f), getX(),
                        getY() + 1.8, getZ(), 26, 0.5, 0.5, 0.5, 0);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.GHAST_SCREAM, SoundSource.HOSTILE, 1f, 0.55f);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDERMAN_SCREAM, SoundSource.HOSTILE, 0.8f, 0.6f);
                FamiliarServer.fx(this, "ability", id);
                FamiliarServer.screamer(this);
                return true;
            }
            case "redstone_quake" -> {   // AoE damage, knockback and slowness
                var aoe = foes(sl, 4.5);
                // Same rule as the other area casts: one foe needs a current target, while two or
                // more fire without one.
                if (aoe.isEmpty() || (target == null && aoe.size() < 2)) return false; // nothing to smash
                for (Mob m : aoe) {
                    hit(sl, m, (float) (dmg * 0.55 * pw));
                    m.knockback(0.9, getX() - m.getX(), getZ() - m.getZ(), damageSources().mobAttack(this), 1f);
                    m.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, (int) (60 * pw), 1), this);
                }
                // Draws rings at radii of about 1, 1.9, 2.8 and 3.7, each with roughly 10 × r
                // particles.
                for (double r = 1; r <= 4.5; r += 0.9) ring(sl, new net.minecraft.core.particles.DustParticleOptions(0xFF2A1A, 1.4f), r, (int) (10 * r), 0.1);
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION, getX(), getY() + 0.2, getZ(), 1, 0, 0, 0, 0);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.NEUTRAL, 0.9f, 0.6f);
                FamiliarServer.fx(this, "ability", id);
                return true;
            }
            case "bull_charge" -> {      // charge at the target with knockback
                // The squared bounds 4 and 100 keep the target between 2 and 10 blocks away, so a
                // target already adjacent is refused.
                if (target == null || !target.isAlive() || distanceToSqr(target) > 100 || distanceToSqr(target) < 4) return false;
                net.minecraft.world.phys.Vec3 lunge = target.position().subtract(position()).normalize();
                // Sets a horizontal speed of 1.3 toward the target with a 0.25 upward hop.
                setDeltaMovement(lunge.x * 1.3, 0.25, lunge.z * 1.3);
                hurtMarked = true;                                  // sync velocity to clients
                // Damage lands at once when cast, not when the lunge makes contact.
                hit(sl, target, (float) (dmg * 1.1 * pw));
                target.knockback(1.4, getX() - target.getX(), getZ() - target.getZ(), damageSources().mobAttack(this), 1f);
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD, getX(), getY() + 0.3, getZ(), 14, 0.4, 0.1, 0.4, 0.05);
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT, target.getX(), target.getY() + 1, target.getZ(), 16, 0.3, 0.4, 0.3, 0.2);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.NEUTRAL, 0.6f, 1.4f);
                FamiliarServer.fx(this, "ability", id);
                return true;
            }
            case "divine_blade" -> {     // smites the three nearest hostiles
                var aoe = foes(sl, 7);
                if (aoe.isEmpty() || (target == null && aoe.size() < 2)) return false;
                // Sorts the list in place by squared distance to the familiar, so the loop below
                // takes the three nearest.
                aoe.sort(java.util.Comparator.comparingDouble(this::distanceToSqr));
                float healed = 0;
                for (int i = 0; i < Math.min(3, aoe.size()); i++) {   // smite 3 nearest
                    Mob m = aoe.get(i);
                    // Each strike is 0.9 × base × power and is added to healed. For example, base
                    // 10 at power 1.2 against three foes gives 10.8 each and 32.4 in total, so the
                    // owner heals 6.48.
                    float d = (float) (dmg * 0.9 * pw);
                    hit(sl, m, d);
                    healed += d;
                    for (int y = 0; y < 8; y++) {                     // column of golden dust above the target
                        double py = m.getY() + 2.6 - y * 0.32;
                        sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(0xFFD86B, 1.3f),
                                m.getX(), py, m.getZ(), 2, 0.05, 0.05, 0.05, 0);
                    }
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, m.getX(), m.getY() + 1, m.getZ(), 6, 0.3, 0.4, 0.3, 0.05);
                }
                if (owner != null && distanceToSqr(owner) < 400) owner.heal(healed * 0.2f); // owner heals 20% of the damage dealt
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.NEUTRAL, 0.35f, 1.8f);
                FamiliarServer.fx(this, "ability", id);
                return true;
            }
            case "sculk_resonance" -> {  // AoE damage, darkness and slowness
                var aoe = foes(sl, 6);
                if (aoe.isEmpty() || (target == null && aoe.size() < 2)) return false;
                for (Mob m : aoe) {
                    hit(sl, m, (float) (dmg * 0.75 * pw));
                    m.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0), this);   // blind/disorient
                    m.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, (int) (60 * pw), 2), this);
                }
                ring(sl, net.minecraft.core.particles.ParticleTypes.SCULK_SOUL, 2, 16, 0.4);
                ring(sl, net.minecraft.core.particles.ParticleTypes.SCULK_CHARGE_POP, 4, 28, 0.2);
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SONIC_BOOM, getX(), getY() + 0.8, getZ(), 1, 0, 0, 0, 0);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.NEUTRAL, 0.45f, 1.2f);
                FamiliarServer.fx(this, "ability", id);
                return true;
            }
            case "flame_nova" -> {       // AoE fire damage and burning
                var aoe = foes(sl, 5);
                if (aoe.isEmpty() || (target == null && aoe.size() < 2)) return false;
                for (Mob m : aoe) {
                    hit(sl, m, (float) (dmg * 0.6 * pw));
                    // Burn time is 4 × power seconds, for example 6 s at power 1.5.
                    m.igniteForSeconds((float) (4 * pw));
                }
                // Flame rings at radii 0.8, 1.8, 2.8, 3.8 and 4.8, each with about 9 × r
                // particles.
                for (double r = 0.8; r <= 5; r += 1) ring(sl, net.minecraft.core.particles.ParticleTypes.FLAME, r, (int) (9 * r), 0.2);
                ring(sl, net.minecraft.core.particles.ParticleTypes.LAVA, 1.5, 8, 0.5);
                // fire resistance for a nearby owner
                if (owner != null && distanceToSqr(owner) < 400) owner.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 200, 0), this);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.NEUTRAL, 0.8f, 0.7f);
                FamiliarServer.fx(this, "ability", id);
                return true;
            }
            case "phoenix_feather" -> {  // emergency heal for the owner at or below 30% HP
                // 400 is squared, so the owner must be within 20 blocks.
                if (owner == null || owner.getHealth() > owner.getMaxHealth() * 0.3f
                        || distanceToSqr(owner) > 400) return false;
                // Heals 8 × power, for example 12 at power 1.5. It also grants Regeneration II for
                // 6 s and Fire Resistance for 15 s.
                owner.heal((float) (8 * pw));
                owner.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 120, 1), this);
                owner.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 300, 0), this);
                for (int i = 0; i < 3; i++) {
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME, owner.getX(), owner.getY() + 0.2 + i * 0.6,
                            owner.getZ(), 18, 0.5, 0.2, 0.5, 0.03);
                }
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING, owner.getX(), owner.getY() + 1, owner.getZ(), 30, 0.5, 0.8, 0.5, 0.25);
                sl.playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.TOTEM_USE, SoundSource.NEUTRAL, 0.5f, 1.4f);
                FamiliarServer.fx(this, "ability", id);
                return true;
            }
            case "abyss_roar" -> {       // AoE wither + weakness + knockback
                var aoe = foes(sl, 6.5);
                if (aoe.isEmpty() || (target == null && aoe.size() < 2)) return false;
                for (Mob m : aoe) {
                    hit(sl, m, (float) (dmg * 0.8 * pw));
                    m.addEffect(new MobEffectInstance(MobEffects.WITHER, (int) (60 * pw), 0), this);
                    m.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 0), this);
                    m.knockback(0.8, getX() - m.getX(), getZ() - m.getZ(), damageSources().mobAttack(this), 1f);
                }
                ring(sl, net.minecraft.core.particles.ParticleTypes.REVERSE_PORTAL, 2.5, 24, 0.6);
                ring(sl, new net.minecraft.core.particles.DustParticleOptions(0x9B4DFF, 1.6f), 5, 36, 0.3);
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SQUID_INK, getX(), getY() + 1.2, getZ(), 20, 0.6, 0.4, 0.6, 0.05);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.NEUTRAL, 0.5f, 1.3f);
                FamiliarServer.fx(this, "ability", id);
                return true;
            }
            case "bramble_burst" -> {    // thorn AoE with slowness and burning
                var aoe = foes(sl, 5);
                if (aoe.isEmpty() || (target == null && aoe.size() < 2)) return false;
                for (Mob m : aoe) {
                    hit(sl, m, (float) (dmg * 0.7 * pw));
                    m.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, (int) (70 * pw), 2), this);
                    m.igniteForSeconds((float) (3 * pw));                    // burning thorns
                    sl.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                                    net.minecraft.core.particles.ParticleTypes.BLOCK, net.minecraft.world.level.block.Blocks.ROOTED_DIRT.defaultBlockState()),
                            m.getX(), m.getY() + 0.2, m.getZ(), 14, 0.3, 0.1, 0.3, 0.1);
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME, m.getX(), m.getY() + 0.4, m.getZ(), 8, 0.3, 0.5, 0.3, 0.02);
                }
                // Five dust rings at radii 1 through 5, each with about 9 × r particles.
                for (double r = 1; r <= 5; r += 1) ring(sl, new net.minecraft.core.particles.DustParticleOptions(0x4FA83A, 1.3f), r, (int) (9 * r), 0.15);
                ring(sl, net.minecraft.core.particles.ParticleTypes.FLAME, 2.5, 18, 0.3);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.CREAKING_ATTACK, SoundSource.NEUTRAL, 0.9f, 0.7f);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.NEUTRAL, 1f, 0.6f);
                FamiliarServer.fx(this, "ability", id);
                return true;
            }
        }
        // Any id not matched above ends here and returns false, so it never starts a cooldown.
        return switch (id) {
            default -> false;
        };
    }

    /** Live hostiles within radius r that may be targeted. */
    private java.util.List<Mob> foes(ServerLevel sl, double r) {
        // The familiar's block is inflated by r on every axis, so the area is a cube rather than a
        // sphere, and its corners reach farther than r.
        return sl.getEntitiesOfClass(Mob.class, new AABB(blockPosition()).inflate(r),
                m -> m instanceof Enemy && m.isAlive() && FamiliarServer.safeTarget(this, m));
    }

    /** Flat particle ring radius r. */
    private void ring(ServerLevel sl, net.minecraft.core.particles.ParticleOptions p, double r, int n, double y) {
        // Places n points at even angles 2π·i/n, at height y above the familiar. An n of zero
        // draws nothing.
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            sl.sendParticles(p, getX() + Math.cos(a) * r, getY() + y, getZ() + Math.sin(a) * r, 1, 0, 0.02, 0, 0);
        }
    }

    /**
     * Shared by the ancient abilities. It deals mob-attack damage from this familiar and records
     * the hit time without checking whether the target's hurt handling accepted the damage.
     */
    private void hit(ServerLevel sl, LivingEntity m, float dmg) {
        m.hurtServer(sl, damageSources().mobAttack(this), dmg);
        hits.put(m.getId(), sl.getGameTime()); // ability hits count for participation
    }

    /** True if nothing has hurt the owner recently. */
    private static boolean hasNoAttacker(LivingEntity o) { return o.getLastHurtByMob() == null; }

    /**
     * Reapplies every species attribute for the current lvl while keeping the current health
     * fraction. It returns with nothing changed when the species is unknown.
     */
    void applyStats() {
        FamiliarDefs.Species sp = species();
        if (sp == null) return;
        // The fraction is read before MAX_HEALTH changes. A max health of zero counts as full
        // health.
        double frac = getMaxHealth() > 0 ? getHealth() / getMaxHealth() : 1.0;
        double hp = FamiliarDefs.maxHealth(sp, lvl);
        set(Attributes.MAX_HEALTH, hp);
        set(Attributes.ATTACK_DAMAGE, FamiliarDefs.damage(sp, lvl));
        set(Attributes.MOVEMENT_SPEED, sp.speed);
        set(Attributes.FOLLOW_RANGE, 20);
        set(Attributes.SCALE, FamiliarDefs.scale(sp, lvl));  // size by species and level
        set(Attributes.STEP_HEIGHT, 1.0);        // steps up full blocks
        set(Attributes.SAFE_FALL_DISTANCE, 64);  // long falls are safe
        set(Attributes.KNOCKBACK_RESISTANCE, 0.3);
        // The fraction is clamped to 0.05–1 and the result to at least 1 HP. For example, 30/40
        // (0.75) with a new max of 60 gives 45, while 1/100 with a new max of 20 gives max(1, 20 ×
        // 0.05) = 1.
        setHealth((float) Math.max(1, hp * Math.max(0.05f, Math.min(1f, (float) frac)))); // keep the health fraction (at least 5%)
    }

    /**
     * Attributes the entity does not have are skipped without error.
     */
    private void set(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> a, double v) {
        var inst = getAttribute(a);
        if (inst != null) inst.setBaseValue(v);
    }

    // static checks for familiars, their owners and tamed pets
    static boolean isFamiliar(Entity e) { return e instanceof FamiliarEntity; }
    /**
     * Compares the player's UUID with ownerId, so a familiar with no owner id never matches.
     */
    static boolean ownedBy(Entity e, ServerPlayer p) { return e instanceof FamiliarEntity fe && p.getUUID().equals(fe.ownerId); }
    private static boolean pet(Entity e) { return e instanceof TamableAnimal t && t.getOwnerReference() != null; }

}
