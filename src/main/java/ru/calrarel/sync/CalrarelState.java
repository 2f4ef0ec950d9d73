/*
 * Keeps per-player cumulative stats and a queue of pending JSON events, saved together as
 * calrarel-sync-state.json in the config directory. queue turns a PlayerData snapshot into a stats
 * event that replaces any queued stats event for that player, then saves. takeBatch copies events
 * from the front of the queue. clearIds removes the events whose event_id is in the given set and
 * saves. Every instance method synchronizes on the state object.
 */
package ru.calrarel.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

public final class CalrarelState {
    public Map<String, PlayerData> players = new HashMap<>();
    public List<JsonObject> pending = new ArrayList<>();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("calrarel-sync-state.json");

    public static CalrarelState load() {
        try {
            if (Files.isRegularFile(FILE)) {
                CalrarelState state = GSON.fromJson(Files.readString(FILE), CalrarelState.class);
                // A file that parses to null or lacks either list gives an empty state; load
                // itself never overwrites the file, but the next save does.
                if (state != null && state.players != null && state.pending != null) return state;
            }
        } catch (Exception e) {
            CalrarelSync.LOG.error("Cannot read state; backup this file before restarting", e);
        }
        return new CalrarelState();
    }

    public synchronized void save() {
        try {
            // Writes calrarel-sync-state.json.tmp first and then moves it over the file,
            // atomically where the file system allows, so an interrupted write leaves the previous
            // state in place.
            Path temp = FILE.resolveSibling(FILE.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(this), StandardCharsets.UTF_8);
            try { Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING); }
        } catch (Exception e) { CalrarelSync.LOG.error("Could not save CALRAREL state", e); }
    }

    /**
     * Entries are keyed by the UUID string and created empty on first access.
     */
    public synchronized PlayerData player(UUID uuid) { return players.computeIfAbsent(uuid.toString(), ignored -> new PlayerData()); }

    /** Only the newest cumulative snapshot per player is kept in the queue. */
    public synchronized void queue(UUID uuid, PlayerData data) {
        JsonObject event = new JsonObject();
        event.addProperty("event_id", "ar." + UUID.randomUUID());
        event.addProperty("type", "stats");
        JsonObject player = new JsonObject(); player.addProperty("uuid", uuid.toString()); player.addProperty("name", data.name);
        event.add("player", player);
        JsonObject stats = new JsonObject();
        stats.addProperty("play_time_seconds", data.play_seconds);
        stats.addProperty("distance_blocks", data.distance_blocks);
        stats.addProperty("blocks_mined", data.blocks_mined);
        stats.addProperty("blocks_placed", data.blocks_placed);
        stats.addProperty("mobs_killed", data.mobs_killed);
        event.add("stats", stats);
        // For example, queuing player A twice leaves one stats event with the second snapshot's
        // totals under a new event_id, while queued events of other types stay.
        pending.removeIf(e -> e.getAsJsonObject("player").get("uuid").getAsString().equals(uuid.toString()) && e.get("type").getAsString().equals("stats"));
        pending.add(event);
        save();
    }

    /**
     * Returns a copy of at most limit events, oldest first, without removing them; they stay
     * queued until clearIds receives their ids.
     */
    public synchronized List<JsonObject> takeBatch(int limit) { return new ArrayList<>(pending.subList(0, Math.min(limit, pending.size()))); }

    public synchronized void clearIds(Set<String> ids) {
        // Ids not in the queue are ignored, and the file is saved even when nothing was removed.
        pending.removeIf(e -> ids.contains(e.get("event_id").getAsString()));
        save();
    }

    public static class PlayerData {
        public long play_seconds;
        public long distance_blocks;
        public long blocks_mined;
        public long blocks_placed;
        public long mobs_killed;
        public long lastTick;
        public long lastXcm;
        public long lastZcm;
        public String name = "";
    }
}
