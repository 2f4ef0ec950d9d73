/*
 * Counts per-player statistics (blocks mined and placed, kills of Enemy mobs, play time and
 * distance moved) into CalrarelState, sends them in batches to a website over HTTP, and polls the
 * site for new unlocks to reveal in-game. Event callbacks and tick run on the server thread; HTTP
 * calls run on one daemon worker thread, and poll responses are handed back to the server thread
 * through server.execute. The two threads coordinate through the volatile flags SOON, POKE, busy
 * and polling. onInitialize must run first: it loads the config and state that every handler
 * reads, then registers the callbacks.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.PlayerTeam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CalrarelSync implements ModInitializer {

    public static final Logger LOG = LoggerFactory.getLogger("CALRAREL Sync");
    
    /**
     * Being single-threaded, the worker runs flush, poll and ack requests one after another, never
     * in parallel. The daemon flag keeps it from holding the JVM open at shutdown.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor(run -> {
                Thread t = new Thread(run, "CALRAREL-Web-Bridge");
                t.setDaemon(true);
                return t;
            });
    /**
     * Holds at most one pending placement per player: a later block use before the next tick
     * overwrites the earlier one. tick empties the map every tick.
     */
    private final Map<UUID, PendingPlacement> placement = new HashMap<>();
    private CalrarelConfig config;
    private CalrarelState state;
    private CalrarelHttp http;
    /**
     * Published as the HTTP client only when sync is enabled; otherwise it stays null.
     */
    static volatile CalrarelHttp HTTP;
    /**
     * Raised whenever a counter changes; tick reads it to decide on an early flush and clears it
     * when flushing.
     */
    static volatile boolean SOON;
    /**
     * Read once when the class loads, from the system property calrarel.noFastSync.
     */
    static final boolean NO_FAST = Boolean.getBoolean("calrarel.noFastSync");
    /**
     * Starts far below zero so that the first fast flush is not held back by the 60-tick gap.
     */
    private long lastFlushTick = -1000;
    static volatile CalrarelState STATE;
    /**
     * Raised by the worker after the site accepts events, so tick starts a poll on its next pass
     * instead of waiting for the poll interval.
     */
    static volatile boolean POKE;
    /**
     * Advances only while sync is enabled, because tick returns before incrementing when it is
     * off.
     */
    private long ticks = 0;
    /**
     * Set on the server thread when a flush is queued and cleared by the worker in a finally
     * block, so a failed request cannot leave it stuck.
     */
    private volatile boolean busy = false;
    /**
     * Set on the server thread when a poll is queued and cleared once its response is handled, the
     * poll fails or the server stops. The worker clears it too, so it must stay volatile.
     */
    private volatile boolean polling = false;

    @Override
    public void onInitialize() {
        // The reveal payload type is registered before anything else so that canSend and send can
        // use it later.
        PayloadTypeRegistry.clientboundPlay().register(RevealPayload.TYPE, RevealPayload.CODEC);

        CarEntity.register();
        CarServer.init();
        CalrarelSounds.init();
        VersionGate.registerTypes();
        // The config must be loaded before VersionGate.initServer, which receives it, and before
        // the HTTP client is built from it.
        config = CalrarelConfig.load();
        VersionGate.initServer(config);
        VersionGate.initTiming();
        MobPower.init();
        ServerTickEvents.END_SERVER_TICK.register(FamKit::serverTick);
        DeepNight.init();
        ServerHealth.init();
        state = CalrarelState.load();
        STATE = state;
        // The client is built even when sync is off; only the static HTTP reference depends on
        // enabled.
        http = new CalrarelHttp(config);
        HTTP = config.enabled ? http : null;
        NearServer.init();
        AchievementFx.init();

        if (!config.enabled) {
            LOG.warn("CALRAREL sync disabled: configure HTTPS API secret and enabled=true");
        }

        ServerTickEvents.END_SERVER_TICK.register(this::tick);
        ServerPlayerEvents.JOIN.register(this::onJoin);
        ServerPlayerEvents.LEAVE.register(this::onLeave);
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, stateBefore, entity) -> {
            // Creative and spectator players are skipped, so only survival and adventure mining is
            // counted.
            if (config.enabled && player instanceof ServerPlayer serverPlayer &&
                    !serverPlayer.isCreative() && !serverPlayer.isSpectator()) {
                state.player(serverPlayer.getUUID()).blocks_mined += 1;
                SOON = true;
            }
        });
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register((level, attacker, victim, source) -> {
            // Only kills whose victim implements Enemy are counted; other kills are ignored.
            if (config.enabled && attacker instanceof ServerPlayer player && victim instanceof Enemy) {
                state.player(player.getUUID()).mobs_killed += 1;
                SOON = true;
            }
        });
        // Remember the targeted spot; the placement is counted on the next tick if the block there changed
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (config.enabled && player instanceof ServerPlayer serverPlayer &&
                    level instanceof ServerLevel serverLevel && !serverPlayer.isCreative() &&
                    !serverPlayer.isSpectator()) {
                var item = player.getItemInHand(hand).getItem();
                if (item instanceof BlockItem) {
                    // The target is the block next to the clicked face, where a block item would
                    // be placed.
                    var pos = hit.getBlockPos().relative(hit.getDirection());
                    // A pending placement is recorded only if that spot is replaceable; its
                    // current state is kept so tick can tell whether it changed.
                    if (serverLevel.getBlockState(pos).canBeReplaced()) {
                        placement.put(serverPlayer.getUUID(), new PendingPlacement(
                                serverLevel, pos.immutable(), serverLevel.getBlockState(pos),
                                ((BlockItem) item).getBlock().getDescriptionId()));
                    }
                }
            }
            // Returning PASS leaves the use itself untouched, so vanilla placement still happens.
            return InteractionResult.PASS;
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // A poll still in flight answers to this server, so the next start polls afresh.
            polling = false;
            NearServer.save();
            // Online players are snapshotted and queued before state.save, so their latest totals
            // are saved with the state.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) snapshot(player, true);
            state.save();
        });
        LOG.info("CALRAREL Sync registered");
    }

    private void onJoin(ServerPlayer player) {
        if (!config.enabled) return;
        // The name is written here as well as in snapshot; the snapshot is not queued, so joining
        // only raises the stored totals.
        state.player(player.getUUID()).name = player.getGameProfile().name();
        snapshot(player, false);
    }

    private void onLeave(ServerPlayer player) {
        // Runs before the enabled check, so NearServer is told about every departure even when
        // sync is off.
        NearServer.leave(player.getUUID());
        if (!config.enabled) return;
        snapshot(player, true);
        state.save();
    }
    /**
     * Raises the stored totals to the player's vanilla statistics and queues the data only when
     * queue is true. Because of Math.max the stored values never go down, even if the vanilla
     * stats are lower.
     */
    private void snapshot(ServerPlayer player, boolean queue) {
        CalrarelState.PlayerData data = state.player(player.getUUID());
        data.name = player.getGameProfile().name();
        long playTicks = player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME));
        // PLAY_TIME is counted in ticks; for example 72,000 ticks / 20 = 3,600 seconds.
        data.play_seconds = Math.max(data.play_seconds, playTicks / 20L);
        long centimeters = 0;
        for (Identifier stat : List.of(Stats.WALK_ONE_CM, Stats.SPRINT_ONE_CM,
                Stats.CROUCH_ONE_CM, Stats.SWIM_ONE_CM, Stats.FLY_ONE_CM)) {
            // Five movement stats are summed in centimetres, and any negative value counts as
            // zero.
            centimeters += Math.max(0, player.getStats().getValue(Stats.CUSTOM.get(stat)));
        }
        // Integer division rounds down: 12,345 cm becomes 123 blocks.
        data.distance_blocks = Math.max(data.distance_blocks, centimeters / 100L);
        if (queue) state.queue(player.getUUID(), data);
    }

    private void tick(MinecraftServer server) {
        if (!config.enabled) return;
        ticks++;
        Iterator<Map.Entry<UUID, PendingPlacement>> iterator = placement.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            PendingPlacement pending = entry.getValue();
            // Every entry is removed whether or not it counts, so each block use is checked
            // exactly once, on the tick after it happened.
            iterator.remove();
            // The placement counts only if the block at the spot changed and is not air. Replacing
            // grass with grass leaves the state equal, so it is not counted.
            if (!pending.level().getBlockState(pending.pos()).equals(pending.before()) &&
                    !pending.level().getBlockState(pending.pos()).isAir()) {
                state.player(entry.getKey()).blocks_placed += 1;
                SOON = true;
                // Errors from PassServer are swallowed so that the remaining placements are still
                // processed.
                try {
                    PassServer.placed(entry.getKey(), pending.level(), pending.pos());
                } catch (Throwable ignored) {
                }
            }
        }
        // A scheduled flush fires every sync_interval_seconds × 20 ticks; with 30 seconds that is
        // every 600 ticks.
        boolean scheduled = ticks % (config.sync_interval_seconds * 20L) == 0L;
        // A fast flush needs a pending change, no request in flight, at least 60 ticks (3 s) since
        // the last flush, and no -Dcalrarel.noFastSync.
        boolean fast = !NO_FAST && SOON && !busy && ticks - lastFlushTick >= 60;
        // A scheduled flush ignores busy and the 60-tick gap; flush itself still refuses to start
        // while a request is in flight.
        if (scheduled || fast) {
            SOON = false;
            lastFlushTick = ticks;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) snapshot(player, true);
            flush();
        }
        // POKE is cleared only when a poll actually starts, so a request made while a poll is in
        // flight carries over to a later tick.
        if ((ticks % (config.poll_interval_seconds * 20L) == 0L || POKE) && !polling) {
            POKE = false;
            poll(server);
        }
        try {
            // Errors from NearServer are logged so they cannot interrupt the server tick.
            NearServer.tick(server, ticks);
        } catch (Exception e) {
            LOG.warn("Near-achievement tick: {}", e.toString());
        }
    }

    private void flush() {
        // The batch is taken with a limit of 80, and the method returns without sending if it is
        // empty or a request is already running.
        var batch = state.takeBatch(80);
        if (batch.isEmpty() || busy) return;
        busy = true;
        worker.submit(() -> {
            try {
                var body = new JsonObject();
                body.addProperty("server", "calrarel");
                var events = new JsonArray();
                batch.forEach(events::add);
                body.add("events", events);
                var response = http.post("achievements_ingest.php", body);
                var accepted = new HashSet<String>();
                for (JsonElement element : response.getAsJsonArray("results")) {
                    var result = element.getAsJsonObject();
                    String status = result.get("status").getAsString();
                    // Four statuses count as accepted, and only their event ids are cleared from
                    // the state. Events with any other status are logged and remain; after an
                    // exception nothing is cleared.
                    if (Set.of("applied", "duplicate", "already_unlocked", "ignored").contains(status))
                        accepted.add(result.get("event_id").getAsString());
                    else LOG.warn("Stats event {}: {}", result.get("event_id"), status);
                }
                state.clearIds(accepted);
                // Accepted events may have unlocked something, so POKE asks for an early poll.
                if (!accepted.isEmpty()) POKE = true;
            } catch (Exception e) {
                LOG.warn("Website sync failed; batch retained: {}", e.getMessage());
            } finally {
                busy = false;
            }
        });
    }

    private void poll(MinecraftServer server) {
        var players = new JsonArray();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            var p = new JsonObject();
            p.addProperty("uuid", player.getUUID().toString());
            p.addProperty("name", player.getGameProfile().name());
            players.add(p);
        }
        // No request is sent when nobody is online, and polling stays false.
        if (players.isEmpty()) return;
        polling = true;
        worker.submit(() -> {
            try {
                var body = new JsonObject();
                body.addProperty("action", "poll");
                body.add("players", players);
                if (NearServer.wantProgress()) body.addProperty("progress", true);
                var response = http.post("ingame_bridge.php", body);
                // The response is handled on the server thread because it looks up players and
                // sends them packets.
                server.execute(() -> {
                    polling = false;
                    var acknowledged = new JsonArray();
                    for (JsonElement element : response.getAsJsonArray("players")) {
                        var player = element.getAsJsonObject();
                        // Entries without status ok are skipped, and so are players who went
                        // offline; their unlocks are not acknowledged, so the site may send them
                        // again.
                        if (!player.get("status").getAsString().equals("ok")) continue;
                        UUID uuid = UUID.fromString(player.get("uuid").getAsString());
                        ServerPlayer target = server.getPlayerList().getPlayer(uuid);
                        if (target == null) continue;
                        TitleLook look = TitleLook.of(player, true);
                        boolean donor = player.has("donor") && !player.get("donor").isJsonNull()
                                && player.get("donor").getAsBoolean();
                        if (config.vanilla_team_prefixes)
                            TitleFx.apply(server, target, look, donor);
                        if (player.has("paths") && player.get("paths").isJsonArray())
                            NearServer.onSite(target, player.getAsJsonArray("paths"));
                        for (JsonElement item : player.getAsJsonArray("unlocks")) {
                            var unlock = item.getAsJsonObject();
                            // Rarity is clamped to the range 1 to 6, so 9 becomes 6 and 0 becomes
                            // 1. Eternal.matches still receives the unclamped value.
                            int rarity = Math.clamp(unlock.get("rarity").getAsInt(), 1, 6);
                            String title = unlock.get("name").getAsString();
                            String achievementId = unlock.get("achievement_id").getAsString();
                            NearServer.completed(target, achievementId);
                            if (Eternal.matches(achievementId, title, unlock.get("rarity").getAsInt())) {
                                boolean complete;
                                try {
                                    complete = Eternal.offer(server, target, achievementId, title,
                                            unlock.get("uid").getAsLong());
                                } catch (Exception e) {
                                    LOG.warn("Eternal ceremony failed: {}", e.toString());
                                    // A failed ceremony counts as complete, so its uid is
                                    // acknowledged and not offered again.
                                    complete = true;
                                }
                                if (complete) acknowledged.add(unlock.get("uid").getAsLong());
                                continue;
                            }
                            boolean rich = ServerPlayNetworking.canSend(target, RevealPayload.TYPE);
                            // A client without the reveal payload, on a server with the vanilla
                            // fallback turned off, gets nothing, and the unlock stays
                            // unacknowledged.
                            if (!rich && !config.show_vanilla_fallback) continue;
                            // With 3 seconds, warningTicks is 60: countdown messages showing 3, 2
                            // and 1 run at ticks 1, 21 and 41, and the reveal at tick 60. With 0
                            // the reveal runs after one tick.
                            int warningTicks = Math.max(0, config.achievement_warning_seconds) * 20;
                            // Only the UUID is captured, so each delayed task looks the player up
                            // again and does nothing if they have left.
                            UUID watched = uuid;
                            // Countdown shown in the action bar, one message per second
                            if (warningTicks > 0) {
                                int warningSeconds = config.achievement_warning_seconds;
                                for (int second = 0; second < warningSeconds; second++) {
                                    int remaining = warningSeconds - second;
                                    Later.run(1 + second * 20, () -> {
                                        ServerPlayer arriving = server.getPlayerList().getPlayer(watched);
                                        if (arriving != null)
                                            arriving.sendOverlayMessage(Component.literal("✦ ")
                                                    .withStyle(ChatFormatting.AQUA)
                                                    .append(Component.literal("Достижение будет получено через ")
                                                            .withStyle(ChatFormatting.WHITE))
                                                    .append(Component.literal(remaining + " с")
                                                            .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                                                    .append(Component.literal(" ✦")
                                                            .withStyle(ChatFormatting.AQUA)));
                                    });
                                }
                            }
                            Later.run(Math.max(1, warningTicks), () -> {
                                ServerPlayer arriving = server.getPlayerList().getPlayer(watched);
                                if (arriving == null) return;
                                try {
                                    AchievementFx.play(server, arriving, achievementId, title, rarity);
                                } catch (Exception e) {
                                    LOG.warn("Achievement fx failed: {}", e.toString());
                                }
                                try {
                                    // Anything from " · " onward is cut from the title, so "Miner
                                    // · II" is shown as "Miner".
                                    MenuServer.notify(arriving, "ach",
                                            "Получено новое достижение: «" + (title.contains(" · ")
                                            ? title.substring(0, title.indexOf(" · ")) : title) + "»");
                                } catch (Exception ignored) {
                                }
                                // canSend is checked again when the reveal runs, since the
                                // connection may have changed during the countdown.
                                if (rich && ServerPlayNetworking.canSend(arriving, RevealPayload.TYPE))
                                    ServerPlayNetworking.send(arriving, new RevealPayload(achievementId, title, rarity));
                                else {
                                    // The title animation times are in ticks: 10 to fade in, 65 to
                                    // stay and 16 to fade out.
                                    arriving.connection.send(new ClientboundSetTitlesAnimationPacket(10, 65, 16));
                                    arriving.connection.send(new ClientboundSetTitleTextPacket(
                                            Component.literal("✦ ДОСТИЖЕНИЕ ✦").withStyle(ChatFormatting.AQUA)));
                                    arriving.connection.send(new ClientboundSetSubtitleTextPacket(
                                            Component.literal(title).withStyle(ChatFormatting.GOLD)));
                                }
                            });
                            // The uid is acknowledged as soon as the reveal is scheduled, not
                            // after it has been shown.
                            acknowledged.add(unlock.get("uid").getAsLong());
                        }
                    }
                    // The ack is sent on the worker thread; if it fails, the error is only logged
                    // and the site may deliver the unlocks again.
                    if (!acknowledged.isEmpty()) worker.submit(() -> {
                        try {
                            var ack = new JsonObject();
                            ack.addProperty("action", "ack");
                            ack.add("ids", acknowledged);
                            http.post("ingame_bridge.php", ack);
                        } catch (Exception e) {
                            LOG.warn("Game notification ACK failed; may replay: {}", e.getMessage());
                        }
                    });
                });
            } catch (Exception e) {
                // Clearing the flag here lets the next tick try again after a failed request.
                polling = false;
                LOG.warn("In-game poll failed: {}", e.getMessage());
            }
        });
    }

    /**
     * Gives the player a personal scoreboard team, named "ar_" plus the first 12 hex digits of
     * their dashless UUID, and sets that team's prefix to the title. An existing team with that
     * name is reused.
     */
    private void applyTeamTitle(MinecraftServer server, ServerPlayer player, String title) {
        ServerScoreboard scoreboard = server.getScoreboard();
        String teamName = "ar_" + player.getUUID().toString().replace("-", "").substring(0, 12);
        PlayerTeam team = scoreboard.getPlayerTeam(teamName);
        if (team == null) team = scoreboard.addPlayerTeam(teamName);
        // Control characters are stripped and the result is cut to 32 characters; a blank result
        // clears the prefix.
        String clean = title.replaceAll("[\\p{Cntrl}\\r\\n]", "");
        if (clean.length() > 32) clean = clean.substring(0, 32);
        team.setPlayerPrefix(clean.isBlank() ? Component.empty()
                : Component.literal("[" + clean + "] ").withStyle(ChatFormatting.AQUA));
        scoreboard.addPlayerToTeam(player.getGameProfile().name(), team);
    }

    private record PendingPlacement(ServerLevel level, BlockPos pos, BlockState before, String blockName) {}
}
