/*
 * Keeps all legacy state in one static Data tree, which is stored with Gson as a JSON file in the
 * Fabric config directory. load must run first: it sets the file path, replaces data with what it
 * parsed, rebuilds null collections and adds PlayerSeven to the ceremony order if that name is
 * missing. Callers change data directly and then call dirty() or touch(); touch() also raises the
 * record's revision. saveIfDirty() and save() write through a temp file, and on the first save of
 * each day they copy the old file into a backup folder.
 */
package ru.calrarel.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/** Хранилище legacy-данных: {@code config/calrarel-legacy-data.json}, ежедневный бэкап. */
final class LegacyStore {
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    static Data data = new Data();
    private static Path file;
    /**
     * Set by dirty(), touch() and the PlayerSeven repair in load. Only a save that succeeds clears
     * it, so after a failed save the next saveIfDirty tries again.
     */
    private static boolean dirty;
    /**
     * Holds the number of days since the epoch at the last backup. Starting at -1 makes the first
     * save in a process take a backup if the file exists.
     */
    private static long lastBackupDay = -1;

    private LegacyStore() {}

    static final class Rec {
        String nick = "", chr = "";
        int level = 1;
        long xp;
        Map<String, Integer> ranks = new LinkedHashMap<>();
        Map<String, Long> counters = new LinkedHashMap<>();
        List<String> trials = new ArrayList<>();
        long awakened;
        String grant = "";
        boolean test;         // способности для настройки
        long rev;             // ревизия записи
        long sentRev;         // последняя отправленная ревизия
    }

    static final class Ceremony {
        String dim = "minecraft:overworld";
        double x, y, z;
        boolean centerSet;
        int radius = 12;
        List<String> order = new ArrayList<>(List.of(
                "PlayerOne", "PlayerTwo", "PlayerThree", "PlayerFour", "PlayerFive", "PlayerSix", "PlayerSeven"));
        Map<String, String> chars = new LinkedHashMap<>();   // ник → id
        Map<String, String> result = new LinkedHashMap<>();
        String status = "idle";
        List<String> roster = new ArrayList<>();
        String runId = "";
    }

    static final class Data {
        int version = 1;
        Map<String, Rec> players = new LinkedHashMap<>();
        Ceremony ceremony = new Ceremony();
        boolean freeUpgrades;
        boolean niksAwakened;
        Map<String, List<String>> allies = new LinkedHashMap<>();
    }

    static void load() {
        file = FabricLoader.getInstance().getConfigDir().resolve("calrarel-legacy-data.json");
        try {
            if (Files.isRegularFile(file)) {
                Data d = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class);
                // Gson returns null for empty content, and then the default Data is kept.
                if (d != null) data = d;
            }
        } catch (Exception e) {
            // A read failure keeps the current data, which is the default on first load, and
            // copies the bad file aside so the next save does not lose it.
            AdminServer.LOG.error("[legacy] cannot read {} — keeping a copy and starting empty: {}", file, e.toString());
            try {
                Files.copy(file, file.resolveSibling("calrarel-legacy-data.broken-"
                        + System.currentTimeMillis() + ".json"));
            } catch (Exception ignored) {}
        }
        // A JSON null overrides the field initializers, so these collections are rebuilt here and
        // later code can use them without null checks.
        if (data.players == null) data.players = new LinkedHashMap<>();
        if (data.ceremony == null) data.ceremony = new Ceremony();
        if (data.allies == null) data.allies = new LinkedHashMap<>();
        // The match ignores case, so "playerseven" already counts. If order is null, it stays
        // null. Setting dirty makes the next save write the repair to disk.
        if (data.ceremony.order != null && data.ceremony.order.stream()
                .noneMatch(n -> n.equalsIgnoreCase("PlayerSeven"))) {
            data.ceremony.order.add("PlayerSeven");
            dirty = true;
        }
        for (Rec r : data.players.values()) {
            if (r.ranks == null) r.ranks = new LinkedHashMap<>();
            if (r.counters == null) r.counters = new LinkedHashMap<>();
            if (r.trials == null) r.trials = new ArrayList<>();
        }
    }

    static void dirty() { dirty = true; }
    static void touch(Rec r) { r.rev++; dirty = true; }
    static void saveIfDirty() { if (dirty) save(); }

    static synchronized void save() {
        if (file == null) return;
        try {
            // A day is 86,400,000 ms, so day is the number of whole days since the epoch in UTC.
            long day = System.currentTimeMillis() / 86_400_000L;
            // The backup is taken before the write, so it holds the contents from before this
            // save. A file from an earlier run with the same date is overwritten.
            if (day != lastBackupDay && Files.isRegularFile(file)) {
                lastBackupDay = day;
                Path bdir = file.resolveSibling("calrarel_backups");
                Files.createDirectories(bdir);
                Files.copy(file, bdir.resolve("calrarel-legacy-data."
                        + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".json"),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // The data is written to a temp file and then moved over the real one, so a crash
            // during the write leaves the old file whole.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(data), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            dirty = false;
        } catch (Exception e) {
            AdminServer.LOG.error("[legacy] cannot save: {}", e.toString());
        }
    }

    /**
     * Players are keyed by the string form of their UUID. A player with no record gives null.
     */
    static Rec get(UUID uuid) { return data.players.get(uuid.toString()); }
}
