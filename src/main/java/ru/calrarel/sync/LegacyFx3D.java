/*
 * Keeps a short-lived list of visual effect events received as JSON and draws them in the 3D world
 * every frame. add parses each event into an Ev and stores it in the shared EVENTS list, which is
 * capped at 200. It also fires one-off vanilla particles and may start a camera shake or a screen
 * flash. The COLLECT_SUBMITS listener installed by register drops expired events, copies the list
 * under its lock and sends each copy through draw (chosen by the kind string k) and bloom, then
 * renders ceremonies and NPC dialog badges. tick and tickShake advance particles and the shake
 * decay once per call, and every access to EVENTS synchronizes on the list itself.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * 3D-эффекты: принимают JSON-события {k,c,ms,a,b,...} и рисуют их в трёхмерном мире.
 * Рендер в COLLECT_SUBMITS, удаление по таймауту — здесь же.
 */
final class LegacyFx3D {
    /**
     * Static-only holder: the private constructor blocks instantiation.
     */
    private LegacyFx3D() { }

    /** Одно активное событие: объявление из JSON + момент старта. */
    static final class Ev {
        /**
         * k picks the branch in draw and color is a packed RGB int. start is the wall-clock
         * millisecond of parsing, and ms is the clamped lifetime that t() divides by.
         */
        final String k; final int color; final long start; final int ms;
        /**
         * a and b are line endpoints and p is a fixed centre; each stays null when its key is
         * absent, so every kind needs its JSON to carry the vectors its branch reads. r defaults
         * to 1.0, w to 0.10 and yaw, a fallback heading in degrees, to 0.
         */
        final Vec3 a, b, p; final double r, w, yaw;
        /**
         * e is an entity id that follow and yawOf track when it is non-negative; the default -1
         * turns tracking off. The remaining strings feed the wings, circle and combo branches.
         */
        final int e; final String tex, ch, name, sub, look;

        /**
         * k, c and ms are read without has() checks. If one is missing, Gson's get returns null
         * and the call throws, which add catches, so the event is not stored.
         */
        Ev(JsonObject o) {
            k = o.get("k").getAsString();
            color = o.get("c").getAsInt();
            // Lifetime is clamped to 50..30000 ms: ms 10 becomes 50 and 60000 becomes 30000. This
            // keeps the division in t() away from zero and negatives.
            ms = Math.max(50, Math.min(30000, o.get("ms").getAsInt()));
            a = v(o, "a"); b = v(o, "b"); p = v(o, "p");
            r = o.has("r") ? o.get("r").getAsDouble() : 1.0;
            w = o.has("w") ? o.get("w").getAsDouble() : 0.10;
            yaw = o.has("yaw") ? o.get("yaw").getAsDouble() : 0;
            e = o.has("e") ? o.get("e").getAsInt() : -1;
            tex = o.has("tex") ? o.get("tex").getAsString() : null;
            ch = o.has("ch") ? o.get("ch").getAsString() : "vir";
            name = o.has("name") ? o.get("name").getAsString() : "";
            sub = o.has("sub") ? o.get("sub").getAsString() : "";
            look = o.has("look") ? o.get("look").getAsString() : "";
            // Every phase computed later (t, sec, bloom's pop, seeds) is measured from this
            // parse-time timestamp.
            start = System.currentTimeMillis();
            // fusion reads cols.get(i) for each index of ids, and combo pairs the first two
            // entries, so ids and cols match by position.
            if (o.has("ids")) for (var el : o.getAsJsonArray("ids")) ids.add(el.getAsInt());
            if (o.has("cols")) for (var el : o.getAsJsonArray("cols")) cols.add(el.getAsInt());
        }

        /**
         * Field initializers run before the constructor body, so these lists already exist when
         * the constructor fills them.
         */
        final List<Integer> ids = new ArrayList<>();
        final List<Integer> cols = new ArrayList<>();

        /** Прогресс жизни события (0..1, чуть дальше — на удаление). */
        float t() { return (float) (System.currentTimeMillis() - start) / ms; }
        /**
         * Elapsed seconds, used as the animation clock for spins and oscillations whatever the
         * lifetime.
         */
        float sec() { return (System.currentTimeMillis() - start) / 1000f; }

        /**
         * Returns null for an absent key. Otherwise it reads elements 0..2 as x, y, z, so an array
         * shorter than three throws.
         */
        static Vec3 v(JsonObject o, String k) {
            if (!o.has(k)) return null;
            JsonArray j = o.getAsJsonArray(k);
            return new Vec3(j.get(0).getAsDouble(), j.get(1).getAsDouble(), j.get(2).getAsDouble());
        }
    }

    /**
     * Shared by add, the render listener and tick. Every touch locks the list, and readers work on
     * copies so that drawing and particle spawning happen outside the lock.
     */
    static final List<Ev> EVENTS = new ArrayList<>();
    /**
     * Set when any Throwable escapes a render pass. The listener then returns at once on every
     * later frame, because nothing in this class sets it back to false.
     */
    private static boolean broken;

    /** JSON события: хранится для 3D-рендера и разыгрывается частицами, тряской и вспышкой. */
    static void add(JsonObject o) {
        // The Ev is built inside the lock. Once 200 events are stored, new ones are not kept, but
        // burst, shake and flash below still run for them.
        try {
            synchronized (EVENTS) { if (EVENTS.size() < 200) EVENTS.add(new Ev(o)); }
        } catch (Exception ex) { ru.calrarel.sync.AdminServer.LOG.warn("legacy fx: {}", ex.toString()); }
        // burst has its own try, so a particle failure never skips the shake and flash handling.
        try { burst(o); } catch (Exception ignored) { }   // эхо-частицы
        try {
            if (o.has("shake")) {
                Minecraft mc = Minecraft.getInstance();
                // The shake origin prefers p, falls back to a, and with neither there is no shake.
                Vec3 wp = o.has("p") ? Ev.v(o, "p") : (o.has("a") ? Ev.v(o, "a") : null);
                if (mc.player != null && wp != null) {
                    double dist = mc.player.position().distanceTo(wp);
                    // Amplitude falls linearly with distance and reaches zero at 28 blocks: shake
                    // 1.0 at 7 blocks gives 1.0 * (1 - 7/28) = 0.75.
                    float amp = (float)(o.get("shake").getAsDouble() * Math.max(0, 1 - dist / 28));
                    // Jolts of 0.02 or less are ignored. A shake also needs both the user's shake
                    // setting and HUD animations turned on.
                    if (amp > 0.02f && MenuClient.settings.fxShake && LegacyHud.cfg.anim) {
                        // max, not a sum, so overlapping events keep the strongest amplitude
                        // (times 2.4). The remaining count is raised to at least 12 tickShake
                        // calls.
                        shakeAmp = Math.max(shakeAmp, amp * 2.4f); shakeLeft = Math.max(shakeLeft, 12);
                    }
                }
            }
            if (o.has("flash")) { // вспышка экрана
                Minecraft mc = Minecraft.getInstance();
                Vec3 fp = o.has("p") ? Ev.v(o, "p") : null;
                // The flash needs p and a player within 24 blocks of it; events that carry only a
                // never flash.
                if (mc.player != null && fp != null && mc.player.position().distanceTo(fp) < 24)
                    CeremonyClient.flash(o.get("flash").getAsInt());
            }
        } catch (Exception ignored) { }
    }

    /** Тряска мира при мощных эффектах — лёгкий дёрг yaw/pitch на 12 тиков. */
    private static float shakeAmp; private static int shakeLeft;
    /**
     * Each call uses up one step and turns yaw and pitch by sine and cosine of the nano clock,
     * scaled by the remaining fraction. With shakeAmp 2.4 and shakeLeft just decremented to 6, the
     * offset is at most 2.4 * 6/12 = 1.2 degrees.
     */
    static void tickShake(Minecraft mc) {
        // While paused or without a player the counter is left alone, so the remaining shake picks
        // up afterwards.
        if (shakeLeft <= 0 || mc.player == null || mc.isPaused()) return;
        shakeLeft--;
        float a = shakeAmp * (shakeLeft / 12f);
        mc.player.setYRot(mc.player.getYRot() + (float) Math.sin(System.nanoTime() / 31_000_000.0) * a);
        // Pitch is clamped to -90..90 so the wobble cannot push the view past straight up or down.
        mc.player.setXRot(Math.max(-90, Math.min(90, mc.player.getXRot() + (float) Math.cos(System.nanoTime() / 27_000_000.0) * a)));
        // Amplitude is reset when the run ends, so the next add's max() starts from zero instead
        // of a stale peak.
        if (shakeLeft == 0) shakeAmp = 0;
    }

    /** Очистить все активные события. */
    static void clear() { synchronized (EVENTS) { EVENTS.clear(); } }

    /**
     * Each call adds one more listener, and every added listener draws all events.
     */
    static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(ctx -> {
            if (broken) return;
            try {
                // A new Fx3 is built per frame from this frame's context and the current quality
                // level.
                Fx3 fx = new Fx3(ctx, Fx3.quality());
                List<Ev> snap;
                synchronized (EVENTS) {
                    // The 5% margin past t = 1 lets fades that reach zero at t = 1 finish before
                    // the event disappears.
                    EVENTS.removeIf(ev -> ev.t() > 1.05f); // гасим по таймеру прямо здесь
                    // The copy is taken under the lock, so add can append concurrently while this
                    // frame draws outside it.
                    snap = new ArrayList<>(EVENTS);
                }
                for (Ev ev : snap) {
                    draw(fx, ev);
                    // bloom runs after draw, so its burst sits on top, and only while HUD
                    // animations are enabled.
                    if (LegacyHud.cfg.anim) bloom(fx, ev);         // вспышка поверх основного рисунка
                }
                CeremonyClient.render(fx); // церемонии
                menuBadges(fx); // 3D-метки диалога у NPC
            } catch (Throwable t) {
                broken = true;
                ru.calrarel.sync.AdminServer.LOG.error("CALRAREL legacy effects disabled after an error", t); // графика — не ломает хост
            }
        });
    }

    /** Центр/ориентация: за сущностью (если e>=0), иначе — фиксированная точка p. */
    static Vec3 follow(Ev ev) {
        // The entity is looked up by id every frame and placed at the frame's partial tick, so
        // followed effects move smoothly. If it is gone, the position falls back to p, then to the
        // world origin.
        Minecraft mc = Minecraft.getInstance();
        if (ev.e >= 0 && mc.level != null) {
            Entity en = mc.level.getEntity(ev.e);
            if (en != null) return en.getPosition(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        }
        return ev.p != null ? ev.p : Vec3.ZERO;
    }

    /**
     * Same lookup as follow. A missing or untracked entity yields the event's stored yaw, 0 by
     * default.
     */
    static float yawOf(Ev ev) {
        Minecraft mc = Minecraft.getInstance();
        if (ev.e >= 0 && mc.level != null) {
            Entity en = mc.level.getEntity(ev.e);
            if (en != null) return en.getVisualRotationYInDegrees();
        }
        return (float) ev.yaw;
    }

    /** 0..1-нарастание-спад: поднимается rise, держится, гаснет fall. */
    static float env(float t, float rise, float fall) {
        // Takes the smaller of the rise ramp t/rise and the fall ramp (1-t)/fall before Fx3.cl.
        // With rise 0.1 and fall 0.3, t = 0.05 gives 0.5, t = 0.5 gives min(5, 1.67) and t = 0.85
        // gives 0.5.
        return Fx3.cl(Math.min(t / rise, (1f - t) / fall));
    }

    /** Вспышка первых мгновений события: блики, кольца и лучи для площадных и линейных видов. */
    private static void bloom(Fx3 fx, Ev ev) {
        float t = ev.t();
        float life = ev.ms;
        // pop is measured in milliseconds, not in t, so every event gets the same 380 ms burst: 95
        // ms in gives 1 - 95/380 = 0.75 before Fx3.cl.
        float pop = Fx3.cl(1f - (System.currentTimeMillis() - ev.start) / 380f);
        int c = ev.color;
        // Area kinds burst at their centre and line kinds at their endpoints. Kinds in neither
        // set, such as feathers or wings, get no bloom.
        if (AREA.contains(ev.k)) {
            // Followed events use the entity position. Others use p, and a null p skips the bloom
            // entirely.
            Vec3 p = ev.e >= 0 ? follow(ev) : ev.p;
            if (p == null) return;
            // The radius is floored at 1.5 so even small areas get a visible burst.
            float R = (float) Math.max(1.5, ev.r);
            if (pop > 0) {
                fx.flare(p.add(0, 0.6, 0), 1.2f + R * 0.35f, 0xFFFFFF, pop * 0.55f);
                fx.flare(p.add(0, 0.6, 0), 2.0f + R * 0.6f, c, pop * 0.45f);
                // grow runs from 0 to 1 as pop fades, so the rings widen while they dim.
                float grow = 1f - pop;
                fx.ring(p.add(0, 0.06, 0), R * (0.2f + 1.1f * grow), 0.22f * pop + 0.04f, 0xFFFFFF, pop * 0.8f);
                fx.ring(p.add(0, 0.07, 0), R * (0.15f + 1.35f * grow), 0.12f, c, pop);
                // At detail 0 the ray fan is skipped; detail 2 gives 6 + 2*3 = 12 rays.
                if (fx.detail > 0) {
                    int n = 6 + fx.detail * 3;
                    for (int i = 0; i < n; i++) {
                        // ev.start % 7 adds an angle offset of 0 to 6 radians, so events started
                        // at different milliseconds fan their rays at different angles.
                        double ang = i * (Math.PI * 2 / n) + ev.start % 7L;
                        Vec3 tip = p.add(Math.cos(ang) * R * (0.5 + grow), 0.1 + 1.6 * grow, Math.sin(ang) * R * (0.5 + grow));
                        fx.beam(p.add(0, 0.2, 0), tip, 0.05f, c, pop * 0.7f);
                    }
                }
            }
            // Events longer than 600 ms also get a faint ground glow over their whole life, faded
            // in and out by env.
            if (life > 600f) fx.disc("glow", p.add(0, 0.04, 0), R * 0.9f, 0, c, 0.18f * env(t, 0.1f, 0.3f), false);
        } else if (LINES.contains(ev.k) && ev.a != null && ev.b != null && pop > 0) {
            fx.flare(ev.a, 0.7f, 0xFFFFFF, pop * 0.7f);
            fx.flare(ev.b, 1.3f, c, pop * 0.8f);
            fx.flare(ev.b, 0.6f, 0xFFFFFF, pop);
            fx.ring(ev.b.add(0, 0.05, 0), 0.4f + 1.6f * (1 - pop), 0.08f, c, pop * 0.8f);
        }
    }

    /** Одноразовые ванильные частицы при появлении события (только в 48 блоках от игрока). */
    private static void burst(JsonObject o) {
        // Works on the raw JSON rather than an Ev, so it still runs when the event was rejected by
        // the cap or failed to parse.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !LegacyHud.cfg.anim) return;
        // k is read without a has() check, so a missing k throws into add's catch.
        String k = o.get("k").getAsString();
        Random rnd = new Random();
        if (AREA.contains(k) && o.has("p")) {
            Vec3 p = Ev.v(o, "p");
            double R = o.has("r") ? Math.max(1.5, o.get("r").getAsDouble()) : 2.0;
            // Events farther than 48 blocks from the player spawn nothing.
            if (p.distanceTo(mc.player.position()) > 48) return;
            // The count grows by 4 per block of radius and is capped at 60: R 2 gives 22, while R
            // 12 would give 62 and is cut to 60.
            int n = (int) Math.min(60, 14 + R * 4);
            for (int i = 0; i < n; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2, sp = 0.25 + rnd.nextDouble() * 0.45;
                // Every third particle is an END_ROD and the rest are sparks. All are thrown
                // outward on a random horizontal heading with upward drift.
                mc.level.addParticle(i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK,
                        p.x, p.y + 0.3, p.z, Math.cos(ang) * sp, 0.05 + rnd.nextDouble() * 0.35, Math.sin(ang) * sp);
            }
            mc.level.addParticle(ParticleTypes.EXPLOSION, p.x, p.y + 0.5, p.z, 0, 0, 0);
        } else if (LINES.contains(k) && o.has("a") && o.has("b")) {
            Vec3 a = Ev.v(o, "a"), b = Ev.v(o, "b");
            // For lines the 48-block check measures only end b, the impact end.
            if (b.distanceTo(mc.player.position()) > 48) return;
            Vec3 d = b.subtract(a);
            // 6 particles plus 1.5 per block of length, capped at 40: a 10-block line gives 21.
            int n = (int) Math.min(40, 6 + d.length() * 1.5);
            for (int i = 0; i < n; i++) {
                // Each spark sits at a uniformly random point on the segment from a to b.
                Vec3 pt = a.add(d.scale(rnd.nextDouble()));
                mc.level.addParticle(ParticleTypes.ELECTRIC_SPARK, pt.x, pt.y, pt.z,
                        (rnd.nextDouble() - 0.5) * 0.2, (rnd.nextDouble() - 0.5) * 0.2, (rnd.nextDouble() - 0.5) * 0.2);
            }
            // A fixed spray of 10 particles at the impact end b.
            for (int i = 0; i < 10; i++) {
                mc.level.addParticle(ParticleTypes.END_ROD, b.x, b.y, b.z,
                        (rnd.nextDouble() - 0.5) * 0.4, rnd.nextDouble() * 0.3, (rnd.nextDouble() - 0.5) * 0.4);
            }
        }
    }

    /** Рисует одно событие по его виду k. */
    private static void draw(Fx3 fx, Ev ev) {
        // Branches use t for fades and growth and sec for rotation and oscillation.
        float t = ev.t(), sec = ev.sec();
        int c = ev.color;
        // Unknown kinds hit default and draw nothing. Line kinds read a and b and area kinds read
        // p, so each kind needs those keys in its JSON.
        switch (ev.k) {

            // ---------- линии ----------
            case "bolt" -> fx.bolt(ev.a, ev.b, (float) ev.w, c, Fx3.cl(1.4f - t * 1.3f), ev.start);
            // Width pulses by ±20% with sin(sec * 30).
            case "beam" -> fx.beam(ev.a, ev.b, (float) ev.w * (1 + 0.2f * (float) Math.sin(sec * 30)), c, env(t, 0.10f, 0.5f));
            case "spear" -> {                                    // удлиняющееся копьё
                // The spear reaches full length by t = 0.25 (t * 4), then holds while it fades.
                float grow = Fx3.cl(t * 4f);
                Vec3 tip = ev.a.add(ev.b.subtract(ev.a).scale(grow));
                fx.beam(ev.a, tip, (float) ev.w, c, env(t, 0.05f, 0.6f));
                fx.flare(tip, 0.35f, 0xCFFFFF, Fx3.cl(1 - t));
            }
            case "chain" -> {                                    // прерывистая цепь
                Vec3 d = ev.b.subtract(ev.a);
                // About 2.5 segments per block, at least 3. Only even segments are drawn, each
                // stretched to 1.3 segment lengths: a 4-block chain gives 10 segments and 5
                // dashes.
                int segs = Math.max(3, (int) (d.length() * 2.5));
                float al = env(t, 0.08f, 0.4f);
                for (int i = 0; i < segs; i += 2) {
                    fx.beam(ev.a.add(d.scale((double) i / segs)), ev.a.add(d.scale(Math.min(1, (i + 1.3) / segs))),
                            (float) ev.w * 1.6f, c, al);
                }
                fx.beam(ev.a, ev.b, (float) ev.w * 0.5f, 0xDDFFF4, al * 0.6f); // ядро
            }
            case "flask" -> {
                // склянка летит по дуге от a к b
                float tt = Fx3.cl(t / 0.95f);
                // Straight travel plus a sine arc that peaks 2 blocks up mid-flight: tt 0.5 adds
                // sin(π/2) * 2 = 2. t / 0.95 reaches 1 at t = 0.95, leaving the flask at b for the
                // final stretch.
                Vec3 pos = ev.a.add(ev.b.subtract(ev.a).scale(tt)).add(0, Math.sin(tt * Math.PI) * 2.0, 0);
                // Spins 720 degrees per second of elapsed time.
                fx.sprite("flask_green", pos, 0.28f, 0.28f, sec * 720f, 0xFFFFFF, 1f, true);
                fx.flare(pos, 0.3f, c, 0.6f);
            }
            case "cone" -> {                                     // веер лучей конуса
                Vec3 fw = ev.b.subtract(ev.a);
                // right is forward crossed with world up. A straight vertical forward vector gives
                // a zero cross product here.
                Vec3 right = fw.cross(new Vec3(0, 1, 0)).normalize();
                Vec3 up = right.cross(fw).normalize();
                float al = env(t, 0.08f, 0.6f);
                // A 7 × 3 grid of rays whose spread reaches full width by t = 0.2 (t * 5). Colours
                // alternate by the parity of i + j.
                for (int i = -3; i <= 3; i++) {
                    for (int j = -1; j <= 1; j++) {
                        Vec3 end = ev.a.add(fw).add(right.scale(i * 0.7 * Math.min(1, t * 5)))
                                .add(up.scale(j * 0.6 * Math.min(1, t * 5)));
                        fx.beam(ev.a, end, 0.18f, ((i + j) % 2 == 0 ? c : 0x1ABC9C), al * 0.6f);
                    }
                }
            }

            // ---------- облака ----------
            case "smoke", "miasma" -> {
                // Both kinds share the layout; miasma changes the tint and alpha and adds a ground
                // circle.
                boolean miasma = ev.k.equals("miasma");
                float al = env(t, 0.08f, 0.25f);
                int puffs = 6 + fx.detail * 4;
                for (int i = 0; i < puffs; i++) {
                    // Puffs step 2.399 rad apart and drift with sec * 0.4. (i * 37) % 10 gives
                    // each puff a fixed radius fraction: i = 1 gives 7, so 0.3 + 0.7 * 0.7 = 0.79
                    // of r.
                    double ang = i * 2.399 + sec * 0.4, rr = ev.r * (0.3 + 0.7 * ((i * 37) % 10) / 10.0);
                    fx.sprite("fog", ev.p.add(Math.cos(ang) * rr, 0.6 + (i % 3) * 0.4 + Math.sin(sec + i) * 0.1,
                                    Math.sin(ang) * rr), 1.1f, 1.1f, sec * 15 + i * 40,
                            miasma ? 0x3E7A35 : 0x1A0D26, al * (miasma ? 0.45f : 0.7f), true);
                }
                if (miasma) fx.disc("circle_ivan", ev.p.add(0, 0.05, 0), (float) ev.r, sec * 20, c, al * 0.6f, false);
            }
            case "ring" -> {
                // The ring starts at 20% of r and reaches full radius by about t = 0.71 (t * 1.4).
                float g = Fx3.cl(t * 1.4f);
                fx.ring(ev.p, (float) (ev.r * (0.2 + 0.8 * g)), 0.12f, c, 1 - t);
            }
            case "wave" -> {
                // Ease-out growth: t = 0.5 gives 1 - 0.5² = 0.75 of r, so the wave spreads quickly
                // and then slows.
                float g = (float) (1 - Math.pow(1 - Fx3.cl(t), 2));
                fx.ring(ev.p, (float) (ev.r * g), 0.35f, c, (1 - t) * 0.9f);
                fx.ring(ev.p, (float) (ev.r * g * 0.8), 0.15f, 0xFFFFFF, (1 - t) * 0.6f);
                fx.disc("glow", ev.p, (float) (ev.r * g), 0, c, (1 - t) * 0.35f, false);
            }
            case "circle" -> {
                float al = env(t, 0.10f, 0.2f);
                // The texture name is "circle_" + ch, with ch defaulting to "vir". The scale
                // starts at 0.3 and reaches 1 at about t = 0.117.
                fx.disc("circle_" + ev.ch, ev.p, (float) ev.r * Math.min(1f, t * 6f + 0.3f), sec * 18, 0xFFFFFF, al, false);
                fx.ring(ev.p.add(0, 0.02, 0), (float) ev.r, 0.06f, c, al * 0.8f);
            }
            case "dome" -> {                                     // полупрозрачная сфера: дуги меридианов
                float al = env(t, 0.10f, 0.2f);
                // Six stacked rings at heights i/6 of r, each with radius sqrt(r² - y²) so they
                // trace a hemisphere: r 3 and i 3 give y 1.5 and a radius of about 2.6.
                for (int i = 0; i < 6; i++) {
                    double y = (i / 6.0) * ev.r;
                    float rr = (float) Math.sqrt(Math.max(0, ev.r * ev.r - y * y));
                    fx.ring(ev.p.add(0, y, 0), rr, 0.05f, c, al * (0.5f - i * 0.06f));
                }
                // Four tilted rings 45 degrees apart, slowly turning with sec.
                for (int i = 0; i < 4; i++) fx.tiltRing(ev.p, (float) ev.r, 0.04f, i * 45 + sec * 10, 90, c, al * 0.35f);
                fx.disc("water_surface", ev.p.add(0, 0.05, 0), (float) ev.r, sec * 8, 0xFFFFFF, al * 0.7f, false);
                for (int i = 0; i < 8; i++) {
                    double ang = i * Math.PI / 4, rr = ev.r * 0.7;
                    fx.disc("lily", ev.p.add(Math.cos(ang) * rr, 0.07, Math.sin(ang) * rr), 0.45f, i * 40, 0xFFFFFF, al, true);
                }
            }
            case "roots" -> {
                float al = env(t, 0.05f, 0.2f), grow = Fx3.cl(t * 5f);
                int n = 8 + fx.detail * 4;
                for (int i = 0; i < n; i++) {
                    // Ring angles get an extra i * 0.3 jitter, and (i * 53) % 10 gives each root a
                    // fixed radius between 0.4 and 1.0 of r.
                    double ang = i * (Math.PI * 2 / n) + i * 0.3, rr = ev.r * (0.4 + 0.6 * ((i * 53) % 10) / 10.0);
                    fx.standing("roots", ev.p.add(Math.cos(ang) * rr, 0, Math.sin(ang) * rr), 0.6f, 1.6f * grow, 0xFFFFFF, al, true);
                }
                fx.disc("circle_bard", ev.p.add(0, 0.05, 0), (float) ev.r, sec * 10, 0xFFFFFF, al * 0.7f, false);
            }
            case "pillar" -> {                                   // столп с неба
                // Alpha 1.3 - 1.3t stays at or above 1 until about t = 0.23 and reaches 0 at t =
                // 1.
                float al = Fx3.cl(1.3f - t * 1.3f);
                // The strike runs from 28 blocks above p down to just above the ground; start is
                // passed as bolt's last argument.
                fx.bolt(ev.p.add(0, 28, 0), ev.p.add(0, 0.2, 0), 0.32f, c, al, ev.start);
                fx.column(ev.p, 0.4f, 28, c, al * 0.4f);
                fx.ring(ev.p.add(0, 0.05, 0), 1.2f + t * 2f, 0.2f, c, al);
            }

            // ---------- порталы ----------
            case "portal" -> {
                // sc rises over the first sixth of the life (t * 6) and falls over the last eighth
                // ((1 - t) * 8).
                float al = env(t, 0.08f, 0.12f), sc = Fx3.cl(t * 6) * Fx3.cl((1 - t) * 8);
                fx.plane("portal", ev.p, (float) ev.r * sc, (float) ev.r * 1.3f * sc, (float) ev.yaw, sec * 40, 0xFFFFFF, al, false);
                // A second, smaller, tinted plane turns the other way at -60 degrees per second
                // against the first's 40.
                fx.plane("portal", ev.p, (float) ev.r * 0.8f * sc, (float) ev.r * 1.05f * sc, (float) ev.yaw, -sec * 60, c, al * 0.6f, false);
                fx.flare(ev.p, (float) ev.r * 0.9f * sc, c, al * 0.5f);
            }
            case "nova" -> {
                float g = Fx3.cl(t * 1.6f);
                // The shock ring sits 0.9 below p, and both ring and fog grow to full radius by t
                // = 0.625 (t * 1.6).
                fx.ring(ev.p.add(0, -0.9, 0), (float) (ev.r * g), 0.4f, c, 1 - t);
                fx.sprite("fog", ev.p, (float) ev.r * g, (float) ev.r * g, sec * 40, 0x150A20, (1 - t) * 0.6f, true);
            }

            case "feathers" -> {                                 // перья кружат вокруг
                // Centred on the followed entity, so the swirl travels with it.
                Vec3 c0 = follow(ev);
                float al = env(t, 0.08f, 0.2f);
                int n = 10 + fx.detail * 8;
                for (int i = 0; i < n; i++) {
                    // Feathers in three speed groups (2.4, 3.0, 3.6 rad/s by i % 3) keep the orbit
                    // from moving in lockstep.
                    double ang = i * (Math.PI * 2 / n) + sec * (2.4 + (i % 3) * 0.6);
                    double rr = ev.r * (0.35 + 0.6 * ((i * 41) % 10) / 10.0);
                    Vec3 fp = c0.add(Math.cos(ang) * rr, 0.3 + (i % 5) * 0.4 + Math.sin(sec * 3 + i) * 0.2, Math.sin(ang) * rr);
                    fx.sprite("feather", fp, 0.32f, 0.32f, (float) Math.toDegrees(ang) + sec * 200, 0x1A1024, al, true);
                    if (i % 3 == 0) fx.flare(fp, 0.18f, ev.color, al * 0.6f);  // искра в тон событию
                }
                fx.ring(c0.add(0, 0.05, 0), (float) ev.r, 0.08f, ev.color, al * 0.6f);
            }
            case "stormcloud" -> {                               // гроза
                Vec3 c0 = follow(ev);
                float al = env(t, 0.05f, 0.10f);
                // The cloud layer hangs 9 blocks above the centre, with a pulsing glow just under
                // it.
                fx.disc("fog", c0.add(0, 9, 0), 7f, sec * 6, 0x10081A, al * 0.8f, true);
                fx.disc("glow", c0.add(0, 8.9, 0), 6f, 0, ev.color, al * (0.25f + 0.25f * (float) Math.abs(Math.sin(sec * 7))), false);
                // The condition holds for one tenth of a second out of every seven, so a bolt
                // flickers about every 0.7 s; the tenth count is also passed as bolt's last
                // argument.
                if ((long) (sec * 10) % 7 == 0)
                    fx.bolt(c0.add(Math.sin(sec) * 4, 9, Math.cos(sec) * 4), c0.add(Math.sin(sec * 2) * 5, 6, Math.cos(sec * 3) * 5), 0.06f, 0x3FA9FF, al * 0.7f, (long) (sec * 10));
            }
            case "vortex" -> {                               // перекрученный смерч
                Vec3 c0 = follow(ev);
                float al = env(t, 0.08f, 0.25f);
                // Six rings stacked 0.35 apart, widening and tilting more with height, spin faster
                // as they rise.
                for (int i = 0; i < 6; i++)
                    fx.tiltRing(c0.add(0, 0.3 + i * 0.35, 0), (float) (ev.r * (0.5 + i * 0.1)), 0.08f,
                            sec * (220 + i * 40), 6 + i * 3, i % 2 == 0 ? ev.color : 0x9B5DE5, al * 0.55f);
            }
            case "wings" -> {                                      // крылья за спиной
                Vec3 c0 = follow(ev);
                float al = env(t, 0.12f, 0.3f);
                float yaw = yawOf(ev);
                // смещение за спину по yaw
                double rad = Math.toRadians(yaw);
                // With yaw 0 this is (0, 0, -0.2). In Minecraft's convention yaw 0 faces +Z, so
                // the offset points behind the body.
                Vec3 backOff = new Vec3(Math.sin(rad), 0, -Math.cos(rad)).scale(0.2);
                float grow = Fx3.cl(t * 4f);
                // A null tex or one starting with "angel" maps to elytra_angel, one starting with
                // "raven" maps to elytra_raven, and any other name is used as given.
                String tex = ev.tex != null && !ev.tex.startsWith("angel") ? (ev.tex.startsWith("raven") ? "elytra_raven" : ev.tex) : "elytra_angel";
                // The flap swings ±9 units scaled by grow, so the wings beat fully only after t =
                // 0.25.
                float flap = (float) Math.sin(sec * 5.5) * 9f * grow; // взмах
                fx.elytra(tex, c0.add(backOff).add(0, 1.38, 0), yaw, 1.6f * (float) ev.r, 0.15f + 0.8f * grow, flap, 0xFFFFFF, al, ev.color, al * 0.45f);
                if (fx.detail > 0) fx.flare(c0.add(backOff.scale(2)).add(0, 1.3, 0), 0.9f * (float) ev.r, ev.color, al * 0.25f);
            }
            case "wform_dig" -> {                                  // трансформация: копание
                Vec3 c0 = ev.p;
                // The zone opens to full size by t ≈ 0.33 (t * 3).
                float al = env(t, 0.06f, 0.2f), grow = Fx3.cl(t * 3f);
                fx.disc("fog", c0.add(0, 0.03, 0), (float) ev.r * 1.3f * grow, sec * 20, 0x05080A, al * 0.9f, true);
                fx.disc("circle_niks", c0.add(0, 0.05, 0), (float) ev.r * grow, -sec * 35, 0xFFFFFF, al, false);
                fx.disc("seal_sculk", c0.add(0, 0.06, 0), (float) ev.r * 0.6f * grow, sec * 60, c, al * 0.8f, false);
                for (int i = 0; i < 3; i++) { // волны по зоне
                    // w runs 0 to 1 and repeats; the three rings sit a third of a cycle apart and
                    // fade as they widen.
                    float w = (sec * 0.9f + i / 3f) % 1f;
                    fx.ring(c0.add(0, 0.08, 0), (float) ev.r * (0.3f + 1.4f * w), 0.07f, c, al * (1 - w));
                }
                int n = 4 + fx.detail * 4; // лучи из земли вверх
                for (int i = 0; i < n; i++) {
                    // Rays move around the zone at 1.7 rad/s, each with a fixed radius from (i *
                    // 37) % 10 and a height bobbing by sin(sec * 3 + i).
                    double ang = i * 2.399 + sec * 1.7, rr = ev.r * (0.4 + 0.6 * ((i * 37) % 10) / 10.0);
                    Vec3 g = c0.add(Math.cos(ang) * rr, 0.05, Math.sin(ang) * rr);
                    fx.beam(g, g.add(0, 0.6 + 1.6 * Math.abs(Math.sin(sec * 3 + i)), 0), 0.035f, c, al * 0.6f);
                }
                fx.flare(c0.add(0, 0.4, 0), 1.6f, c, al * 0.45f);
            }
            case "wform_roar" -> {
                Vec3 c0 = ev.p;
                float al = env(t, 0.03f, 0.6f);
                for (int i = 0; i < 4; i++) { // рёв — бегущие кольца звука
                    // Each ring starts 0.12 later in t; until its w rises above zero the ring is
                    // skipped.
                    float w = Fx3.cl(t * 1.6f - i * 0.12f);
                    if (w <= 0) continue;
                    fx.ring(c0.add(0, 0.15 + i * 0.5, 0), (float) ev.r * w * (1 + i * 0.25f), 0.18f - i * 0.03f, i % 2 == 0 ? c : 0x0F3F45, al * (1 - w));
                }
                fx.tiltRing(c0.add(0, 2.2, 0), (float) ev.r * 0.5f * Fx3.cl(t * 2f), 0.10f, sec * 140, 70, c, al * 0.7f);
                fx.flare(c0.add(0, 2.3, 0), 3.5f * (1 - t), c, al * 0.6f); // зев
                fx.column(c0, 0.9f * (1 - t), 7f, c, al * 0.35f);
            }

            case "n_rift" -> {                                     // Разлом: луч с кольцами вдоль
                float al = env(t, 0.03f, 0.55f);
                Vec3 d = ev.b.subtract(ev.a);
                // len and dir are computed once from a to b, and the ring layout below walks along
                // dir in blocks.
                double len = d.length(); Vec3 dir = d.normalize();
                float grow = Fx3.cl(t * 5f);
                // The head reaches b at t = 0.2 (t * 5), and the outer beam thins to nothing as t
                // reaches 1.
                Vec3 head = ev.a.add(d.scale(grow));
                fx.beam(ev.a, head, 0.55f * (1 - t), c, al * 0.6f);
                fx.beam(ev.a, head, 0.16f, 0xEFFFFF, al);
                // Yaw and pitch of the beam direction: (0, 0, 1) gives yaw 0 and pitch 0, and (1,
                // 0, 0) gives atan2(-1, 0) = -90 degrees.
                float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
                float pit = (float) Math.toDegrees(Math.asin(-dir.y));
                // Rings sit every 1.6 blocks from 1.2 up to the current head: a 8-block rift at
                // full growth gets rings at 1.2, 2.8, 4.4, 6.0 and 7.6.
                for (double s = 1.2; s < len * grow; s += 1.6) {
                    // Each ring's phase lags by its distance fraction s / len, so rings pop open
                    // one after another behind the head.
                    float ringT = Fx3.cl((float) (t * 5f - s / len) * 2f);
                    fx.tiltRing(ev.a.add(dir.scale(s)), 0.35f + 0.9f * ringT, 0.09f, yaw, 90 + pit, alternateColor(s, c), al * (1 - ringT * 0.6f));
                }
                fx.flare(head, 1.8f, c, al); fx.flare(ev.a, 1.0f, 0xFFFFFF, al * (1 - t));
            }
            case "n_wrath" -> {                                    // Гнев: вспышка в радиусе
                float al = env(t, 0.04f, 0.4f);
                // Cubic ease-out on t * 1.3: t = 0.25 gives 1 - 0.675³ ≈ 0.69 of the radius.
                float grow = (float) (1 - Math.pow(1 - Fx3.cl(t * 1.3f), 3));
                float R = (float) ev.r;
                fx.disc("fog", ev.p.add(0, 0.03, 0), R * grow * 1.1f, sec * 20, 0x02080A, al * 0.8f, true);
                fx.disc("circle_niks", ev.p.add(0, 0.05, 0), R * grow, -sec * 40, 0xFFFFFF, al, false);
                fx.disc("seal_sculk", ev.p.add(0, 0.07, 0), R * 0.45f * grow, sec * 70, c, al * 0.9f, false);
                for (int i = 0; i < 3; i++) {
                    float rr = Fx3.cl(t * 1.6f - i * 0.12f);
                    fx.ring(ev.p.add(0, 0.1 + i * 0.25, 0), R * rr, 0.3f - i * 0.07f, i == 1 ? 0xEFFFFF : c, al * (1 - t));
                }
                // ростки: точка → шип вверх
                int n = 10 + fx.detail * 8;
                for (int i = 0; i < n; i++) {
                    // (i * 53) % 17 / 17 spreads spikes over 0.25 to 1.0 of R without a random
                    // source, so their layout is the same every frame.
                    double ang = i * 2.399, rr = R * (0.25 + 0.75 * ((i * 53) % 17) / 17.0);
                    // Each spike starts up to 0.45 later in t ((i * 7 % 10) / 20) and sinks again
                    // over the last third of the life.
                    float shoot = Fx3.cl((float) (t * 4f - (i * 7 % 10) / 20.0)) * Fx3.cl((1 - t) * 3);
                    Vec3 g = ev.p.add(Math.cos(ang) * rr, 0, Math.sin(ang) * rr);
                    fx.beam(g, g.add(0, 0.4 + 2.2 * shoot, 0), 0.12f * shoot + 0.02f, (i % 3 == 0 ? 0xEFFFFF : c), al * shoot);
                }
                fx.flare(ev.p.add(0, 1.0, 0), 4.0f * (1 - t), c, al);
            }
            case "n_step" -> {                                     // шаг между точками a и b
                float al = env(t, 0.05f, 0.4f);
                // s rises by t = 1/6 and falls over the last third, sizing both endpoint seals and
                // the joining beam.
                float s = Fx3.cl(t * 6f) * Fx3.cl((1 - t) * 3);
                for (Vec3 p : new Vec3[]{ev.a, ev.b}) {
                    fx.disc("seal_sculk", p.add(0, 0.05, 0), 1.6f * s, sec * 90, c, al, false);
                    fx.column(p, 0.7f * s, 2.6f, c, al * 0.5f);
                    fx.flare(p.add(0, 1, 0), 1.6f * s, c, al);
                }
                fx.beam(ev.a.add(0, 1, 0), ev.b.add(0, 1, 0), 0.25f * s, c, al * 0.7f);
                fx.beam(ev.a.add(0, 1, 0), ev.b.add(0, 1, 0), 0.06f, 0xEFFFFF, al); // нить
            }
            case "n_seal" -> {                                     // печать на сущности (e)
                Vec3 c0 = follow(ev);
                float al = env(t, 0.06f, 0.2f);
                fx.disc("seal_sculk", c0.add(0, 0.06, 0), 1.3f, sec * 50, 0xFFFFFF, al, false);
                fx.disc("glow", c0.add(0, 0.05, 0), 1.6f, 0, c, al * 0.35f, false);
                for (int i = 0; i < 3; i++) { // кольца, бегущие вверх
                    // Three rings a third of a cycle apart climb 2.2 blocks, shrinking and fading
                    // on the way up.
                    float w = (float) ((sec * 0.6 + i / 3.0) % 1.0);
                    fx.ring(c0.add(0, w * 2.2, 0), 0.75f - w * 0.3f, 0.05f, c, al * (1 - w));
                }
                // The projection thread from a shows only during the first 12% of the life, fading
                // linearly from 1 to 0.
                if (ev.a != null && t < 0.12f) fx.beam(ev.a, c0.add(0, 1, 0), 0.10f, c, (0.12f - t) / 0.12f); // проекционная нить
            }

            case "n_guard" -> {                                    // Страж бездны
                float al = env(t, 0.05f, 0.3f);
                // The ground seals and the shadow figure grow in by t ≈ 0.33, while the column
                // shrinks with 1 - t.
                float s = Fx3.cl(t * 3f);
                fx.disc("circle_niks", ev.p.add(0, 0.05, 0), 3.5f * s, sec * 25, 0xFFFFFF, al, false);
                fx.disc("fog", ev.p.add(0, 0.03, 0), 4.0f * s, -sec * 10, 0x02080A, al * 0.8f, true);
                fx.column(ev.p, 1.4f * (1 - t), 18f, c, al * 0.5f);
                // образ-тень стража
                fx.standing("warden_spirit", ev.p, 1.8f, 4.2f * s, c, al * 0.35f, false);
                for (int i = 0; i < 2; i++) {
                    float rr = Fx3.cl(t * 2f - i * 0.2f);
                    fx.ring(ev.p.add(0, 0.1, 0), 6.0f * rr, 0.25f, c, al * (1 - t));
                }
            }
            case "n_awaken" -> {                                   // пробуждение
                Vec3 c0 = follow(ev);
                float al = env(t, 0.03f, 0.10f);
                float R = (float) ev.r;
                // The base and dome discs open very quickly, by t = 0.125 (t * 8).
                float s = Fx3.cl(t * 8f);
                fx.disc("circle_niks", c0.add(0, 0.05, 0), R * 0.5f * s, sec * 15, 0xFFFFFF, al, false);
                fx.disc("seal_sculk", c0.add(0, 0.07, 0), R * 0.3f * s, -sec * 30, c, al, false);
                fx.disc("circle_niks", c0.add(0, 14, 0), R * 0.6f * s, -sec * 10, 0xFFFFFF, al * 0.7f, false); // купол
                fx.column(c0, 0.9f, 14f, c, al * 0.45f); // центральный столб
                fx.beam(c0.add(0, 1.2, 0), c0.add(0, 14, 0), 0.25f, 0xEFFFFF, al * 0.7f);
                // Four short columns orbit at 0.35 R, a quarter turn apart, their heights bobbing
                // between 2 and 6 blocks.
                for (int i = 0; i < 4; i++) { fx.column(c0.add(Math.cos(sec * 1.4 + i * Math.PI / 2) * R * 0.35, 0, Math.sin(sec * 1.4 + i * Math.PI / 2) * R * 0.35), 0.25f, 4f + 2f * (float) Math.sin(sec * 3 + i), c, al * 0.5f); }
                for (int i = 0; i < 3; i++) {
                    float rr = (float) ((sec * 0.5 + i / 3.0) % 1.0);
                    fx.ring(c0.add(0, 0.1, 0), R * 0.55f * rr, 0.18f, c, al * (1 - rr));
                }
                // образ-тень
                fx.standing("warden_spirit", c0.add(0, 0.0, 0), 2.6f, 6.0f, c, al * 0.25f, false);
                // A large flash covers only the first 4% of the life and shrinks from 18 to 0
                // across that window.
                if (t < 0.04f) fx.flare(c0.add(0, 2.0, 0), 18f * (1 - t / 0.04f), 0xEFFFFF, 1.0f); // первая вспышка
            }
            case "halo" -> { // маленькое кольцо над макушкой + круг у стоп; позиция сущности каждый кадр (follow)
                // The head rings sit 2.25 above the entity's position, and the ground ring uses r
                // as its radius.
                Vec3 c0 = follow(ev); float al = env(t, 0.08f, 0.15f); int ic = ev.color;
                fx.ring(c0.add(0, 2.25, 0), 0.38f, 0.05f, ic, al); // голова: обод
                fx.ring(c0.add(0, 2.25, 0), 0.38f, 0.14f, ic, al * 0.30f); // голова: мягкое свечение
                fx.ring(c0.add(0, 0.05, 0), (float) ev.r, 0.10f, ic, al * 0.6f); // ноги: площадь
                fx.disc("circle_azrael", c0.add(0, 0.04, 0), (float) ev.r, sec * 12, 0xFFFFFF, al * 0.5f, false); // знак у стоп
            }
            case "spirit" -> { // дух-силуэт рядом с сущностью
                Vec3 c0 = follow(ev); float al = env(t, 0.08f, 0.15f);
                double rad = Math.toRadians(yawOf(ev));
                // The figure stands 2.2 blocks behind the followed entity's heading and 0.2 below
                // its feet.
                fx.standing("frog_spirit_open", c0.add(new Vec3(Math.sin(rad), 0, -Math.cos(rad)).scale(2.2)).add(0, -0.2, 0), 2.6f, 4.4f, ev.color, al * 0.75f, false);
            }
            case "rain" -> { // падающие капли в радиусе
                Vec3 c0 = follow(ev);
                float al = env(t, 0.05f, 0.10f);
                // The seed changes 8 times a second, so drop positions hold still for 1/8 s
                // instead of jumping every frame.
                Random rng = new Random(ev.start + (long) (sec * 8));
                int n = 12 + fx.detail * 14;
                for (int i = 0; i < n; i++) {
                    double ang = rng.nextDouble() * Math.PI * 2, rr = rng.nextDouble() * ev.r;
                    // Each drop falls 9 blocks per second through a 6-block band and wraps back to
                    // the top, with a 0.7 offset per index.
                    Vec3 top = c0.add(Math.cos(ang) * rr, 6 - (sec * 9 + i * 0.7) % 6 + 0.7, Math.sin(ang) * rr);
                    fx.beam(top, top.add(0, -0.7, 0), 0.04f, i % 2 == 0 ? ev.color : 0x5BC0EB, al * 0.6f);
                }
            }
            case "aura" -> { // кольца, поднимающиеся вдоль тела
                Vec3 c0 = follow(ev);
                float al = env(t, 0.08f, 0.2f);
                for (int i = 0; i < 3; i++) {
                    float w = (float) ((sec * 0.8 + i / 3.0) % 1.0);
                    fx.ring(c0.add(0, w * 2.0, 0), 0.7f, 0.04f, ev.color, al * (1 - w));
                }
            }
            case "demons" -> { // три фигуры кружат вокруг
                Vec3 c0 = follow(ev);
                float al = env(t, 0.06f, 0.15f);
                // The texture and tint arrays are indexed together, one pair per figure.
                String[] tex = {"demon_katenah", "demon_gulfagor", "demon_vitelas"};
                int[] tint = {0x7FD8C8, 0x9A6BD0, 0xFF9A4A};
                for (int i = 0; i < 3; i++) {
                    // Three figures 120 degrees apart circle at radius r at 0.9 rad/s.
                    double ang = i * Math.PI * 2 / 3 + sec * 0.9;
                    Vec3 pos = c0.add(Math.cos(ang) * ev.r, 0.2 + Math.sin(sec * 2 + i) * 0.15, Math.sin(ang) * ev.r);
                    fx.standing(tex[i], pos, 0.9f, 2.4f, tint[i], al * 0.75f, false);
                }
            }
            case "fusion" -> {                                    // единение: мировой столп
                float al = env(t, 0.04f, 0.10f);
                Vec3 p = ev.p; Vec3 apex = p.add(0, 22f, 0);
                float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
                // Ids whose entity is not loaded, or any id while no level is loaded, are skipped;
                // the shared zenith is still drawn.
                for (int i = 0; i < ev.ids.size(); i++) { // лучи от каждого участника к общему зениту
                    Entity en = Minecraft.getInstance().level == null ? null : Minecraft.getInstance().level.getEntity(ev.ids.get(i));
                    if (en == null) continue;
                    Vec3 src = en.getPosition(partial).add(0, 1.2, 0);
                    int k = ev.cols.get(i);
                    fx.beam(src, apex, 0.22f, k, al);
                    fx.column(en.getPosition(partial), 0.8f, 3.0f, k, al * 0.5f);
                    fx.ring(en.getPosition(partial).add(0, 0.05, 0), 1.6f + 0.3f * (float) Math.sin(sec * 4 + i), 0.12f, k, al);
                }
                // общий зенит
                fx.disc("sigil", apex, 9f, sec * 25, 0xFFFFFF, al, false);
                fx.disc("circle_heart", apex.add(0, -0.2, 0), 13f, -sec * 12, 0xFFFFFF, al * 0.8f, false);
                fx.disc("circle_heart", p.add(0, 0.06, 0), 24f * Math.min(1f, t * 4f), sec * 6, 0xFFFFFF, al * 0.6f, false);
                fx.flare(apex, 7f + 2f * (float) Math.sin(sec * 3), 0xFFF2C0, al * 0.7f); // зенит-маяк
                // The colour index steps four times a second, so the outer world column keeps
                // changing colour.
                fx.column(p, 2.2f, 140f, CeremonyColors.of((int) (sec * 4)), al * 0.6f); // мировой луч
                fx.column(p, 0.8f, 140f, 0xFFFFFF, al * 0.6f);
                // Three rings a third of a cycle apart spread out to 24 blocks.
                for (int i = 0; i < 3; i++) fx.ring(p.add(0, 0.2, 0), (float) ((sec * 0.9 + i / 3.0) % 1.0 * 24f), 0.4f, CeremonyColors.of(i + (int) sec), al * 0.8f);
                // The final flash fills the last 3% of the life: t 0.985 gives 30 * (1 - 0.5) =
                // 15.
                if (t > 0.97f) fx.flare(p.add(0, 2, 0), 30f * (1 - (t - 0.97f) / 0.03f), 0xFFFFFF, 1f); // вспышка единения
                // Set on every frame this event is drawn, to 5 s after its start, for code that
                // reads the title window.
                fusionTitleUntil = ev.start + 5000L;
            }
            case "combo" -> combo(fx, ev, t, sec);                        // танец резонанса
            default -> { }
        }
    }

    /**
     * Membership here selects the centre-burst path in both bloom and burst.
     */
    private static final Set<String> AREA = Set.of("n_wrath", "n_guard", "wave", "nova", "ring", "circle", "dome", "pillar",
            "portal", "roots", "stormcloud", "fusion", "rain", "aura");
    /**
     * Membership here selects the endpoint path in both bloom and burst; the two sets share no
     * kind.
     */
    private static final Set<String> LINES = Set.of("n_rift", "n_step", "bolt", "beam", "spear", "chain", "cone");

    /** 3D-метки ДИАЛОГА у NPC с ожидающим меню (LegacyClient.MENU_IDS): покачивающийся медальон над
     *  головой + кольцо над головой. */
    static void menuBadges(Fx3 fx) {
        // Badges come straight from LegacyClient.MENU_IDS rather than from EVENTS, so they have no
        // lifetime or fade.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || LegacyClient.MENU_IDS.isEmpty()) return;
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Wrapping every hour keeps sec below 3600, which keeps float precision fine for the bob
        // sine.
        float sec = (System.currentTimeMillis() % 3_600_000L) / 1000f;
        for (int id : LegacyClient.MENU_IDS) {
            Entity e = mc.level.getEntity(id);
            // Skips unloaded ids and the local player in first person. && binds tighter than ||,
            // so the camera check applies only to the player.
            if (e == null || e == mc.player && mc.options.getCameraType().isFirstPerson()) continue;
            // The badge floats 0.75 above the bounding box and bobs ±0.08; adding the id to the
            // phase keeps nearby NPCs out of step.
            Vec3 head = e.getPosition(partial).add(0, e.getBbHeight() + 0.75 + Math.sin(sec * 2.5 + id) * 0.08, 0);
            fx.flare(head, 0.55f, 0x5EF0DC, 0.45f);
            fx.sprite("menu_badge", head, 0.32f, 0.32f, 0, 0xFFFFFF, 0.95f, false);
            fx.ring(e.getPosition(partial).add(0, e.getBbHeight() + 0.45, 0), 0.35f, 0.025f, 0x5EF0DC, 0.6f);
        }
    }

    /** Чередует цвет колец по целой части расстояния вдоль луча. */
    private static int alternateColor(double s, int c) {
        // Uses the whole-block part of the distance: s 1.2 gives 1, odd, so 0xEFFFFF; s 2.8 gives
        // 2, even, so c.
        return ((int) s) % 2 == 0 ? c : 0xEFFFFF;
    }


    /** До какого момента показывать заголовки единения и комбо. */
    static long fusionTitleUntil, comboUntil;
    /**
     * Written by combo on every frame it draws, carrying the title text and the two partner
     * colours for code that reads them.
     */
    static String comboName = "", comboSub = ""; static int comboC1, comboC2;

    /** Танец резонанса: две нити цветов двоих между ними, общий круг и оформление по look. */
    private static void combo(Fx3 fx, Ev ev, float t, float sec) {
        // Joins the first two ids with twin spiral strands, ground circles and a look-specific
        // extra, then publishes the title state.
        Minecraft mc = Minecraft.getInstance();
        // Needs at least two ids and two colours; with fewer, nothing is drawn and the title state
        // is not updated.
        if (mc.level == null || ev.ids.size() < 2 || ev.cols.size() < 2) return;
        float al = env(t, 0.04f, 0.08f);
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Entity le = mc.level.getEntity(ev.ids.get(0)), ie = mc.level.getEntity(ev.ids.get(1));
        int seClr = ev.cols.get(0), tillaClr = ev.cols.get(1);
        // A partner whose entity is not loaded is drawn at p, so both ends can fall back to the
        // same point.
        Vec3 l0 = le != null ? le.getPosition(partial) : ev.p, i0 = ie != null ? ie.getPosition(partial) : ev.p;
        Vec3 mid = l0.add(i0).scale(0.5);
        float R = (float) ev.r;
        // две нити-спирали между двоими
        Vec3 ll = l0.add(0, 1.2, 0), il = i0.add(0, 1.2, 0), d = il.subtract(ll);
        // side is the horizontal normal of the link. When the two partners are vertically aligned
        // or coincide, the cross product is near zero and the x axis is used instead.
        Vec3 side = d.cross(new Vec3(0, 1, 0)); if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0); else side = side.normalize();
        int segs = 18; double amp = 0.45, tw = sec * 6;
        for (int strand = 0; strand < 2; strand++) {
            Vec3 prev = null;
            for (int i = 0; i <= segs; i++) {
                double s = i / (double) segs;
                // Two full turns (4π) along the link, with the strands half a turn apart. The
                // sin(πs) envelope is zero at both ends, so the strands meet at each partner.
                double ang = s * Math.PI * 4 + tw + strand * Math.PI, off = amp * Math.sin(s * Math.PI);
                Vec3 pt = ll.add(d.scale(s)).add(side.scale(Math.cos(ang) * off)).add(0, Math.sin(ang) * off, 0);
                if (prev != null) fx.beam(prev, pt, 0.07f, strand == 0 ? seClr : tillaClr, al);
                prev = pt;
            }
        }
        fx.beam(ll, il, 0.03f, 0xFFFFFF, al * 0.7f); // нить встречи
        fx.flare(ll, 0.9f, seClr, al * 0.8f); fx.flare(il, 0.9f, tillaClr, al * 0.8f); // блики у обоих
        // общий круг на земле между двоими
        fx.disc("circle_" + ev.ch, mid.add(0, 0.05, 0), R * 0.75f, sec * 30, 0xFFFFFF, al * 0.85f, false);
        // The inner circle texture is "circle_" + tex, defaulting to "heart" when tex is absent.
        fx.disc("circle_" + (ev.tex == null ? "heart" : ev.tex), mid.add(0, 0.07, 0), R * 0.55f, -sec * 45, 0xFFFFFF, al * 0.85f, false);
        fx.ring(mid.add(0, 0.08, 0), R, 0.12f, seClr, al * 0.8f);
        fx.ring(mid.add(0, 0.09, 0), R * 0.97f, 0.06f, tillaClr, al * 0.8f);
        // Two rings half a cycle apart expand from the centre to R, one per partner colour.
        for (int i = 0; i < 2; i++) fx.ring(mid.add(0, 0.1, 0), R * (float) ((sec * 0.7 + i * 0.5) % 1), 0.18f, i == 0 ? seClr : tillaClr, al * 0.7f);
        // The column colour sways between the two partners' colours at sin(sec * 3).
        fx.column(mid, 0.6f, 9f, Fx3.mix(seClr, tillaClr, 0.5f + 0.5f * (float) Math.sin(sec * 3)), al * 0.5f);
        fx.flare(mid.add(0, 2.5, 0), 2.2f + (float) Math.sin(sec * 5) * 0.4f, Fx3.mix(seClr, tillaClr, 0.5f), al * 0.6f); // общее сердце
        // оформление по виду комбо
        switch (ev.look) {
            case "storm" -> {   // туча
                fx.disc("fog", mid.add(0, 10, 0), R * 0.9f, sec * 8, 0x101420, al * 0.8f, true);
                fx.disc("glow", mid.add(0, 9.9, 0), R * 0.8f, 0, seClr, al * 0.35f, false);
            }
            case "light" -> { // столп света
                fx.column(mid, 2.2f, 30f, 0xFFF6DA, al * 0.35f);
                fx.disc("circle_heart", mid.add(0, 6, 0), R * 0.6f, sec * 20, 0xFFFFFF, al * 0.6f, false);
            }
            case "rain" -> { // дождь
                // detail 2 gives 6 + 12 = 18 drops, each falling 12 blocks per second through an
                // 8-block band.
                for (int i = 0; i < 6 + fx.detail * 6; i++) {
                    double ang = i * 2.399 + sec, rr = R * (0.2 + 0.8 * ((i * 37) % 10) / 10.0);
                    Vec3 tip = mid.add(Math.cos(ang) * rr, 8 - (sec * 12 + i * 0.7) % 8, Math.sin(ang) * rr);
                    fx.beam(tip, tip.add(0, -0.8, 0), 0.03f, tillaClr, al * 0.6f);
                }
                fx.disc("water_surface", mid.add(0, 0.11, 0), R * 0.9f, sec * 5, 0xFFFFFF, al * 0.4f, false);
            }
            case "vortex" -> { // смерч
                for (int i = 0; i < 5; i++)
                    fx.tiltRing(mid.add(0, 0.3 + i * 0.5, 0), R * (0.35f + i * 0.08f), 0.08f, sec * (200 + i * 40), 8 + i * 3, i % 2 == 0 ? seClr : tillaClr, al * 0.6f);
            }
            case "chains" -> { // цепи
                for (int i = 0; i < 6; i++) {
                    double ang = i * Math.PI / 3 + sec * 0.8;
                    Vec3 anchor = mid.add(Math.cos(ang) * R * 0.8, 0.3, Math.sin(ang) * R * 0.8);
                    fx.beam(mid.add(0, 2, 0), anchor, 0.05f, i % 2 == 0 ? seClr : tillaClr, al * 0.6f);
                }
                fx.disc("seal_shadow", mid.add(0, 0.12, 0), R * 0.5f, sec * 15, 0xFFFFFF, al * 0.7f, false);
            }
            case "sculk" -> { // печать скалка
                fx.disc("seal_sculk", mid.add(0, 0.12, 0), R * 0.65f, -sec * 20, 0xFFFFFF, al * 0.8f, false);
                fx.disc("fog", mid.add(0, 0.04, 0), R * 1.1f, sec * 10, 0x02080A, al * 0.6f, true);
            }
            case "alchemy" -> { // алхимический круг
                fx.disc("runes_gold", mid.add(0, 0.12, 0), R * 0.85f, sec * 25, 0xFFFFFF, al * 0.8f, false);
            }
            case "fire" -> { // огненные столбы
                for (int i = 0; i < 8; i++) {
                    double ang = i * Math.PI / 4 + sec;
                    fx.column(mid.add(Math.cos(ang) * R * 0.7, 0, Math.sin(ang) * R * 0.7), 0.35f, 1.5f + (float) Math.abs(Math.sin(sec * 4 + i)), 0xFF6A1A, al * 0.5f);
                }
            }
        }
        // The meeting flash fills only the first 3% of the life, shrinking from 14 to 0.
        if (t < 0.03f) fx.flare(mid.add(0, 1.5, 0), 14f * (1 - t / 0.03f), 0xFFFFFF, 1f); // вспышка встречи
        // Overwritten on every drawn frame, so when two combos are active the one later in the
        // list sets the title.
        comboUntil = ev.start + 5000L; comboName = ev.name; comboSub = ev.sub;
        comboC1 = seClr; comboC2 = tillaClr;
    }

    /** Частицы активных событий каждый тик; при нулевом качестве — только дождь. */
    static void tick(Minecraft mc) {
        // Spawns continuous particles for the followed kinds; bursts at spawn come from burst
        // instead.
        if (mc.level == null || mc.isPaused()) return;
        int q = Fx3.quality();
        List<Ev> snap;
        synchronized (EVENTS) { snap = new ArrayList<>(EVENTS); }
        // Uses the level's random source when it is a java.util.Random and a fresh one otherwise.
        Random rnd = mc.level.getRandom() instanceof Random r ? r : new Random();
        for (Ev ev : snap) {
            // At quality 0 only rain keeps spawning particles.
            if (q == 0 && !ev.k.equals("rain")) continue;
            switch (ev.k) {
                case "vortex" -> {
                    Vec3 c = follow(ev);
                    // 3 + 3q dust particles per call, at random radii up to r and heights up to
                    // 2.2.
                    for (int i = 0; i < 3 + q * 3; i++) {
                        double ang = rnd.nextDouble() * Math.PI * 2, rr = ev.r * rnd.nextDouble();
                        // Velocity (-sin, cos) is perpendicular to the radial direction, so the
                        // dust swirls around the centre instead of flying outward.
                        mc.level.addParticle(new net.minecraft.core.particles.DustParticleOptions(0xE2B860, 1.2f),
                                c.x + Math.cos(ang) * rr, c.y + rnd.nextDouble() * 2.2, c.z + Math.sin(ang) * rr,
                                -Math.sin(ang) * 0.3, 0.02, Math.cos(ang) * 0.3);
                    }
                }
                case "rain" -> {
                    Vec3 c = follow(ev);
                    // 2 + 3q drops per call, over a square of side 2r, 5 blocks above the centre.
                    for (int i = 0; i < 2 + q * 3; i++)
                        mc.level.addParticle(net.minecraft.core.particles.ParticleTypes.FALLING_WATER,
                                c.x + (rnd.nextDouble() - 0.5) * ev.r * 2, c.y + 5, c.z + (rnd.nextDouble() - 0.5) * ev.r * 2, 0, 0, 0);
                }
                case "aura" -> { // золотистые искры вдоль тела
                    Vec3 c = follow(ev);
                    mc.level.addParticle(new net.minecraft.core.particles.DustParticleOptions(0xD4A017, 0.8f),
                            c.x + (rnd.nextDouble() - 0.5), c.y + rnd.nextDouble() * 2, c.z + (rnd.nextDouble() - 0.5), 0, 0.03, 0);
                }
                case "halo" -> { // искры над головой
                    Vec3 h = follow(ev);
                    // One call in three on average spawns a spark, thinning the stream above the
                    // head.
                    if (rnd.nextInt(3) == 0) mc.level.addParticle(net.minecraft.core.particles.ParticleTypes.END_ROD,
                        h.x + (rnd.nextDouble() - 0.5) * 0.8, h.y + 2.2, h.z + (rnd.nextDouble() - 0.5) * 0.8, 0, -0.02, 0);
                }
                case "spirit" -> { // светящиеся частицы вокруг
                    Vec3 ca = follow(ev);
                    // Half the calls add a glow particle within a 6-block square around the
                    // entity.
                    if (rnd.nextInt(2) == 0) mc.level.addParticle(net.minecraft.core.particles.ParticleTypes.GLOW,
                        ca.x + (rnd.nextDouble() - 0.5) * 6, ca.y + rnd.nextDouble() * 3, ca.z + (rnd.nextDouble() - 0.5) * 6, 0, 0.01, 0);
                }
            }
        }
    }

}
