/*
 * A rideable car entity whose model choice and steering input are synced to clients through entity
 * data. Each tick the instance that owns movement runs drive to turn rider input into speed, yaw
 * and motion, while other instances zero speed and rotation. Clients then run visuals for wheel
 * spin, steering angle, smoothed body height and door timing. The server runs serverChecks to
 * publish the steer input and damage entities in the car's path. Seating, dismount points, effects
 * and rendering all read the per-model Spec picked by the MODEL string.
 */
package ru.calrarel.sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Машина с моделями из CarModels: до двух пассажиров, дверь открывается при
 * посадке, колёса вращаются по скорости и рулят по нажатиям A/D, дым из труб,
 * ускорение/торможение, таран мобов.
 */
public final class CarEntity extends VehicleEntity {
    static final Identifier ID = Identifier.fromNamespaceAndPath("calrarel_sync", "mustang");
    /**
     * Set by register and null until then.
     */
    static EntityType<CarEntity> TYPE;

    /**
     * Holds only ids known to CarModels, because setModel normalises through CarModels.get.
     */
    static final EntityDataAccessor<String> MODEL =
            SynchedEntityData.defineId(CarEntity.class, EntityDataSerializers.STRING);
    /**
     * Server-published steer input of -1, 0 or 1, used by clients that lack the rider's own input.
     */
    static final EntityDataAccessor<Float> STEER =
            SynchedEntityData.defineId(CarEntity.class, EntityDataSerializers.FLOAT);

    // интерполяция позиции
    private final InterpolationHandler interpolation = new InterpolationHandler(this, 3);

    // состояние физики и визуала
    double speed;            // блоков/тик, >0 вперёд
    float wheelSpin;         // угол вращения колёс
    /**
     * Fields ending in O keep the previous tick's value so the renderer can interpolate by partial
     * tick.
     */
    float wheelSpinO;
    float steer;             // градусы
    float steerO;
    /**
     * Counts down from 26 after a passenger boards; the renderer turns it into a door angle.
     */
    int doorTicks;
    /**
     * Yaw change made this tick, also added to riders so they turn with the car.
     */
    float deltaRotation;

    // сглаженный Y кузова для рендера
    double visY = Double.NaN;
    /**
     * NaN in visY means smoothing hasn't started; visuals, positionRider and the renderer then use
     * the real Y.
     */
    double visYO;
    /**
     * Passenger count from the previous client tick, used to detect boarding and leaving.
     */
    private int lastPassengers;
    /**
     * Server position one tick earlier; null until the first server check.
     */
    private Vec3 lastServerPos;
    /**
     * Entity UUID to the millisecond time of its last ram hit, giving each victim a one-second
     * cooldown; cleared entirely once it exceeds 64 entries.
     */
    private final Map<UUID, Long> rammed = new HashMap<>();

    public CarEntity(EntityType<? extends CarEntity> type, Level level) {
        super(type, level);
        this.blocksBuilding = true;
    }

    /**
     * Must run once during initialisation before TYPE is used; the box is 2.3 wide and 1.35 tall,
     * and update interval 1 sends position every tick.
     */
    static void register() {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, ID);
        TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE, ID,
                EntityType.Builder.of(CarEntity::new, MobCategory.MISC)
                        .sized(2.3f, 1.35f).clientTrackingRange(10)
                        .updateInterval(1).build(key));
    }

    public InterpolationHandler getInterpolation() { return interpolation; }

    @Override
    protected Item getDropItem() { return Items.AIR; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MODEL, "mustang");
        builder.define(STEER, 0.0f);
    }

    /**
     * A missing or unknown saved model falls back to mustang via setModel.
     */
    @Override protected void readAdditionalSaveData(ValueInput input) {
        setModel(input.getStringOr("model", "mustang"));
    }
    @Override protected void addAdditionalSaveData(ValueOutput output) {
        output.putString("model", model());
    }

    String model() { return this.entityData.get(MODEL); }

    @Override
    public Component getTypeName() {
        return Component.literal(spec().name());
    }
    void setModel(String m) { this.entityData.set(MODEL, CarModels.get(m).id()); }
    CarModels.Spec spec() { return CarModels.get(model()); }

    // ФИЗИКА
    static final double MAX_FWD = 1.05;
    /**
     * Speeds are in blocks per tick: ACCEL and BRAKE act per tick with input, COAST is taken off
     * without input, and DRAG multiplies every tick.
     */
    static final double MAX_REV = 0.32;
    static final double ACCEL = 0.028;
    static final double BRAKE = 0.07;
    static final double DRAG = 0.985;
    static final double COAST = 0.012;

    @Override public boolean isPickable() { return !this.isRemoved(); }
    @Override public boolean canBeCollidedWith(Entity with) { return true; }
    @Override public boolean isPushable() { return false; }
    /**
     * Lets the car drive up full one-block steps.
     */
    @Override public float maxUpStep() { return 1.05f; }

    /**
     * Two riders at most; the first is the driver when it is a player.
     */
    protected boolean canAddPassenger(Entity e) { return this.getPassengers().size() < 2; }
    @Override public LivingEntity getControllingPassenger() {
        return this.getFirstPassenger() instanceof Player p ? p : null;
    }

    /**
     * Index 0 sits on the spec's seatSide and the second rider on the mirrored side; a rider not
     * in the list gives -1, clamped to 0. The offset is then rotated by the car's yaw.
     */
    protected Vec3 getPassengerAttachmentPoint(Entity pass, EntityDimensions def, float a) {
        int idx = Math.max(0, this.getPassengers().indexOf(pass));
        CarModels.Spec s = spec();
        double side = idx == 0 ? s.seatSide() : -s.seatSide();
        return new Vec3(side, s.seatY(), s.seatZ())
                .yRot(-this.getYRot() * (float) (Math.PI / 180.0));
    }

    /**
     * Сдвигает пассажиров на сглаженный визуальный Y клиента и поворачивает
     * их вместе с кузовом.
     */
    @Override
    protected void positionRider(Entity pass, Entity.MoveFunction move) {
        // On the client, riders are shifted by the gap between smoothed and real Y so they follow
        // the rendered body; on the server or before smoothing starts, no shift is applied.
        double off = (level().isClientSide() && !Double.isNaN(visY)) ? (visY - getY()) : 0.0;
        super.positionRider(pass, (r, x, y, z) -> move.accept(r, x, y + off, z));
        // Adding deltaRotation turns body and head with the car, keeping the rider's relative
        // facing.
        if (deltaRotation != 0.0f) {
            pass.setYRot(pass.getYRot() + deltaRotation);
            if (pass instanceof LivingEntity l)
                l.setYHeadRot(l.getYHeadRot() + deltaRotation);
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 loc) {
        // Sneak-use and clicks from a current passenger fall through.
        if (player.isSecondaryUseActive()) return InteractionResult.PASS;
        if (this.getPassengers().contains(player)) return InteractionResult.PASS;
        // Only the server seats the player; the client always answers SUCCESS without seating.
        if (!this.level().isClientSide()) {
            if (!canAddPassenger(player)) return InteractionResult.PASS;
            return player.startRiding(this) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * All other damage is ignored, so only a creative, sneaking player passing AdminServer.canUse
     * removes the car; a non-ServerPlayer is passed as null.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource src, float amount) {
        // в креативе Shift+удар админом — убрать машину мгновенно
        if (src.getEntity() instanceof Player p && p.isCreative()
                && p.isShiftKeyDown() && AdminServer.canUse(level.getServer(),
                p instanceof ServerPlayer sp ? sp : null)) {
            this.ejectPassengers();
            this.discard();
            return true;
        }
        return false;
    }

    // TICK (обе стороны): физика на авторитетном экземпляре + визуал/звук везде

    @Override
    public void tick() {
        super.tick();
        interpolation.interpolate();

        // Only the owning instance simulates; the others clear speed and deltaRotation so riders
        // aren't turned by stale values.
        if (this.isLocalInstanceAuthoritative()) {
            drive();
        } else {
            speed = 0;
            deltaRotation = 0.0f;
        }

        if (level().isClientSide()) visuals();
        else serverChecks();
    }

    private void drive() {
        LivingEntity rider = getControllingPassenger();
        float fz = rider == null ? 0 : rider.zza;
        float fx = rider == null ? 0 : rider.xxa;

        // Throttle while rolling backwards brakes first; otherwise the gain shrinks with speed,
        // e.g. at 0.525 it adds 0.028*(1.15-0.5) = 0.0182, and stays positive up to 1.15 times top
        // speed, so the clamp below sets the limit.
        if (fz > 0.01f) {
            if (speed < -0.02) speed += BRAKE;
            else speed += ACCEL * (1.15 - speed / MAX_FWD);
        } else if (fz < -0.01f) {
            // Reverse input first brakes a forward-moving car, then accelerates backwards at 60
            // percent of ACCEL.
            if (speed > 0.02) speed -= BRAKE;
            else speed -= ACCEL * 0.6;
        } else {
            // With no input, speed drops by COAST toward zero and snaps to zero once within COAST,
            // so it never flips sign.
            speed = Math.abs(speed) < COAST ? 0 : speed - Math.signum(speed) * COAST;
        }
        if (this.isInWater()) speed *= 0.86;
        if (!onGround()) speed *= 0.995;
        // Water and air losses apply before DRAG; the clamp limits reverse to 0.32 and forward to
        // 1.05.
        speed = Mth.clamp(speed * DRAG, -MAX_REV, MAX_FWD);

        // руление: на малых скоростях реагирует сильно, на больших — туго
        if (Math.abs(speed) > 0.01 && Math.abs(fx) > 0.01f) {
            // Turn rate in degrees per tick rises linearly up to speed 0.25, then falls by up to
            // 35 percent at top speed; e.g. at 0.525 it is 3.6*1*(1-0.175) = 2.97.
            float turn = (float) (3.6 * Math.min(1.0, Math.abs(speed) / 0.25) *
                    (1.0 - 0.35 * Math.abs(speed) / MAX_FWD));
            // The sign of speed reverses steering when backing up; positive xxa lowers yaw.
            float delta = -fx * turn * (float) Math.signum(speed);
            this.setYRot(getYRot() + delta);
            deltaRotation = delta;
        } else {
            deltaRotation = 0;
        }

        double rr = this.getYRot() * (float) (Math.PI / 180.0);
        // Driving direction; at yaw 0 it points toward +Z.
        Vec3 fwd = new Vec3(-Math.sin(rr), 0, Math.cos(rr));

        // On the ground a small downward push keeps the car grounded; in the air gravity adds 0.08
        // per tick, capped at 2.5 falling.
        double vy = onGround() ? -0.04 : Math.max(-2.5, this.getDeltaMovement().y - 0.08);
        // In water vertical speed is raised by 0.06 and capped at 0.04, so the car rises slowly.
        if (this.isInWater()) vy = Math.min(vy + 0.06, 0.04);
        this.setDeltaMovement(fwd.x * speed, vy, fwd.z * speed);
        this.move(MoverType.SELF, this.getDeltaMovement());
        // A wall hit keeps only 35 percent of speed.
        if (this.horizontalCollision) speed *= 0.35;
        // Downward velocity is cleared once grounded so it cannot build up.
        if (onGround() && getDeltaMovement().y < 0)
            setDeltaMovement(getDeltaMovement().multiply(1, 0, 1));
    }

    private void visuals() {
        // Speed is measured from the actual position change because the speed field is zero on
        // non-owning instances; projecting onto the forward vector gives its sign.
        Vec3 delta = this.position().subtract(this.xo, this.yo, this.zo);
        double rr = this.getYRot() * (float) (Math.PI / 180.0);
        double signedSpeed = delta.x * -Math.sin(rr) + delta.z * Math.cos(rr);

        CarModels.Spec sp = spec();
        wheelSpinO = wheelSpin;
        // Spin in radians is distance over wheel radius in blocks; e.g. for mustang the radius is
        // 7/16*0.72 = 0.315.
        wheelSpin += signedSpeed / (sp.wheelRadiusPx() / 16f * sp.scale());

        steerO = steer;
        LivingEntity rider = getControllingPassenger();
        // The driving client uses its own input for instant response, and everyone else uses the
        // synced STEER; the target maps to 30 degrees and is approached by 30 percent per tick.
        float target = rider == null ? this.entityData.get(STEER)
                : (this.isLocalInstanceAuthoritative() ? Mth.clamp(rider.xxa, -1, 1)
                : this.entityData.get(STEER));
        steer += (target * 30f - steer) * 0.3f;

        // визуальный Y плавно догоняет реальный; при большом скачке — сразу
        visYO = Double.isNaN(visY) ? getY() : visY;
        // Jumps over 2.5 blocks, such as teleports, snap at once; smaller changes close 38 percent
        // of the gap each tick.
        if (Double.isNaN(visY) || Math.abs(getY() - visY) > 2.5) visY = getY();
        else visY += (getY() - visY) * 0.38;

        int n = getPassengers().size();
        // Boarding restarts the door timer; both boarding and leaving notify the hook.
        if (n != lastPassengers) {
            if (n > lastPassengers) doorTicks = 26;
            lastPassengers = n;
            CarClientHook.onSeats(this, n);
        }
        if (doorTicks > 0) doorTicks--;

        CarClientHook.tick(this, signedSpeed);
    }

    /** Серверная часть: синхронизация руля и таран мобов. */
    private void serverChecks() {
        LivingEntity rider = getControllingPassenger();
        // руль по последнему вводу клиента
        float target = 0;
        if (rider instanceof ServerPlayer sp) {
            Input input = sp.getLastClientInput();
            // Both or neither key gives 0, left alone 1, right alone -1; STEER is written only on
            // change.
            target = input.left() == input.right() ? 0 : (input.left() ? 1 : -1);
        }
        if (this.entityData.get(STEER) != target) this.entityData.set(STEER, target);

        Vec3 now = this.position();
        // Ramming needs a driver and a previous position; the horizontal distance moved since the
        // last server tick serves as speed.
        if (lastServerPos != null && getControllingPassenger() != null) {
            Vec3 move = now.subtract(lastServerPos);
            double dist = move.horizontalDistance();
            // Above 0.45 blocks per tick, the box is grown by 0.3 and shifted two ticks ahead
            // along the movement, so entities just in front are hit.
            if (dist > 0.45) {
                AABB box = this.getBoundingBox().inflate(0.3)
                        .move(move.x * 2, 0, move.z * 2);
                List<LivingEntity> hits = this.level().getEntitiesOfClass(LivingEntity.class, box,
                        e -> e.isAlive() && !this.hasPassenger(e) && e.getVehicle() != this);
                long t = System.currentTimeMillis();
                for (LivingEntity e : hits) {
                    Long last = rammed.get(e.getUUID());
                    // An entity hit within the last 1000 ms is skipped.
                    if (last != null && t - last < 1000) continue;
                    rammed.put(e.getUUID(), t);
                    ServerLevel sl = (ServerLevel) this.level();
                    // Damage grows with distance, e.g. 0.6 blocks per tick gives 4+4.8 = 8.8, and
                    // is credited to the driver when that is a player.
                    e.hurtServer(sl, getControllingPassenger() instanceof Player pl
                            ? sl.damageSources().playerAttack(pl)
                            : sl.damageSources().generic(), (float) (4 + dist * 8));
                    // Knockback follows the movement direction with strength 0.8 plus distance and
                    // lifts by 0.45; hurtMarked makes the server send the new velocity to the
                    // client.
                    Vec3 kick = move.normalize().scale(0.8 + dist)
                            .add(0, 0.45, 0);
                    e.push(kick.x, kick.y, kick.z);
                    e.hurtMarked = true;
                }
                if (rammed.size() > 64) rammed.clear();
            }
        }
        lastServerPos = now;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        double rr = this.getYRot() * (float) (Math.PI / 180.0);
        // The first passenger, or one not in the list, exits 1.7 blocks to one side and the second
        // to the other, lifted by 0.2.
        double side = getPassengers().indexOf(passenger) <= 0 ? 1.7 : -1.7;
        return this.position().add(new Vec3(side, 0, 0).yRot((float) -rr)).add(0, 0.2, 0);
    }
}
