/*
 * Keeps all familiar ownership in one static Data object read from a JSON file in the config
 * directory and written back atomically. load tries the main file, then its .bak copy. It then
 * runs versioned migrations that remove species and fold their XP into remaining familiars, each
 * copying the file aside first. grant and revoke change rosters and the grant-key map, append to a
 * bounded change log and mark the data dirty. save writes only when dirty or forced, keeping the
 * previous file as .bak. revoke leaves the grants map untouched, so a revoked key still counts as
 * granted.
 */
package ru.calrarel.sync;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/** Persistent familiar data: who owns what, grant dedup and the change log.
 *  Saved as one JSON file. */
final class FamiliarStore {
    private FamiliarStore() {}

    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("calrarel-familiars-data.json");

    /**
     * A file without a version field keeps the default 1, since Gson uses the no-argument
     * constructor, so both migrations run on it.
     */
    static final class Data {
        int version = 1;
        Map<String, Player> players = new HashMap<>();     // uuid -> roster
        /**
         * Entries stay after revoke, so granted() keeps rejecting that key.
         */
        Map<String, String> grants = new HashMap<>();      // unique grant key -> uuid (idempotency)
        /**
         * Timestamped lines; log() keeps at most 2000, dropping the oldest.
         */
        List<String> log = new ArrayList<>();
    }

    static final class Player {
        String nick = "";
        List<Fam> list = new ArrayList<>();
        /**
         * Ids refer to entries of list; when the active familiar is removed, the first summoned
         * id, or null, takes its place.
         */
        String active;                  // id of the active familiar
        List<String> summoned = new ArrayList<>();
        long hourStart;                 // hourly XP accounting
        int hourXp;
    }

    static final class Fam {
        String id, species;
        int level = 1, xp;
        int behavior = 1;
        long respawnAt;                  // epoch ms until respawn
        float health = 1f;
        /**
         * grant() never stores an empty key: a missing one becomes "auto:" plus a random UUID.
         */
        String source = "", grant = "";
        long created, accountId;
        long kills;
    }

    /**
     * Replaced as a whole by load and changed in place by the sync and server code.
     */
    static Data data = new Data();
    private static boolean dirty;

    static void load() {
        // The main file is tried first and the backup only if it is missing, unreadable or empty;
        // the first that parses wins.
        Path bak = FILE.resolveSibling(FILE.getFileName() + ".bak");
        for (Path f : new Path[]{FILE, bak}) {
            try {
                if (!Files.exists(f)) continue;
                Data d = FamiliarDefs.GSON.fromJson(Files.readString(f), new TypeToken<Data>(){}.getType());
                // Gson yields null for empty content, so the backup is tried next.
                if (d == null) continue;
                // Fills collections the file gave as null, so later code can iterate without
                // checks.
                if (d.players == null) d.players = new HashMap<>();
                if (d.grants == null) d.grants = new HashMap<>();
                if (d.log == null) d.log = new ArrayList<>();
                data = d;
                // One-time migrations (idempotent via data.version), each backing up the data file first.
                migrate044();
                migrate048();
                // An exception on either file is logged and the loop moves on; if both fail, the
                // empty Data is kept.
                return;
            } catch (Exception e) {
                AdminServer.LOG.error("Familiars: cannot read {}: {}", f.getFileName(), e.toString());
            }
        }
        // No readable file: start with empty data at the current version, so no migration runs on it.
        data.version = 3;
    }

    /** Species removed in v0.44. Their existing familiars are removed; duplicates of the
     *  remaining species merge into the strongest copy by XP progress. */
    static final Set<String> REMOVED = Set.of("sculk_mite", "whisperer", "resonator",
            "echo_hunter", "deep_warden", "krab", "styx_fish", "tree_monster_small", "reindeer");

    static void migrate044() {
        // Runs only on version-1 data.
        if (data.version >= 2) return;
        // Backup before touching anything.
        try {
            Path bak = FILE.resolveSibling(FILE.getFileName() + ".before-v044");
            // The copy is made only if none exists, so a retry keeps the first pre-migration copy;
            // a failed copy returns with version 1, so the migration retries on the next load.
            if (!Files.exists(bak) && Files.exists(FILE)) Files.copy(FILE, bak);
        } catch (Exception e) {
            AdminServer.LOG.error("Familiars v0.44: backup failed, nothing changed: {}", e.toString());
            return;
        }
        int removed = 0, dups = 0;
        for (var pe : data.players.entrySet()) {
            Player pl = pe.getValue();
            if (pl == null || pl.list == null) continue;
            List<Fam> keep = new ArrayList<>();
            Map<String, Fam> best = new HashMap<>();
            // Pass 1: drop removed species, find the strongest copy per surviving species.
            for (Fam f : pl.list) {
                if (f == null || f.species == null) continue;
                if (REMOVED.contains(f.species)) { removed++;
                    log("v044 removed " + f.species + " " + f.id + " of " + pl.nick); continue; }
                Fam b = best.get(f.species);
                // Strongest means higher level, ties broken by higher xp; on a full tie the
                // earliest copy stays.
                if (b == null || f.level > b.level || (f.level == b.level && f.xp > b.xp))
                    best.put(f.species, f);
            }
            // Pass 2: keep the best copy, merge every other by total XP progress (within level cap).
            for (Fam f : pl.list) {
                if (f == null || f.species == null || REMOVED.contains(f.species)) continue;
                Fam b = best.get(f.species);
                if (b == f) { keep.add(f); continue; }
                long add = f.xp;
                // Total progress is current xp plus need(l) for every completed level: a level-3
                // copy with 50 xp adds need(1) + need(2) + 50.
                for (int l = 1; l < f.level; l++) add += FamiliarDefs.need(l);
                // The best copy's xp is capped at xpToMax of its own level; anything above the cap
                // is not carried over.
                b.xp = (int) Math.min(FamiliarDefs.xpToMax(b.level), b.xp + add);
                b.kills += f.kills;
                dups++;
                log("v044 merged repeat " + f.species + " " + f.id + " (lvl " + f.level + ") → "
                        + b.id + " +" + add + " XP, " + pl.nick);
            }
            pl.list = keep;
            // Summoned ids of merged or removed familiars are pruned, then active falls back to
            // the first summoned survivor or null.
            if (pl.summoned != null) pl.summoned.removeIf(id ->
                    keep.stream().noneMatch(f -> f.id.equals(id)));
            if (pl.active != null && keep.stream().noneMatch(f -> f.id.equals(pl.active)))
                pl.active = pl.summoned != null && !pl.summoned.isEmpty() ? pl.summoned.get(0) : null;
        }
        data.version = 2;
        log("v044 cleanup: removed " + removed + " familiars of deleted species, merged " + dups + " repeats");
        AdminServer.LOG.info("CALRAREL familiars v0.44 cleanup: removed {}, merged {} (backup .before-v044)",
                removed, dups);
        dirty();
        // Forced so the migrated data reaches disk right away.
        save(true);
    }

    /** Is this species a dragon? */
    static boolean dragon(String species) {
        return species != null && species.startsWith("dragon_");
    }

    /** v0.48: dragons are removed. Their accumulated XP (full progress up to their current
     *  level, summed) is redistributed equally among the owner's remaining familiars, each
     *  absorbing only up to its own level cap; anything left over is logged.
     *  Idempotent via data.version; backup first. */
    static void migrate048() {
        // Runs only on data below version 3, after migrate044 has raised it to 2.
        if (data.version >= 3) return;
        try {
            Path bak = FILE.resolveSibling(FILE.getFileName() + ".before-v048");
            if (!Files.exists(bak) && Files.exists(FILE)) Files.copy(FILE, bak);
        } catch (Exception e) {
            AdminServer.LOG.error("Familiars v0.48: backup failed, nothing changed: {}", e.toString());
            return;
        }
        int removed = 0;
        for (var pe : data.players.entrySet()) {
            Player pl = pe.getValue();
            if (pl == null || pl.list == null) continue;
            long pool = 0;
            List<Fam> keep = new ArrayList<>();
            for (Fam f : pl.list) {
                if (f == null) continue;
                if (dragon(f.species)) {
                    long xp = Math.max(0, f.xp);
                    // Same total-progress sum as migrate044, with negative xp floored at 0 first.
                    for (int l = 1; l < f.level; l++) xp += FamiliarDefs.need(l);
                    pool += xp;
                    removed++;
                    log("v048 removed dragon " + f.species + " " + f.id + " lvl " + f.level
                            + " (" + xp + " XP) of " + pl.nick);
                    continue;
                }
                keep.add(f);
            }
            // A roster without dragons is left exactly as it was.
            if (keep.size() == pl.list.size()) continue;
            // Distribute equally until the pool runs out or everyone is at their cap.
            for (int round = 0; round < 64 && pool > 0; round++) {
                List<Fam> open = new ArrayList<>();
                for (Fam f : keep)
                    if (FamiliarDefs.xpToMax(f.level) - f.xp > 0) open.add(f);
                if (open.isEmpty()) break;
                // At least 1 so a pool smaller than the number of open familiars still drains.
                long slice = Math.max(1, pool / open.size());
                for (Fam f : open) {
                    if (pool <= 0) break;
                    long room = FamiliarDefs.xpToMax(f.level) - f.xp;
                    long give = Math.min(Math.min(slice, room), pool);
                    // Keeps the sum within int range.
                    f.xp = (int) Math.min(Integer.MAX_VALUE, f.xp + give);
                    pool -= give;
                    if (give > 0) log("v048 +" + give + " XP → " + f.species + " " + f.id + " (" + pl.nick + ")");
                }
            }
            if (pool > 0) log("v048 " + pl.nick + ": " + pool
                    + " XP had nowhere to go (no familiar with room) — compensated on the website");
            pl.list = keep;
            if (pl.summoned != null) pl.summoned.removeIf(id ->
                    keep.stream().noneMatch(f -> f.id.equals(id)));
            if (pl.active != null && keep.stream().noneMatch(f -> f.id.equals(pl.active)))
                pl.active = pl.summoned != null && !pl.summoned.isEmpty() ? pl.summoned.get(0) : null;
        }
        data.version = 3;
        log("v048 dragons removed: " + removed);
        AdminServer.LOG.info("CALRAREL familiars v0.48: removed {} dragons, XP shared (backup .before-v048)", removed);
        dirty();
        save(true);
    }

    static void dirty() { dirty = true; }

    /**
     * Writes a temp file, copies the current file to .bak, then atomically moves the temp over it,
     * so a crash mid-write leaves the previous file intact. Synchronized on the class so two saves
     * never interleave.
     */
    static synchronized void save(boolean force) {
        if (!dirty && !force) return;
        dirty = false;
        try {
            Path tmp = FILE.resolveSibling(FILE.getFileName() + ".tmp");
            Files.writeString(tmp, FamiliarDefs.GSON.toJson(data));
            if (Files.exists(FILE))
                Files.copy(FILE, FILE.resolveSibling(FILE.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // Restores the flag so the next unforced save retries.
            dirty = true;
            AdminServer.LOG.error("Familiars save failed: {}", e.toString());
        }
    }

    /**
     * Creates an empty roster for an unknown uuid; peek returns null instead.
     */
    static Player player(UUID u) {
        return data.players.computeIfAbsent(u.toString(), k -> new Player());
    }

    static Player peek(UUID u) { return data.players.get(u.toString()); }

    static Fam find(UUID u, String id) {
        Player p = peek(u);
        if (p == null || id == null) return null;
        for (Fam f : p.list) if (f.id.equals(id)) return f;
        return null;
    }

    /**
     * Null or empty keys never count as granted.
     */
    static boolean granted(String key) { return key != null && !key.isEmpty() && data.grants.containsKey(key); }

    /**
     * Records a key without creating a familiar, so a later grant with that key is refused.
     */
    static void markGrant(String key, UUID u, String what) {
        data.grants.put(key, u.toString());
        log("grant " + key + " " + what);
        dirty();
    }

    /** Grants a new familiar. Returns null when dedup or validation says no. */
    static Fam grant(UUID u, String nick, String species, String source, String grant, long account) {
        // Both rejections happen before any key is generated or recorded.
        if (Springtrap.blockedGrant(species, grant)) return null;
        if (FamiliarDefs.species(species) == null) return null;
        // Generated keys start with "auto:", which FamiliarSite leaves out of its progress report.
        if (grant == null || grant.isEmpty()) grant = "auto:" + UUID.randomUUID();
        if (granted(grant)) return null;  // same grant already lives here
        Player p = player(u);
        if (nick != null && !nick.isEmpty()) p.nick = nick;
        Fam f = new Fam();
        f.id = UUID.randomUUID().toString();
        f.species = species;
        f.source = source == null ? "" : source;
        f.grant = grant;
        f.created = System.currentTimeMillis();
        f.accountId = account;
        // Starts at level 1 with 0 xp and full health from the field defaults.
        p.list.add(f);
        data.grants.put(grant, u.toString());
        log("grant " + grant + " " + species + " → " + (p.nick.isEmpty() ? u : p.nick) + " (" + f.source + ")");
        dirty();
        return f;
    }

    /** Removes a familiar from the roster without touching its grant key, so the same
     *  grant is not applied again. */
    static Fam revoke(UUID u, String id, String why) {
        Player p = peek(u);
        if (p == null) return null;
        for (Fam f : p.list)
            if (f.id.equals(id)) {
                // Removing inside the for-each is followed at once by a return, so iteration never
                // continues over the changed list.
                p.list.remove(f);
                if (p.summoned != null) p.summoned.remove(id);
                if (id.equals(p.active))
                    p.active = p.summoned != null && !p.summoned.isEmpty() ? p.summoned.get(0) : null;
                log("revoke " + f.grant + " " + f.species + " from " + p.nick + " by " + why);
                dirty();
                return f;
            }
        return null;
    }

    static void log(String line) {
        // Instant.toString is ISO-8601 UTC; 19 characters keep it to whole seconds
        // (yyyy-MM-ddTHH:mm:ss).
        data.log.add(Instant.now().toString().substring(0, 19) + " " + line);
        while (data.log.size() > 2000) data.log.remove(0);
    }
}
