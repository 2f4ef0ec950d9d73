/*
 * Exchanges familiar state with a website endpoint on a fixed tick interval. An end-of-tick
 * listener counts ticks. When the interval has passed and no request is in flight, it builds one
 * JSON body on the server thread and hands the POST to a single daemon worker thread. The body
 * holds online players, progress of site-granted familiars, pending acknowledgements and the
 * definitions hash. The response is handed back to the server thread, where apply processes
 * definitions, grants, revokes, progress sets and level-ups in that order. It queues
 * acknowledgement strings that travel with the next request, and the busy flag keeps at most one
 * request outstanding.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Two-way familiar sync with the website (ingame_familiars.php).
 *  The game reports online players, familiar progress and acknowledgements; the website answers
 *  with definitions, grants, revokes, progress changes and level-ups. The whole cycle is a
 *  single POST every ~30s, off the server thread (no website means the game keeps working
 *  on local data). */
final class FamiliarSite {
    private FamiliarSite() {}

    /**
     * One worker thread, so posts run one at a time and never on the server thread; daemon so it
     * does not keep the JVM alive at shutdown.
     */
    private static final ExecutorService WEB = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CALRAREL-Familiars-Web"); t.setDaemon(true); return t;
    });
    /**
     * Acknowledgements waiting to be sent. An item leaves the list only after a response to the
     * request that carried it arrives, so a failed post resends it. Always accessed under its own
     * lock.
     */
    private static final List<String> ACK = new ArrayList<>();
    /**
     * ticks counts server ticks since init; nextAt is the tick when the next sync may start, first
     * 600 (20 ticks × 30 s); failures counts consecutive failed posts.
     */
    private static long ticks, nextAt = 20L * 30, failures;
    /**
     * Set when a request is submitted and cleared in the server-thread callback; while set, tick
     * starts no new sync.
     */
    private static volatile boolean busy;

    /**
     * Each call registers another listener, so this belongs in one-time startup.
     */
    static void init() { ServerTickEvents.END_SERVER_TICK.register(FamiliarSite::tick); }

    private static void tick(MinecraftServer server) {
        // The counter advances before the checks, so skipped ticks still count toward the
        // interval; with no HTTP client nothing is ever sent.
        if (++ticks < nextAt || busy || CalrarelSync.HTTP == null) return;
        // The next attempt is booked now, 600 ticks ahead; a failed post later overwrites this
        // with a longer delay.
        nextAt = ticks + 20L * 30;

        JsonObject body = new JsonObject();
        body.addProperty("action", "sync");
        JsonArray online = new JsonArray();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", p.getUUID().toString());
            o.addProperty("nick", p.getGameProfile().name());
            online.add(o);
        }
        body.add("online", online);
        JsonArray progress = new JsonArray();
        // Walks every stored roster, not just online players, so offline owners' progress is
        // reported too.
        for (var pe : FamiliarStore.data.players.entrySet())
            for (FamiliarStore.Fam f : pe.getValue().list) {
                // Familiars with cmd: or auto: grant keys are not reported.
                if (f.grant == null || f.grant.startsWith("cmd:") || f.grant.startsWith("auto:")) continue;
                JsonObject o = new JsonObject();
                o.addProperty("grant", f.grant);
                o.addProperty("uuid", pe.getKey());
                o.addProperty("nick", pe.getValue().nick);
                o.addProperty("species", f.species);
                o.addProperty("level", f.level);
                o.addProperty("xp", f.xp);
                o.addProperty("stage", FamiliarDefs.stage(f.level));
                o.addProperty("kills", f.kills);
                // respawnAt is epoch milliseconds; the site gets whole seconds, e.g. 1500 ms
                // becomes 1.
                o.addProperty("dead_until", f.respawnAt / 1000);
                progress.add(o);
            }
        body.add("progress", progress);
        JsonArray ack;
        // Snapshot of the queue; the same array is handed to apply so exactly these items are
        // removed once the site has answered.
        synchronized (ACK) {
            ack = new JsonArray();
            for (String s : ACK) ack.add(s);
        }
        body.add("ack", ack);
        body.addProperty("defs_hash", FamiliarDefs.siteHashToSend());

        // Set before submitting so the next tick cannot start a second request while this one
        // runs.
        busy = true;
        WEB.submit(() -> {
            JsonObject resp = null;
            try { resp = CalrarelSync.HTTP.post("ingame_familiars.php", body); failures = 0; }
            catch (Exception e) {
                // Logs the first failure and then every 20th (failure counts 0, 20, 40 before
                // increment), so an absent site does not flood the log.
                if (failures++ % 20 == 0)
                    AdminServer.LOG.info("Familiars website sync unavailable: {}", e.getMessage());
                // Backoff grows 30 s per failure: after the first failure 20 × 60 = 1200 ticks,
                // capped at 600 s (12000 ticks) once 1 + failures reaches 20.
                nextAt = ticks + 20L * Math.min(30 * 20, 30 * (1 + failures));
            }
            final JsonObject r = resp;
            // All store and player changes happen back on the server thread; busy is cleared even
            // when the post failed so a later tick can retry.
            server.execute(() -> { busy = false; if (r != null) apply(server, r, ack); });
        });
    }

    private static void apply(MinecraftServer server, JsonObject r, JsonArray sentAck) {
        synchronized (ACK) {
            // Removes only what this request carried; acknowledgements queued since then stay for
            // the next post.
            for (var e : sentAck) ACK.remove(e.getAsString());
        }
        // Definitions are applied first, so the entries below are checked against them.
        if (r.has("defs") && r.get("defs").isJsonObject()) {
            try {
                // A rejected definitions object is only logged; the remaining sections still run
                // against the previous definitions.
                FamiliarDefs.applySite(r.getAsJsonObject("defs"));
                AdminServer.LOG.info("Familiar definitions updated from the website");
            } catch (Exception e) {
                AdminServer.LOG.warn("Familiar definitions from the website rejected: {}", e.toString());
            }
        }
        if (r.has("grants") && r.get("grants").isJsonArray())
            for (var el : r.getAsJsonArray("grants")) {
                try {
                    JsonObject g = el.getAsJsonObject();
                    String grant = g.get("grant").getAsString();
                    String species = g.get("species").getAsString();
                    // A key already recorded is acknowledged again without changes, which settles
                    // a grant the site resent because an earlier ack was lost.
                    if (FamiliarStore.granted(grant)) { ack(grant); continue; }
                    ServerPlayer p = player(server, g);
                    if (p == null) continue; // offline: left unacknowledged for now
                    // Optional fields default to source "site", account 0 and case false.
                    String res = FamiliarServer.grant(p.getUUID(), p.getGameProfile().name(), species,
                            g.has("source") ? g.get("source").getAsString() : "site",
                            grant,
                            g.has("account") ? g.get("account").getAsLong() : 0L,
                            g.has("case") && g.get("case").getAsBoolean(),
                            FamiliarServer.poolOf(g));
                    // Only "ok" and "duplicate" count as applied; any other result stays
                    // unacknowledged, so the site can send the grant again.
                    if (res.equals("ok") || res.equals("duplicate")) ack(grant);
                    else AdminServer.LOG.warn("Familiar grant {} not applied: {}", grant, res);
                } catch (Exception e) { AdminServer.LOG.warn("Familiar grant: {}", e.toString()); }
            }
        // Each revoke is acknowledged as "revoke:" plus the key even when no familiar matched, so
        // unknown keys are not resent forever.
        if (r.has("revokes") && r.get("revokes").isJsonArray())
            for (var el : r.getAsJsonArray("revokes")) {
                String grant = el.getAsString();
                // Iterates over a copy of each roster because FamiliarStore.revoke removes from
                // the live list.
                for (var pe : FamiliarStore.data.players.entrySet())
                    for (FamiliarStore.Fam f : new ArrayList<>(pe.getValue().list))
                        if (grant.equals(f.grant)) {
                            UUID u = UUID.fromString(pe.getKey());
                            // Despawned before the store entry is removed, while the familiar can
                            // still be found by id.
                            FamiliarServer.despawnOne(u, f.id, false);
                            FamiliarStore.revoke(u, f.id, "website");
                            ServerPlayer p = server.getPlayerList().getPlayer(u);
                            // Only an online owner gets a refreshed list; offline owners see the
                            // change on their next list.
                            if (p != null) FamiliarServer.sendList(p);
                        }
                ack("revoke:" + grant);
            }
        if (r.has("progress_set") && r.get("progress_set").isJsonArray())
            for (var el : r.getAsJsonArray("progress_set")) {
                try {
                    JsonObject s = el.getAsJsonObject();
                    String grant = s.get("grant").getAsString();
                    for (var pe : FamiliarStore.data.players.entrySet())
                        for (FamiliarStore.Fam f : pe.getValue().list)
                            if (grant.equals(f.grant)) {
                                int old = f.level, oldStage = FamiliarDefs.stage(old);
                                // Level is clamped to 1..max_level, e.g. 0 becomes 1 and anything
                                // above the cap becomes the cap; xp is only floored at 0.
                                f.level = Math.max(1, Math.min(FamiliarDefs.cfg.max_level, s.get("level").getAsInt()));
                                f.xp = Math.max(0, s.get("xp").getAsInt());
                                FamiliarStore.log("website set " + f.species + " " + old + "→" + f.level
                                        + " for " + pe.getValue().nick);
                                FamiliarStore.dirty();
                                // levelChanged runs only when the level moved; an xp-only change
                                // is just saved.
                                if (f.level != old)
                                    FamiliarServer.levelChanged(UUID.fromString(pe.getKey()), f,
                                            null, old, oldStage);
                            }
                    // Acknowledged once per entry even if no familiar matched; a missing field
                    // throws before this line, leaving the entry unacknowledged.
                    ack("set:" + s.get("id").getAsString());
                } catch (Exception e) { AdminServer.LOG.warn("Familiar progress_set: {}", e.toString()); }
            }
        if (r.has("levelups") && r.get("levelups").isJsonArray())
            for (var el : r.getAsJsonArray("levelups")) {
                try {
                    JsonObject l = el.getAsJsonObject();
                    String grant = l.get("grant").getAsString();
                    int from = l.get("from").getAsInt();
                    String status = "fail";
                    for (var pe : FamiliarStore.data.players.entrySet())
                        for (FamiliarStore.Fam f : pe.getValue().list)
                            if (grant.equals(f.grant)) {
                                // Any matching familiar already above "from", or any successful
                                // applyLevelUp, turns the result to "ok"; with no match it stays
                                // "fail".
                                if (f.level > from) { status = "ok"; continue; } // already past this one
                                if (FamiliarServer.applyLevelUp(UUID.fromString(pe.getKey()), f.id, from))
                                    status = "ok";
                            }
                    // One result per requested level.
                    ack("lvl:" + l.get("id").getAsString() + ":" + status);
                } catch (Exception e) { AdminServer.LOG.warn("Familiar levelups: {}", e.toString()); }
            }
        // Writes only if some step above marked the store dirty.
        FamiliarStore.save(false);
    }

    /** Online player by uuid, else by nick. */
    private static ServerPlayer player(MinecraftServer server, JsonObject g) {
        // The uuid is tried first; an empty or malformed uuid, or one not online, falls back to
        // the nick.
        if (g.has("uuid") && !g.get("uuid").getAsString().isEmpty()) {
            try {
                var p = server.getPlayerList().getPlayer(UUID.fromString(g.get("uuid").getAsString()));
                if (p != null) return p;
            } catch (Exception ignored) {}
        }
        // Null when neither lookup finds an online player, which leaves the grant pending.
        return g.has("nick") ? server.getPlayerList().getPlayerByName(g.get("nick").getAsString()) : null;
    }

    /**
     * Keeps the queue free of duplicates while preserving the order items were added.
     */
    private static void ack(String item) { synchronized (ACK) { if (!ACK.contains(item)) ACK.add(item); } }
}
