/*
 * Runs a server-side ability kit for one configured owner player. The owner is bound first by name
 * and then by UUID. Cast requests arrive from the client as small JSON payloads; they are checked
 * against cooldowns and run one of four abilities or a form toggle, and a JSON state snapshot goes
 * back to the owner. Config and cooldown state are JSON files in the loader config directory: they
 * are loaded by init and rewritten when they change. A per-tick handler drives delayed jobs,
 * ambient effects, enemy sensing, the ghost and guardian wardens, spreading marks and periodic
 * sync, all through static fields shared by every hook. registerPayloads has to run before Cast or
 * State packets are used, and init before any tick or hook fires.
 */
package ru.calrarel.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class NiksServer {

    /**
     * Keys the client may send in the "a" field: cast ignores any other string, and sync reports a
     * remaining cooldown for each of these keys.
     */
    static final String[] ABILITIES = {"z", "x", "c", "v", "g"};
    /**
     * target() excludes any entity whose custom name equals this string, even when its UUID is no
     * longer tracked as the ghost.
     */
    static final String GHOST_NAME = "Хранитель CALRAREL";
    /**
     * isGuardian treats entities with this tag as guardians, and every entity carrying it is
     * killed when the server starts.
     */
    static final String GUARD_TAG = "niks_guardian";
    /**
     * Every entity with this tag is killed when the server starts.
     */
    static final String FX_TAG = "niks_fx";

    private static final int TEAL = 0x5EF0DC;
    private static final int DEEP = 0x1FC8BE;

    /**
     * Both modifier ids are removed by clearAttrs, on owner disconnect and when the awakening
     * ends.
     */
    private static final Identifier ULT_MOD = Identifier.fromNamespaceAndPath("calrarel_sync", "niks_awakening");
    private static final Identifier ULT_ABS = Identifier.fromNamespaceAndPath("calrarel_sync", "niks_awakening_shield");

    /**
     * loadConfig replaces the whole object, and isOwner writes owner_uuid into it when it binds a
     * player.
     */
    static NiksConfig cfg = new NiksConfig();
    /**
     * Set by init; every load and save routine resolves its file through these paths.
     */
    private static Path cfgFile, stateFile;

    /**
     * Maps an ability key to the epoch millisecond at which it is usable again; a missing key
     * means ready. Persisted by saveState under "ready".
     */
    private static final Map<String, Long> READY = new HashMap<>();
    /**
     * Epoch millisecond before which a fatal blow is not refused again; persisted under "refusal".
     */
    private static long refusalReady;
    /**
     * Epoch millisecond at which the awakening ends; 0 means no awakening is pending cleanup.
     */
    private static long ultUntil;
    /**
     * Epoch millisecond until which ALLOW_DAMAGE cancels all damage to the owner after a refused
     * death.
     */
    private static long refusalUntil;
    /**
     * Epoch millisecond after which the guardian warden is sent back down and its UUID cleared.
     */
    private static long guardianUntil;
    /**
     * UUIDs of the guardian and ghost wardens, null when there is none; they are not persisted,
     * which is why tagged leftovers are killed at start.
     */
    private static UUID guardian, ghost;

    /**
     * Warden UUID mapped to the epoch millisecond until which it counts as provoked; entries are
     * not removed here, they expire by comparison in isProvoked.
     */
    private static final Map<UUID, Long> PROVOKED = new HashMap<>();
    /**
     * Entity UUID mapped to {ticks remaining, tier}. tickMarks counts the ticks down and onDeath
     * spreads tier 0 marks.
     */
    private static final Map<UUID, int[]> MARKS = new HashMap<>();
    /**
     * Each job is {due tick as a boxed Long, Runnable}, run and removed by tick() once the counter
     * reaches the due tick.
     */
    private static final List<Object[]> LATER = new ArrayList<>();
    /**
     * Server tick counter, incremented once per END_SERVER_TICK. It drives every periodic interval
     * and the LATER queue.
     */
    private static long tick;
    /**
     * Network ids of up to 64 nearest sensed enemies, refreshed every 20 ticks and sent in sync
     * only while vision is on.
     */
    private static int[] sensed = new int[0];
    /**
     * Last server passed to tick(), so ghostEntity can search all levels without a server
     * argument.
     */
    private static MinecraftServer srv;

    private NiksServer() {
    }

    /**
     * Binds each payload type to its codec for its direction: Cast travels client to server and
     * State server to client.
     */
    static void registerPayloads() {
        PayloadTypeRegistry.serverboundPlay().register(Cast.TYPE, Cast.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(State.TYPE, State.CODEC);
    }

    /**
     * Paths are set before loadConfig and loadState read them, and state is restored before the
     * hooks that consult cooldowns are registered.
     */
    static void init() {
        Path dir = FabricLoader.getInstance().getConfigDir();
        cfgFile = dir.resolve("calrarel-niks.json");
        stateFile = dir.resolve("calrarel-niks-state.json");
        loadConfig();
        loadState();
        WardenForm.init();

        ServerTickEvents.END_SERVER_TICK.register(NiksServer::tick);

        // The ghost and guardian UUIDs are not saved, so wardens left from a previous run are
        // found by tag and removed.
        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            cmd(s, "kill @e[tag=" + FX_TAG + "]");
            cmd(s, "kill @e[tag=" + GUARD_TAG + "]");
        });
        // Strips the awakening attack and absorption modifiers from the owner on leaving;
        // isOwnerEntity matches only the bound UUID, so nobody else is touched.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            if (isOwnerEntity(handler.player)) {
                clearAttrs(handler.player);
            }
        });
        // The receiver runs off the server thread, so the cast is handed to server.execute before
        // it touches the world. A payload such as {"a":"z"} selects an ability; malformed JSON or
        // a missing "a" throws, and the error is logged instead of propagating.
        ServerPlayNetworking.registerGlobalReceiver(Cast.TYPE, (p, ctx) -> {
            ServerPlayer player = ctx.player();
            MinecraftServer server = ctx.server();
            server.execute(() -> {
                try {
                    cast(server, player, JsonParser.parseString(p.json()).getAsJsonObject().get("a").getAsString());
                } catch (Exception e) {
                    AdminServer.LOG.warn("[niks] cast failed: {}", e.toString());
                }
            });
        });

        // Any player joining triggers a sync 40 ticks later (two seconds at 20 ticks per second);
        // sync sends only to the owner, so this mainly refreshes the owner's client after login.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> later(40, () -> {
            sync(server);
        }));

        // A fatal blow to the owner is refused once per refusal_cooldown (refuseDeath).
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            // Returning true lets the death go ahead; the owner's death is cancelled only when
            // refusal is enabled and the refusal cooldown has passed.
            if (!cfg.death_refusal || !(entity instanceof ServerPlayer p) || !isOwner(p)
                    || System.currentTimeMillis() < refusalReady) return true;
            refuseDeath(p);
            return false;
        });

        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            try {
                onDeath(entity);
            } catch (Exception e) {
                AdminServer.LOG.warn("[niks] death hook: {}", e.toString());
            }
        });

        // An owner hit on a warden marks it provoked; with warden_provoke_seconds = 30 the entry
        // becomes now + 30000 ms, and each further hit extends it.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, dealt, blocked) -> {
            if (entity instanceof Warden w && source.getEntity() instanceof ServerPlayer sp && isOwner(sp)) {
                PROVOKED.put(w.getUUID(), System.currentTimeMillis() + cfg.warden_provoke_seconds * 1000L);
            }
        });

        // The owner takes no damage while a refused death's protection lasts.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // isOwnerEntity is used here rather than isOwner, so this check neither consults
            // authentication nor binds a new owner.
            return !(isOwnerEntity(entity) && System.currentTimeMillis() < refusalUntil);
        });

        // The command is open to the console (no player) and to players that AdminServer.canUse
        // approves.
        CommandRegistrationCallback.EVENT.register((dispatcher, ctx, env) -> dispatcher.register(Commands.literal("niks")
                .requires(src -> src.getPlayer() == null || AdminServer.canUse(src.getServer(), src.getPlayer()))
                .then(Commands.literal("reload").executes(c -> {
                    // Re-reads the file and pushes the new parameters to the owner's client
                    // straight away.
                    loadConfig();
                    sync(c.getSource().getServer());
                    c.getSource().sendSystemMessage(Component.literal("✦ NIKS: конфиг перечитан (" + cfgFile.getFileName() + ")"));
                    return 1;
                }))
                .then(Commands.literal("reset").executes(c -> {
                    // Clears every ability cooldown and the refusal cooldown, then persists and
                    // resyncs; a protection window that is already running is left as it is.
                    READY.clear();
                    refusalReady = 0;
                    saveState();
                    sync(c.getSource().getServer());
                    c.getSource().sendSystemMessage(Component.literal("✦ NIKS: перезарядки сброшены"));
                    return 1;
                }))
                .then(Commands.literal("info").executes(c -> {
                    // Reports whether the owner's UUID is bound yet and whether the kit is
                    // disabled.
                    c.getSource().sendSystemMessage(Component.literal("✦ NIKS: владелец " + cfg.owner_name
                            + (cfg.owner_uuid.isEmpty() ? " (UUID ещё не закреплён)" : " · " + cfg.owner_uuid)
                            + (cfg.enabled ? "" : " · ВЫКЛЮЧЕНО")));
                    return 1;
                }))));
    }


    /**
     * A missing file keeps the current cfg, and a null parse result (for example from an empty
     * file) does too. The file is then written back from cfg, which creates it when missing. Any
     * read or parse error is logged and the previous cfg stays.
     */
    private static void loadConfig() {
        try {
            if (Files.exists(cfgFile)) {
                NiksConfig loaded = new Gson().fromJson(Files.readString(cfgFile, StandardCharsets.UTF_8), NiksConfig.class);
                if (loaded != null) cfg = loaded;
            }
            saveConfig();
        } catch (Exception e) {
            AdminServer.LOG.warn("[niks] config: {}", e.toString());
        }
    }

    private static void saveConfig() {
        try {
            // Pretty printing keeps the file readable by hand, and disabled HTML escaping writes
            // characters such as '<' and '=' literally.
            Gson g = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
            Files.writeString(cfgFile, g.toJson(cfg), StandardCharsets.UTF_8);
        } catch (Exception e) {
            AdminServer.LOG.warn("[niks] config save: {}", e.toString());
        }
    }

    /**
     * Reads a file shaped like {"ready":{"z":1700000000000,...},"refusal":...}; entries are added
     * to READY without clearing it first, and a corrupt file is logged and ignored.
     */
    private static void loadState() {
        try {
            if (!Files.exists(stateFile)) return;
            JsonObject j = JsonParser.parseString(Files.readString(stateFile, StandardCharsets.UTF_8)).getAsJsonObject();
            if (j.has("ready")) {
                for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("ready").entrySet()) {
                    READY.put(e.getKey(), e.getValue().getAsLong());
                }
            }
            if (j.has("refusal")) refusalReady = j.get("refusal").getAsLong();
        } catch (Exception e) {
            AdminServer.LOG.warn("[niks] state: {}", e.toString());
        }
    }

    private static void saveState() {
        try {
            JsonObject j = new JsonObject();
            JsonObject r = new JsonObject();
            // Each READY entry becomes one property holding its epoch-millisecond long.
            READY.forEach(r::addProperty);
            j.add("ready", r);
            j.addProperty("refusal", refusalReady);
            Files.writeString(stateFile, j.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            AdminServer.LOG.warn("[niks] state save: {}", e.toString());
        }
    }


    /**
     * The reflective lookup happens once, on the first call, against the class of whichever player
     * is checked first; the result is reused for all later players.
     */
    private static Method authMethod;
    private static boolean authChecked;

    static boolean authenticated(ServerPlayer p) {
        try {
            if (!authChecked) {
                authChecked = true;
                try {
                    authMethod = p.getClass().getMethod("easyAuth$isAuthenticated");
                } catch (NoSuchMethodException e) {
                    authMethod = null;
                }
            }
            // With no such method every player counts as authenticated; any failure while invoking
            // it counts as not authenticated.
            return authMethod == null || Boolean.TRUE.equals(authMethod.invoke(p));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * While owner_uuid is empty, the first authenticated player whose name matches owner_name
     * (ignoring case) is bound: the UUID is written into cfg and the config file is saved. After
     * that only a UUID match plus authentication qualifies, so the name no longer matters.
     */
    static boolean isOwner(ServerPlayer p) {
        if (!cfg.enabled || p == null) return false;
        if (cfg.owner_uuid.isEmpty()) {
            if (!p.getGameProfile().name().equalsIgnoreCase(cfg.owner_name) || !authenticated(p)) return false;
            cfg.owner_uuid = p.getUUID().toString();
            saveConfig();
            AdminServer.LOG.info("[niks] powers bound to {} ({})", p.getGameProfile().name(), cfg.owner_uuid);
            return true;
        }
        return cfg.owner_uuid.equalsIgnoreCase(p.getUUID().toString()) && authenticated(p);
    }

    /**
     * Looks the owner up by the bound UUID, or by name before binding, then runs isOwner, which
     * may perform the binding. A malformed UUID string throws, is swallowed, and yields null.
     */
    static ServerPlayer owner(MinecraftServer server) {
        ServerPlayer p = null;
        if (!cfg.owner_uuid.isEmpty()) {
            try {
                p = server.getPlayerList().getPlayer(UUID.fromString(cfg.owner_uuid));
            } catch (Exception ignored) {
            }
        } else {
            p = server.getPlayerList().getPlayerByName(cfg.owner_name);
        }
        return (p != null && isOwner(p)) ? p : null;
    }

    /**
     * A cheaper check than isOwner, with no authentication and no binding; it is false for
     * everyone until a UUID is bound.
     */
    static boolean isOwnerEntity(Entity e) {
        return e instanceof ServerPlayer p && cfg.enabled && !cfg.owner_uuid.isEmpty()
                && cfg.owner_uuid.equalsIgnoreCase(p.getUUID().toString());
    }

    static boolean isProvoked(Entity e) {
        Long until = PROVOKED.get(e.getUUID());
        return until != null && until > System.currentTimeMillis();
    }


    static boolean ultActive() {
        return System.currentTimeMillis() < ultUntil;
    }


    /**
     * Runs the command as the server's own source with its feedback suppressed; failures are only
     * logged.
     */
    private static void cmd(MinecraftServer s, String command) {
        try {
            s.getCommands().performPrefixedCommand(s.createCommandSourceStack().withSuppressedOutput(), command);
        } catch (Exception e) {
            AdminServer.LOG.warn("[niks] command: {}", e.toString());
        }
    }

    /**
     * Searches every level in turn, because the entity may not be in the owner's dimension.
     */
    private static Entity find(MinecraftServer s, UUID id) {
        if (id == null) return null;
        for (ServerLevel l : s.getAllLevels()) {
            Entity e = l.getEntity(id);
            if (e != null) return e;
        }
        return null;
    }

    private static void clearAttrs(ServerPlayer player) {
        AttributeInstance atk = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) atk.removeModifier(ULT_MOD);
        AttributeInstance abs = player.getAttribute(Attributes.MAX_ABSORPTION);
        if (abs != null) abs.removeModifier(ULT_ABS);
    }

    /**
     * The due tick is the current counter plus the delay: scheduled at tick 100 with delay 40, the
     * job runs on the tick() call that raises the counter to 140.
     */
    private static void later(int delayTicks, Runnable r) {
        LATER.add(new Object[]{tick + delayTicks, r});
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the server locale; 1.23456 becomes
     * "1.235".
     */
    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.3f", v);
    }

    private static ParticleOptions dust(int rgb, float size) {
        return new DustParticleOptions(rgb, size);
    }

    private static void pt(ServerLevel l, ParticleOptions p, double x, double y, double z, int n, double dx, double dy, double dz, double sp) {
        l.sendParticles(p, x, y, z, n, dx, dy, dz, sp);
    }


    /**
     * Excludes the owner, dead or invulnerable entities, the tracked guardian and ghost, and
     * anything named like the ghost; after the player rule below, only entities implementing Enemy
     * qualify.
     */
    private static boolean target(LivingEntity e, ServerPlayer owner) {
        if (e == owner || !e.isAlive() || e.isInvulnerable()) return false;
        if (e.getUUID().equals(guardian) || e.getUUID().equals(ghost)) return false;
        if (GHOST_NAME.equals(e.getCustomName() == null ? "" : e.getCustomName().getString())) return false;
        // Players are never valid targets.
        if (e instanceof Player p) return false && !p.isCreative() && !p.isSpectator();
        return e instanceof Enemy;
    }

    /**
     * The box query is only a coarse pre-filter; the squared-distance check then keeps a sphere,
     * so with r = 5 a target 6 blocks away diagonally inside the box is dropped.
     */
    private static List<LivingEntity> around(ServerPlayer p, double r) {
        AABB box = p.getBoundingBox().inflate(r);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity le : p.level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (target(le, p) && le.distanceToSqr(p) <= r * r) out.add(le);
        }
        return out;
    }

    /**
     * Returns 1.0, so it leaves ability and seal damage unchanged.
     */
    private static float power() {
        return 1.0f;
    }

    /**
     * Damage errors are logged rather than thrown, so one failing entity does not abort an
     * ability's loop.
     */
    private static void hurt(ServerLevel l, LivingEntity e, net.minecraft.world.damagesource.DamageSource src, float dmg) {
        try {
            e.hurtServer(l, src, dmg);
        } catch (Exception ex) {
            AdminServer.LOG.warn("[niks] damage: {}", ex.toString());
        }
    }

    /**
     * Only the horizontal part of from is used, normalised and scaled to h. For from = (3, y, 4)
     * and h = 0.6 the added velocity is (0.36, v, 0.48); a near-zero direction falls back to +z.
     * hurtMarked makes the server send the new velocity to clients.
     */
    private static void push(LivingEntity e, Vec3 from, double h, double v) {
        Vec3 d = new Vec3(from.x, 0, from.z);
        if (d.lengthSqr() < 1.0E-4) d = new Vec3(0, 0, 1);
        d = d.normalize().scale(h);
        e.setDeltaMovement(e.getDeltaMovement().add(d.x, v, d.z));
        e.hurtMarked = true;
    }

    /**
     * Package-visible entry point for other classes to show the same notification as toast.
     */
    static void toastPub(ServerPlayer player, String kind, String msg) {
        toast(player, kind, msg);
    }

    static NiksConfig cfg() {
        return cfg;
    }

    private static void toast(ServerPlayer p, String kind, String title) {
        MenuServer.notify(p, kind, title);
    }


    /**
     * Order per tick: run due LATER jobs, handle the join announcement, then either the
     * owner-absent cleanup or the full owner effects, then marks and a sync every 10 ticks.
     */
    private static void tick(MinecraftServer s) {
        tick++;
        srv = s;
        Iterator<Object[]> it = LATER.iterator();
        while (it.hasNext()) {
            Object[] job = it.next();
            // Jobs are removed before they run, so a job that throws is not retried.
            if ((long) job[0] <= tick) {
                it.remove();
                try {
                    ((Runnable) job[1]).run();
                } catch (Exception e) {
                    AdminServer.LOG.warn("[niks] later: {}", e.toString());
                }
            }
        }

        ServerPlayer owner = owner(s);
        // The flag resets whenever the owner is absent, so the announcement fires again on each
        // return, on the next tick divisible by 10.
        if (owner == null) { announced = false; }
        else if (!announced && cfg.join_announce && tick % 10 == 0) {
            announced = true;
            announceJoin(s, owner);
        }
        // With no living owner the abilities' effects stop, but an expired awakening is still
        // ended, an expired guardian is discarded, marks keep ticking and sync continues.
        if (owner == null || !owner.isAlive()) {
            if (ultUntil > 0 && !ultActive()) endUlt(null);
            if (guardian != null && System.currentTimeMillis() > guardianUntil) {
                Entity e = find(s, guardian);
                if (e != null) e.discard();
                guardian = null;
            }
            tickMarks(s);
            if (tick % 10 == 0) sync(s);
            return;
        }

        ServerLevel level = owner.level();
        boolean ult = ultActive();

        {
            // The awakening uses a fixed 10-tick beat; otherwise the fast interval applies when
            // health falls below the given fraction of max health. For example 6 of 20 health is
            // 0.3, which is below a 0.35 threshold. The interval is never shorter than 6 ticks.
            int base = ult ? 10 : (owner.getHealth() / owner.getMaxHealth() < cfg.heartbeat_fast_below_health
                    ? cfg.heartbeat_fast_interval_ticks : cfg.heartbeat_interval_ticks);
            // A sound is heard to 16 blocks per unit of volume, so range / 16 is the volume.
            if (cfg.heartbeat && tick % Math.max(6, base) == 0) {
                // With a range of 48 blocks the volume becomes 3.0.
                float range = (float) ((ult ? cfg.ult_heartbeat_range : cfg.heartbeat_range) / 16.0);
                level.playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, range, 1.0f);
            }
        }

        if (cfg.infection_particles && tick % Math.max(2, cfg.particles_every_ticks) == 0) {
            // The offset is perpendicular to the facing direction: at yaw 0 it is (-0.28, 0), at
            // yaw 90 it is (0, -0.28).
            double yawRad = Math.toRadians(owner.getYRot());
            double cx = -Math.cos(yawRad) * 0.28, cz = -Math.sin(yawRad) * 0.28;
            pt(level, dust(0x1FC8BE, 0.7f), owner.getX() + cx, owner.getY() + 0.6 + Math.random() * 1.1, owner.getZ() + cz, 2, 0.1, 0.2, 0.1, 0.0);
            // Soul particles come at three times the base interval, so with particles_every_ticks
            // = 4 they appear every 12 ticks.
            if (tick % (Math.max(1, cfg.particles_every_ticks) * 3L) == 0)
                pt(level, ParticleTypes.SCULK_SOUL, owner.getX() + cx, owner.getY() + 1.2, owner.getZ() + cz, 1, 0.08, 0.2, 0.08, 0.01);
            if (ult) {
                pt(level, dust(0x5EF0DC, 1.4f), owner.getX(), owner.getY() + 1.0, owner.getZ(), 4, 0.5, 0.8, 0.5, 0.0);
                pt(level, ParticleTypes.SCULK_CHARGE_POP, owner.getX(), owner.getY() + 0.1, owner.getZ(), 2, 0.8, 0.05, 0.8, 0.02);
            }
        }
        // Visible marker of the death-refusal invulnerability window, every 4 ticks.
        if (System.currentTimeMillis() < refusalUntil && tick % 4L == 0) {
            pt(level, ParticleTypes.SCULK_SOUL, owner.getX(), owner.getY() + 1.0, owner.getZ(), 2, 0.4, 0.6, 0.4, 0.02);
        }

        // Every 20 ticks the sensed enemies are recomputed within vision_range. The guardian, the
        // ghost and form puppets are skipped, the rest are sorted nearest first, and the list is
        // capped at 64 ids.
        if (cfg.vision && tick % 20 == 0) {
            List<LivingEntity> near = new ArrayList<>();
            for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class,
                    owner.getBoundingBox().inflate(cfg.vision_range))) {
                if (le instanceof Enemy && le != owner && le.distanceToSqr(owner) <= cfg.vision_range * cfg.vision_range
                        && !le.getUUID().equals(guardian) && !WardenFormHooks.isPuppet(le) && !le.getUUID().equals(ghost)) near.add(le);
            }
            near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(owner)));
            sensed = near.stream().limit(64).mapToInt(Entity::getId).toArray();
        }

        tickGhost(owner);
        tickGuardian(s, owner);

        // The aura fires at most every 10 ticks, however low the configured interval is; each hit
        // target is pushed outward from the owner.
        if (ult && cfg.ult_aura_damage > 0 && tick % Math.max(10, cfg.ult_aura_interval_ticks) == 0) {
            List<LivingEntity> hit = around(owner, cfg.ult_aura_radius);
            for (LivingEntity e : hit) {
                hurt(level, e, level.damageSources().sonicBoom(owner), cfg.ult_aura_damage);
                push(e, e.position().subtract(owner.position()), 0.6, 0.25);
            }
            // The 28 points are spaced by π/14, which closes a full circle of radius
            // ult_aura_radius; i = 14 sits at angle π, opposite i = 0.
            for (int i = 0; i < 28; i++) {
                double a = i * Math.PI / 14.0, rd = cfg.ult_aura_radius;
                pt(level, dust(0x5EF0DC, 1.5f), owner.getX() + Math.cos(a) * rd, owner.getY() + 0.3, owner.getZ() + Math.sin(a) * rd, 1, 0, 0, 0, 0);
            }
            pt(level, ParticleTypes.SCULK_CHARGE_POP, owner.getX(), owner.getY() + 0.2, owner.getZ(), 12, cfg.ult_aura_radius / 2, 0.1, cfg.ult_aura_radius / 2, 0.02);
            // The impact sound plays only when at least one target was hit.
            if (!hit.isEmpty())
                level.playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.PLAYERS, 1.2f, 0.7f);
        }

        // The awakening ran out while the owner is alive, so the owner's modifiers are cleared and
        // the owner is notified.
        if (ultUntil > 0 && !ult) endUlt(owner);

        tickMarks(s);

        if (tick % 10 == 0) sync(s);
    }

    /**
     * Whether the join announcement has been shown for the owner's current session.
     */
    private static boolean announced;

    /**
     * The four chat lines go to every online player. Other players also get an action-bar message
     * and a heartbeat sound sent only to them, at their own position; the owner gets the world
     * particles and shriek sound instead.
     */
    private static void announceJoin(MinecraftServer s, ServerPlayer owner) {
        Style TL = Style.EMPTY.withColor(0x5EF0DC), DP = Style.EMPTY.withColor(0x1FC8BE),
                DM = Style.EMPTY.withColor(0x8FAFB0), WH = Style.EMPTY.withColor(0xE9FBF8);
        MutableComponent line = Component.literal("▬▬▬▬▬▬▬▬▬▬ ✦ ▬▬▬▬▬▬▬▬▬▬").withStyle(DP);
        MutableComponent a1 = Component.literal("  ◈ ").withStyle(TL)
                .append(Component.literal("Глубина дрогнула…").withStyle(DM.withItalic(true)));
        MutableComponent a2 = Component.literal("  ◈ ").withStyle(TL)
                .append(Component.literal("Первый Носитель ").withStyle(WH))
                .append(Component.literal(owner.getGameProfile().name()).withStyle(TL.withBold(true)))
                .append(Component.literal(" вернулся в CALRAREL").withStyle(WH));

        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            p.sendSystemMessage(line);
            p.sendSystemMessage(a1);
            p.sendSystemMessage(a2);
            p.sendSystemMessage(line);
            if (p != owner) {
                p.sendOverlayMessage(Component.literal("✦ Первый Носитель пробудился ✦").withStyle(TL));
                p.connection.send(new ClientboundSoundPacket(Holder.direct(SoundEvents.WARDEN_HEARTBEAT),
                        SoundSource.AMBIENT, p.getX(), p.getY(), p.getZ(), 0.8f, 0.8f, p.getRandom().nextLong()));
            }
        }
        ServerLevel lvl = owner.level();
        pt(lvl, ParticleTypes.SCULK_SOUL, owner.getX(), owner.getY() + 1.0, owner.getZ(), 30, 0.6, 1.0, 0.6, 0.05);
        lvl.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS, 1.2f, 0.8f);
    }


    /**
     * Checks run in this order: ownership (a failure is logged), the global awakening flag, alive
     * and not spectating, the form shortcut, a known key, then the cooldown. A successful ability
     * other than g sets its cooldown, saves state and syncs.
     */
    static void cast(MinecraftServer s, ServerPlayer p, String a) {
        if (!isOwner(p)) {
            AdminServer.LOG.warn("[niks] {} tried to use NIKS powers", p.getGameProfile().name());
            return;
        }
        if (!LegacyStore.data.niksAwakened) {
            toast(p, "info", "Силы спят до Церемонии Насыщения.");
            return;
        }
        if (!p.isAlive() || p.isSpectator()) return;
        long now = System.currentTimeMillis();

        // Pressing g while the form is active toggles it off before the cooldown check, so the
        // form can be ended while "g" is still cooling down.
        if ("g".equals(a) && WardenForm.active(p)) {
            WardenForm.toggle(p, cfg);
            return;
        }
        if (!Arrays.asList(ABILITIES).contains(a)) return;
        Long at = READY.get(a);
        // Remaining time is rounded up by adding one whole second: 2500 ms left shows 3 s, and
        // exactly 2000 ms also shows 3 s.
        if (at != null && at > now) {
            toast(p, "info", "Ещё " + ((at - now) / 1000 + 1) + " с до готовности");
            return;
        }

        // A false result means the ability did nothing and no cooldown starts; the cooldown for
        // "g" comes from formEnded instead of this method.
        boolean ok = switch (a) {
            case "z" -> echoCleave(p);
            case "x" -> sculkGrasp(p);
            case "c" -> deepDash(p);
            case "v" -> heartPulse(p);
            case "g" -> WardenForm.toggle(p, cfg);
            default -> false;
        };
        if (ok && !"g".equals(a)) {
            int cd = switch (a) {
                case "z" -> cfg.cleave_cooldown;
                case "x" -> cfg.grasp_cooldown;
                case "c" -> cfg.dash_cooldown;
                default -> cfg.pulse_cooldown;
            };
            // Cooldowns are configured in seconds and stored as absolute epoch milliseconds.
            READY.put(a, now + cd * 1000L);
            saveState();
            sync(s);
        }
    }


    /**
     * Starts the "g" cooldown from ult_form_cooldown, persists it and resyncs the owner when the
     * level has a server.
     */
    static void formEnded(ServerPlayer p) {
        READY.put("g", System.currentTimeMillis() + cfg.ult_form_cooldown * 1000L);
        saveState();
        if (p.level().getServer() != null) {
            sync(p.level().getServer());
        }
    }

    /**
     * While the form is active, ability damage is scaled by form_ability_power; otherwise only
     * power() applies.
     */
    private static float kitPower(ServerPlayer p) {
        return WardenForm.active(p) ? (float) cfg.form_ability_power * power() : power();
    }

    /**
     * Hits each target within cleave_range whose centre lies inside the view cone and is in line
     * of sight. The cone test compares a dot product with the cosine of half the angle:
     * cleave_angle = 90 gives cos 45° ≈ 0.707, so a target 50° off the look direction is skipped.
     * The method returns true even when nothing was hit, so the cooldown always starts.
     */
    private static boolean echoCleave(ServerPlayer p) {
        ServerLevel level = p.level();
        Vec3 eye = p.getEyePosition();
        Vec3 forward = p.getLookAngle();
        double cone = Math.cos(Math.toRadians(cfg.cleave_angle / 2.0));
        float dmg = (float) cfg.cleave_damage * kitPower(p);
        int n = 0;
        for (LivingEntity e : around(p, cfg.cleave_range)) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            if (to.lengthSqr() < 1.0E-4 || to.normalize().dot(forward) < cone) continue;
            if (!p.hasLineOfSight(e)) continue;
            hurt(level, e, level.damageSources().sonicBoom(p), dmg);
            e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, cfg.cleave_darkness_seconds * 20, 0), p);
            push(e, forward, 0.9, 0.25);
            n++;
        }
        // One sonic particle every 1.5 blocks along the look line: a range of 6 gives points at
        // 1.5, 3.0 and 4.5.
        for (double d = 1.5; d < cfg.cleave_range; d += 1.5) {
            Vec3 pt = eye.add(forward.scale(d));
            pt(level, ParticleTypes.SONIC_BOOM, pt.x, pt.y, pt.z, 1, 0, 0, 0, 0);
        }
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 2.2f, 1.1f);
        JsonObject cc = LegacyServer.fxo("cone", 0x5EF0DC, 750);
        cc.add("a", LegacyServer.ja(eye.add(forward.scale(0.5)).add(0, -0.3, 0)));
        cc.add("b", LegacyServer.ja(eye.add(forward.scale(cfg.cleave_range))));
        LegacyServer.fx(level, eye, cc);
        return true;
    }

    /**
     * The look ray is first cut at the first solid block, then an entity hit is searched along
     * that shortened segment. The impact point is the hit entity's feet or the ray's end, and
     * every target within grasp_radius of it is damaged, pulled and rooted.
     */
    private static boolean sculkGrasp(ServerPlayer p) {
        ServerLevel level = p.level();
        Vec3 eye = p.getEyePosition(), look = p.getLookAngle();
        Vec3 end = eye.add(look.scale(cfg.grasp_range));
        BlockHitResult bhr = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (bhr.getType() != HitResult.Type.MISS) end = bhr.getLocation();
        EntityHitResult ehr = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(
                p, eye, end, new AABB(eye, end).inflate(1.5),
                e -> e instanceof LivingEntity le && target(le, p), eye.distanceToSqr(end));
        Vec3 point = ehr != null ? ehr.getEntity().position() : end;

        float dmg = (float) cfg.grasp_damage * kitPower(p);
        int n = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(point, point).inflate(cfg.grasp_radius))) {
            if (!target(e, p) || e.position().distanceToSqr(point) > cfg.grasp_radius * cfg.grasp_radius) continue;
            hurt(level, e, level.damageSources().playerAttack(p), dmg);
            Vec3 pull = point.subtract(e.position());
            // Only targets farther than 0.5 blocks (0.25 squared) are pulled; the speed is 0.3 per
            // block of distance, capped at 1.1. A target 2 blocks away gets 0.6, one 5 blocks away
            // gets 1.1.
            if (pull.lengthSqr() > 0.25) {
                e.setDeltaMovement(pull.normalize().scale(Math.min(1.1, pull.length() * 0.3)).add(0, 0.15, 0));
                e.hurtMarked = true;
            }
            // Amplifier 3 is Slowness IV; both effects last grasp_root_seconds.
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, cfg.grasp_root_seconds * 20, 3), p);
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, cfg.grasp_root_seconds * 20, 0), p);
            n++;
        }
        // Fails, with no cooldown, only when the aim hit nothing at all: no target in range, no
        // entity on the ray and no block struck.
        if (n == 0 && ehr == null && bhr.getType() == HitResult.Type.MISS) {
            toast(p, "info", "Наведи прицел на монстров или на землю рядом с ними.");
            return false;
        }
        pt(level, ParticleTypes.SCULK_CHARGE_POP, point.x, point.y + 0.2, point.z, 40, cfg.grasp_radius * 0.5, 0.1, cfg.grasp_radius * 0.5, 0.05);
        level.playSound(null, point.x, point.y, point.z, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 2.0f, 0.7f);
        level.playSound(null, point.x, point.y, point.z, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 2.0f, 0.6f);
        // The client effect outlasts the root by 400 ms; with 3 s of root it runs for 3400 ms.
        fx3(level, "roots", point, null, null,
                cfg.grasp_radius, cfg.grasp_root_seconds * 1000 + 400, -1, 0.15);
        return true;
    }

    /**
     * Candidates are tried from dash_distance down to 1 block in 0.25 steps, so a distance of 8
     * tries 8, 7.75 and so on, 29 positions. A candidate needs a clear line from the eye to its
     * own eye height and a collision-free box at a lift of 0, 0.5, 1 or 1.5 blocks; the first that
     * passes wins. When none passes the dash fails and no cooldown starts.
     */
    private static boolean deepDash(ServerPlayer p) {
        ServerLevel level = p.level();
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        Vec3 horiz = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves no horizontal component, so the direction is taken
        // from the body yaw instead.
        if (horiz.lengthSqr() < 1.0E-4) horiz = Vec3.directionFromRotation(0, p.getYRot());
        horiz = horiz.normalize();

        Vec3 from = p.position(), to = null;
        for (double d = cfg.dash_distance; d >= 1.0; d -= 0.25) {
            Vec3 cand = from.add(horiz.scale(d));
            if (level.clip(new ClipContext(eye, cand.add(0, p.getEyeHeight(), 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getType() != HitResult.Type.MISS) continue;
            Vec3 ok = null;
            for (double lift : new double[]{0.0, 0.5, 1.0, 1.5}) {
                Vec3 c = cand.add(0, lift, 0);
                if (level.noCollision(p, p.getDimensions(p.getPose()).makeBoundingBox(c))) { ok = c; break; }
            }
            if (ok != null) { to = ok; break; }
        }
        if (to == null) {
            toast(p, "error", "Некуда рвануться.");
            return false;
        }

        float dmg = (float) cfg.dash_damage * kitPower(p);
        // Every target inside the box spanning start and end, widened by 1.5 horizontally and 1
        // vertically, is hit and knocked away from the start point.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(1.5, 1.0, 1.5))) {
            if (!target(e, p)) continue;
            hurt(level, e, level.damageSources().playerAttack(p), dmg);
            push(e, e.position().subtract(from), 0.8, 0.35);
        }
        // Twenty soul particles at 5% steps trace the path, raised one block above the feet.
        for (double d = 0; d < 1.0; d += 0.05) {
            pt(level, ParticleTypes.SCULK_SOUL, from.x + (to.x - from.x) * d, from.y + 1.0 + (to.y - from.y) * d, from.z + (to.z - from.z) * d, 1, 0.15, 0.3, 0.15, 0.01);
        }
        level.playSound(null, from.x, from.y, from.z, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 1.6f, 1.7f);
        // Teleporting through the connection moves the player and updates the client's position;
        // the fall distance is cleared so the lift cannot cause fall damage.
        p.connection.teleport(to.x, to.y, to.z, p.getYRot(), p.getXRot());
        p.resetFallDistance();
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, cfg.dash_resist_seconds * 20, 0, false, false, true));
        fx3(level, "n_step", null, from, to, 1, 900, -1, 0);
        return true;
    }

    /**
     * Heals living, non-spectating players within pulse_radius, the owner included, gives them a
     * shield and clears darkness, poison and wither.
     */
    private static boolean heartPulse(ServerPlayer p) {
        ServerLevel level = p.level();
        List<ServerPlayer> players = level.getEntitiesOfClass(ServerPlayer.class, p.getBoundingBox().inflate(cfg.pulse_radius));
        int healed = 0;
        for (ServerPlayer pp : players) {
            if (!pp.isAlive() || pp.isSpectator() || pp.distanceToSqr(p) > cfg.pulse_radius * cfg.pulse_radius) continue;
            pp.heal(cfg.pulse_heal);
            pp.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, cfg.pulse_shield_seconds * 20, 0), p);
            pp.removeEffect(MobEffects.DARKNESS);
            pp.removeEffect(MobEffects.POISON);
            pp.removeEffect(MobEffects.WITHER);
            pt(level, ParticleTypes.HEART, pp.getX(), pp.getY() + 1.9, pp.getZ(), 3, 0.3, 0.2, 0.3, 0.0);
            healed++;
        }
        // The count includes the owner, and the pulse returns true even when nobody was healed.
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 2.0f, 0.8f);
        fx3(level, "nova", p.position().add(0, 1.0, 0), null, null,
                cfg.pulse_radius, 1000, -1, 0);
        toast(p, "info", "Пульс сердца: исцелено игроков — " + healed);
        return true;
    }

    /**
     * Only players below full health within form_heal_radius are healed, by form_heal_amount.
     */
    static void formAura(ServerPlayer p) {
        ServerLevel level = p.level();
        double r = cfg.form_heal_radius;
        for (ServerPlayer pp : level.getEntitiesOfClass(ServerPlayer.class, p.getBoundingBox().inflate(r))) {
            if (!pp.isAlive() || pp.isSpectator() || pp.distanceToSqr(p) > r * r) continue;
            if (pp.getHealth() >= pp.getMaxHealth()) continue;
            pp.heal(cfg.form_heal_amount);
            pt(level, dust(0x5EF0DC, 1.0f), pp.getX(), pp.getY() + 1.0, pp.getZ(), 4, 0.3, 0.5, 0.3, 0.0);
        }
    }

    /**
     * Builds one client effect message with the fixed colour and duration ms. p, a and b are added
     * only when non-null, "e" only when rgb is zero or more, and "shake" only when positive. The
     * effect is anchored at p, or at a when p is null, so callers pass at least one of them.
     */
    private static void fx3(ServerLevel level, String name, Vec3 p,
                            Vec3 a, Vec3 b, double r, int ms, int rgb, double shake) {
        JsonObject fx = LegacyServer.fxo(name, 0x5EF0DC, ms);
        if (p != null) fx.add("p", LegacyServer.ja(p));
        if (a != null) fx.add("a", LegacyServer.ja(a));
        if (b != null) fx.add("b", LegacyServer.ja(b));
        fx.addProperty("r", r);
        if (rgb >= 0) fx.addProperty("e", rgb);
        if (shake > 0) fx.addProperty("shake", shake);
        LegacyServer.fx(level, p != null ? p : a, fx);
    }

    /**
     * The mark lasts seal_seconds converted to ticks (5 s is 100 ticks) and Glowing runs for the
     * same time; tier decides in onDeath whether the mark spreads.
     */
    private static void mark(LivingEntity e, int tier) {
        MARKS.put(e.getUUID(), new int[]{cfg.seal_seconds * 20, tier});
        e.addEffect(new MobEffectInstance(MobEffects.GLOWING, cfg.seal_seconds * 20, 0));
    }

    /**
     * Each call decrements every mark by one tick and looks its entity up in all levels. An entity
     * found in no level is dropped. One that is found but dead or not living is kept until its
     * countdown runs out. A living entity takes particles every 5 ticks and seal damage every 20
     * ticks of remaining count.
     */
    private static void tickMarks(MinecraftServer s) {
        if (MARKS.isEmpty()) return;
        ServerPlayer owner = owner(s);
        Iterator<Map.Entry<UUID, int[]>> it = MARKS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, int[]> en = it.next();
            int[] m = en.getValue();
            m[0]--;
            Entity e = null;
            for (ServerLevel l : s.getAllLevels()) {
                e = l.getEntity(en.getKey());
                if (e != null) break;
            }
            if (!(e instanceof LivingEntity le) || !le.isAlive() || m[0] <= 0) {
                if (m[0] > 0 && e != null) continue;
                it.remove();
                continue;
            }
            ServerLevel l = (ServerLevel) le.level();
            // With a 100-tick mark, damage lands at remaining counts 80, 60, 40 and 20, four hits
            // in total; at 0 the entry is removed before any hit.
            if (m[0] % 5 == 0) {
                pt(l, ParticleTypes.SCULK_SOUL, le.getX(), le.getY() + le.getBbHeight() * 0.7, le.getZ(), 1, 0.2, 0.3, 0.2, 0.01);
            }
            if (m[0] % 20 == 0) {
                // Damage is credited to the owner when online, otherwise plain magic damage is
                // used.
                hurt(l, le, owner != null ? l.damageSources().indirectMagic(owner, owner) : l.damageSources().magic(),
                        (float) cfg.seal_tick_damage * power());
                pt(l, dust(0x1FC8BE, 1.2f), le.getX(), le.getY() + 1.0, le.getZ(), 8, 0.3, 0.5, 0.3, 0.0);
            }
        }
    }

    /**
     * The guardian is looked up only in the owner's level. Once its time is over it starts digging
     * once and is discarded 100 ticks later. Until then, every 20 ticks it is brought back next to
     * the owner if more than 30 blocks away (900 is 30 squared), and is angered at the target
     * nearest the owner.
     */
    private static void tickGuardian(MinecraftServer s, ServerPlayer owner) {
        if (guardian == null) return;
        ServerLevel level = owner.level();
        Entity e = level.getEntity(guardian);
        if (e instanceof Warden w && w.isAlive()) {
            if (System.currentTimeMillis() > guardianUntil) {
                // Time is up: the guardian digs back down and vanishes a few seconds later.
                if (w.getPose() != Pose.DIGGING) {
                    w.setPose(Pose.DIGGING);
                    level.playSound(null, w.getX(), w.getY(), w.getZ(), SoundEvents.WARDEN_DIG, SoundSource.PLAYERS, 2.0f, 1.0f);
                    later(100, () -> {
                        if (w.isAlive()) w.discard();
                    });
                    // Clearing the UUID right away stops this branch from running again, so only
                    // the scheduled discard removes the warden.
                    guardian = null;
                }
            } else if (tick % 20 == 0) {
                if (w.distanceToSqr(owner) > 900.0) {
                    w.snapTo(owner.getX() + 2.0, owner.getY(), owner.getZ() + 2.0, w.getYRot(), 0.0f);
                }
                LivingEntity closest = null;
                double best = Double.MAX_VALUE;
                for (LivingEntity le : around(owner, cfg.guardian_guard_range)) {
                    if (le == w || (le instanceof Player && !cfg.guardian_attacks_players)) continue;
                    double d = le.distanceToSqr(owner);
                    if (d < best) {
                        best = d;
                        closest = le;
                    }
                }
                if (closest != null) {
                    w.increaseAngerAt(closest, 150, false);
                    w.setAttackTarget(closest);
                }
            }
        } else if (System.currentTimeMillis() > guardianUntil || e == null) {
            guardian = null;
        }
    }

    /**
     * Also matches tagged guardians left over whose UUID is no longer tracked.
     */
    static boolean isGuardian(Entity e) {
        return e != null && (e.getUUID().equals(guardian) || e.entityTags().contains(GUARD_TAG));
    }

    private static Entity ghostEntity() {
        return srv == null ? null : find(srv, ghost);
    }

    // Keeps the ghost warden three blocks behind the owner, facing the same way.
    private static void placeGhost(Warden w, ServerPlayer owner) {
        double yawRad = Math.toRadians(owner.getYRot());
        // At yaw 0 the offset is (0, -3); at yaw 90 it is about (3, 0), which is always the
        // opposite of the look direction.
        double dx = Math.sin(yawRad) * 3.0;
        double dz = -Math.cos(yawRad) * 3.0;
        w.snapTo(owner.getX() + dx, owner.getY() - 0.2, owner.getZ() + dz, owner.getYRot(), 0.0f);
        w.setYHeadRot(owner.getYRot());
        w.setYBodyRot(owner.getYRot());
    }

    /**
     * Only a ghost in the owner's current level is moved. Its pose is reset to standing on ticks
     * where the counter modulo 120 is 60, once every 6 seconds.
     */
    private static void tickGhost(ServerPlayer owner) {
        if (ghost != null && owner.level().getEntity(ghost) instanceof Warden w) {
            placeGhost(w, owner);
            if (tick % 120 == 60) {
                w.setPose(Pose.STANDING);
            }
        }
    }

    /**
     * Zeroing ultUntil stops tick() from calling this again. With a null player (owner absent) the
     * modifiers and message are skipped, but the ghost is still removed. After the absorption
     * modifier is gone, current absorption is clamped to the new maximum.
     */
    private static void endUlt(ServerPlayer p) {
        ultUntil = 0;
        if (p != null) {
            clearAttrs(p);
            if (p.getAbsorptionAmount() > 0) {
                p.setAbsorptionAmount(Math.min(p.getAbsorptionAmount(), p.getMaxAbsorption()));
            }
            toast(p, "info", "Пробуждение угасло.");
        }
        Entity g = ghostEntity();
        if (g != null) {
            if (g.level() instanceof ServerLevel l) {
                pt(l, ParticleTypes.SCULK_SOUL, g.getX(), g.getY() + 3.0, g.getZ(), 50, 1.5, 3.0, 1.5, 0.05);
            }
            g.discard();
        }
        ghost = null;
    }

    /**
     * Both windows start now: with a refusal cooldown of 600 s and 5 s of protection, the next
     * refusal is possible in 600000 ms and damage is blocked for 5000 ms. Only refusalReady is
     * persisted. Health becomes the given fraction of max health but at least 1, so a fraction of
     * 0.5 on 20 max health gives 10.
     */
    private static void refuseDeath(ServerPlayer p) {
        ServerLevel level = p.level();
        long now = System.currentTimeMillis();
        refusalReady = now + cfg.refusal_cooldown * 1000L;
        refusalUntil = now + cfg.refusal_seconds * 1000L;
        saveState();
        p.setHealth(Math.max(1.0f, p.getMaxHealth() * cfg.refusal_heal_fraction));
        pt(level, ParticleTypes.SCULK_SOUL, p.getX(), p.getY() + 1.0, p.getZ(), 50, 0.6, 1.0, 0.6, 0.1);
        pt(level, dust(0x5EF0DC, 2.0f), p.getX(), p.getY() + 1.0, p.getZ(), 40, 1.0, 1.0, 1.0, 0.0);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.5f, 0.6f);
        toast(p, "ach", "Скалк отказал смерти — " + cfg.refusal_seconds + " с защиты");
        sync(p.level().getServer());
    }


    /**
     * The dead entity's mark is removed first. Only a tier 0 mark spreads, and only while the
     * owner is online: it reaches up to seal_spread_count nearest unmarked targets within
     * seal_spread_radius, which get tier 1 marks, and those do not spread again. Soul absorption
     * is handled separately afterwards.
     */
    private static void onDeath(LivingEntity e) {
        if (!(e.level() instanceof ServerLevel l)) return;
        int[] mark = MARKS.remove(e.getUUID());
        ServerPlayer owner = owner(l.getServer());
        if (mark != null && mark[1] < 1 && owner != null) {
            List<LivingEntity> near = new ArrayList<>();
            for (LivingEntity le : l.getEntitiesOfClass(LivingEntity.class, e.getBoundingBox().inflate(cfg.seal_spread_radius))) {
                if (!target(le, owner) || MARKS.containsKey(le.getUUID())) continue;
                near.add(le);
            }
            // Nearest candidates come first, so with a spread count of 2 only the two closest
            // unmarked targets are marked.
            near.sort(Comparator.comparingDouble(x -> x.distanceToSqr(e)));
            for (int i = 0; i < Math.min(cfg.seal_spread_count, near.size()); i++) {
                LivingEntity le = near.get(i);
                mark(le, mark[1] + 1);
                Vec3 from = e.position().add(0, 1.0, 0);
                Vec3 to = le.position().add(0, 1.0, 0);
                Vec3 d = to.subtract(from);
                for (double f = 0; f < 1.0; f += 0.1) {
                    pt(l, ParticleTypes.SCULK_SOUL, from.x + d.x * f, from.y + d.y * f, from.z + d.z * f, 1, 0, 0, 0, 0);
                }
            }
        }
        // The owner is healed by soul_heal, only in the owner's level within soul_range.
        if (cfg.soul_absorption && owner != null && owner.level() == l && e instanceof Enemy
                && e.distanceToSqr(owner) <= cfg.soul_range * cfg.soul_range && owner.isAlive()) {
            Vec3 from = e.position().add(0, e.getBbHeight() / 2.0f, 0);
            Vec3 d = owner.position().add(0, 1.0, 0).subtract(from);
            for (double f = 0; f < 1.0; f += 0.08) {
                pt(l, ParticleTypes.SCULK_SOUL, from.x + d.x * f, from.y + d.y * f, from.z + d.z * f, 1, 0, 0, 0, 0);
            }
            l.playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.SCULK_BLOCK_CHARGE, SoundSource.PLAYERS, 0.8f, 1.3f);
            owner.heal(cfg.soul_heal);
        }
    }


    /**
     * Sends only to a verified online owner whose client has registered the State channel. "left"
     * holds remaining milliseconds per ability, clamped at 0, and "cooldowns" holds configured
     * seconds. "params" is the whole config with owner_uuid removed.
     */
    static void sync(MinecraftServer s) {
        ServerPlayer owner = owner(s);
        if (owner == null || !ServerPlayNetworking.canSend(owner, State.TYPE)) return;
        long now = System.currentTimeMillis();
        JsonObject j = new JsonObject();
        j.addProperty("owner", true);
        j.addProperty("awakened", LegacyStore.data.niksAwakened);
        j.addProperty("now", now);
        JsonObject left = new JsonObject();
        for (String a : ABILITIES) {
            left.addProperty(a, Math.max(0, READY.getOrDefault(a, 0L) - now));
        }
        j.add("left", left);
        JsonObject cds = new JsonObject();
        cds.addProperty("z", cfg.cleave_cooldown);
        cds.addProperty("x", cfg.grasp_cooldown);
        cds.addProperty("c", cfg.dash_cooldown);
        cds.addProperty("v", cfg.pulse_cooldown);
        cds.addProperty("g", cfg.ult_form_cooldown);
        cds.addProperty("refusal", cfg.refusal_cooldown);
        j.add("cooldowns", cds);
        j.addProperty("refusal_left", Math.max(0, refusalReady - now));
        j.addProperty("refusal_active", Math.max(0, refusalUntil - now));
        j.addProperty("ult_left", 0);
        j.addProperty("form", owner != null && WardenForm.active(owner));
        j.addProperty("guardian_left", guardian == null ? 0 : Math.max(0, guardianUntil - now));
        JsonArray sn = new JsonArray();
        // The sensed ids are sent only while vision is enabled; otherwise the array goes out
        // empty.
        if (cfg.vision) for (int id : sensed) sn.add(id);
        j.add("sensed", sn);
        j.add("params", new Gson().toJsonTree(cfg).getAsJsonObject());
        j.getAsJsonObject("params").remove("owner_uuid");
        try {
            ServerPlayNetworking.send(owner, new State(j.toString()));
        } catch (Exception e) {
            AdminServer.LOG.warn("[niks] sync: {}", e.toString());
        }
    }

    /**
     * Client-to-server cast request carrying a JSON string, capped at 256 characters by its codec.
     */
    public record Cast(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Cast> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("calrarel_sync", "niks_cast"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Cast> CODEC = StreamCodec.composite(ByteBufCodecs.stringUtf8(256), Cast::json, Cast::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server-to-client state snapshot carrying the JSON built by sync, capped at 65536 characters
     * by its codec.
     */
    public record State(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<State> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("calrarel_sync", "niks_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.composite(ByteBufCodecs.stringUtf8(65536), State::json, State::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
