/*
 * Tracks each player's progress toward goals supplied by the website and sends near-completion
 * notices to that player's client. init() loads settings and the persisted record of notified
 * thresholds from two JSON files in the config directory and must run before the other methods use
 * config. onSite() replaces a player's goal list; tick() then, every 20 ticks, either refreshes
 * the notice currently on screen or picks the goal with the highest percentage that has crossed a
 * new threshold. Recording the stage in done makes each threshold fire once per player and goal,
 * and save() persists it when changed. completed() and leave() prune the per-UUID TARGETS and
 * SHOWN maps.
 */
package ru.calrarel.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

/**
 * Optional near-completion tracker.
 * The website supplies the target snapshot; the server compares live progress against the
 * configured percentage thresholds and notifies the player once per reached threshold.
 */
final class NearServer {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CFG = FabricLoader.getInstance().getConfigDir().resolve("calrarel-near.json");
    private static final Path STATE = FabricLoader.getInstance().getConfigDir().resolve("calrarel-near-state.json");

    static Config config = new Config();
    /**
     * Player UUID string to goal id to the highest threshold already notified; persisted to the
     * state file.
     */
    private static Map<String, Map<String, Integer>> done = new HashMap<>();
    private static final Map<UUID, List<Target>> TARGETS = new ConcurrentHashMap<>();
    private static final Map<UUID, Shown> SHOWN = new ConcurrentHashMap<>();
    /**
     * Set when done changes and cleared by save().
     */
    private static boolean dirty;
    private static int polls;

    private NearServer() {
    }

    static void init() {
        try {
            if (Files.exists(CFG)) {
                // Gson can yield null here, which the checks below replace with defaults;
                // thresholds are sorted ascending so tick() ends on the highest reached one.
                config = GSON.fromJson(Files.readString(CFG), Config.class);
            } else {
                Files.writeString(CFG, GSON.toJson(config));
            }
        } catch (Exception error) {
            AdminServer.LOG.warn("calrarel-near.json: {}", error.toString());
            config = new Config();
        }
        if (config == null) {
            config = new Config();
        }
        if (config.thresholds == null || config.thresholds.length == 0) {
            config.thresholds = new int[] {50, 75, 90, 95, 99};
        }
        Arrays.sort(config.thresholds);
        try {
            if (Files.exists(STATE)) {
                // On a read failure the empty map stays in place.
                done = GSON.fromJson(Files.readString(STATE), new TypeToken<Map<String, Map<String, Integer>>>() {
                }.getType());
            }
        } catch (Exception error) {
            AdminServer.LOG.warn("calrarel-near-state.json: {}", error.toString());
        }
        if (done == null) {
            done = new HashMap<>();
        }
    }

    /**
     * True on every Nth call with N = website_every_polls (minimum 1), e.g. calls 0, 6, 12 for 6;
     * the counter only advances while enabled.
     */
    static boolean wantProgress() {
        return config.enabled && polls++ % Math.max(1, config.website_every_polls) == 0;
    }

    /**
     * Goals with a non-positive target or any missing or mistyped field are skipped one by one;
     * rarity is clamped to 1..6 and a negative value becomes 0; the whole list is replaced.
     */
    static void onSite(ServerPlayer player, JsonArray goals) {
        List<Target> targets = new ArrayList<>();
        for (JsonElement element : goals) {
            try {
                JsonObject goal = element.getAsJsonObject();
                long target = goal.get("target").getAsLong();
                if (target <= 0) {
                    continue;
                }
                targets.add(new Target(
                        goal.get("id").getAsString(),
                        goal.get("path").getAsString(),
                        goal.get("stat").getAsString(),
                        goal.get("name").getAsString(),
                        Math.max(1, Math.min(6, goal.get("rarity").getAsInt())),
                        target,
                        Math.max(0, goal.get("value").getAsLong())));
            } catch (Exception ignored) {
            }
        }
        TARGETS.put(player.getUUID(), targets);
    }

    static void completed(ServerPlayer player, String id) {
        // Removes the finished goal from the stored list in place; if it is the notice on screen,
        // the client is told to retire it and SHOWN is cleared so tick() may choose another.
        TARGETS.computeIfPresent(player.getUUID(), (uuid, targets) -> {
            targets.removeIf(target -> target.id().equalsIgnoreCase(id));
            return targets;
        });
        Shown shown = SHOWN.get(player.getUUID());
        if (shown != null && shown.id().equalsIgnoreCase(id)) {
            JsonObject done = new JsonObject();
            done.addProperty("type", "near_done");
            done.addProperty("id", id);
            MenuServer.send(player, done);
            SHOWN.remove(player.getUUID());
        }
    }

    /**
     * Drops only in-memory state; notified thresholds in done remain.
     */
    static void leave(UUID player) {
        TARGETS.remove(player);
        SHOWN.remove(player);
    }

    /**
     * Current value for a stat, never below the website's value; play time converts ticks to
     * seconds, and distance sums five movement stats in centimetres and divides by 100, so 250000
     * cm gives 2500; unknown stats give 0, so the site value wins.
     */
    static long live(ServerPlayer player, String stat, long site) {
        CalrarelState state = CalrarelSync.STATE;
        CalrarelState.PlayerData data = state == null ? null : state.player(player.getUUID());
        long result = switch (stat) {
            case "play_seconds" -> player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) / 20;
            case "blocks_mined" -> data == null ? 0 : data.blocks_mined;
            case "blocks_placed" -> data == null ? 0 : data.blocks_placed;
            case "hostile_kills" -> data == null ? 0 : data.mobs_killed;
            case "distance_m" -> {
                List<Identifier> keys = List.of(Stats.WALK_ONE_CM, Stats.SPRINT_ONE_CM, Stats.CROUCH_ONE_CM,
                        Stats.SWIM_ONE_CM, Stats.FLY_ONE_CM);
                long centimetres = 0;
                for (Identifier key : keys) {
                    centimetres += Math.max(0, player.getStats().getValue(Stats.CUSTOM.get(key)));
                }
                yield centimetres / 100;
            }
            default -> 0;
        };
        return Math.max(site, result);
    }

    static void tick(MinecraftServer server, long tick) {
        if (!config.enabled || tick % 20 != 0 || TARGETS.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            List<Target> targets = TARGETS.get(player.getUUID());
            if (targets == null || targets.isEmpty()) {
                continue;
            }
            Map<String, Integer> playerDone = done.computeIfAbsent(player.getUUID().toString(), uuid -> new HashMap<>());
            Shown shown = SHOWN.get(player.getUUID());
            // While a notice is younger than update_window_seconds, only that goal is checked and
            // an update is sent when its value changed but is still short of the target; at is
            // kept, so updates never extend the window and no new notice is picked meanwhile.
            if (shown != null && now - shown.at() < config.update_window_seconds * 1000L) {
                for (Target target : targets) {
                    if (!target.id().equals(shown.id())) {
                        continue;
                    }
                    long value = live(player, target.stat(), target.siteValue());
                    if (value != shown.value() && value < target.target()) {
                        MenuServer.send(player, payload("near_update", target, value, 0));
                        SHOWN.put(player.getUUID(), new Shown(target.id(), value, shown.at()));
                    }
                }
                continue;
            }

            Target best = null;
            int bestStage = 0;
            long bestValue = 0;
            double bestPercentage = -1;
            for (Target candidate : targets) {
                long value = live(player, candidate.stat(), candidate.siteValue());
                if (value >= candidate.target()) {
                    continue;
                }
                // With default thresholds, 460 of 500 is 92% and gives stage 90; goals with no
                // stage, or no stage above what was already notified, are skipped.
                double percentage = 100.0 * value / candidate.target();
                int stage = 0;
                for (int threshold : config.thresholds) {
                    if (percentage >= threshold) {
                        stage = threshold;
                    }
                }
                if (stage == 0 || stage <= playerDone.getOrDefault(candidate.id(), 0)) {
                    continue;
                }
                // Highest percentage wins; ties keep the earlier goal.
                if (percentage > bestPercentage) {
                    best = candidate;
                    bestStage = stage;
                    bestValue = value;
                    bestPercentage = percentage;
                }
            }

            if (best != null) {
                // The stage is recorded as it is sent so the same threshold is not announced
                // again.
                playerDone.put(best.id(), bestStage);
                dirty = true;
                SHOWN.put(player.getUUID(), new Shown(best.id(), bestValue, now));
                MenuServer.send(player, payload("near", best, bestValue, bestStage));
            }
        }
        // Saves at most once per 200 ticks, which is reachable because 200 is a multiple of 20.
        if (dirty && tick % 200 == 0) {
            save();
        }
    }

    static void save() {
        if (!dirty) {
            return;
        }
        dirty = false;
        try {
            Files.writeString(STATE, GSON.toJson(done));
        } catch (Exception error) {
            AdminServer.LOG.warn("calrarel-near-state.json save: {}", error.toString());
        }
    }

    /**
     * Fields mirror what the client reads; icon is the lowercased id and threshold is 0 for
     * updates.
     */
    static JsonObject payload(String type, Target target, long value, int stage) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("id", target.id());
        json.addProperty("name", target.name());
        json.addProperty("rarity", target.rarity());
        json.addProperty("stat", target.stat());
        json.addProperty("value", value);
        json.addProperty("target", target.target());
        json.addProperty("threshold", stage);
        json.addProperty("icon", target.id().toLowerCase(Locale.ROOT));
        return json;
    }

    /**
     * Sends a fake notice flagged as a test at threshold 95; the "__test__" entry in SHOWN matches
     * no goal, so real notices are held back for the update window.
     */
    static void test(ServerPlayer player, int value, int target, int rarity) {
        Target fake = new Target("monster_hunter_iii", "monster_hunter", "hostile_kills",
                "Охотник на монстров", rarity, target, value);
        SHOWN.put(player.getUUID(), new Shown("__test__", value, System.currentTimeMillis()));
        JsonObject json = payload("near", fake, value, 95);
        json.addProperty("test", true);
        MenuServer.send(player, json);
    }

    /**
     * Field names double as the JSON keys in the config file.
     */
    static final class Config {
        boolean enabled = true;
        int[] thresholds = {50, 75, 90, 95, 99};
        int website_every_polls = 6;
        int update_window_seconds = 6;
    }

    /**
     * Goal id, last value sent, and the time the notice was first shown in milliseconds.
     */
    private record Shown(String id, long value, long at) {
    }

    /**
     * siteValue is the website's value and serves as the floor for live().
     */
    record Target(String id, String path, String stat, String name, int rarity, long target, long siteValue) {
    }
}
