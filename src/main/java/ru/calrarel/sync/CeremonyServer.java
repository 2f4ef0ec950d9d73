/*
 * Runs a timed, server-side ceremony that lifts each listed participant in turn over the spot
 * where they stand, grants their hero at a fixed tick, then lands them. Admin JSON requests go
 * through admin(), which edits the persisted ceremony config (center, radius, order, roster,
 * results, status) and starts phases with begin(). tick(), called every server tick, advances the
 * phase counter pt through awaken, one sat per participant (nextParticipant, startSat), finale and
 * end, then back to idle. The live state is kept in static fields shared by all methods, and each
 * phase change plus a once-per-second refresh sends a `cer` frame from packet() to clients through
 * broadcast(). Replays reuse the sat phase with replay set, so no grant is made and endReplay
 * finishes them, while allowDamage blocks damage to the lifted player and to a just-landed one.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * «ЦЕРЕМОНИЯ НАСЫЩЕНИЯ» — серверная сторона: админ-команды, очерёдность
 * участников (порядок задаёт только админ) и кадры `cer` для клиентов.
 */
final class CeremonyServer {
    /**
     * The class holds only static state and methods, so the constructor is private and no instance
     * is created here.
     */
    private CeremonyServer() {
    }

    // ====== тайминг, тики (20 тик ≈ сек) ======
    static final int AWAKEN = 200;
    /**
     * resume uses this as the awaken length, half of AWAKEN, so a continued ceremony waits about 5
     * seconds instead of 10 before the next participant.
     */
    static final int RESUME_AWAKEN = 100;   // короткое возвращение для продолжения
    /**
     * Tick offsets inside the sat phase, counted by pt from 0: hold starts lifting at BEAM (40)
     * and reaches full height at RISE (80), bobs until ANIM_END (300) where grant runs, descends
     * until DESC_END (340), land is called at RETRACT_END (370), and the phase ends at SAT_LEN
     * (410).
     */
    static final int BEAM = 40;
    static final int RISE = 80;
    static final int ANIM_END = 300;
    static final int DESC_END = 340;
    static final int RETRACT_END = 370;
    static final int SAT_LEN = 410;
    /**
     * Length of the finale phase in ticks; finaleChat fires at tick 150 of it, then the end phase
     * begins.
     */
    static final int FINALE = 280;
    /**
     * Marks a player whose gravity hold() has switched off; hold adds it once per lift and land
     * removes it.
     */
    static final String TAG = "calrarel_cer_float";

    // ====== состояние ======
    static String phase = "idle";          // idle | awaken | sat | finale | end
    /**
     * Set to 0 by begin, endReplay and stopAll, and raised by one per tick in tick() only while
     * not paused.
     */
    static int pt;                         // тик фазы
    /**
     * Freezes pt only; hold() still runs each tick, so a lifted player keeps hanging at the
     * current height.
     */
    static boolean paused;
    /**
     * Overwritten only when begin gets a positive length, and sent to clients as awaken_len.
     */
    static int awakenLen = AWAKEN;
    static String curNick = "";
    /**
     * Looked up by UUID on every tick; it is null between participants and after stopAll or
     * endReplay.
     */
    static UUID cur;                       // тот, кого поднимают
    static String curChar = "";
    static Vec3 base;
    static double height;
    static boolean replay;                 // «повторить анимацию»: без наград/прокачки
    static UUID replayPlayer;              // для кого повтор, чтобы можно было отменить/опустить
    static long protectUntil;              // иммунитет от урона после приземления
    static Vec3 tmpCenter;                 // временный центр для test_*
    static String tmpDim;
    /**
     * Only one player carries post-landing protection; each land() call replaces the previous
     * player and deadline.
     */
    static UUID protectWho;
    /**
     * Entries are added in grant order and feed the finale chat and the "done" list of each frame;
     * cleared on start, on stopAll and before every replay or test animation.
     */
    static final List<String[]> DONE_RUN = new ArrayList<>();   // [char, uuid] за сеанс
    /**
     * Server tick count of the last frame sent, used by tick() to space the periodic frames 20
     * ticks apart.
     */
    private static long lastBroadcast;

    // ------------------------------------------------------------------
    static LegacyStore.Ceremony cfg() {
        // Returns the live persisted object; changes made through it reach storage only when
        // LegacyStore.save() is called.
        return LegacyStore.data.ceremony;
    }

    /** id героя для этого ника (или "") */
    static String charFor(String nick) {
        // An explicit assignment in the config wins only if LegacyDefs.cer knows that id;
        // otherwise the hero is looked up by nick, and "" means neither source gives one.
        String c = cfg().chars.get(nick);
        if (c != null && LegacyDefs.cer(c) != null) {
            return c;
        }
        LegacyDefs.Char by = LegacyDefs.cerByNick(nick);
        return by == null ? "" : by.id;
    }

    static boolean isMember(ServerPlayer s) {
        // Membership is a case-insensitive match of the player's name against the admin order, not
        // the roster.
        return indexOf(cfg().order, s.getGameProfile().name()) >= 0;
    }

    // ------------------------------------------------------------------ события
    static void onStart(MinecraftServer srv) {
        LegacyStore.Ceremony c = cfg();
        // Перезапуск посреди церемонии: сами не продолжаем, ждём решения админа.
        if (c.status.equals("running") || c.status.equals("paused")) {
            // "interrupted" is the status that resume accepts with no live phase, so the admin can
            // continue with the participants remaining() still lists.
            c.status = "interrupted";
            LegacyStore.save();
            AdminServer.LOG.info("[ceremony] the server restarted during a ceremony — waiting for an admin to resume it");
        }
    }

    static void onStop(MinecraftServer srv) {
        // Both the current and the replay player are landed so nobody stays without gravity; a
        // "paused" status is left as is here and onStart turns it into "interrupted" on the next
        // start.
        if (cur != null) {
            ServerPlayer s = srv.getPlayerList().getPlayer(cur);
            if (s != null) {
                land(s);
            }
        }
        if (replayPlayer != null) {
            ServerPlayer s = srv.getPlayerList().getPlayer(replayPlayer);
            if (s != null) {
                land(s);
            }
        }
        if (cfg().status.equals("running")) {
            cfg().status = "interrupted";
        }
        LegacyStore.save();
    }

    static void onJoin(ServerPlayer p) {
        // Вход игрока не продолжает анимацию автоматически.
    }

    static void onLeave(ServerPlayer p) {
        // Only a real (non-replay) lift of this player is recorded as interrupted, which keeps
        // them in remaining() for a later resume.
        if (p.getUUID().equals(cur) && phase.equals("sat") && !replay) {
            land(p);
            cfg().result.put(curNick, "interrupted");   // можно провести позже
            LegacyStore.save();
            broadcastChat(Component.literal("✦ " + curNick + " покинул сервер — его насыщение прервано, остальные результаты сохранены.")
                    .withColor(0xFFB070));
            // The leaving player is still in the player list here; the next one is picked once
            // they are gone, or nextParticipant would lift them again.
            MinecraftServer srv = p.level().getServer();
            srv.execute(() -> nextParticipant(srv));
        }
        // A leaving replay player ends the replay immediately, whatever tick the sat phase has
        // reached.
        if (p.getUUID().equals(replayPlayer)) {
            land(p);
            endReplay(p.level().getServer());
        }
    }

    // ------------------------------------------------------------------ админ-команды
    static String admin(MinecraftServer srv, ServerPlayer actor, JsonObject j) {
        // The op goes through BaronAdminDisplay.ceremonyAction and defaults to "status"; a missing
        // nick or value becomes "".
        String op = BaronAdminDisplay.ceremonyAction(j.has("op") ? j.get("op").getAsString() : "status");
        String nick = j.has("nick") ? j.get("nick").getAsString() : "";
        String val = j.has("value") ? j.get("value").getAsString() : "";
        LegacyStore.Ceremony c = cfg();
        // Used only for the start log line.
        String who = actor == null ? "консоль" : actor.getGameProfile().name();

        switch (op) {
            case "status":
                return summary(srv);
            case "center": {
                if (actor == null) {
                    return "Центр назначается стоя на месте (из игры).";
                }
                c.dim = actor.level().dimension().identifier().toString();
                // X and Z are snapped to the block middle and Y to the block floor, e.g. a player
                // at 12.7, 64.9, -3.2 gives a center of 12.5, 64.0, -3.5.
                c.x = Math.floor(actor.getX()) + 0.5;
                c.y = Math.floor(actor.getY());
                c.z = Math.floor(actor.getZ()) + 0.5;
                c.centerSet = true;
                LegacyStore.save();
                return "Центр церемонии: " + (int) c.x + " " + (int) c.y + " " + (int) c.z + " ("
                        + dimName(c.dim) + ").";
            }
            case "radius": {
                // "+" and "-" step by one, other text is parsed as an integer and unparsable text
                // keeps the current value; the result is clamped to 4..40, so "100" gives 40 and
                // "-" at 4 stays 4.
                int r = c.radius;
                if (val.equals("+")) {
                    r++;
                } else if (val.equals("-")) {
                    r--;
                } else {
                    try {
                        r = Integer.parseInt(val);
                    } catch (Exception ignored) {
                    }
                }
                c.radius = Math.max(4, Math.min(40, r));
                LegacyStore.save();
                return "Радиус церемонии: " + c.radius + " блоков.";
            }
            case "move": {
                if (busy()) {
                    return "Порядок меняется до начала церемонии или на паузе.";
                }
                int i = indexOf(c.order, nick);
                if (i < 0) {
                    return "Нет такого участника.";
                }
                // "up" swaps with the previous entry and any other value with the next, e.g. order
                // [A, B, C] with C moved up becomes [A, C, B].
                int j2 = val.equals("up") ? i - 1 : i + 1;
                if (j2 < 0 || j2 >= c.order.size()) {
                    return "Дальше двигать некуда.";
                }
                String a = c.order.get(i);
                c.order.set(i, c.order.get(j2));
                c.order.set(j2, a);
                // The roster is re-sorted by the new order positions so remaining() and
                // nextParticipant follow the admin order.
                if (!c.roster.isEmpty()) {
                    c.roster.sort((x, y) -> Integer.compare(indexOf(c.order, x),
                            indexOf(c.order, y)));
                }
                LegacyStore.save();
                return "Порядок: " + String.join(" → ", c.order);
            }
            case "add": {
                // Nicks must be 3 to 16 letters, digits or underscores; an existing nick
                // (case-insensitive) is not added twice, but its hero can still be updated.
                if (nick.isEmpty() || !nick.matches("[A-Za-z0-9_]{3,16}")) {
                    return "Укажи ник.";
                }
                if (indexOf(c.order, nick) < 0) {
                    c.order.add(nick);
                }
                String ch = j.has("char") ? j.get("char").getAsString() : "";
                // An unknown hero id is ignored and charFor falls back to the nick-based lookup.
                if (LegacyDefs.cer(ch) != null) {
                    c.chars.put(nick, ch);
                }
                LegacyStore.save();
                return nick + " добавлен в список участников (" + charFor(nick) + ").";
            }
            case "remove": {
                int i = indexOf(c.order, nick);
                if (i < 0) {
                    return "Нет такого участника.";
                }
                // The participant being lifted cannot be removed during a live phase; others are
                // dropped from order, roster and hero map, so remaining() no longer returns them.
                if (busy() && nick.equalsIgnoreCase(curNick)) {
                    return "Сейчас идёт насыщение этого участника — сначала «Пропустить».";
                }
                c.order.remove(i);
                c.roster.removeIf(n -> n.equalsIgnoreCase(nick));
                c.chars.remove(nick);
                LegacyStore.save();
                return nick + " убран из списка участников.";
            }
            case "check":
                return presence(srv).text;
            case "start": {
                if (busy()) {
                    return "Церемония уже идёт.";
                }
                if (!c.centerSet) {
                    return "Сначала назначь центр церемонии (стань в центр и нажми «Назначить центр»).";
                }
                Presence pr = presence(srv);
                boolean force = j.has("force") && j.get("force").getAsBoolean();
                List<String> eligible = new ArrayList<>();
                // Players already holding a hero stay in ready but are left out of eligible, so
                // they are not lifted again.
                for (String n : pr.ready) {
                    if (!alreadyAwakened(srv, n)) {
                        eligible.add(n);
                    }
                }
                // Absent members block the start unless the request carries force set to true.
                if (!pr.missing.isEmpty() && !force) {
                    return "НЕ ЗАПУЩЕНО. " + pr.text
                            + " Подтверди изменённый состав кнопкой «Начать без отсутствующих».";
                }
                if (eligible.isEmpty()) {
                    return "Некого насыщать: все присутствующие уже пробудили наследие. Можно «Повторить анимацию» без награды.";
                }
                // roster — только реально насыщаемые, в заданном админом порядке
                c.roster = new ArrayList<>(eligible);
                // Results are rebuilt so only eligible players have no entry, which is what makes
                // remaining() return them; absent members get "absent" and skipped ones "already".
                c.result.clear();
                for (String m : pr.missing) {
                    c.result.put(m, "absent");
                }
                for (String a : pr.ready) {
                    if (!eligible.contains(a)) {
                        c.result.put(a, "already");
                    }
                }
                c.status = "running";
                // The base-36 millisecond id becomes part of the awaken source key
                // "ceremony:<runId>:<nick>" in grant.
                c.runId = Long.toString(System.currentTimeMillis(), 36);
                LegacyStore.save();
                DONE_RUN.clear();
                // After AWAKEN ticks tick() calls nextParticipant, which lifts the first eligible
                // player.
                begin("awaken", AWAKEN);
                AdminServer.LOG.info("[ceremony] started by {}: {}", who, c.roster);
                return "Церемония начата. Участники: " + String.join(", ", c.roster)
                        + (pr.missing.isEmpty() ? "" : ". Без: " + String.join(", ", pr.missing));
            }
            case "pause":
                if (!busy()) {
                    return "Церемония не идёт.";
                }
                // Only pt is frozen; in replays the persisted status is not touched.
                paused = true;
                if (!replay) {
                    c.status = "paused";
                }
                LegacyStore.save();
                broadcast(srv, true);
                return "Церемония на паузе. Участник в воздухе защищён, «Продолжить» — вернуть.";
            case "resume": {
                // A cold resume applies when the status is interrupted, or paused with no live
                // phase; it restarts with a short awaken and continues from remaining(). Otherwise
                // a live paused phase is simply unpaused.
                if (!replay && (c.status.equals("interrupted") || (c.status.equals("paused") && phase.equals("idle")))) {
                    if (!c.centerSet) {
                        return "Нет центра.";
                    }
                    List<String> rem = remaining();
                    if (rem.isEmpty()) {
                        c.status = "idle";
                        LegacyStore.save();
                        return "Все участники уже насыщены — продолжать нечего.";
                    }
                    c.status = "running";
                    LegacyStore.save();
                    paused = false;
                    // After RESUME_AWAKEN ticks nextParticipant walks remaining() and may mark
                    // absent players interrupted before lifting someone.
                    begin("awaken", RESUME_AWAKEN);
                    return "Церемония продолжена с участника " + rem.get(0) + ".";
                }
                if (!busy()) {
                    return "Церемония не идёт.";
                }
                paused = false;
                if (!replay) {
                    c.status = "running";
                }
                LegacyStore.save();
                broadcast(srv, true);
                return "Церемония продолжается.";
            }
            case "skip":
                if (!phase.equals("sat") || replay) {
                    return "Сейчас никто не проходит насыщение.";
                }
                ServerPlayer cs = cur == null ? null : srv.getPlayerList().getPlayer(cur);
                if (cs != null) {
                    land(cs);
                }
                c.result.put(curNick, "skipped");
                LegacyStore.save();
                broadcastChat(Component.literal("✦ " + curNick + " пропущен администратором.").withColor(0xFFB070));
                // The next participant is lifted at once, with no awaken phase in between.
                nextParticipant(srv);
                return curNick.isEmpty() ? "Пропущено." : "Пропущено.";
            case "cancel":
                // Cancel is also accepted for a persisted interrupted or paused ceremony that has
                // no live phase, e.g. after a restart.
                if (!busy() && !c.status.equals("interrupted") && !c.status.equals("paused")) {
                    return "Церемония не идёт.";
                }
                // stopAll lands the current player and resets the live state; results and already
                // granted heroes stay as they are.
                stopAll(srv);
                c.status = "idle";
                LegacyStore.save();
                broadcastChat(Component.literal(
                        "✦ Церемония Насыщения отменена. Уже пробуждённые наследия сохранены.")
                        .withColor(0xFFB070));
                return "Церемония отменена. Выданные наследия остаются у игроков.";

            // ---- тестовые команды — только из игры
            case "test_grant":
                if (actor == null) {
                    return "Только из игры.";
                }
                // Test grant and revoke are handled by LegacyServer and only need a player as the
                // actor.
                return LegacyServer.testGrant(actor, j.has("char") ? j.get("char").getAsString() : "");
            case "test_revoke":
                if (actor == null) {
                    return "Только из игры.";
                }
                return LegacyServer.testRevoke(actor);

            case "test_anim": {
                // анимация на себе, без наград
                if (actor == null) {
                    return "Только из игры.";
                }
                if (busy()) {
                    return "Дождись конца церемонии.";
                }
                if (!actor.isAlive()) {
                    return "Сначала возродись.";
                }
                String tc = j.has("char") ? j.get("char").getAsString() : "";
                if (LegacyDefs.cer(tc) == null) {
                    return "Выбери персонажа.";
                }
                // Рядом с центром анимация идёт у центра, иначе — в 7 блоках перед игроком.
                boolean nearCenter = c.centerSet
                        && actor.level().dimension().identifier().toString().equals(c.dim)
                        && Math.hypot(actor.getX() - c.x, actor.getZ() - c.z) <= 30.0;
                if (nearCenter) {
                    tmpCenter = null;   // привязано к центру → берём c.x/c.y/c.z
                    tmpDim = null;
                } else {
                    // The look direction is flattened to the horizontal plane, and a straight up
                    // or down look falls back to +Z; e.g. look (0.6, -0.8, 0) gives side (1, 0, 0)
                    // after normalising, so the temporary center is 7 blocks east.
                    Vec3 look = actor.getLookAngle();
                    Vec3 side = new Vec3(look.x, 0, look.z);
                    if (side.lengthSqr() < 0.001) {
                        side = new Vec3(0, 0, 1);
                    }
                    tmpCenter = actor.position().add(side.normalize().scale(7.0));
                    tmpDim = actor.level().dimension().identifier().toString();
                }
                // replay is set before startSat so tick() skips the grant and ends the lift
                // through endReplay at SAT_LEN.
                replay = true;
                replayPlayer = actor.getUUID();
                DONE_RUN.clear();
                startSat(srv, actor, tc);
                return "Анимация «" + LegacyDefs.cer(tc).name + "» на тебе — без награды"
                        + (nearCenter ? "." : ". Кристалл появится в 7 блоках перед тобой.");
            }
            case "replay": {
                if (busy()) {
                    return "Дождись конца церемонии.";
                }
                if (!c.centerSet) {
                    return "Сначала назначь центр.";
                }
                ServerPlayer t = srv.getPlayerList().getPlayerByName(nick);
                if (t == null) {
                    return "Игрок не в сети.";
                }
                if (!t.isAlive()) {
                    return "Игрок сейчас мёртв — дождись возрождения.";
                }
                // The hero is taken in order from a valid "char" in the request, from charFor,
                // then from the player's stored record.
                String tc = j.has("char") && LegacyDefs.cer(j.get("char").getAsString()) != null
                        ? j.get("char").getAsString() : charFor(nick);
                if (tc.isEmpty()) {
                    LegacyStore.Rec rTc = LegacyStore.get(t.getUUID());
                    tc = rTc == null ? "" : rTc.chr;   // герой из сохранённой записи игрока
                }
                if (LegacyDefs.cer(tc) == null) {
                    return "Для этого игрока нет персонажа.";
                }
                // Unlike test_anim, replay needs the target in the center's dimension.
                if (!t.level().dimension().identifier().toString().equals(c.dim)) {
                    return "Игрок в другом измерении.";
                }
                replay = true;
                replayPlayer = t.getUUID();
                DONE_RUN.clear();
                startSat(srv, t, tc);
                return "Повтор анимации «" + LegacyDefs.cer(tc).name + "» на "
                        + t.getGameProfile().name() + " — без награды.";
            }
            default:
                return "Неизвестная команда.";
        }
    }

    static boolean busy() {
        // Any phase other than idle counts, including finale, end and replay lifts.
        return !phase.equals("idle");
    }

    /**
     * Case-insensitive search returning the first matching index, or -1 when absent.
     */
    static int indexOf(List<String> l, String nick) {
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).equalsIgnoreCase(nick)) {
                return i;
            }
        }
        return -1;
    }

    static boolean alreadyAwakened(MinecraftServer srv, String nick) {
        // The "niks" hero uses one global flag instead of a per-player record, so after one
        // awakening every niks participant counts as awakened.
        if ("niks".equals(charFor(nick))) {
            return LegacyStore.data.niksAwakened;
        }
        ServerPlayer t = srv.getPlayerList().getPlayerByName(nick);
        // Offline players count as not awakened; presence() already reports them as missing.
        if (t == null) {
            return false;
        }
        LegacyStore.Rec r = LegacyStore.get(t.getUUID());
        return r != null && !r.chr.isEmpty();
    }

    /**
     * Returns roster entries whose result is absent or "interrupted". The inner loop matches keys
     * case-insensitively and any non-interrupted value wins, so {"bob": "done"} excludes roster
     * entry "Bob", while {"Bob": "interrupted"} keeps him.
     */
    static List<String> remaining() {
        List<String> l = new ArrayList<>();
        for (String n : cfg().roster) {
            String res = cfg().result.get(n);
            for (var e : cfg().result.entrySet()) {
                if (e.getKey().equalsIgnoreCase(n) && !"interrupted".equals(e.getValue())) {
                    res = e.getValue();
                }
            }
            if (res == null || res.equals("interrupted")) {
                l.add(n);
            }
        }
        return l;
    }

    /**
     * ready and missing hold nicks from the admin order; text is the human-readable summary shown
     * to admins.
     */
    record Presence(List<String> ready, List<String> missing, String text) {
    }

    /**
     * Checks run in order: hero, online, center set, dimension, distance, and only the first
     * failing reason is reported. With radius 10, a player offset 6 and 8 blocks horizontally
     * (distance 10) is ready, while one 13 blocks above the center is missing.
     */
    static Presence presence(MinecraftServer srv) {
        LegacyStore.Ceremony c = cfg();
        List<String> ready = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        StringBuilder detail = new StringBuilder();
        for (String nick : c.order) {
            ServerPlayer p = srv.getPlayerList().getPlayerByName(nick);
            String why = null;
            if (charFor(nick).isEmpty()) {
                why = "нет персонажа";
            } else if (p == null) {
                why = "не в сети";
            } else if (!c.centerSet) {
                why = "центр не назначен";
            } else if (!p.level().dimension().identifier().toString().equals(c.dim)) {
                why = "в другом измерении";
            } else {
                double d = Math.hypot(p.getX() - c.x, p.getZ() - c.z);
                if (d > c.radius || Math.abs(p.getY() - c.y) > 12) {
                    why = "далеко от центра (" + (int) d + " бл.)";
                }
            }
            if (why == null) {
                ready.add(nick);
            } else {
                missing.add(nick);
                detail.append(nick).append(" — ").append(why).append("; ");
            }
        }
        // The trailing "; " of the detail list is replaced by a full stop.
        String txt = missing.isEmpty()
                ? "Все " + ready.size() + " участников на месте."
                : "Нет на месте: " + detail.toString().replaceAll("; $", ".");
        return new Presence(ready, missing, txt);
    }

    static String summary(MinecraftServer srv) {
        cfg();
        String st = statusName() + (busy() ? " · этап " + phaseName()
                + (curNick.isEmpty() ? "" : " · " + curNick) : "");
        return "Церемония: " + st + ". " + presence(srv).text;
    }

    static String statusName() {
        // A running status reports pause from the live flag; replays leave the status untouched,
        // so the default branch can show a replay.
        switch (cfg().status) {
            case "running":
                return paused ? "пауза" : "идёт";
            case "paused":
                return "пауза";
            case "interrupted":
                return "прервана (можно продолжить)";
            default:
                return replay ? "повтор анимации" : "не идёт";
        }
    }

    static String phaseName() {
        switch (phase) {
            case "awaken":
                return "пробуждение артефакта";
            case "sat":
                return "насыщение";
            case "finale":
                return "финал";
            case "end":
                return "растворение";
            default:
                return "—";
        }
    }

    static String dimName(String d) {
        switch (d) {
            case "minecraft:overworld":
                return "Верхний мир";
            case "minecraft:the_nether":
                return "Незер";
            case "minecraft:the_end":
                return "Край";
            default:
                return d;
        }
    }

    // ---- пакет админ-панели ----------------------------------------------
    static void sendAdmin(ServerPlayer to, String msg) {
        // Builds the cer_admin packet for the panel, with one entry per nick in the admin order
        // plus the current live state and presence.
        MinecraftServer srv = to.level().getServer();
        LegacyStore.Ceremony c = cfg();
        JsonObject j = new JsonObject();
        j.addProperty("t", "cer_admin");
        j.addProperty("msg", msg == null ? "" : msg);
        j.addProperty("status", c.status);
        j.addProperty("status_name", statusName());
        j.addProperty("phase", phase);
        j.addProperty("phase_name", phaseName());
        j.addProperty("current", curNick);
        j.addProperty("paused", paused);
        j.addProperty("replay", replay);
        j.addProperty("center_set", c.centerSet);
        j.addProperty("center", c.centerSet
                ? (int) c.x + " " + (int) c.y + " " + (int) c.z + " · " + dimName(c.dim)
                : "не назначен");
        j.addProperty("radius", c.radius);
        Presence pr = presence(srv);
        j.addProperty("presence", pr.text);
        JsonArray a = new JsonArray();
        for (String nick : c.order) {
            JsonObject o = new JsonObject();
            o.addProperty("nick", nick);
            String ch = charFor(nick);
            o.addProperty("char", ch);
            LegacyDefs.Char cd = LegacyDefs.cer(ch);
            o.addProperty("name", cd == null ? "?" : cd.name);
            o.addProperty("color", cd == null ? 0xFFFFFF : cd.c1);
            ServerPlayer p = srv.getPlayerList().getPlayerByName(nick);
            o.addProperty("online", p != null);
            o.addProperty("ready", pr.ready.contains(nick));
            if (p != null && c.centerSet) {
                o.addProperty("dist", (int) Math.hypot(p.getX() - c.x, p.getZ() - c.z));
            }
            // найти запись по нику — даже если игрок не в сети (статус героя для админа)
            LegacyStore.Rec r = p == null ? null : LegacyStore.get(p.getUUID());
            if (r == null) {
                for (LegacyStore.Rec rr : LegacyStore.data.players.values()) {
                    if (rr.nick.equalsIgnoreCase(nick)) {
                        r = rr;
                    }
                }
            }
            // For niks the global flag decides; for others having any stored record counts as a
            // legacy.
            o.addProperty("legacy", "niks".equals(ch) ? LegacyStore.data.niksAwakened : r != null);
            if (r != null) {
                o.addProperty("level", r.level);
            }
            o.addProperty("result", c.result.getOrDefault(nick, ""));
            o.addProperty("in_roster", indexOf(c.roster, nick) >= 0);
            a.add(o);
        }
        j.add("order", a);
        LegacyServer.send(to, j);
    }

    // ------------------------------------------------------------------
    private static void begin(String next, int len) {
        // A length of 0 keeps the previous awakenLen; every phase change is sent to all online
        // players, near or not.
        phase = next;
        pt = 0;
        if (len > 0) {
            awakenLen = len;
        }
        if (LegacyServer.srv != null) {
            broadcast(LegacyServer.srv, true);
        }
    }

    static void tick(MinecraftServer srv) {
        if (!busy()) {
            return;
        }
        ServerPlayer t = cur == null ? null : srv.getPlayerList().getPlayer(cur);
        // На паузе время фазы стоит, а участник так и висит над base.
        if (phase.equals("sat") && t != null) {
            hold(t);
        }
        if (!paused) {
            pt++;
            switch (phase) {
                case "awaken":
                    if (pt >= awakenLen) {
                        nextParticipant(srv);
                    }
                    break;
                case "sat":
                    // Вручение в миг ANIM_END (клиентский cue "grant"), опускаем после отхода луча.
                    if (pt == ANIM_END && t != null && !replay) {
                        grant(srv, t);
                    }
                    if (pt == RETRACT_END && t != null) {
                        // hold() stops forcing the position at tick 360, and land restores gravity
                        // 10 ticks later.
                        land(t);
                    }
                    if (pt >= SAT_LEN) {
                        if (replay) {
                            endReplay(srv);
                        } else {
                            nextParticipant(srv);
                        }
                    }
                    break;
                case "finale":
                    // вместе с заголовком финала у клиентов
                    if (pt == 150) {
                        finaleChat(srv);
                    }
                    if (pt >= FINALE) {
                        begin("end", 0);
                    }
                    break;
                case "end":
                    // кристалл растворяется за 70 тиков (CeremonyClient.crystalY)
                    if (pt >= 70) {
                        stopAll(srv);
                        // Ends idle when everyone got a result, otherwise interrupted, so players
                        // skipped for absence can be done with a later resume.
                        cfg().status = remaining().isEmpty() ? "idle" : "interrupted";
                        LegacyStore.save();
                    }
                    break;
                default:
                    break;
            }
        }
        // Раз в секунду — кадр для тех, кто рядом (вошёл или подошёл посреди сцены).
        if (busy() && srv.getTickCount() - lastBroadcast >= 20) {
            broadcast(srv, false);
        }
    }

    private static void nextParticipant(MinecraftServer srv) {
        // Walks remaining() in roster order; players who are offline, dead or in another dimension
        // are marked interrupted and skipped, the first usable one is lifted, and finale starts
        // when none is left.
        cur = null;
        curNick = "";
        curChar = "";
        for (String nick : remaining()) {
            ServerPlayer t = srv.getPlayerList().getPlayerByName(nick);
            LegacyStore.Ceremony c = cfg();
            if (t == null || !t.isAlive() || !t.level().dimension().identifier().toString().equals(c.dim)) {
                // The interrupted mark keeps these players in remaining(), so a later resume can
                // still pick them up.
                c.result.put(nick, "interrupted");
                LegacyStore.save();
                broadcastChat(Component.literal("✦ " + nick + " нет рядом — его насыщение пропущено, его можно провести позже.")
                        .withColor(0xFFB070));
                continue;
            }
            curNick = t.getGameProfile().name();
            startSat(srv, t, charFor(nick));
            return;
        }
        begin("finale", 0);
    }

    private static void startSat(MinecraftServer srv, ServerPlayer t, String ch) {
        // The lift is anchored at the player's position at this moment and rises 2.5 blocks.
        cur = t.getUUID();
        curNick = t.getGameProfile().name();
        curChar = ch;
        // Поднимаем там, где участник стоит.
        base = t.position();
        height = 2.5;
        begin("sat", 0);
    }

    /** удерживает поднимаемого игрока над base: подъём, зависание с покачиванием, спуск */
    private static void hold(ServerPlayer t) {
        // Acts only for pt from BEAM to 359. k goes 0 to 1 over 40 ticks, stays 1 until ANIM_END,
        // falls back to 0 by DESC_END and stays 0 until 360; e.g. pt 60 gives ease(0.5) = 0.5, a
        // target of base.y + 1.25.
        if (base == null) {
            return;
        }
        if (pt >= BEAM && pt < 360) {
            if (!t.entityTags().contains(TAG)) {
                t.addTag(TAG);
                t.setNoGravity(true);
            }
            double k;
            if (pt < RISE) {
                k = ease((pt - BEAM) / 40.0);
            } else if (pt < ANIM_END) {
                k = 1.0;
            } else if (pt < DESC_END) {
                k = 1.0 - ease((pt - ANIM_END) / 40.0);
            } else {
                k = 0.0;
            }
            double bob = pt >= RISE && pt < ANIM_END ? Math.sin((pt - RISE) / 18.0) * 0.06 : 0.0;
            // Velocity closes half the vertical gap and 30% of the horizontal gap each tick; more
            // than 1.2 blocks of horizontal drift is corrected by a teleport back over base.
            double vy = (base.y + height * k + bob - t.getY()) * 0.5;
            double vx = (base.x - t.getX()) * 0.3;
            double vz = (base.z - t.getZ()) * 0.3;
            if (Math.hypot(t.getX() - base.x, t.getZ() - base.z) > 1.2) {
                t.connection.teleport(base.x, t.getY(), base.z, t.getYRot(), t.getXRot());
            }
            t.setDeltaMovement(vx, vy, vz);
            // The motion packet makes the client apply the velocity, and resetting fall distance
            // keeps the descent from dealing fall damage.
            t.connection.send(new ClientboundSetEntityMotionPacket(t));
            t.resetFallDistance();
        }
    }

    private static double ease(double v) {
        // Smoothstep on an input clamped to 0..1, e.g. 0.25 gives 0.25 * 0.25 * 2.5 = 0.15625.
        v = Math.max(0, Math.min(1, v));
        return v * v * (3 - 2 * v);
    }

    private static void land(ServerPlayer t) {
        if (t.entityTags().contains("calrarel_cer_float")) {
            t.removeTag("calrarel_cer_float");
        }
        t.setNoGravity(false);
        t.resetFallDistance();
        protectWho = t.getUUID();
        // Protection lasts 4000 ms of wall-clock time, not ticks, so it runs out even while the
        // server is paused.
        protectUntil = System.currentTimeMillis() + 4000;
    }

    private static void endReplay(MinecraftServer srv) {
        // The replay is ended without touching the persisted status or DONE_RUN, then an idle
        // frame is forced to all players.
        if (replayPlayer != null) {
            ServerPlayer t = srv.getPlayerList().getPlayer(replayPlayer);
            if (t != null) {
                land(t);
            }
        }
        replay = false;
        replayPlayer = null;
        cur = null;
        curNick = "";
        curChar = "";
        phase = "idle";
        pt = 0;
        broadcast(srv, true);
        tmpCenter = null;
        tmpDim = null;
    }

    private static void stopAll(MinecraftServer srv) {
        // During a replay cur is the replay player, because startSat sets it, so this also lands
        // them.
        if (cur != null) {
            ServerPlayer t = srv.getPlayerList().getPlayer(cur);
            if (t != null) {
                land(t);
            }
        }
        cur = null;
        curNick = "";
        curChar = "";
        replay = false;
        replayPlayer = null;
        paused = false;
        phase = "idle";
        pt = 0;
        DONE_RUN.clear();
        broadcast(srv, true);
    }

    private static void grant(MinecraftServer srv, ServerPlayer t) {
        LegacyStore.Ceremony c = cfg();
        String nick = t.getGameProfile().name();
        // Only players in the current roster get a grant.
        if (indexOf(c.roster, nick) < 0) {
            return;
        }
        String msg;
        // For niks only the global flag is set, and the result is "already" if it was set before.
        if ("niks".equals(curChar)) {
            boolean already = LegacyStore.data.niksAwakened;
            LegacyStore.data.niksAwakened = true;
            c.result.put(nick, already ? "already" : "done");
            msg = nick + (already ? " — силы Никса уже были пробуждены."
                    : " пробудил силы Никса.");
            if (!already) {
                MenuServer.notify(t, "success", "Силы Первого Носителя пробуждены: Z X C V B G, окно — N.");
            }
        } else {
            LegacyStore.Rec before = LegacyStore.get(t.getUUID());
            // Other heroes go through LegacyServer.awaken with the run-scoped source key, and the
            // result is "already" if the player had a stored record before the call.
            msg = LegacyServer.awaken(t, curChar, "ceremony:" + c.runId + ":" + nick, true);
            c.result.put(nick, before != null ? "already" : "done");
        }
        LegacyStore.save();
        // Every grant is recorded for the finale and for client frames, including ones marked
        // "already".
        DONE_RUN.add(new String[]{curChar, t.getUUID().toString()});
        LegacyDefs.Char cd = LegacyDefs.cer(curChar);
        if (cd != null) {
            broadcastChat(Component.literal("✦ ").withColor(cd.c2)
                    .append(Component.literal(cd.message).withColor(cd.c1)));
        }
        AdminServer.LOG.info("[ceremony] {}", msg);
    }

    private static void finaleChat(MinecraftServer srv) {
        StringBuilder names = new StringBuilder();
        // Collects the names of recorded heroes; each one is then sent as its own chat line with
        // the player's name, which is left out if that player is offline.
        for (String[] dr : DONE_RUN) {
            LegacyDefs.Char cd = LegacyDefs.cer(dr[0]);
            if (cd != null) {
                names.append(names.length() == 0 ? "" : " · ").append(cd.name);
            }
        }
        broadcastChat(Component.literal("✦ CALRAREL ✦ ").withColor(0x5EF0DC)
                .append(Component.literal("ШЕСТЬ ИСТОРИЙ. ШЕСТЬ СУДЕБ. ОДИН МИР.").withColor(0xF5C542)));
        for (String[] dr : DONE_RUN) {
            LegacyDefs.Char cd = LegacyDefs.cer(dr[0]);
            if (cd == null) {
                continue;
            }
            String nick = "";
            ServerPlayer t = srv.getPlayerList().getPlayer(UUID.fromString(dr[1]));
            if (t != null) {
                nick = t.getGameProfile().name();
            }
            broadcastChat(Component.literal("   ◆ ").withColor(cd.c2)
                    .append(Component.literal(cd.name + " — " + cd.title).withColor(cd.c1))
                    .append(Component.literal(nick.isEmpty() ? "" : "  (" + nick + ")").withColor(0x8A9AA6)));
        }
        broadcastChat(Component.literal("«Наследие пробуждено. Отныне ваши истории обрели силу».")
                .withColor(0xCFE9E6));
    }

    /** Сообщение в чат игрокам в измерении церемонии не дальше 160 блоков от центра. */
    static void broadcastChat(Component msg) {
        // Always uses the configured center and dimension, even for a replay away from the center.
        MinecraftServer srv = LegacyServer.srv;
        if (srv == null) {
            return;
        }
        LegacyStore.Ceremony c = cfg();
        for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
            if (!p.level().dimension().identifier().toString().equals(c.dim)) {
                continue;
            }
            if (Math.hypot(p.getX() - c.x, p.getZ() - c.z) > 160) {
                continue;
            }
            p.sendSystemMessage(msg);
        }
    }

    static JsonObject packet() {
        LegacyStore.Ceremony c = cfg();
        JsonObject j = new JsonObject();
        j.addProperty("t", "cer");
        j.addProperty("phase", phase);
        j.addProperty("pt", pt);
        j.addProperty("paused", paused);
        // A replay with a temporary center sends that center and dimension, while normal runs send
        // the configured ones.
        boolean useTmp = tmpCenter != null && replay;   // повтор вдали от центра — временный центр
        j.addProperty("dim", useTmp ? tmpDim : c.dim);
        JsonArray ca = new JsonArray();
        ca.add(useTmp ? tmpCenter.x : c.x);
        ca.add(useTmp ? tmpCenter.y : c.y);
        ca.add(useTmp ? tmpCenter.z : c.z);
        j.add("c", ca);
        j.addProperty("awaken_len", awakenLen);
        j.addProperty("replay", replay);
        // Data about the current participant is sent only during sat; "who" is the entity id and
        // is left out if the player is offline.
        if (phase.equals("sat") && cur != null && LegacyServer.srv != null) {
            ServerPlayer t = LegacyServer.srv.getPlayerList().getPlayer(cur);
            if (t != null) {
                j.addProperty("who", t.getId());
            }
            j.addProperty("who_uuid", cur.toString());
            j.addProperty("who_name", curNick);
            j.addProperty("char", curChar);
            if (base != null) {
                JsonArray b = new JsonArray();
                b.add(base.x);
                b.add(base.y);
                b.add(base.z);
                j.add("base", b);
            }
            j.addProperty("h", height);
        }
        JsonArray done = new JsonArray();
        if (LegacyServer.srv != null) {
            for (String[] dr : DONE_RUN) {
                JsonObject o = new JsonObject();
                o.addProperty("char", dr[0]);
                ServerPlayer t = LegacyServer.srv.getPlayerList().getPlayer(UUID.fromString(dr[1]));
                // Offline granted players are sent with entity id -1.
                o.addProperty("e", t == null ? -1 : t.getId());
                done.add(o);
            }
        }
        j.add("done", done);
        return j;
    }

    static void broadcast(MinecraftServer srv, boolean force) {
        long now = srv.getTickCount();
        lastBroadcast = now;
        LegacyStore.Ceremony c = cfg();
        String payload = packet().toString();
        for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
            // Near means the same dimension and under 192 blocks horizontally from the active
            // center; a forced send reaches every player whose client can receive the channel.
            boolean near = (tmpCenter != null && replay)
                    ? p.level().dimension().identifier().toString().equals(tmpDim)
                        && Math.hypot(p.getX() - tmpCenter.x, p.getZ() - tmpCenter.z) < 192
                    : p.level().dimension().identifier().toString().equals(c.dim)
                        && Math.hypot(p.getX() - c.x, p.getZ() - c.z) < 192;
            if (!near && !force) {
                continue;
            }
            if (ServerPlayNetworking.canSend(p, LegacyNet.Msg.TYPE)) {
                ServerPlayNetworking.send(p, new LegacyNet.Msg(payload));
            }
        }
    }

    static boolean protectedNow(ServerPlayer t) {
        // Тот, кого поднимают (и на паузе), и ещё 4 с после приземления.
        return (phase.equals("sat") && t.getUUID().equals(cur))
                || (t.getUUID().equals(protectWho) && System.currentTimeMillis() < protectUntil);
    }

    static boolean allowDamage(LivingEntity ent, DamageSource src) {
        // Returns false, which blocks the damage, only for a protected player; other entities are
        // always allowed to take damage.
        return !(ent instanceof ServerPlayer p && protectedNow(p));
    }

    static String fmt(double v) {
        // One decimal with the root locale, so 2.44 gives "2.4" with a dot whatever the server
        // locale.
        return String.format(Locale.ROOT, "%.1f", v);
    }

    static BlockPos centerPos() {
        // The block holding the center, e.g. 12.5, 64.0, -3.5 gives block 12, 64, -4.
        return BlockPos.containing(cfg().x, cfg().y, cfg().z);
    }

}
