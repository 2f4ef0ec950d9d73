/*
 * Plays server-side cosmetic particles and sounds for players, driven by a per-player map from
 * slot to effect id. That map is filled from JSON snapshots through update or updateOne, or by the
 * admin set command, and each such player is also marked in KNOWN. The tick handler registered in
 * init does most of the rest: it releases pending join effects once a player's set is known,
 * compares each player's position and dimension with the previous tick to spot teleports, and
 * emits trail and aura particles on fixed tick cadences. Kill effects come in from outside through
 * onKill, and preview replays join, teleport or kill effects on demand.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Серверные эффекты косметики: частицы и звуки, которые видят все игроки рядом.
 * Состав надетого приходит через update / updateOne (поле "equipped" по игроку).
 */
final class CosmeticServer {
    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private CosmeticServer() {}

    /** uuid → (слот → id надетого эффекта). */
    private static final Map<UUID, Map<String, String>> EQUIPPED = new ConcurrentHashMap<>();
    /**
     * Position seen on the previous tick for each shown player with equipment. tick uses it for
     * both teleport and movement detection, and the leave handler clears it.
     */
    private static final Map<UUID, Vec3> LAST_POS = new HashMap<>();
    private static final Set<UUID> KNOWN = ConcurrentHashMap.newKeySet(); // игроки, для которых набор косметики уже известен
    /**
     * Server tick counter that sets the trail, aura and ring cadences through modulo checks.
     */
    private static long ticks;

    /**
     * Must run once at startup. It registers the tick loop, join and leave listeners, the item and
     * weapon skin hooks, and the /calrarel cosmetics command tree.
     */
    static void init() {
        ServerTickEvents.END_SERVER_TICK.register(CosmeticServer::tick);
        // On join, this stores only a timestamp. The effect itself waits in joinTick until the
        // player's set is known.
        ServerPlayerEvents.JOIN.register(p -> PENDING_JOIN.put(p.getUUID(), System.currentTimeMillis()));
        // Leave clears the position, dimension, known flag and pending join for that player, so a
        // rejoin starts without a previous position and cannot be read as a teleport.
        ServerPlayerEvents.LEAVE.register(p -> { LAST_POS.remove(p.getUUID()); LAST_DIM.remove(p.getUUID()); KNOWN.remove(p.getUUID()); PENDING_JOIN.remove(p.getUUID()); });
        ItemSkinServer.init();
        WeaponSkins.initServer();
        // Both subcommands need a player source that AdminServer.canUse accepts. Slot and id are
        // single words, so an id containing spaces cannot be given.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, env) ->
            dispatcher.register(Commands.literal("calrarel")
                .then(Commands.literal("cosmetics")
                .requires(src -> src.getPlayer() != null && AdminServer.canUse(src.getServer(), src.getPlayer()))
                    .then(Commands.literal("preview").then(Commands.argument("slot", StringArgumentType.word())
                        .suggests((c, b) -> { for (String s : new String[]{"join", "kill", "killsound", "teleport"}) b.suggest(s); return b.buildFuture(); })
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayer();
                            // Returns 1 on success and 0 when nothing was played, which is the
                            // command result reported back.
                            boolean ok = preview(p, StringArgumentType.getString(c, "slot"));
                            p.sendSystemMessage(Component.literal(ok ? "✦ Эффект показан" : "Этот эффект не надет (CALRAREL PASS → Косметика)"));
                            return ok ? 1 : 0;
                        })))
                    .then(Commands.literal("set").then(Commands.argument("slot", StringArgumentType.word())
                        .then(Commands.argument("id", StringArgumentType.word())
                            .executes(c -> { setLocal(c.getSource().getPlayer(), StringArgumentType.getString(c, "slot"), StringArgumentType.getString(c, "id")); return 1; })))))));
    }

    /**
     * True once update, updateOne or setLocal has recorded this player, even if their equipment
     * turned out empty.
     */
    static boolean known(UUID uuid) { return KNOWN.contains(uuid); }
    /**
     * Returns null both for a player with no map and for an empty slot.
     */
    static String equipped(UUID uuid, String slot) { Map<String, String> m = EQUIPPED.get(uuid); return m == null ? null : m.get(slot); }

    /** Обновляет надетое для всех онлайн-игроков из общего снапшота (ключ — UUID игрока). */
    static void update(JsonObject states, MinecraftServer server) {
        // Only players currently online are touched. Entries for offline UUIDs in the snapshot are
        // ignored.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            String key = p.getUUID().toString();
            KNOWN.add(p.getUUID());
            // A player missing from the snapshot, or whose value is not an object, loses all
            // equipment but still counts as known. A later join effect then finds no "join" id and
            // plays nothing.
            if (states.has(key) && states.get(key).isJsonObject()) {
                set(p.getUUID(), states.getAsJsonObject(key));
            } else {
                EQUIPPED.remove(p.getUUID());
            }
            pendingJoin(p);
        }
    }

    /** Точечное обновление одного игрока. */
    static void updateOne(ServerPlayer p, JsonObject state) {
        // When "equipped" is absent or not an object, nothing changes, and the player is not
        // marked known either.
        if (state.has("equipped") && state.get("equipped").isJsonObject()) {
            KNOWN.add(p.getUUID());
            set(p.getUUID(), state.getAsJsonObject("equipped"));
            pendingJoin(p);
        }
    }

    /**
     * Maps a player UUID to the join time in milliseconds. joinTick removes each entry when it
     * fires, expires or the player leaves.
     */
    private static final java.util.Map<UUID, Long> PENDING_JOIN = new ConcurrentHashMap<>();

    /**
     * The body is empty. Whether a join effect plays is decided only in joinTick.
     */
    private static void pendingJoin(ServerPlayer p) { /* decided in joinTick */ }

    /** join-fx играем только когда набор косметики игрока уже известен. */
    private static void joinTick(MinecraftServer server) {
        // Early exit keeps the per-tick cost at zero when no join is pending.
        if (PENDING_JOIN.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (var it = PENDING_JOIN.entrySet().iterator(); it.hasNext();) {
            var e = it.next();
            // Example: a player joins at t=0 and becomes known at t=1 s. The effect fires on the
            // first tick with age at least 3000 ms. If the player never becomes known, the entry
            // is dropped after 90 s with no effect.
            long age = now - e.getValue();
            // слишком старые заявки выбрасываем без эффекта
            if (age > 90_000) { it.remove(); continue; }
            // ≥3 с после входа и состав известен — играем то, что реально надето
            if (age >= 3_000 && known(e.getKey())) {
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                // The entry is removed before the lookup, so a player who is already gone is
                // cleared without an effect.
                it.remove();
                if (p != null) joinFx(p);
            }
        }
    }

    /**
     * Keeps only primitive values as strings. Nested objects, arrays and JSON nulls are dropped,
     * so a slot can be cleared by sending a non-primitive.
     */
    private static void set(UUID uuid, JsonObject items) {
        Map<String, String> m = new HashMap<>();
        for (var e : items.entrySet()) {
            if (e.getValue().isJsonPrimitive()) m.put(e.getKey(), e.getValue().getAsString());
        }
        Map<String, String> prev = EQUIPPED.put(uuid, m);
        if (prev == null || !prev.equals(m)) FamiliarServer.cosmeticsChanged(uuid); // сообщаем фамильяру об изменении набора
    }

    /**
     * Spectators and invisible players get no trail, aura, teleport, join or kill effects.
     */
    private static boolean hidden(ServerPlayer p) { return p.isSpectator() || p.isInvisible(); }

    /**
     * A thin wrapper over sendParticles. The count n spreads particles randomly by the three
     * spread values, and speed scales their motion.
     */
    private static void burst(ServerLevel lvl, ParticleOptions opt, double x, double y, double z,
                              int n, double spreadX, double spreadY, double spreadZ, double speed) {
        lvl.sendParticles(opt, x, y, z, n, spreadX, spreadY, spreadZ, speed);
    }

    /**
     * Dimension key seen on the previous tick, stored as a string so a plain equals check detects
     * a dimension change.
     */
    private static final Map<UUID, String> LAST_DIM = new HashMap<>();

    private static void tick(MinecraftServer server) {
        ticks++;
        // Join handling runs before the EQUIPPED check, so pending joins still expire while nobody
        // has equipment.
        joinTick(server);
        if (EQUIPPED.isEmpty()) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Map<String, String> eq = EQUIPPED.get(p.getUUID());
            // Positions are recorded only for shown players with equipment, so time spent hidden
            // is bridged by the last stored position.
            if (eq == null || hidden(p)) continue;
            ServerLevel lvl = p.level();
            double x = p.getX(), y = p.getY(), z = p.getZ();

            // teleport-fx: скачок больше 8 блоков за тик или смена измерения считается телепортом
            Vec3 prev = LAST_POS.put(p.getUUID(), p.position());
            String prevDim = LAST_DIM.put(p.getUUID(), String.valueOf(lvl.dimension()));
            String dim = String.valueOf(lvl.dimension());
            // distanceToSqr above 64 means a jump of more than 8 blocks. For example, moving 9
            // blocks gives 81 and counts, while 8 blocks gives exactly 64 and does not. The first
            // tick for a player has no previous position and is never a teleport.
            boolean tp = prev != null && (prev.distanceToSqr(p.position()) > 64
                    || (prevDim != null && !prevDim.equals(dim)));
            if (tp && "tp_echo".equals(eq.get("teleport")) && !p.isDeadOrDying()) {
                // The old coordinates are only meaningful in the current level, so the departure
                // trail is skipped after a dimension change and only the arrival effect plays.
                if (prevDim != null && prevDim.equals(dim)) { // след в точке отправления — только в том же измерении
                    burst(lvl, ParticleTypes.REVERSE_PORTAL, prev.x, prev.y + 1, prev.z, 70, 0.35, 1.0, 0.35, 0.12);
                    burst(lvl, ParticleTypes.SCULK_SOUL, prev.x, prev.y + 0.6, prev.z, 18, 0.4, 0.6, 0.4, 0.04);
                    lvl.playSound(null, prev.x, prev.y, prev.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8f, 0.6f);
                }
                teleportArrive(p);
            }

            // 0.0025 is 0.05 squared, so the player must move more than 0.05 blocks in one tick
            // while on the ground. Jumping or falling stops the trail.
            boolean moving = prev != null && prev.distanceToSqr(p.position()) > 0.0025 && p.onGround();

            // trail: тихие частицы под ногами ТОЛЬКО пока двигается (остановился — след исчезает)
            String trail = eq.get("trail");
            // Trail particles appear every 3 ticks.
            if (trail != null && moving && ticks % 3 == 0) {
                if (trail.equals("trail_sculk")) {
                    burst(lvl, ParticleTypes.SCULK_CHARGE_POP, x, y + 0.1, z, 1, 0.15, 0.0, 0.15, 0.0);
                } else if (trail.equals("trail_sculk_dense")) {
                    burst(lvl, ParticleTypes.SCULK_CHARGE_POP, x, y + 0.1, z, 2, 0.2, 0.0, 0.2, 0.0);
                    // Multiples of 9 are also multiples of 3, so this extra soul particle lands on
                    // every third trail tick.
                    if (ticks % 9 == 0) burst(lvl, ParticleTypes.SCULK_SOUL, x, y + 0.2, z, 1, 0.1, 0.0, 0.1, 0.01);
                }
            }

            // aura: частицы вокруг игрока раз в 8 тиков
            String aura = eq.get("aura");
            // The angle advances by 0.15 rad per tick, so on each 8-tick firing it has moved 1.2
            // rad around a 0.7-block circle, which makes orbiting effects step around the player.
            if (aura != null && ticks % 8 == 0) {
                double ang = ticks * 0.15, r = 0.7;
                double ax = x + Math.cos(ang) * r, az = z + Math.sin(ang) * r;
                switch (aura) {
                    case "aura_ancient_energy" -> burst(lvl, ParticleTypes.END_ROD, ax, y + 0.3, az, 1, 0, 0.1, 0, 0.01);
                    case "aura_sparks" -> burst(lvl, ParticleTypes.ELECTRIC_SPARK, x, y + 1.1, z, 2, 0.35, 0.5, 0.35, 0.02);
                    case "aura_dark" -> burst(lvl, ParticleTypes.SQUID_INK, ax, y + 0.6, az, 1, 0.05, 0.2, 0.05, 0.005);
                    case "aura_ancient_guardian" -> { // два огонька на противоположных сторонах круга
                        burst(lvl, ParticleTypes.SOUL_FIRE_FLAME, ax, y + 0.05, az, 1, 0, 0, 0, 0);
                        // Negating both offsets puts the second flame at the opposite point of the
                        // same circle.
                        burst(lvl, ParticleTypes.SOUL_FIRE_FLAME, x - Math.cos(ang) * r, y + 0.05, z - Math.sin(ang) * r, 1, 0, 0, 0, 0);
                    }
                    case "aura_abyss_echo" -> { // кольцо из 12 точек раз в 40 тиков
                        // 40 is a multiple of 8, so this check inside the 8-tick gate fires every
                        // 40 ticks. The 12 points are spaced PI/6 apart, which is 30 degrees, at
                        // radius 0.9.
                        if (ticks % 40 == 0) {
                            for (int b = 0; b < 12; b++) {
                                double ba = b * Math.PI / 6;
                                burst(lvl, ParticleTypes.SCULK_CHARGE_POP, x + Math.cos(ba) * 0.9, y + 0.1, z + Math.sin(ba) * 0.9, 1, 0, 0, 0, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Эффект прибытия после телепорта: частицы и звуки вокруг игрока p. */
    static void teleportArrive(ServerPlayer p) {
        ServerLevel lvl = p.level();
        double x = p.getX(), y = p.getY(), z = p.getZ(); // обратная воронка
        burst(lvl, ParticleTypes.REVERSE_PORTAL, x, y + 1.0, z, 80, 0.30, 1.10, 0.30, 0.15);
        burst(lvl, ParticleTypes.SCULK_SOUL, x, y + 1.0, z, 30, 0.5, 0.9, 0.5, 0.05);
        for (int b = 0; b < 20; b++) { // кольцо у ног
            // Twenty points spaced PI/10 apart, which is 18 degrees, form a full ring of radius
            // 1.2.
            double a = b * Math.PI / 10;
            burst(lvl, ParticleTypes.SCULK_CHARGE_POP, x + Math.cos(a) * 1.2, y + 0.1, z + Math.sin(a) * 1.2, 1, 0, 0, 0, 0);
        }
        lvl.playSound(null, x, y, z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.9f, 0.75f);
        lvl.playSound(null, x, y, z, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS, 0.25f, 1.8f);
    }

    /** /calrarel cosmetics preview <slot> — проиграть надетый в слоте эффект на себе. */
    static boolean preview(ServerPlayer p, String slot) {
        Map<String, String> eq = EQUIPPED.get(p.getUUID());
        // Fails when the slot is empty. An equipped slot with no case here, such as "aura", also
        // returns false through the default branch.
        if (eq == null || eq.get(slot) == null) return false;
        switch (slot) {
            case "join" -> joinFx(p);
            case "teleport" -> teleportArrive(p);
            // The player is both killer and victim, so kill particles appear at the player's
            // mid-height. Both the "kill" and "killsound" effects play if both are equipped.
            case "kill", "killsound" -> onKill(p, p); // жертва — сам игрок
            default -> { return false; }
        }
        return true;
    }

    /** Локально надеть эффект в слот; пустой id или "-" снимает его. */
    static void setLocal(ServerPlayer p, String slot, String id) {
        // Works on a copy of the current map and swaps it in whole. Unlike set, this does not call
        // FamiliarServer.cosmeticsChanged.
        Map<String, String> m = new HashMap<>(EQUIPPED.getOrDefault(p.getUUID(), Map.of()));
        if (id == null || id.isEmpty() || id.equals("-")) m.remove(slot); else m.put(slot, id);
        EQUIPPED.put(p.getUUID(), m);
        KNOWN.add(p.getUUID());
    }

    private static void joinFx(ServerPlayer p) {
        String id = equipped(p.getUUID(), "join");
        // Nothing plays if the join slot is empty, the player is hidden, or the id matches no case
        // below.
        if (id == null || hidden(p)) return;
        ServerLevel lvl = p.level();
        double x = p.getX(), y = p.getY(), z = p.getZ();
        switch (id) {
            case "join_basic" -> { // души + sculk-кольцо у пола
                burst(lvl, ParticleTypes.SCULK_SOUL, x, y + 1.0, z, 60, 0.5, 0.9, 0.5, 0.05);
                // Sixteen points spaced PI/8 apart, which is 22.5 degrees, at radius 1.0, with two
                // pops each.
                for (int j = 0; j < 16; j++) {
                    double a = j * Math.PI / 8;
                    burst(lvl, ParticleTypes.SCULK_CHARGE_POP, x + Math.cos(a) * 1.0, y + 0.1, z + Math.sin(a) * 1.0, 2, 0.05, 0.0, 0.05, 0.0);
                }
                lvl.playSound(null, x, y, z, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 1.0f, 1.0f);
                lvl.playSound(null, x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 0.8f);
            }
            case "join_rift" -> {
                burst(lvl, ParticleTypes.REVERSE_PORTAL, x, y + 1.0, z, 160, 0.25, 1.3, 0.25, 0.15);
                burst(lvl, ParticleTypes.PORTAL, x, y + 1.0, z, 80, 0.6, 1.0, 0.6, 0.6);
                burst(lvl, ParticleTypes.SCULK_SOUL, x, y + 0.5, z, 20, 0.4, 0.3, 0.4, 0.04);
                lvl.playSound(null, x, y, z, SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 0.5f, 1.5f);
                lvl.playSound(null, x, y, z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.9f, 0.6f);
            }
            case "join_gates" -> {
                for (int j = 0; j < 24; j++) { // End Rod-кольцо поднимается
                    // Twenty-four points spaced PI/12 apart, which is 15 degrees, at radius 1.4. A
                    // vertical spread gives the rising look.
                    double a = j * Math.PI / 12;
                    burst(lvl, ParticleTypes.END_ROD, x + Math.cos(a) * 1.4, y + 0.1, z + Math.sin(a) * 1.4, 1, 0.0, 0.4, 0.0, 0.02);
                }
                burst(lvl, ParticleTypes.SONIC_BOOM, x, y + 1.0, z, 1, 0.0, 0.0, 0.0, 0.0);
                burst(lvl, ParticleTypes.SCULK_SOUL, x, y + 1.0, z, 40, 0.6, 1.0, 0.6, 0.05);
                lvl.playSound(null, x, y, z, SoundEvents.WARDEN_EMERGE, SoundSource.PLAYERS, 0.6f, 1.4f);
                lvl.playSound(null, x, y, z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8f, 1.2f);
            }
        }
    }

    /** kill-fx: частицы у жертвы видны всем рядом, звук победы слышит только убийца. */
    static void onKill(ServerPlayer killer, LivingEntity victim) {
        Map<String, String> eq = EQUIPPED.get(killer.getUUID());
        // A hidden killer suppresses both the visible particles and the private sound.
        if (eq == null || hidden(killer)) return;
        ServerLevel lvl = killer.level();
        // Effects are centred at the victim's mid-height, using half the bounding box height.
        double x = victim.getX(), y = victim.getY() + victim.getBbHeight() / 2, z = victim.getZ();
        String kill = eq.get("kill");
        if ("kill_mobs".equals(kill)) { // лёгкий sculk-пых
            burst(lvl, ParticleTypes.SCULK_SOUL, x, y, z, 30, 0.35, 0.45, 0.35, 0.06);
            burst(lvl, ParticleTypes.SCULK_CHARGE_POP, x, y - 0.3, z, 12, 0.4, 0.2, 0.4, 0.02);
            lvl.playSound(null, x, y, z, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 0.7f, 1.4f);
        } else if ("kill_souls".equals(kill)) { // души летят от жертвы к убийце
            // Unit vector from the victim's centre to a point one block above the killer's feet.
            Vec3 dir = killer.position().add(0, 1, 0).subtract(x, y, z).normalize();
            for (int s = 0; s < 24; s++)
                lvl.sendParticles(ParticleTypes.SOUL, x + (s % 3 - 1) * 0.2, y, z + (s / 3 % 3 - 1) * 0.2, 0, dir.x, dir.y, dir.z, 0.35);
            burst(lvl, ParticleTypes.SOUL_FIRE_FLAME, x, y, z, 10, 0.3, 0.3, 0.3, 0.02);
            lvl.playSound(null, x, y, z, SoundEvents.SOUL_ESCAPE, SoundSource.PLAYERS, 1.0f, 1.0f);
        }
        // kill-звук — только владельцу, не глобально
        if ("kill_sound_victory".equals(eq.get("killsound"))) {
            // Each packet is sent only to the killer's connection, at the killer's position, so
            // nearby players do not hear these sounds.
            long seed = killer.getRandom().nextLong(); // один сид на все звуки
            killer.connection.send(new ClientboundSoundPacket(SoundEvents.NOTE_BLOCK_CHIME, SoundSource.PLAYERS,
                    killer.getX(), killer.getY(), killer.getZ(), 1.0f, 1.2f, seed));
            killer.connection.send(new ClientboundSoundPacket(SoundEvents.NOTE_BLOCK_BELL, SoundSource.PLAYERS,
                    killer.getX(), killer.getY(), killer.getZ(), 0.8f, 1.6f, seed));
            // плюс тихий звук level-up
            killer.connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.PLAYER_LEVELUP), SoundSource.PLAYERS,
                    killer.getX(), killer.getY(), killer.getZ(), 0.35f, 1.8f, seed));
        }
    }
}
