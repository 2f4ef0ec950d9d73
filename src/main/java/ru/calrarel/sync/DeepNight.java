/*
 * Runs a weekly timed event from a JSON config and tells other code whether it is active and which
 * pass and familiar XP multipliers apply. A server tick handler polls active() about once a
 * second. It calls begin or finish when the state flips, updates a boss bar countdown and
 * broadcasts warnings before a scheduled start. Admin commands set manual on and off timestamps,
 * and active() checks these before the weekly schedule. All state is static and shared by the tick
 * handler, the join handler and the commands; init() loads cfg before registering any of them.
 */
package ru.calrarel.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;

/**
 * Weekly "Deep Night" event. It runs on a schedule from config/calrarel-event.json
 * or manually via {@code /calrarel-event start}; while active, pass and familiar XP
 * multipliers apply, a boss bar shows the remaining time, and players are warned
 * in chat before a scheduled start.
 */
final class DeepNight {
    /**
     * Gson maps JSON keys to these field names; a bad zone, day or start is not rejected here but
     * falls back to a default later in now() and window().
     */
    static final class Config {
        boolean enabled = true;
        String zone = "Asia/Krasnoyarsk";
        String day = "SATURDAY";    // DayOfWeek
        String start = "20:00";     // local HH:mm
        int duration_minutes = 60;
        int pass_multiplier = 2;
        int familiar_xp_multiplier = 2;
        /**
         * Each entry is compared with the whole minutes left before the next scheduled start,
         * rounded up.
         */
        int[] warn_minutes = {30, 5};
    }

    /**
     * Not final because load() swaps in a whole new instance on reload.
     */
    static Config cfg = new Config();

    private static final Path FILE =
            FabricLoader.getInstance().getConfigDir().resolve("calrarel-event.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Zero means no manual run, since current time is never below it.
     */
    private static long manualUntil;     // commanded "on" until (epoch ms)
    /**
     * Zero suppresses nothing; stop sets it to the end of the running scheduled window so active()
     * stays false until then.
     */
    private static long manualOffUntil;  // commanded "off" — suppress the current window until
    private static boolean wasActive;
    /**
     * Window start in epoch ms plus warning minute, so each warning fires once per window even
     * though minLeft keeps the same value for up to 60 polls.
     */
    private static long lastWarnFor = -1, lastWarnMin = -1;
    private static long ticks;
    /**
     * Created on the first begin and reused afterwards; finish only empties and hides it.
     */
    private static ServerBossEvent bar;

    private DeepNight() {}

    static void init() {
        load();
        ServerTickEvents.END_SERVER_TICK.register(DeepNight::tick);
        // begin() only adds players online at the start, so a player joining mid-event
        // is added to the boss bar here.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (bar != null && active()) {
                bar.addPlayer(handler.getPlayer());
            }
        });
        // The console (no player) can always run the command; players must pass
        // AdminServer.canUse.
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) ->
                dispatcher.register(Commands.literal("calrarel-event")
                        .requires(s -> s.getPlayer() == null
                                || AdminServer.canUse(s.getServer(), s.getPlayer()))
                        .then(Commands.literal("status").executes(ctx -> {
                            ctx.getSource().sendSuccess(() -> Component.literal(status()), false);
                            return 1;
                        }))
                        .then(Commands.literal("start")
                                .executes(ctx -> {
                                    // The long literal makes the product long, so large minute
                                    // values cannot overflow int.
                                    manualUntil = System.currentTimeMillis() + cfg.duration_minutes * 60_000L;
                                    // Clearing the suppression lets the schedule take over again
                                    // if the manual run ends inside a scheduled window.
                                    manualOffUntil = 0;
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "Ночь Глубин запущена на " + cfg.duration_minutes + " мин."), true);
                                    return 1;
                                })
                                .then(Commands.argument("minutes", IntegerArgumentType.integer(1, 600))
                                        .executes(ctx -> {
                                            int m = IntegerArgumentType.getInteger(ctx, "minutes");
                                            manualUntil = System.currentTimeMillis() + m * 60_000L;
                                            manualOffUntil = 0;
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "Ночь Глубин запущена на " + m + " мин."), true);
                                            return 1;
                                        })))
                        .then(Commands.literal("stop").executes(ctx -> {
                            manualUntil = 0;
                            // Also suppress the current scheduled window for the rest of this window,
                            // else the 1s tick would re-activate it right after.
                            ZonedDateTime n = now();
                            ZonedDateTime[] w = window(n);
                            // window() returns the current window while now is before its end, so
                            // if now is not before its start the event is running. Example: window
                            // 20:00–21:00, stop at 20:30 gives manualOffUntil = 21:00. Before the
                            // start there is nothing to suppress, so the value stays 0.
                            manualOffUntil = n.isBefore(w[0]) ? 0 : w[1].toInstant().toEpochMilli();
                            ctx.getSource().sendSuccess(() -> Component.literal("Ночь Глубин остановлена."), true);
                            return 1;
                        }))
                        .then(Commands.literal("reload").executes(ctx -> {
                            // Manual on and off timestamps survive a reload; only cfg is replaced.
                            load();
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "calrarel-event.json перечитан. " + status()), true);
                            return 1;
                        }))));
    }

    static void load() {
        try {
            if (Files.exists(FILE)) {
                // Config has a no-arg constructor, so keys missing from the file keep their field
                // defaults.
                Config c = GSON.fromJson(Files.readString(FILE), Config.class);
                // Gson returns null for an empty file, in which case the current cfg is kept.
                if (c != null) cfg = c;
            }
            // Writing back creates the file with defaults on first run and adds any missing keys.
            Files.writeString(FILE, GSON.toJson(cfg));
        } catch (Exception e) {
            // Any read, parse or write failure resets to defaults, even when a read succeeded and
            // only the write failed.
            AdminServer.LOG.warn("calrarel-event.json: {} — defaults are used", e.toString());
            cfg = new Config();
        }
    }

    private static java.time.ZonedDateTime now() {
        ZoneId z;
        try { z = ZoneId.of(cfg.zone); } catch (Exception e) { z = ZoneId.of("Asia/Krasnoyarsk"); }
        return java.time.ZonedDateTime.now(z);
    }

    /** [windowStart, windowEnd] — the event window that is current, or next. */
    static java.time.ZonedDateTime[] window(java.time.ZonedDateTime now) {
        DayOfWeek dow;
        try { dow = DayOfWeek.valueOf(cfg.day.toUpperCase()); } catch (Exception e) { dow = DayOfWeek.SATURDAY; }
        LocalTime st;
        try { st = LocalTime.parse(cfg.start); } catch (Exception e) { st = LocalTime.of(20, 0); }
        // Moves back to the configured weekday (or stays on today) and sets the start time. With
        // Saturday 20:00: on Sunday 10:00 this gives yesterday 20:00, which has ended and rolls to
        // next Saturday. On Saturday 19:00 it gives today 20:00, which is still ahead.
        java.time.ZonedDateTime start = now.with(TemporalAdjusters.previousOrSame(dow)).with(st);
        java.time.ZonedDateTime end = start.plusMinutes(cfg.duration_minutes);
        // Rolls forward only once the window has fully ended, so a running window is returned as
        // current.
        if (!now.isBefore(end)) {
            start = start.plusWeeks(1);
            end = start.plusMinutes(cfg.duration_minutes);
        }
        return new java.time.ZonedDateTime[] {start, end};
    }

    static boolean active() {
        long t = System.currentTimeMillis();
        // A manual run wins over both the enabled flag and stop suppression.
        if (t < manualUntil) return true;
        if (!cfg.enabled) return false;
        java.time.ZonedDateTime n = now();
        java.time.ZonedDateTime[] w = window(n);
        return !n.isBefore(w[0]) && n.isBefore(w[1]) && t >= manualOffUntil;
    }

    /**
     * Clamped to at least 1 so a zero or negative config value cannot remove progress; inactive
     * always gives 1.
     */
    static int passMult() { return active() ? Math.max(1, cfg.pass_multiplier) : 1; }
    static int famMult()  { return active() ? Math.max(1, cfg.familiar_xp_multiplier) : 1; }

    /** Epoch ms when the current event ends (manual commands drive this directly; falls back to
     *  the next scheduled window's end otherwise). Only meaningful while {@link #active()}. */
    static long endsAt() {
        long t = System.currentTimeMillis();
        // Matches the priority in active(): a manual run's end time is used before the schedule's.
        if (t < manualUntil) return manualUntil;
        return window(now())[1].toInstant().toEpochMilli();
    }

    static String status() {
        if (active()) {
            long left = endsAt() - System.currentTimeMillis();
            return "Ночь Глубин идёт, осталось " + fmt(left) + ".";
        }
        java.time.ZonedDateTime n = now(), next = window(n)[0];
        return (cfg.enabled
                ? "Следующая Ночь Глубин: " + next.toLocalDate() + " в " + next.toLocalTime()
                + " (" + cfg.zone + "), через " + fmt(Duration.between(now(), next).toMillis())
                : "Расписание выключено") + ".";
    }

    private static String fmt(long ms) {
        // Floors to whole minutes and clamps negatives to zero. 1500 min gives "1 д 1 ч 0 мин",
        // and 45 min gives "45 мин".
        long min = Math.max(0, ms) / 60_000;
        return min >= 60 ? (min / 1440 > 0 ? (min / 1440) + " д " : "") + (min % 1440 / 60) + " ч "
                + (min % 60) + " мин" : min + " мин";
    }

    private static void tick(MinecraftServer server) {
        // 20 server ticks make about one poll per second at normal tick rate.
        if (++ticks % 20 != 0) return;  // ~1 Hz is plenty for warnings + boss bar
        boolean a = active();
        // Acts only on transitions, so begin and finish run once per event.
        if (a && !wasActive) begin(server);
        if (!a && wasActive) finish(server);
        wasActive = a;

        if (a && bar != null) {
            long left = endsAt() - System.currentTimeMillis();
            // At least one minute, so a zero duration cannot divide by zero; progress is then
            // clamped to 0..1.
            long total = Math.max(60_000, cfg.duration_minutes * 60_000L);
            bar.setProgress(Math.max(0f, Math.min(1f, (float) left / total)));
            // Adding 59_999 rounds up, so 30 s left shows "1 мин" instead of "0 мин".
            bar.setName(Component.literal("🌑 Ночь Глубин — осталось " + fmt(left + 59_999)));
        }

        // Advance warnings before a scheduled event (manual starts don't warn).
        if (!a && cfg.enabled) {
            java.time.ZonedDateTime n = now(), start = window(n)[0];
            // Rounds minutes up: 29 min 10 s before start gives 30 and matches a 30-minute
            // warning.
            long minLeft = (Duration.between(n, start).toMillis() + 59_999) / 60_000;
            long key = start.toInstant().toEpochMilli();
            for (int w : cfg.warn_minutes) {
                // Skips warnings already sent for this window and minute.
                if (minLeft == w && (lastWarnFor != key || lastWarnMin != w)) {
                    lastWarnFor = key;
                    lastWarnMin = w;
                    broadcast(server, "§3🌑 Через " + w + " мин. начнётся §bНочь Глубин§3: "
                            + "монстры станут сильнее, "
                            + "задания пропуска — ×" + cfg.pass_multiplier
                            + ", опыт фамильяров — ×" + cfg.familiar_xp_multiplier + ".");
                }
            }
        }
    }

    private static void begin(MinecraftServer server) {
        if (bar == null) {
            // Name-based UUID, so the bar keeps the same id each time it is created.
            bar = new ServerBossEvent(UUID.nameUUIDFromBytes("calrarel_deep_night".getBytes()),
                    Component.literal("🌑 Ночь Глубин"),
                    BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10);
        }
        bar.setDarkenScreen(true);
        bar.setVisible(true);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            bar.addPlayer(p);
            // Title timings in ticks: 10 fade in, 70 stay, 20 fade out.
            p.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
            p.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§bНочь Глубин")));
            p.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(
                    "§7мобы сильнее · задания ×" + cfg.pass_multiplier
                    + " · фамильяры ×" + cfg.familiar_xp_multiplier)));
            // A null source player means the sound is also sent to p itself, played at p's
            // position.
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.AMBIENT, 1.0f, 0.6f);
        }
        broadcast(server, "§b🌑 Началась Ночь Глубин! §7Монстры рядом с игроками сильнее "
                + "и дают больше опыта, прогресс заданий пропуска ×" + cfg.pass_multiplier
                + ", опыт фамильяров ×" + cfg.familiar_xp_multiplier + ".");
        AdminServer.LOG.info("CALRAREL event: Deep Night started");
    }

    private static void finish(MinecraftServer server) {
        if (bar != null) {
            // The bar is hidden rather than discarded so the next begin reuses it.
            bar.removeAllPlayers();
            bar.setVisible(false);
        }
        broadcast(server, "§3🌑 Ночь Глубин закончилась. Глубина засыпает до следующей недели.");
        AdminServer.LOG.info("CALRAREL event: Deep Night ended");
    }

    private static void broadcast(MinecraftServer server, String text) {
        // false sends the text to chat rather than the action bar overlay.
        server.getPlayerList().broadcastSystemMessage(Component.literal(text), false);
    }
}
