// Stand-in for Minecraft's net.minecraft.world.entity.Mob (host stub, not the real class).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** A mob with goals, a target, straight-line navigation and the no-AI flag. */
public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected final PathNavigation navigation;
    private LivingEntity target;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    protected void registerGoals() {}

    public PathNavigation getNavigation() { return navigation; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public void setPersistenceRequired() {}
    public boolean removeWhenFarAway(double distanceSqr) { return true; }
    /**
     * Never despawns here, and setPersistenceRequired does nothing. Minecraft's checkDespawn
     * removes far or idle mobs unless persistence is required.
     */
    public void checkDespawn() {}
    public boolean canBeLeashed() { return true; }

    /** Called once when a mob is spawned into the world; the stand-in does nothing but hand the data back. */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData data) {
        return data;
    }

    /** Right-click on the mob; mobs take no interaction unless they say otherwise. */
    public InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    @Override public InteractionResult interact(Player player, InteractionHand hand, net.minecraft.world.phys.Vec3 location) {
        return mobInteract(player, hand);
    }

    /** A melee hit for meleeDamage(), dealt as a mob attack. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // No knockback or enchantment effects here, but Minecraft's doHurtTarget also knocks the
        // target back by the attack-knockback attribute.
        boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), meleeDamage());
        if (hurt) setLastHurtMob(target);
        return hurt;
    }

    protected int getBaseExperienceReward(ServerLevel level) { return 0; }

    // sounds
    protected SoundEvent getAmbientSound() { return null; }
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }
    protected float getSoundVolume() { return 1f; }
    protected void playStepSound(BlockPos pos, BlockState state) {}

    /** With AI on, a server tick runs the target and goal selectors, then the navigation. */
    @Override
    public void tick() {
        super.tick();
        if (noAi || isDeadOrDying() || level().isClientSide()) return;
        if (target != null && (!target.isAlive() || target.isRemoved())) target = null;
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
    }
}
