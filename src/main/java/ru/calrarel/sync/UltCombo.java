/*
 * Runs two-player "ultimate combos" from a fixed table of pair definitions. The order of the two
 * character ids does not matter, because both are reduced to one canonical key. tryStart checks
 * both players' characters, their world and their distance, and a per-pair cooldown in READY; it
 * then records a Run in RUNS, plays the opening effects and gives allies their buffs once. tick
 * must be called every server tick: it ages each Run, drops runs whose players left, died or
 * changed world, and calls pulse once per second. pulse damages, pulls and debuffs enemies and
 * heals allies around the moving midpoint of the two players.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Связка ультов двух персонажей. */
final class UltCombo {
    /**
     * Canonical order used by key: the id with the lower index goes first, so key("bard", "vir")
     * gives "vir+bard". An id not in this list has index -1 and so sorts first.
     */
    static final List<String> ORDER = List.of("vir", "bard", "azrael", "mira", "ivan", "uriel", "niks");

    /**
     * Fields: a and b are character ids, sec is the duration in seconds and r the radius. strike
     * is the damage per hit and strikes the number of targets hit each second. wave is the damage
     * dealt every 2 s, pull the pull strength and heal the healing per second. foe and ally are
     * comma-separated effect codes, holy doubles damage against entities with inverted heal/harm,
     * and look picks the visual style ("chains" and "sculk" give chain strikes, anything else
     * gives bolts).
     */
    record Def(String a, String b, String name, String sub, int sec, double r, float strike, int strikes, float wave, double pull, float heal, String foe, String ally, boolean holy, String look) {}

    /**
     * Filled once by the static block through add. The 21 entries cover every unordered pair of
     * the seven ids in ORDER, so def returns null only for ids outside ORDER.
     */
    static final Map<String, Def> DEFS = new HashMap<>();
    static {
        // Вир
        add(new Def("vir", "bard", "Песчаная гроза", "Молнии бьют сквозь вихрь песка", 10, 11, 7f, 3, 0f, 0.35, 0f, "slow,blind", "speed", false, "storm"));
        add(new Def("vir", "azrael", "Суд Небес", "Священные молнии карают нежить", 10, 12, 9f, 2, 0f, 0, 1.5f, "glow", "regen", true, "light"));
        add(new Def("vir", "mira", "Грозовой ливень", "Мокрые враги притягивают разряды", 12, 12, 6f, 4, 0f, 0, 0.5f, "slow", "speed", false, "rain"));
        add(new Def("vir", "ivan", "Ртутная молния", "Разряд разносит яд по цепи", 10, 11, 6f, 3, 0f, 0, 0f, "poison,weak", "res", false, "alchemy"));
        add(new Def("vir", "uriel", "Демоническая гроза", "Цепи держат — молния бьёт", 10, 11, 8f, 2, 0f, 0.2, 0f, "slow,dark", "str", false, "chains"));
        add(new Def("vir", "niks", "Гром Глубины", "Звуковые молнии из-под земли", 10, 12, 8f, 3, 0f, 0, 0f, "dark,slow", "str", false, "sculk"));
        // Бард
        add(new Def("bard", "azrael", "Сад Света", "Корни лечат своих и держат чужих", 12, 12, 0, 0, 5f, 0, 2.5f, "slow", "regen,res", false, "light"));
        add(new Def("bard", "mira", "Цветущее болото", "Трясина и корни не отпускают врагов", 12, 11, 0, 0, 6f, 0.25, 1.5f, "slow,poison", "regen", false, "rain"));
        add(new Def("bard", "ivan", "Песок бессмертия", "Вихрь тянет врагов в отравленный песок", 10, 11, 0, 0, 6f, 0.45, 0f, "poison", "shield", false, "vortex"));
        add(new Def("bard", "uriel", "Врата Демонов", "Врата тянут, демоны жгут", 10, 11, 5f, 2, 5f, 0.5, 0f, "wither", "str", false, "fire"));
        add(new Def("bard", "niks", "Разлом Миров", "Земля раскрывается под врагами", 10, 12, 0, 0, 8f, 0.4, 0f, "dark,slow", "speed", false, "sculk"));
        // Азраель
        add(new Def("azrael", "mira", "Святая вода", "Дождь лечит своих и жжёт нежить", 12, 13, 0, 0, 5f, 0, 2.5f, "slow", "regen", true, "rain"));
        // One strike per second and no wave (wave 0), so the periodic wave step never runs for
        // this pair.
        add(new Def("azrael", "ivan", "Эликсир Вознесения", "Свет и алхимия: сильнейшее лечение", 12, 13, 4f, 1, 0, 0, 3.5f, "weak", "regen,res,shield", true, "alchemy"));
        add(new Def("azrael", "uriel", "Падший и Проклятый", "Свет и тьма бьют вместе", 10, 12, 8f, 2, 6f, 0, 1f, "blind", "str,res", true, "light"));
        add(new Def("azrael", "niks", "Свет в Глубине", "Души врагов лечат своих", 12, 12, 6f, 2, 0, 0, 2f, "dark", "regen", true, "sculk"));
        // Мира
        add(new Def("mira", "ivan", "Ядовитая трясина", "Ядовитый дождь и вязкое болото", 12, 12, 0, 0, 5f, 0.15, 0.5f, "poison,slow,weak", "res", false, "rain"));
        add(new Def("mira", "uriel", "Кипящее болото", "Вода кипит от демонического огня", 10, 11, 5f, 2, 5f, 0, 0, "slow,wither", "fireres", false, "fire"));
        add(new Def("mira", "niks", "Утопленники Глубины", "Глубина затягивает врагов вниз", 10, 12, 0, 0, 7f, 0.45, 0.5f, "slow,dark", "regen", false, "sculk"));
        // Иван
        add(new Def("ivan", "uriel", "Философский огонь", "Огонь превращает силу врагов в вашу", 10, 11, 6f, 2, 0, 0, 1.5f, "wither,weak", "str", false, "fire"));
        add(new Def("ivan", "niks", "Скалковая чума", "Заражение ползёт от врага к врагу", 12, 13, 5f, 3, 0, 0, 0, "poison,dark", "res", false, "sculk"));
        // Уриэль / Никс
        add(new Def("uriel", "niks", "Печать Бездны", "Демоны и Хранитель запечатывают врагов", 10, 12, 9f, 2, 6f, 0.3, 0, "slow,dark,weak", "str", false, "chains"));
    }

    /** Краткое описание связки для сообщения в чат. */
    static String describe(Def d) {
        // The radius is truncated for display, so r 11.0 prints as "11". FOE_RU and ALLY_RU are
        // declared below, but describe only runs after class initialisation, so both maps are
        // already filled.
        StringBuilder sb = new StringBuilder(d.sub()).append(". ").append(d.sec()).append(" с, радиус ").append((int) d.r()).append(": ");
        List<String> parts = new ArrayList<>();
        // Uses the same "chains"/"sculk" test as pulse, so the text matches the visual that is
        // actually shown.
        if (d.strikes() > 0) parts.add((d.look().equals("chains") || d.look().equals("sculk") ? "удары цепью" : "молнии с неба")
                + " по " + d.strikes() + " врагам в секунду, " + fmt(d.strike()) + " урона");
        if (d.wave() > 0) parts.add("волна каждые 2 с — " + fmt(d.wave()) + " урона всем врагам");
        if (d.pull() > 0) parts.add("затягивает врагов к центру");
        if (d.holy()) parts.add("по нежити урон ×2");
        List<String> fo = new ArrayList<>();
        // Codes with no entry in the map are skipped silently, so an unknown code leaves the text
        // unchanged instead of failing.
        for (String f : d.foe().split(",")) if (FOE_RU.containsKey(f)) fo.add(FOE_RU.get(f));
        if (!fo.isEmpty()) parts.add("на врагов: " + String.join(", ", fo));
        if (d.heal() > 0) parts.add("лечит своих на " + fmt(d.heal()) + " в секунду");
        List<String> al = new ArrayList<>();
        for (String a : d.ally().split(",")) if (ALLY_RU.containsKey(a)) al.add(ALLY_RU.get(a));
        if (!al.isEmpty()) parts.add("своим: " + String.join(", ", al));
        sb.append(String.join("; ", parts)).append(". Игроков не задевает.");
        return sb.toString();
    }

    private static final Map<String, String> FOE_RU = Map.of(
        "slow", "замедление", "poison", "яд", "wither", "иссушение", "weak", "слабость",
        "dark", "тьма", "glow", "подсветка", "blind", "слепота");
    private static final Map<String, String> ALLY_RU = Map.of(
        "regen", "регенерация II", "res", "защита", "str", "сила", "speed", "скорость II",
        "shield", "щит 10", "fireres", "огнестойкость");
    /**
     * Whole values print without a fraction: 7f gives "7", 1.5f gives "1.5".
     */
    private static String fmt(float f) { return f == (int) f ? String.valueOf((int) f) : String.valueOf(f); }

    private static void add(Def d) { DEFS.put(key(d.a(), d.b()), d); }

    /**
     * Both orders yield the same key, so the static table needs only one entry per pair and READY
     * shares one cooldown per pair.
     */
    static String key(String x, String y) {
        return ORDER.indexOf(x) <= ORDER.indexOf(y) ? x + "+" + y : y + "+" + x;
    }

    static Def def(String x, String y) { return DEFS.get(key(x, y)); }

    /**
     * State of one active combo. age counts server ticks since the start; c1 and c2 are the
     * colours of the first and second player's characters.
     */
    private static final class Run {
        Def def;
        UUID a, b;
        ServerLevel level;
        int age;
        int c1, c2;
    }

    /**
     * Changed by tryStart and tick. tick iterates over a copy, so removing expired runs inside its
     * loop does not disturb the iteration.
     */
    private static final List<Run> RUNS = new ArrayList<>();
    /**
     * Maps a pair key to the wall-clock millisecond at which that pair may start again. The
     * cooldown applies to the character pair, not to particular players.
     */
    static final Map<String, Long> READY = new HashMap<>();
    /**
     * 240 000 ms is a 4-minute cooldown.
     */
    static final long COOLDOWN = 240_000L;

    /** Персонаж игрока для связки или null. */
    static String charOf(ServerPlayer p) {
        // A stored character counts only if LegacyDefs knows it. Otherwise "niks" is granted only
        // to the owner entity, and only once the awakened flag is set.
        LegacyStore.Rec rec = LegacyStore.get(p.getUUID());
        if (rec != null && LegacyDefs.get(rec.chr) != null) return rec.chr;
        if (NiksServer.isOwnerEntity(p) && LegacyStore.data.niksAwakened) return "niks";
        return null;
    }

    /**
     * "niks" is resolved through LegacyDefs.NIKS instead of the general lookup.
     */
    static LegacyDefs.Char ch(String id) { return "niks".equals(id) ? LegacyDefs.NIKS : LegacyDefs.get(id); }

    /** Пытается запустить связку двух игроков. true, если связка запущена или на перезарядке. */
    static boolean tryStart(ServerPlayer p1, ServerPlayer p2) {
        String i1 = charOf(p1), i2 = charOf(p2);
        // Two players with the same character cannot form a combo, and there is no same-id entry
        // in DEFS anyway.
        if (i1 == null || i2 == null || i1.equals(i2)) return false;
        Def def = def(i1, i2);
        if (def == null) return false;
        // Both players must be in the same level and at most 40 blocks apart.
        if (p1.level() != p2.level() || p1.distanceTo(p2) > 40) return false;
        long now = System.currentTimeMillis();
        String k = key(i1, i2);
        // Remaining time is rounded up: 1500 ms left gives 1500 / 1000 + 1 = 2 s. Returning true
        // tells the caller the attempt was handled even though nothing started.
        if (now < READY.getOrDefault(k, 0L)) {
            String msg = "Связка «" + def.name() + "» восстановится через " + ((READY.get(k) - now) / 1000 + 1) + " с.";
            MenuServer.notify(p1, "info", msg);
            MenuServer.notify(p2, "info", msg);
            return true; // связка на перезарядке
        }
        // The cooldown is written before any effects run, so an exception later in this method
        // still uses up the cooldown.
        READY.put(k, now + COOLDOWN);
        Run r = new Run();
        r.def = def;
        r.a = p1.getUUID();
        r.b = p2.getUUID();
        r.level = p1.level();
        r.age = 0;
        r.c1 = ch(i1).c1;
        r.c2 = ch(i2).c1;
        RUNS.add(r);
        Vec3 mid = p1.position().add(p2.position()).scale(0.5);
        // The client effect lasts the combo duration plus 600 ms; a 10 s combo gives 10600.
        JsonObject fx = LegacyServer.fxo("combo", r.c1, def.sec() * 1000 + 600);
        fx.add("p", LegacyServer.ja(mid));
        fx.addProperty("r", def.r());
        JsonArray ids = new JsonArray();
        ids.add(p1.getId());
        ids.add(p2.getId());
        fx.add("ids", ids);
        JsonArray cols = new JsonArray();
        cols.add(r.c1);
        cols.add(r.c2);
        fx.add("cols", cols);
        fx.addProperty("ch", i1);
        fx.addProperty("tex", i2);
        fx.addProperty("name", def.name());
        fx.addProperty("sub", def.sub());
        fx.addProperty("look", def.look());
        fx.addProperty("shake", 0.6);
        fx.addProperty("flash", r.c2);
        LegacyServer.fx(p1.level(), mid, fx);
        LegacyServer.snd(p1.level(), mid, SoundEvents.BEACON_POWER_SELECT, 3f, 0.7f);
        LegacyServer.snd(p1.level(), mid, SoundEvents.TRIDENT_THUNDER.value(), 2f, 1.3f);
        // The announcement goes to players within 48 blocks of the first player and is tinted with
        // the second character's colour.
        for (ServerPlayer q : p1.level().players())
            if (q.distanceTo(p1) < 48) q.sendSystemMessage(Component
                .literal("✦ Связка ультов «" + def.name() + "» — " + ch(i1).name + " + " + ch(i2).name + ": "
                    + describe(def)).withColor(r.c2));
        // вспышка на старте связки
        burst(p1.level(), p1, p2, r, true);
        AdminServer.LOG.info("[legacy] combo {} by {} + {}", def.name(), p1.getGameProfile().name(), p2.getGameProfile().name());
        // Баф своим — тот же радиус, что и эффект связки.
        allyBuffs(r, p1, p2, mid);
        return true;
    }

    /** Накладывает баф связки на своих в зоне. */
    private static void allyBuffs(Run r, ServerPlayer p1, ServerPlayer p2, Vec3 pos) {
        // Duration in ticks is sec * 20, so a 12 s combo gives 240. Amplifier 1 makes regeneration
        // and speed level II, which matches the ALLY_RU labels.
        int dur = r.def.sec() * 20;
        for (ServerPlayer ally : allies(p1, p2, pos, r.def.r())) {
            for (String a : r.def.ally().split(","))
                switch (a) {
                    case "regen" -> ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION, dur, 1, false, true));
                    case "res" -> ally.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, dur, 0, false, true));
                    case "str" -> ally.addEffect(new MobEffectInstance(MobEffects.STRENGTH, dur, 0, false, true));
                    case "speed" -> ally.addEffect(new MobEffectInstance(MobEffects.SPEED, dur, 1, false, true));
                    case "fireres" -> ally.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, dur, 0, false, true));
                    case "shield" -> LegacyServer.shield(ally, 10f, dur);
                    default -> {}
                }
        }
    }

    /** Свои в зоне плюс сами два участника связки. */
    private static List<ServerPlayer> allies(ServerPlayer p1, ServerPlayer p2, Vec3 mid, double r) {
        // Merges both players' ally lists without duplicates. The two participants are then added
        // if they are alive, even when they stand outside the radius.
        List<ServerPlayer> out = new ArrayList<>(LegacyServer.allies(p1, mid, r));
        for (ServerPlayer ally : LegacyServer.allies(p2, mid, r))
            if (!out.contains(ally)) out.add(ally);
        for (ServerPlayer p : List.of(p1, p2))
            if (!out.contains(p) && p.isAlive()) out.add(p);
        return out;
    }

    /**
     * Unknown codes map to null, and pulse skips them.
     */
    private static Holder<MobEffect> foe(String s) {
        return switch (s) {
            case "slow" -> MobEffects.SLOWNESS;
            case "poison" -> MobEffects.POISON;
            case "wither" -> MobEffects.WITHER;
            case "weak" -> MobEffects.WEAKNESS;
            case "dark" -> MobEffects.DARKNESS;
            case "glow" -> MobEffects.GLOWING;
            case "blind" -> MobEffects.BLINDNESS;
            default -> null;
        };
    }

    /**
     * A Run ends when a player is offline, dead or in another level, or when age exceeds sec * 20.
     * For sec 10 the pulses fire at ages 20, 40 … 200, which is ten pulses, and the run is removed
     * two ticks later.
     */
    static void tick(MinecraftServer server) {
        if (RUNS.isEmpty()) return;
        for (Run r : new ArrayList<>(RUNS)) {
            ServerPlayer p1 = server.getPlayerList().getPlayer(r.a);
            ServerPlayer p2 = server.getPlayerList().getPlayer(r.b);
            if (p1 == null || p2 == null || !p1.isAlive() || !p2.isAlive() || p1.level() != r.level || p2.level() != r.level || r.age > r.def.sec() * 20) {
                RUNS.remove(r);
                continue;
            }
            r.age++;
            // A pulse fires only on every 20th tick, once per second.
            if (r.age % 20 != 0) continue;
            // SAFE is set for the pulse and restored in finally, so an exception cannot leave it
            // changed. The exception is only logged and the run keeps going.
            boolean prev = LegacyServer.SAFE;
            LegacyServer.SAFE = true;
            try {
                pulse(r, p1, p2);
            } catch (Exception e) {
                AdminServer.LOG.warn("[legacy] combo: {}", e.toString());
            } finally {
                LegacyServer.SAFE = prev;
            }
        }
    }

    private static void pulse(Run r, ServerPlayer p1, ServerPlayer p2) {
        Def d = r.def;
        ServerLevel level = r.level;
        // The midpoint is recomputed each pulse, so the zone follows the two players as they move.
        Vec3 mid = p1.position().add(p2.position()).scale(0.5);
        int sec = r.age / 20;
        List<LivingEntity> foes = LegacyServer.enemies(p1, mid, d.r());
        for (LivingEntity e : LegacyServer.enemies(p2, mid, d.r())) if (!foes.contains(e)) foes.add(e);
        // Seeding with age makes the shuffle repeatable for a given age, and it picks which foes
        // the strikes hit.
        Collections.shuffle(foes, new Random(r.age * 31L));
        // удары молниями или цепью
        for (int i = 0; i < Math.min(d.strikes(), foes.size()); i++) {
            LivingEntity e = foes.get(i);
            // Holy combos double damage on entities with inverted heal/harm: strike 9 becomes 18.
            LegacyServer.hurt(i % 2 == 0 ? p1 : p2, e, d.strike() * (d.holy() && e.isInvertedHealAndHarm() ? 2f : 1f));
            Vec3 at = e.position().add(0, e.getBbHeight() * 0.6, 0);
            JsonObject fx = LegacyServer.fxo(d.look().equals("chains") || d.look().equals("sculk") ? "chain" : "bolt",
                i % 2 == 0 ? r.c1 : r.c2, 600);
            // Chains start at the midpoint 1.2 blocks up; bolts fall from 16 blocks above the
            // target.
            fx.add("a", LegacyServer.ja(d.look().equals("chains") || d.look().equals("sculk") ? mid.add(0, 1.2, 0) : at.add(0, 16, 0)));
            fx.add("b", LegacyServer.ja(at));
            fx.addProperty("w", 0.18);
            LegacyServer.fx(level, at, fx);
        }
        // радиальная волна
        if (d.wave() > 0 && sec % 2 == 0) {
            for (LivingEntity e : foes) LegacyServer.hurt(sec % 4 == 0 ? p1 : p2, e,
                d.wave() * (d.holy() && e.isInvertedHealAndHarm() ? 2f : 1f));
            JsonObject fx = LegacyServer.fxo("wave", sec % 4 == 0 ? r.c1 : r.c2, 900);
            fx.add("p", LegacyServer.ja(mid));
            fx.addProperty("r", d.r());
            fx.addProperty("shake", 0.2);
            LegacyServer.fx(level, mid, fx);
            LegacyServer.snd(level, mid, SoundEvents.GENERIC_EXPLODE.value(), 1.2f, 1.4f);
        }
        // стяжка
        if (d.pull() > 0)
            for (LivingEntity e : foes) {
                Vec3 v = mid.subtract(e.position());
                // Foes within 1.5 blocks horizontally of the centre are not pushed, so they are
                // not jostled once they arrive. hurtMarked makes the server send the new velocity
                // to clients.
                if (v.horizontalDistance() > 1.5) {
                    LegacyServer.push(e, v, d.pull(), 0.05);
                    e.hurtMarked = true;
                }
            }
        // эффекты на врагов
        for (LivingEntity e : foes)
            for (String f : d.foe().split(",")) {
                var ef = foe(f);
                // Debuffs last 50 ticks, longer than the 20-tick pulse interval, so they do not
                // lapse between pulses. Slowness gets amplifier 1 and every other effect gets 0.
                if (ef != null) LegacyServer.effect(e, ef, 50, f.equals("slow") ? 1 : 0, p1);
            }
        // лечение своих
        if (d.heal() > 0)
            for (ServerPlayer ally : allies(p1, p2, mid, d.r())) {
                // Healing is always credited to the first player.
                LegacyServer.heal(p1, ally, d.heal());
                LegacyServer.pt(level, ParticleTypes.HEART, ally.position().add(0, 2.1, 0), 1, 0.2, 0.1, 0.2, 0);
            }
        // END_ROD particles spread over 0.4 of the radius around the centre.
        LegacyServer.pt(level, ParticleTypes.END_ROD, mid.add(0, 1, 0), 18, d.r() * 0.4, 0.6, d.r() * 0.4, 0.02);
        burst(level, p1, p2, r, false);
    }

    /** Спираль частиц между участниками и кольцо по радиусу связки. */
    private static void burst(ServerLevel level, ServerPlayer p1, ServerPlayer p2, Run r, boolean start) {
        Vec3 a = p1.position().add(0, 1.2, 0), b = p2.position().add(0, 1.2, 0);
        Vec3 mid = a.add(b).scale(0.5);
        DustParticleOptions d1 = new DustParticleOptions(r.c1, 1.6f);
        DustParticleOptions d2 = new DustParticleOptions(r.c2, 1.6f);
        // The helix uses 4 points per block with a minimum of 8: players 10 blocks apart give 40
        // steps and 41 points.
        int steps = (int) Math.max(8, a.distanceTo(b) * 4);
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            // t * 4π makes two full turns between the players. Adding age * 0.3 rotates the helix
            // from one pulse to the next.
            double ang = t * Math.PI * 4 + r.age * 0.3;
            Vec3 o = a.add(b.subtract(a).scale(t));
            level.sendParticles(d1, o.x + Math.cos(ang) * 0.3, o.y + Math.sin(ang) * 0.3, o.z, 1, 0, 0, 0, 0);
            level.sendParticles(d2, o.x - Math.cos(ang) * 0.3, o.y - Math.sin(ang) * 0.3, o.z, 1, 0, 0, 0, 0);
        }
        double rr = r.def.r();
        // 48 points around the radius, 1.1 below a midpoint that sits 1.2 above the players' feet,
        // so the ring lies near ground level. Points alternate between the two colours.
        for (int i = 0; i < 48; i++) {
            double ang = i * Math.PI * 2 / 48 + r.age * 0.02;
            level.sendParticles(i % 2 == 0 ? d1 : d2, mid.x + Math.cos(ang) * rr, mid.y - 1.1, mid.z + Math.sin(ang) * rr, 1, 0, 0.05, 0, 0);
        }
        // Only the opening call in tryStart adds the explosion, end-rod and totem bursts.
        if (start) {
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, mid.x, mid.y, mid.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.END_ROD, mid.x, mid.y, mid.z, 80, 0.5, 0.5, 0.5, 0.35);
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, mid.x, mid.y, mid.z, 60, 1, 1, 1, 0.5);
        }
    }
}
