/*
 * Counts player activity on the server (blocks mined and placed, mob kills, walking distance,
 * active play time, and first visits to biomes and structures) into per-player in-memory counters,
 * and periodically sends them to the website as one report batch. Event callbacks and the server
 * tick feed add(), and the tick calls report() when one is due. report() freezes the counters into
 * a single pending JSON report with buildPending() and posts it with sendPending() on a background
 * thread. The reply is handled back on the server thread: on success the pending report is
 * cleared, acknowledged deliveries are trimmed and apply() shows notes, hands out items and
 * updates cosmetics; on failure the report is kept, saved to disk and retried with backoff. onMenu
 * forwards player menu actions to the same endpoint on the same thread.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * CALRAREL Pass counters. Counters live in memory and are sent to the website
 * in batches every 30 s; an unconfirmed batch is kept and saved to disk.
 * Walking is reported in whole metres, the leftover centimetres are carried.
 */
final class PassServer {

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private PassServer() {}

    /** Pending report survives restarts. */
    private static final Path PENDING = FabricLoader.getInstance().getConfigDir()
            .resolve("calrarel-pass-pending.json");
    /**
     * A single daemon thread runs every website request, so posts go out one at a time in
     * submission order and the JVM does not wait for this thread when exiting.
     */
    private static final ExecutorService WEB = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CALRAREL-Pass-Web");
        t.setDaemon(true);
        return t;
    });

    /**
     * Per-player counter name to running total. buildPending only subtracts what it takes into a
     * report, so counts gathered while a report is pending stay here for the next one.
     */
    private static final Map<UUID, Map<String, Integer>> COUNTERS = new ConcurrentHashMap<>();
    /**
     * Last seen profile name per player, refreshed on every add() and sent as "nick"; a player
     * never seen here is reported with an empty nick.
     */
    private static final Map<UUID, String> NICKS = new ConcurrentHashMap<>();
    /** uuid -> [walkCm, lastActiveTick, x*10, z*10, yaw]. */
    private static final Map<UUID, long[]> MOVE = new HashMap<>();
    /** Keys of player-placed blocks; the oldest entries drop past 50000. */
    private static final LinkedHashMap<Long, Boolean> PLACED = new LinkedHashMap<Long, Boolean>(4096, 0.75F, false) {
        // The map keeps insertion order (access order is false), so the eldest entry is the
        // earliest recorded placement still held.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Boolean> entry) {
            // Checked after each put: once the map grows to 50001 entries, the oldest placement is
            // evicted and breaking that block later counts as mining again.
            return size() > 50000;
        }
    };

    /**
     * Delivery results waiting to be reported. Accesses synchronize on the list itself;
     * sendPending remembers how many entries it sent, and on success only that many are removed
     * from the front, so results added while a request is in flight go out with the next report.
     */
    private static final List<JsonObject> DELIVERED = new ArrayList<>();
    /**
     * Entity type ids that also earn a "boss:<id>" counter when killed.
     */
    private static final Set<String> BOSSES = Set.of("minecraft:wither", "minecraft:ender_dragon",
            "minecraft:warden", "minecraft:elder_guardian");

    /**
     * While non-null, buildPending builds nothing new, so the same batch, including its batch id,
     * is resent until the website confirms it.
     */
    private static JsonObject pending; // not-yet-confirmed report
    /**
     * True from submitting a report until its reply callback runs on the server thread; tick
     * starts no new report while it is set.
     */
    private static volatile boolean busy;
    /**
     * Server ticks counted by tick(), 20 per second; all report timing and activity checks use
     * this clock.
     */
    private static long ticks;
    /** The first report goes out 30 s after start. */
    private static long nextReport = 600;

    /**
     * Set with the JVM system property calrarel.passDebug=true; enables info logging of every add
     * and report.
     */
    private static final boolean DEBUG = Boolean.getBoolean("calrarel.passDebug");
    /**
     * Consecutive failed report posts, reset to 0 on success; it throttles failure logging and
     * lengthens the retry delay.
     */
    private static long failures;
    /**
     * Stays null until the server starts; set again on every tick.
     */
    private static MinecraftServer server;

    /**
     * Loads any report left unconfirmed at the last shutdown before registering events, so that
     * batch is sent before any new counts. A missing or unparsable file leaves pending null and
     * only logs a warning.
     */
    static void init() {
        try {
            if (Files.exists(PENDING))
                pending = JsonParser.parseString(Files.readString(PENDING)).getAsJsonObject();
        } catch (Exception e) {
            AdminServer.LOG.warn("calrarel-pass-pending.json: {}", e.toString());
        }
        ServerLifecycleEvents.SERVER_STARTED.register(s -> server = s);
        // On shutdown either the unconfirmed report or a fresh one built from the live counters is
        // written to disk.
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> savePending(true));
        ServerTickEvents.END_SERVER_TICK.register(PassServer::tick);

        ServerLivingEntityEvents.AFTER_DEATH.register(PassServer::onDeath);

        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, be) -> {
            // Only survival or adventure server players are counted for mining.
            if (!(player instanceof ServerPlayer sp)) return;
            if (sp.isCreative() || sp.isSpectator()) return;
            String blockId = String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
            // remove() both checks and clears the mark, so the position counts normally for
            // whatever block stands there next.
            if (PLACED.remove(key(world, pos)) != null) return; // placed block — must not pay out
            add(sp, "mine:" + blockId, 1);
            // A natural block counts twice: under its own "mine:<id>" counter and under the shared
            // "mine_natural" counter.
            if (natural(blockId)) add(sp, "mine_natural", 1);
        });
        CosmeticServer.init();
    }

    /** Block positions are only unique within a dimension, so the
     * dimension id is mixed into the key. */
    private static long key(Level world, BlockPos pos) {
        // Example: pos.asLong() = 10 in a dimension whose identifier hashes to h gives the key 310
        // + h; the long arithmetic wraps silently on overflow.
        return pos.asLong() * 31 + world.dimension().identifier().hashCode();
    }

    /** Records a player-placed block and counts the placement. */
    static void placed(UUID player, Level world, BlockPos pos) {
        // The position is marked even for creative placers, so breaking a creatively placed block
        // never counts; only the placement counter skips creative mode.
        PLACED.put(key(world, pos), Boolean.TRUE);
        // Before the server has started, or when the placer is offline, the placement is marked
        // but not counted.
        ServerPlayer placer = server == null ? null
                : server.getPlayerList().getPlayer(player);
        if (placer != null && !placer.isCreative()) add(placer, "place", 1);
    }

    /** Natural blocks: ores, logs, stems, unglazed terracotta and common
     * stone, soil and ice blocks. */
    static boolean natural(String id) {
        // Strips the 10-character "minecraft:" prefix. Ids from other namespaces keep theirs, so
        // they can only match the suffix rules, never the set.
        String p = id.startsWith("minecraft:") ? id.substring(10) : id;
        // Since && binds tighter than ||, the "glazed" exclusion applies only to the terracotta
        // rule. Example: "minecraft:iron_ore" becomes "iron_ore" and matches "_ore", while
        // "white_glazed_terracotta" fails. The set is rebuilt on each call.
        return p.endsWith("_ore") || p.endsWith("_log") || p.endsWith("_stem")
                || p.endsWith("terracotta") && !p.contains("glazed")
                || Set.of("stone", "deepslate", "granite", "diorite", "andesite", "tuff",
                "calcite", "dirt", "grass_block", "coarse_dirt", "rooted_dirt", "podzol",
                "mycelium", "mud", "clay", "sand", "red_sand", "gravel", "sandstone",
                "red_sandstone", "netherrack", "basalt", "blackstone", "end_stone",
                "soul_sand", "soul_soil", "snow_block", "ice", "packed_ice", "blue_ice",
                "moss_block", "dripstone_block", "sculk", "magma_block", "ancient_debris",
                "amethyst_block", "smooth_basalt", "nether_wart_block", "warped_wart_block",
                "crimson_nylium", "warped_nylium", "obsidian", "raw_iron_block",
                "raw_copper_block").contains(p);
    }

    /**
     * Adds amount to one of the player's counters, ignoring zero or negative amounts.
     */
    static void add(ServerPlayer player, String counter, int amount) {
        if (amount <= 0) return;
        // The pass multiplier skips walking, play time and biome discoveries.
        if (!"walk_cm".equals(counter) && !"play_seconds".equals(counter)
                && !counter.startsWith("biome:"))
            amount *= DeepNight.passMult();
        // Checked again after the multiplier, so a multiplier that makes the amount zero or
        // negative drops the count.
        if (amount <= 0) return;
        NICKS.put(player.getUUID(), player.getGameProfile().name());
        // merge starts a missing counter at amount and otherwise adds to it.
        COUNTERS.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>())
                .merge(counter, amount, Integer::sum);
        // Logs each accepted add when debug logging is on.
        if (DEBUG) AdminServer.LOG.info("CALRAREL PASS add {} {} t={} next={} busy={}",
                counter, amount, ticks, nextReport, busy);
        // Other activity brings the next report forward to within 2 seconds,
        // unless fast reporting is turned off.
        if (!CalrarelSync.NO_FAST && !"walk_cm".equals(counter)
                && !"play_seconds".equals(counter))
            nextReport = Math.min(nextReport, ticks + 40);
    }

    /** ----- vanilla counters ----- */
    private static void onDeath(LivingEntity victim, DamageSource source) {
        // Player deaths neither count nor trigger kill cosmetics.
        if (victim instanceof Player) return;
        // Credits the direct attacker if it is a server player, otherwise the entity's kill
        // credit, otherwise nobody.
        ServerPlayer player = source.getEntity() instanceof ServerPlayer sp ? sp
                : victim.getKillCredit() instanceof ServerPlayer sp2 ? sp2 : null;
        // Kill cosmetics also credit a familiar's owner; the counters do not.
        ServerPlayer credited = player;
        // A familiar's owner is looked up only when no player was credited, and only while that
        // owner is online.
        if (credited == null && source.getEntity() instanceof FamiliarEntity fam) {
            if (fam.ownerId != null && victim.level().getServer() != null)
                credited = victim.level().getServer().getPlayerList().getPlayer(fam.ownerId);
        }
        if (credited != null) CosmeticServer.onKill(credited, victim);
        // From here on only a player-credited, non-creative kill adds counters.
        if (player == null) return;
        if (player.isCreative()) return;
        // Id in the form "namespace:path", e.g. "minecraft:zombie", used for the per-type counter
        // and the boss lookup.
        String id = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()));
        add(player, "kill:" + id, 1);
        // A hostile kill adds "kill_hostile" on top of "kill:<id>".
        if (victim instanceof Enemy) add(player, "kill_hostile", 1);
        if (BOSSES.contains(id)) add(player, "boss:" + id, 1);
    }

    /** ----- tick: walking, play time, discoveries, report ----- */
    /** Biomes and structures already counted for each player in this session. */
    private static final Map<UUID, Set<String>> VISITED = new HashMap<>();

    /**
     * Runs at the end of every server tick. It updates walking and play time each second, checks
     * discoveries every 10 seconds, and starts a report when one is due.
     */
    private static void tick(MinecraftServer s) {
        server = s;
        ticks++;
        // Once per second, 20 ticks, for each online player not in spectator or creative mode.
        if (ticks % 20 == 0) {
            for (ServerPlayer player : s.getPlayerList().getPlayers()) {
                if (player.isSpectator() || player.isCreative()) continue;
                long walkCm = 0;
                // Sums the player's lifetime vanilla movement statistics in centimetres; negative
                // values count as 0.
                for (var id : List.of(Stats.WALK_ONE_CM, Stats.SPRINT_ONE_CM, Stats.CROUCH_ONE_CM,
                        Stats.SWIM_ONE_CM, Stats.WALK_ON_WATER_ONE_CM, Stats.WALK_UNDER_WATER_ONE_CM))
                    walkCm += Math.max(0, player.getStats().getValue(Stats.CUSTOM.get(id)));

                long[] prev = MOVE.get(player.getUUID());
                // Position in tenths of a block, e.g. x = 12.34 gives 123; yaw is rounded to whole
                // degrees.
                long px = Math.round(player.getX() * 10);
                long pz = Math.round(player.getZ() * 10);
                long yaw = Math.round(player.getYRot());
                // The first sighting only stores a baseline, so movement made before it, such as
                // lifetime statistics, is never paid out.
                if (prev == null) {
                    MOVE.put(player.getUUID(), new long[] {walkCm, ticks, px, pz, yaw});
                    continue;
                }
                // Example: 1500 cm last second and 1650 now adds 150 to "walk_cm". Jumps of 6000
                // cm (60 m) or more and decreases are ignored, but the baseline still moves on.
                long delta = walkCm - prev[0];
                if (delta > 0 && delta < 100 * 60) add(player, "walk_cm", (int) delta);

                // Play time counts only within 5 minutes of the last movement or turn.
                boolean active = Math.abs(px - prev[2]) > 3 || Math.abs(pz - prev[3]) > 3
                        || Math.abs(yaw - prev[4]) > 2;
                // More than 0.3 block on x or z, or more than 2 degrees of turning, since the last
                // second marks the player active at this tick.
                if (active) prev[1] = ticks;
                // 60 * 100 = 6000 ticks, which is 300 s. Example: last active at tick 1000,
                // seconds still count up to tick 6999 and stop at 7000.
                if (ticks - prev[1] < 60 * 100) add(player, "play_seconds", 1);
                // The baseline is updated every second, so each comparison covers one second of
                // movement.
                prev[0] = walkCm;
                prev[2] = px;
                prev[3] = pz;
                prev[4] = yaw;
            }
        }

        // Biomes and structures are checked every 10 seconds.
        if (ticks % 200 == 0) {
            // Runs every 200 ticks. Creative players are included here, unlike for walking and
            // play time.
            for (ServerPlayer player : s.getPlayerList().getPlayers()) {
                if (player.isSpectator()) continue;
                // Per-player set that lasts for the server session; Set.add returns false on a
                // repeat, so each biome or structure counts once.
                var visited = VISITED.computeIfAbsent(player.getUUID(), k -> new HashSet<>());
                var level = player.level();
                BlockPos pos = player.blockPosition();
                // Counter key like "biome:minecraft:plains"; biomes without a registry key are
                // skipped.
                player.level().getBiome(pos).unwrapKey().ifPresent(key -> {
                    String entryKey = "biome:" + key.identifier();
                    if (visited.add(entryKey)) add(player, entryKey, 1);
                });
                try {
                    // The predicate accepts any structure, so the first structure with a piece at
                    // the player's block is used.
                    var start = level.structureManager().getStructureWithPieceAt(pos,
                            configured -> true);
                    // A null or invalid start means the player is not inside a structure.
                    if (start != null && start.isValid()) {
                        // Registry id of the structure; a structure without one is skipped.
                        var id = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                                .getKey(start.getStructure());
                        if (id != null) {
                            String entryKey = "structure:" + id;
                            if (visited.add(entryKey)) add(player, entryKey, 1);
                        }
                    }
                } catch (Exception e) {
                    // a structure lookup error must not break the tick
                }
            }
        }

        // Due reports wait while one is in flight; add() can pull nextReport forward.
        if (ticks >= nextReport && !busy) report(s);
    }

    /**
     * Schedules the next cycle 30 s (600 ticks) ahead, then builds a report if none is pending and
     * sends it.
     */
    private static void report(MinecraftServer s) {
        if (DEBUG) AdminServer.LOG.info("CALRAREL PASS report t={} pending={}", ticks, pending != null);
        // Without an HTTP client nothing is built or sent, and counters keep growing until one
        // exists.
        if (CalrarelSync.HTTP == null) { nextReport = ticks + 20 * 30; return; }
        // A failed send overrides this with a backoff delay.
        nextReport = ticks + 20 * 30;
        buildPending();
        if (pending != null) sendPending(s);
    }

    /** Fold the live counters into a new pending report. An unconfirmed
     * report is kept as is; new counts wait in memory. */
    private static void buildPending() {
        if (pending != null) return;
        JsonArray players = new JsonArray();
        // Builds one player entry for each player with positive counters.
        for (var e : COUNTERS.entrySet()) {
            Map<String, Integer> raw = e.getValue();
            if (raw.isEmpty()) continue;
            JsonObject counters = new JsonObject();
            // Iterates over a copy because the loop body changes the map it walks.
            for (var c : new ArrayList<>(raw.entrySet())) {
                int v = c.getValue();
                if (v <= 0) continue;
                if (c.getKey().equals("walk_cm")) {
                    // Example: v = 250 reports "walk": 2 and leaves 50 cm; v = 80 reports nothing
                    // and carries all 80.
                    int m = v / 100; // whole metres, remainder carried
                    if (m > 0) counters.addProperty("walk", m);
                    // Subtracts only the whole metres reported, keeping the leftover centimetres.
                    raw.merge("walk_cm", -m * 100, Integer::sum);
                    continue;
                }
                counters.addProperty(c.getKey(), v);
                // Subtracts the reported value rather than deleting the key.
                raw.merge(c.getKey(), -v, Integer::sum);
            }
            // Drops counters that reached zero, so only the walking remainder survives.
            raw.values().removeIf(x -> x <= 0);
            // A player whose only counter is a sub-metre walk remainder is left out of this
            // report.
            if (counters.size() == 0) continue;
            JsonObject po = new JsonObject();
            po.addProperty("uuid", e.getKey().toString());
            po.addProperty("nick", NICKS.getOrDefault(e.getKey(), ""));
            po.add("counters", counters);
            players.add(po);
        }
        JsonObject body = new JsonObject();
        body.addProperty("action", "report");
        // A random batch id; pending is reused on retries and saved across restarts, so every
        // resend carries the same id.
        body.addProperty("batch", UUID.randomUUID().toString());
        body.add("players", players);
        // Pending is set even when the player list is empty, so each cycle still posts the roster
        // and delivery results.
        pending = body;
    }

    private static void sendPending(MinecraftServer s) {
        // The deep copy keeps the roster and delivery lists below out of pending and out of the
        // saved file; each send gets fresh ones.
        JsonObject body = pending.deepCopy();
        // The report also carries the online roster and the deliveries made
        // since the last confirmed report.
        JsonArray online = new JsonArray();
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", p.getUUID().toString());
            o.addProperty("nick", p.getGameProfile().name());
            online.add(o);
        }
        body.add("online", online);
        JsonArray delivered = new JsonArray();
        synchronized (DELIVERED) {
            for (JsonObject d : DELIVERED) delivered.add(d);
        }
        body.add("delivered", delivered);
        busy = true;
        // The number of delivery results this request carries, used to trim exactly these on
        // success.
        int sent = delivered.size();
        // The post runs on the web thread; state changes are handed back to the server thread.
        WEB.submit(() -> {
            JsonObject resp = null;
            try {
                resp = CalrarelSync.HTTP.post("ingame_pass.php", body);
                // Any post that returns without throwing resets the failure count.
                failures = 0;
            } catch (Exception e) {
                // Logs the first failure and then every 20th, when failures is 0, 20, 40 and so on
                // before the increment.
                if (failures++ % 20 == 0)
                    AdminServer.LOG.info("CALRAREL PASS website unavailable: {}", e.getMessage());
            }
            JsonObject result = resp;
            // Runs on the server thread, so pending, busy and DELIVERED change there.
            s.execute(() -> {
                busy = false;
                // Backoff example: with failures = 1 the next try is 60 s away, with 3 it is 120
                // s, and from 9 onward it stays at 300 s.
                if (result == null) {
                    // Keeps the unconfirmed report on disk in case the server stops before a
                    // retry.
                    savePending(false);
                    // Back off, but never past 5 minutes.
                    nextReport = ticks + 20 * Math.min(300, 30 * (1 + failures));
                    return;
                }
                // Confirmed: the next cycle builds a new batch from the counters.
                pending = null;
                // With pending null this deletes the saved file.
                savePending(false);
                synchronized (DELIVERED) {
                    // Removes only the results that were sent; later ones stay queued.
                    DELIVERED.subList(0, Math.min(sent, DELIVERED.size())).clear();
                }
                apply(s, result);
            });
        });
    }

    /**
     * Writes the pending report to the config file, or deletes the file when nothing is pending.
     * Errors are logged, never thrown.
     */
    private static void savePending(boolean shutdown) {
        try {
            JsonObject toSave = pending;
            // At shutdown a report is built from any counters that have not gone out, so they
            // survive the restart.
            if (shutdown && toSave == null) {
                buildPending(); // exit does not wait for the next report cycle
                toSave = pending;
            }
            if (toSave == null) Files.deleteIfExists(PENDING);
            else Files.writeString(PENDING, toSave.toString());
        } catch (Exception e) {
            AdminServer.LOG.warn("calrarel-pass-pending.json save: {}", e.toString());
        }
    }

    /** The batch is confirmed: notify players, deliver items, update cosmetics. */
    private static void apply(MinecraftServer s, JsonObject r) {
        // Each note names a player by uuid and carries completed quest names plus a level range.
        if (r.has("notes") && r.get("notes").isJsonArray()) {
            for (var el : r.getAsJsonArray("notes")) {
                try {
                    JsonObject n = el.getAsJsonObject();
                    ServerPlayer p = s.getPlayerList()
                            .getPlayer(UUID.fromString(n.get("uuid").getAsString()));
                    // Notes for offline players are dropped.
                    if (p == null) continue;
                    for (var q : n.getAsJsonArray("completed"))
                        MenuServer.notify(p, "ok", "CALRAREL PASS: задание «"
                                + q.getAsString() + "» выполнено!");
                    // A pass_level message goes to the menu only when the level rose.
                    int from = n.get("from").getAsInt(), to = n.get("to").getAsInt();
                    if (to > from) {
                        JsonObject tips = new JsonObject();
                        tips.addProperty("type", "pass_level");
                        tips.addProperty("from", from);
                        tips.addProperty("to", to);
                        MenuServer.send(p, tips);
                    }
                } catch (Exception e) {
                    // a malformed note is skipped, the rest of the reply still applies
                }
            }
        }
        // Each delivery is attempted in reply order, and results queue for the next report.
        if (r.has("deliveries") && r.get("deliveries").isJsonArray())
            for (var el : r.getAsJsonArray("deliveries"))
                deliver(s, el.getAsJsonObject());
        // Cosmetics are always updated after a confirmed report, using an empty object when the
        // reply has none.
        if (r.has("cosmetics") && r.get("cosmetics").isJsonObject()) {
            CosmeticServer.update(r.getAsJsonObject("cosmetics"), s);
        } else {
            // No cosmetics in the reply: update with an empty set.
            CosmeticServer.update(new JsonObject(), s);
        }
    }

    /** Pass items: try to hand them over and record the result for the next report. */
    private static void deliver(MinecraftServer s, JsonObject d) {
        // All errors, including missing fields or a bad uuid, are logged and the delivery is
        // skipped.
        try {
            ServerPlayer p = s.getPlayerList()
                    .getPlayer(UUID.fromString(d.get("uuid").getAsString()));
            // An offline player records no result, so nothing about this id goes back in the next
            // report.
            if (p == null) return;
            int id = d.get("id").getAsInt(), count = d.get("count").getAsInt();
            // tryParse gives null for a malformed id, which is then treated like an unknown item.
            var itemId = net.minecraft.resources.Identifier.tryParse(d.get("item").getAsString());
            var item = itemId == null ? java.util.Optional.<net.minecraft.world.item.Item>empty()
                    : BuiltInRegistries.ITEM.getOptional(itemId);
            JsonObject done = new JsonObject();
            done.addProperty("id", id);
            if (item.isEmpty()) {
                // Unknown item: reported back as failed.
                done.addProperty("status", "failed");
                done.addProperty("note", "нет такого предмета на сервере");
                synchronized (DELIVERED) { DELIVERED.add(done); }
                return;
            }
            // Only what fit into the inventory is reported.
            int given = 0;
            // Adds at most one full stack per pass. Example: 100 of a 64-stack item tries 64, then
            // 36; if the inventory takes only part, the leftover stays in the stack and the loop
            // stops.
            while (given < count) {
                ItemStack stack = new ItemStack(item.get(),
                        Math.min(count - given, item.get().getDefaultMaxStackSize()));
                int before = stack.getCount();
                p.getInventory().add(stack);
                // Counts only what the inventory actually took.
                given += before - stack.getCount();
                if (stack.getCount() > 0) break; // inventory is full
            }
            // When nothing fit, no result is recorded and the player is only notified.
            if (given <= 0) {
                MenuServer.notify(p, "info", "CALRAREL PASS: награда ждёт — освободи место в инвентаре.");
                return;
            }
            // The reported count is what was handed over, which may be less than requested.
            done.addProperty("count", given);
            synchronized (DELIVERED) { DELIVERED.add(done); }
            MenuServer.notify(p, "ok", "CALRAREL PASS: получено " + given + " × "
                    + new ItemStack(item.get()).getHoverName().getString()
                    + (given < count ? " (остальное придёт, когда освободишь место)" : ""));
        } catch (Exception e) {
            AdminServer.LOG.warn("Pass delivery: {}", e.toString());
        }
    }

    /** ----- menu requests forwarded to the website ----- */
    static void onMenu(MinecraftServer s, ServerPlayer player, JsonObject m) {
        // Without an HTTP client the player gets an error and nothing is sent.
        if (CalrarelSync.HTTP == null) {
            MenuServer.notify(player, "error", "Связь с сайтом не настроена на сервере.");
            return;
        }
        // An absent "op" defaults to "view".
        String op = m.has("op") ? m.get("op").getAsString() : "view";
        // Operations outside this list are ignored without any reply.
        if (!Set.of("view", "claim", "claim_all", "equip", "notice_seen",
                "open_case", "premium_order", "premium_paid", "buy_premium",
                "open_cos_case").contains(op)) return;
        JsonObject body = new JsonObject();
        body.addProperty("action", op);
        JsonObject pl = new JsonObject();
        pl.addProperty("nick", player.getGameProfile().name());
        pl.addProperty("uuid", player.getUUID().toString());
        body.add("player", pl);
        // Only these optional fields are copied from the menu message to the request.
        for (String k : new String[] {"level", "track", "slot", "cosmetic", "item"})
            if (m.has(k)) body.add(k, m.get(k));
        // Only the uuid is captured, and the reply looks the player up again because they may have
        // left meanwhile.
        UUID uuid = player.getUUID();
        WEB.submit(() -> {
            JsonObject resp;
            // Any failure leaves resp null, which the reply turns into an error message.
            try { resp = CalrarelSync.HTTP.post("ingame_pass.php", body); }
            catch (Exception e) { resp = null; }
            JsonObject result = resp;
            s.execute(() -> {
                ServerPlayer p = s.getPlayerList().getPlayer(uuid);
                if (p == null) return;
                JsonObject out = new JsonObject();
                out.addProperty("type", "pass");
                if (result == null) out.addProperty("error", "Сайт недоступен, попробуй позже.");
                else {
                    out.add("data", result);
                    // The new cosmetics and item skins apply immediately, without waiting for the
                    // next report.
                    if (op.equals("equip") && result.has("cosmetics")) {
                        // Apply the new cosmetics to the player right away.
                        CosmeticServer.updateOne(p, result.getAsJsonObject("cosmetics"));
                        ItemSkinServer.refresh(p);
                    }
                    // Cosmetic case: show the opening in the world, unless it is a repeat.
                    if (op.equals("open_cos_case") && result.has("cos_open")
                            && result.get("cos_open").isJsonObject()) {
                        JsonObject co = result.getAsJsonObject("cos_open");
                        // A missing "repeat" counts as false.
                        if (!co.has("repeat") || !co.get("repeat").getAsBoolean()) {
                            // With no "rarity" field, rarity defaults to 4 for "skins" and to 3
                            // for any other kind; kind itself defaults to "effects".
                            FamiliarServer.cosCaseWorld(p,
                                    co.has("kind") ? co.get("kind").getAsString() : "effects",
                                    co.has("name") ? co.get("name").getAsString() : "",
                                    co.has("rarity") ? co.get("rarity").getAsInt()
                                            : "skins".equals(co.has("kind")
                                                    ? co.get("kind").getAsString() : "") ? 4 : 3,
                                    co.has("shards") && co.get("shards").getAsInt() > 0
                                            ? "Всё уже открыто — начислены Осколки Эха"
                                            : "Открой R → Пропуск → Косметика");
                        }
                    }
                    // Collection case: the website rolled it, the server grants the result.
                    if (op.equals("open_case") && result.has("grant")
                            && result.get("grant").isJsonObject()) {
                        JsonObject g = result.getAsJsonObject("grant");
                        try {
                            // The website's roll is granted locally with source "case_pass"; a
                            // missing "account" is passed as 0.
                            String res = FamiliarServer.grant(p.getUUID(),
                                    p.getGameProfile().name(),
                                    g.get("species").getAsString(), "case_pass",
                                    g.get("key").getAsString(), g.has("account")
                                            ? g.get("account").getAsLong() : 0L, true,
                                    FamiliarServer.poolOf(g));
                            // Both "ok" and "duplicate" count as applied; other results are
                            // logged.
                            if (!res.equals("ok") && !res.equals("duplicate"))
                                AdminServer.LOG.warn("Case from the collection not applied: {}", res);
                        } catch (Exception e) {
                            AdminServer.LOG.warn("Case from the collection: {}", e.toString());
                        }
                    }
                }
                // The reply, or the error, always reaches the menu, even when a grant failed.
                MenuServer.send(p, out);
                // The message becomes a notification unless a case opening already showed its
                // result; it is an error when "ok" is false.
                if (result != null && result.has("message")
                        && !(op.equals("open_case") && result.has("grant"))
                        && !(op.equals("open_cos_case") && result.has("cos_open")))
                    MenuServer.notify(p, result.has("ok") && !result.get("ok").getAsBoolean()
                            ? "error" : "ok", result.get("message").getAsString());
            });
        });
    }
}
