// Stand-in for Minecraft's net.minecraft.world.entity.Entity (host stub, not the real class).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Plain entity: id, UUID, position, rotation, motion, tags, name, passengers and a removed flag.
 * The stand-in has no gravity: moves stop at solid blocks sideways, and a downward move lands
 * the entity where it stands.
 */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    @FunctionalInterface
    public interface MoveFunction { void accept(Entity entity, double x, double y, double z); }

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private double x, y, z;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround = true; // no gravity here: an entity stands where it is placed until it moves up
    public boolean horizontalCollision;
    public boolean hurtMarked;
    public boolean noPhysics;
    public boolean blocksBuilding;
    public int tickCount;
    public int invulnerableTime;
    public double fallDistance;
    private int remainingFireTicks;

    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private boolean noGravity, silent, invulnerable, invisible, glowingTag, shiftKeyDown;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;

    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected void readAdditionalSaveData(ValueInput input) {}
    protected void addAdditionalSaveData(ValueOutput output) {}

    // identity
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public String getScoreboardName() { return getStringUUID(); }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public SynchedEntityData getEntityData() { return entityData; }
    public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return level.damageSources(); }

    // names
    public Component getTypeName() { return Component.literal(type.toShortString()); }
    public Component getName() { return customName != null ? customName : getTypeName(); }
    public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { this.customName = name; }
    /**
     * The flag is ignored here, while the game stores whether the custom name shows.
     */
    public void setCustomNameVisible(boolean v) {}

    // tags
    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    // position and rotation
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 position() { return new Vec3(x, y, z); }
    /** Position interpolated between the last tick and this one. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    /**
     * This ignores partialTick and gives the current eye position, while the game interpolates
     * from the previous tick.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }
    public float getEyeHeight() { return getBbHeight() * 0.85f; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(Vec3 p) { setPos(p.x, p.y, p.z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float r) {}
    public void setYBodyRot(float r) {}
    public float getVisualRotationYInDegrees() { return yRot; }
    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.xo = x; this.yo = y; this.zo = z;
        this.yRot = yRot; this.xRot = xRot;
        this.yRotO = yRot; this.xRotO = xRot;
    }
    public void snapTo(double x, double y, double z) { snapTo(x, y, z, yRot, xRot); }
    public void snapTo(Vec3 p) { snapTo(p.x, p.y, p.z); }
    public void teleportTo(double x, double y, double z) { snapTo(x, y, z); }

    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        setXRot((float) -Math.toDegrees(Math.atan2(dy, h)));
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90f);
        setYHeadRot(getYRot());
    }

    public double distanceTo(Entity e) { return Math.sqrt(distanceToSqr(e)); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }
    public double distanceToSqr(Vec3 p) { return distanceToSqr(p.x, p.y, p.z); }
    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    // size
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public float getBbWidth() { return getDimensions(pose).width(); }
    public float getBbHeight() { return getDimensions(pose).height(); }
    public AABB getBoundingBox() { return getDimensions(pose).makeBoundingBox(position()); }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }

    // motion
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { setDeltaMovement(new Vec3(dx, dy, dz)); }
    public void push(double dx, double dy, double dz) { setDeltaMovement(deltaMovement.add(dx, dy, dz)); }
    public void push(Vec3 v) { push(v.x, v.y, v.z); }
    public boolean isPushable() { return false; }
    public boolean isPickable() { return false; }
    public boolean canBeCollidedWith(Entity other) { return false; }
    public float maxUpStep() { return 0.6f; }
    public boolean onGround() { return onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public void resetFallDistance() { fallDistance = 0; }
    /**
     * Always false here, while the game reports water contact, and its isInWaterOrRain also counts
     * rain and bubble columns.
     */
    public boolean isInWater() { return false; }
    public boolean isInWaterOrRain() { return isInWater(); }
    /**
     * Always false here, while the game tests for suffocating blocks at eye level.
     */
    public boolean isInWall() { return false; }
    public boolean isLocalInstanceAuthoritative() { return !level.isClientSide(); }

    /**
     * Applies a move. Horizontally the entity stops at solid blocks (stepping up to maxUpStep());
     * a downward move lands it where it stands (the stand-in has no gravity or terrain below).
     */
    public void move(MoverType type, Vec3 delta) {
        horizontalCollision = false;
        double dx = delta.x, dz = delta.z, dy = delta.y;
        if (!noPhysics && (dx != 0 || dz != 0)) {
            AABB moved = getBoundingBox().move(dx, 0, dz);
            if (!level.noCollision(this, moved)) {
                if (level.noCollision(this, moved.move(0, maxUpStep(), 0))) y += maxUpStep();
                else { dx = 0; dz = 0; horizontalCollision = true; }
            }
        }
        if (dy < 0 && !noPhysics) {
            dy = 0;
            onGround = true;
            fallDistance = 0;
        } else if (dy > 0) {
            onGround = false;
        }
        setPos(x + dx, y + dy, z + dz);
    }

    // sounds
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent) level.playSound(null, x, y, z, sound, getSoundSource(), volume, pitch);
    }

    // teams
    public PlayerTeam getTeam() {
        Scoreboard board = level == null ? null : level.getScoreboard();
        return board == null ? null : board.getPlayersTeam(getScoreboardName());
    }
    public boolean isAlliedTo(Entity other) {
        PlayerTeam team = getTeam();
        return team != null && team == other.getTeam();
    }

    // flags
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isInvisible() { return invisible; }
    public boolean isCurrentlyGlowing() { return glowingTag; }
    public void setGlowingTag(boolean glowing) { this.glowingTag = glowing; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isSpectator() { return false; }
    public boolean isAlive() { return !isRemoved(); }
    public boolean shouldBeSaved() { return true; }
    public boolean canUsePortal(boolean allowPassengers) { return true; }

    // fire
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20)); }

    // removal
    public boolean isRemoved() { return removalReason != null; }
    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        ejectPassengers();
        stopRiding();
    }
    public void discard() { remove(RemovalReason.DISCARDED); }

    // damage and interaction
    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) { return InteractionResult.PASS; }

    // riding
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.getFirst(); }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }
    public Entity getVehicle() { return vehicle; }
    public LivingEntity getControllingPassenger() { return null; }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    public boolean startRiding(Entity target) {
        if (target == this || target.isRemoved() || !target.canAddPassenger(this)) return false;
        stopRiding();
        vehicle = target;
        target.passengers.add(this);
        target.positionRider(this);
        return true;
    }
    public void stopRiding() {
        if (vehicle == null) return;
        Entity v = vehicle;
        vehicle = null;
        v.passengers.remove(this);
        if (this instanceof LivingEntity l) setPos(v.getDismountLocationForPassenger(l));
    }
    public void ejectPassengers() {
        for (Entity p : List.copyOf(passengers)) p.stopRiding();
    }
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return position(); }
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0, dimensions.height(), 0);
    }
    public void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }
    protected void positionRider(Entity passenger, MoveFunction move) {
        Vec3 at = position().add(getPassengerAttachmentPoint(passenger, type.getDimensions(), 1f));
        move.accept(passenger, at.x, at.y, at.z);
    }

    /** One game tick: remember the old position, count the tick, burn down fire, carry and tick passengers. */
    public void tick() {
        xOld = xo; yOld = yo; zOld = zo;
        xo = x; yo = y; zo = z;
        yRotO = yRot; xRotO = xRot;
        tickCount++;
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (invulnerableTime > 0) invulnerableTime--;
        for (Entity p : List.copyOf(passengers)) {
            positionRider(p);
            p.tick();
        }
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "[" + getName().getString() + " #" + id + " @ " + String.format("%.1f, %.1f, %.1f", x, y, z) + "]";
    }
}
