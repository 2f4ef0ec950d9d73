/*
 * Buffers join, leave and configuration-failure events. Once at least 60 s have passed at the end
 * of a server tick, it builds a JSON report of tick time, memory, uptime, mod version, event flag
 * and players, and posts it together with the buffered events on one daemon thread. busy blocks a
 * new report while one is in flight. Events are removed only after a successful post, and only as
 * many as were snapshotted, so events added during the upload stay for the next report.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Раз в минуту отправляет на сайт метрики сервера (MSPT, TPS, память, пинг игроков)
 * и накопленные события входа и выхода.
 */
public final class ServerHealth {
    private ServerHealth() {}

    /**
     * Guarded by its own lock. Capped at 300 entries, oldest dropped first.
     */
    private static final List<JsonObject> EVENTS = new ArrayList<>();
    private static final ExecutorService WEB =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "CALRAREL-Health");
                t.setDaemon(true);
                return t;
            });

    /**
     * Set when the class initializes, so uptime counts from then.
     */
    private static final long STARTED = System.currentTimeMillis();

    private static long tick;
    private static long last;
    /**
     * Volatile because the server thread sets it and the WEB thread clears it.
     */
    private static volatile boolean busy;
    private static int failStreak;

    static void init() {
        ServerTickEvents.END_SERVER_TICK.register(ServerHealth::tick);
    }

    /** События для следующего отчёта. */
    static void onJoin(String name, long ms) {
        add("join", name, null, null, ms);
    }
    static void onConfigFail(String name, long ms) {
        add("config_fail", name, null, "configuration", ms);
    }

    /** Выход игрока с причиной и фазой. */
    public static void onDisconnect(String name, String reason, String phase) {
        add("leave", name, reason, phase, -1);
    }

    private static void add(String type, String name, String reason, String phase, long ms) {
        JsonObject j = new JsonObject();
        j.addProperty("t", System.currentTimeMillis() / 1000);
        j.addProperty("type", type);
        j.addProperty("name", name == null ? "?" : name);
        // Reasons longer than 160 characters are cut to 160.
        if (reason != null) j.addProperty("reason", reason.length() > 160
                ? reason.substring(0, 160) : reason);
        if (phase != null) j.addProperty("phase", phase);
        // A negative ms, as from onDisconnect, leaves the field out.
        if (ms >= 0) j.addProperty("ms", ms);
        synchronized (EVENTS) {
            EVENTS.add(j);
            while (EVENTS.size() > 300) EVENTS.remove(0);
        }
    }

    private static void tick(MinecraftServer server) {
        tick++;
        long now = System.currentTimeMillis();
        // last starts at 0, so the first tick with HTTP available reports at once. While HTTP is
        // null, last is not advanced.
        if (now - last < 60_000 || busy || CalrarelSync.HTTP == null) return;
        last = now;

        JsonObject h = new JsonObject();
        h.addProperty("at", now / 1000);
        double mspt = server.getAverageTickTimeNanos() / 1_000_000.0;
        h.addProperty("mspt", Math.round(mspt * 10) / 10.0);
        // mspt 25 is raised to 50, giving 20.0. mspt 80 gives 12.5. Both are rounded to one
        // decimal.
        h.addProperty("tps", Math.round(Math.min(20.0, 1000.0 / Math.max(50.0, mspt)) * 10) / 10.0);

        Runtime rt = Runtime.getRuntime();
        h.addProperty("mem_used_mb", (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
        h.addProperty("mem_max_mb", rt.maxMemory() / (1024 * 1024));
        h.addProperty("uptime_s", (now - STARTED) / 1000);
        h.addProperty("version", FabricLoader.getInstance().getModContainer("calrarel_sync")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("?"));
        // Идёт ли сейчас событие DeepNight.
        h.addProperty("event", DeepNight.active());

        JsonArray players = new JsonArray();
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            JsonObject p = new JsonObject();
            p.addProperty("name", sp.getGameProfile().name());
            // If reading the ping fails, the player entry is sent without it.
            try { p.addProperty("ping", sp.connection.latency()); } catch (Throwable ignored) {}
            players.add(p);
        }
        h.add("players", players);
        h.addProperty("online", players.size());
        h.addProperty("max", server.getMaxPlayers());

        // События уходят вместе с отчётом; после успешной отправки отправленные удаляются.
        JsonArray events = new JsonArray();
        int sent;
        synchronized (EVENTS) {
            // Only this many of the oldest entries are cleared after success.
            sent = EVENTS.size();
            for (JsonObject e : EVENTS) events.add(e);
        }
        h.add("events", events);

        busy = true;
        WEB.submit(() -> {
            try {
                CalrarelSync.HTTP.post("server_health.php", h);
                synchronized (EVENTS) {
                    EVENTS.subList(0, Math.min(sent, EVENTS.size())).clear();
                }
                failStreak = 0;
            } catch (Exception e) {
                // Counted on the WEB thread only. The first failure and every 30th after it are
                // logged, since the check runs before the increment.
                if (failStreak++ % 30 == 0) // логируем каждую 30-ю ошибку подряд
                    AdminServer.LOG.info("CALRAREL health report: {}", e.getMessage());
            } finally {
                // Cleared even on failure, so the next minute retries with the events still
                // buffered.
                busy = false;
            }
        });
    }
}
