/*
 * Plays a server-driven ceremony on the client: effects in the world, one-shot sounds, particles,
 * a screen flash and title text. `update` turns each JSON snapshot into static state: phase, scene
 * time, pause flag, dimension, center, chosen entity, character id and the list of finished
 * participants. `pt` advances scene time locally between snapshots. Each frame, `render` draws
 * through an `Fx3`, first by phase and then by character id. `tick` fires timed cues once per
 * scene, using `FIRED` and `lastPt`, and spawns particles; the HUD overlay that `register`
 * attaches draws flashes, titles and letterbox shading. All of these read the same static fields,
 * so a new snapshot changes what every one of them shows on its next call.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder: the snapshot fields below are shared by `update`, `render`, `tick`, `pose`
 * and the overlay, so there is exactly one ceremony view per client.
 */
final class CeremonyClient {
    private CeremonyClient() {}

    // ===== состояние =====
    static String phase = "idle";     // idle | awaken | sat | finale | end
    /**
     * `pt0` is the scene time in ticks carried by the last snapshot and `recvAt` is the local
     * wall-clock millisecond it arrived; `pt()` extrapolates from the pair unless `paused` is set.
     */
    static double pt0; static long recvAt; static boolean paused, replay;
    /**
     * `dim` is compared as a string with the level's dimension identifier in `here`; `awakenLen`
     * (ticks) scales the crystal rise and the late awaken cues.
     */
    static String dim = ""; static Vec3 center = Vec3.ZERO; static int awakenLen = 200;
    /**
     * `who` is a client entity id, with -1 meaning no chosen entity; `base` is the fallback or
     * ground anchor and may be null; `height` lifts the mira and niks spirals.
     */
    static int who = -1; static String whoName = "", chr = ""; static Vec3 base; static double height;
    /**
     * Each entry is `{position in list, entity id}` and stays index-aligned with `DONE_CHAR`,
     * because `update` appends to both in the same loop.
     */
    static final List<int[]> DONE = new ArrayList<>(); // [1] — id сущности
    static final List<String> DONE_CHAR = new ArrayList<>();
    /**
     * Ids of cues already played in the current scene; it is cleared only when the phase/uuid/char
     * key in `update` changes, or by `reset`.
     */
    private static final Set<String> FIRED = new HashSet<>();
    private static String firedKey = "";
    /**
     * Scene time seen on the previous `tick`; -1 marks "no tick yet in this scene", which lets
     * `cue` accept a late start.
     */
    private static double lastPt = -1;
    private static long endedAt;
    /**
     * Set once the overlay throws; `renderOverlay` then skips drawing, and no shown code clears
     * it.
     */
    private static boolean broken;
    /**
     * Shared generator for the per-tick particle scatter in `satTick`; the seeded generators in
     * the render methods are separate so their layouts stay steady.
     */
    private static final Random R = new Random();

    static void register() {
        // Draws the ceremony overlay just before the vanilla chat layer, so chat ends up on top of
        // the flash and vignette.
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("calrarel_sync", "ceremony_overlay"), CeremonyClient::renderOverlay);
    }

    static void reset() {
        // Going back to "idle" makes `active()` false, so `render`, `tick` and the ceremony part
        // of the overlay stop at once. `firedKey` and `lastPt` are left as they are.
        phase = "idle"; DONE.clear(); DONE_CHAR.clear(); FIRED.clear();
    }

    /**
     * Required keys are phase, pt, paused, replay, dim, c, awaken_len and done; a missing one
     * makes `m.get(...)` return null and the chained getter throw. who_uuid, char, who, who_name,
     * h and base are optional.
     */
    static void update(JsonObject m) {
        String ph = m.get("phase").getAsString();
        // Новая сцена (фаза, участник, герой) — реплики звучат заново.
        String key = ph + "|" + (m.has("who_uuid") ? m.get("who_uuid").getAsString() : "")
                + "|" + (m.has("char") ? m.get("char").getAsString() : "");
        // A new key such as "sat|<uuid>|vir" after "sat|<uuid>|bard" forgets every played cue and
        // marks the scene as fresh. Repeated snapshots of the same scene keep `FIRED`, so their
        // cues do not replay.
        if (!key.equals(firedKey)) { firedKey = key; FIRED.clear(); lastPt = -1; }
        phase = ph;
        // The receive time is taken here, so network delay before this point is not counted by
        // `pt()`.
        pt0 = m.get("pt").getAsDouble(); recvAt = System.currentTimeMillis();
        paused = m.get("paused").getAsBoolean(); replay = m.get("replay").getAsBoolean();
        dim = m.get("dim").getAsString();
        var c = m.getAsJsonArray("c");
        center = new Vec3(c.get(0).getAsDouble(), c.get(1).getAsDouble(), c.get(2).getAsDouble());
        awakenLen = m.get("awaken_len").getAsInt();
        who = m.has("who") ? m.get("who").getAsInt() : -1;
        whoName = m.has("who_name") ? m.get("who_name").getAsString() : "";
        chr = m.has("char") ? m.get("char").getAsString() : "";
        var b = m.getAsJsonArray("base");
        // `getAsJsonArray` yields null for an absent key, so `base` becomes null and `whoPos`
        // falls back to `center`.
        base = b == null ? null : new Vec3(b.get(0).getAsDouble(), b.get(1).getAsDouble(), b.get(2).getAsDouble());
        height = m.has("h") ? m.get("h").getAsDouble() : 0;
        // The done list is rebuilt from scratch on each snapshot, so removed participants
        // disappear and the index in `DONE` always matches `DONE_CHAR`.
        DONE.clear(); DONE_CHAR.clear();
        for (var e : m.getAsJsonArray("done")) {
            JsonObject o = e.getAsJsonObject();
            DONE.add(new int[]{DONE.size(), o.get("e").getAsInt()});
            DONE_CHAR.add(o.get("char").getAsString());
        }
    }

    static boolean active() {
        return !phase.equals("idle");
    }

    /**
     * 50 ms equals one tick. With pt0 = 100 and 1000 ms since receipt the result is 120; while
     * paused it stays at 100 until the next snapshot.
     */
    static double pt() { return paused ? pt0 : pt0 + (System.currentTimeMillis() - recvAt) / 50.0; }

    /**
     * False without a level or player, in another dimension, or at 160 blocks or more from
     * `center`; render, tick and overlay all gate on this.
     */
    static boolean here(Minecraft mc) {
        if (mc.level == null || mc.player == null) return false;
        if (!mc.level.dimension().identifier().toString().equals(dim)) return false;
        return mc.player.position().distanceTo(center) < 160;
    }

    // ===== кривые =====
    static float cl(double v) { return (float) Math.max(0, Math.min(1, v)); }
    /**
     * Smoothstep on the clamped input: 0 to 1 with zero slope at both ends, and ease(0.5) = 0.5.
     */
    static float ease(double t) { t = cl(t); return (float) (t * t * (3 - 2 * t)); }
    /**
     * Trapezoid envelope: ramps up over `fin` after `a`, down over `fout` before `b`, and is 0
     * outside [a, b]. For window(t, 40, 360, 20, 25), t = 50 gives min(0.5, 12.4) = 0.5 and t =
     * 350 gives 0.4.
     */
    static float window(double t, double a, double b, double fin, double fout) {
        return cl(Math.min((t - a) / fin, (b - t) / fout));
    }

    /**
     * Height of the crystal above `center`. In awaken it rises from -3.2 to 3.0, starting at t =
     * 20 and lasting awakenLen·0.65 ticks (130 ticks at the default 200, so it settles at t =
     * 150). In end it creeps from 3.0 to 3.4 over 70 ticks.
     */
    static double crystalY(double t) {
        double base;
        switch (phase) {
            case "awaken" -> { double k = ease((t - 20) / (awakenLen * 0.65)); base = -3.2 + 6.2 * k; }
            case "end" -> { double k = cl(t / 70); base = 3.0 + 0.4 * k; }
            default -> base = 3.0;
        }
        // лёгкое покачивание, идёт даже в паузе
        return base + Math.sin(System.currentTimeMillis() / 900.0) * 0.12;
    }
    /**
     * `render` and `tick` both use this point, so beams and sounds start where the crystal
     * currently is.
     */
    static Vec3 crystal(double t) { return center.add(0, crystalY(t), 0); }

    /**
     * Uses the entity's position interpolated by the partial tick so beams track smoothly between
     * ticks; when the entity is not loaded it falls back to `base`, then `center`.
     */
    static Vec3 whoPos() {
        Minecraft mc = Minecraft.getInstance();
        if (who >= 0 && mc.level != null) {
            Entity e = mc.level.getEntity(who);
            if (e != null) return e.getPosition(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        }
        return base != null ? base : center;
    }
    /**
     * Returns 0 when the entity is not loaded, so yaw-based placements then use a fixed facing.
     */
    static float whoYaw() {
        Minecraft mc = Minecraft.getInstance();
        if (who >= 0 && mc.level != null) {
            Entity e = mc.level.getEntity(who);
            if (e != null) return e.getVisualRotationYInDegrees();
        }
        return 0;
    }
    /**
     * Every caller treats a null result as nothing character-specific to draw or play.
     */
    static LegacyDefs.Char ch() { return LegacyDefs.cer(chr); }

    // ===== рендер кинематографа =====
    static void render(Fx3 fx) {
        // Nothing is drawn outside a phase or away from the ceremony area, which also spares
        // distant clients the per-frame work.
        if (!active() || !here(Minecraft.getInstance())) return;
        double t = pt();
        Vec3 cc = crystal(t);
        // Seconds since the start of the hour, wrapped so the float stays below 3600; every
        // rotation, wobble and pulse below is driven by this value.
        float ph = (System.currentTimeMillis() % 3_600_000L) / 1000f;
        // кристалл-сердце; в фазе end растворяется
        float ca = phase.equals("end") ? 1 - cl(t / 70) : 1;
        // During end, the crystal alpha `ca` falls from 1 to 0 over the same 70 ticks in which
        // `crystalY` lifts it; the last argument pulses between 0 and 1 at three radians per
        // second.
        fx.crystal(cc, 1.6f, 0.45f, ph * 0.8f, ca, 0.5f + 0.5f * (float) Math.sin(ph * 3));
        // The rune ring starts growing at t = 55, reaching full radius 4.5 at t = 95 and full
        // alpha at t = 75, matching the awaken cue `aw2` at 55.
        if (phase.equals("awaken"))
            fx.runeRing(center.add(0, 0.6, 0), 4.5f * ease((t - 55) / 40), 1.0f, 0, 0, ph, "runes_gold", 0x5EF0DC, cl((t - 55) / 20));
        switch (phase) {
            case "sat" -> renderSat(fx, t, cc);
            case "finale" -> renderFinale(fx, t, cc);
            default -> {}
        }
    }

    /**
     * Shared beam and chest glow, then the per-character scene. `prog` maps t 80…300 onto 0…1, and
     * every character routine and its cues in `satTick` are timed on that scale.
     */
    static void renderSat(Fx3 fx, double t, Vec3 cc) {
        LegacyDefs.Char c = ch();
        if (c == null) return;
        Vec3 w = whoPos();
        Vec3 chest = w.add(0, 1.2, 0);
        float ph = (System.currentTimeMillis() % 3_600_000L) / 1000f;
        // Chosen by character id, with a default for any id not listed in `beamColor`.
        int col = beamColor(c);
        // луч от кристалла к груди: вход, удержание, возврат
        if (t < 370) {
            Vec3 from = cc, to = chest;
            // Entry phase: the beam end slides from the crystal to the chest. At t = 20, ease(0.5)
            // puts it halfway.
            if (t < 40) to = cc.add(chest.subtract(cc).scale(ease(t / 40)));
            if (t >= 340) from = cc;
            // Return phase, t 340…370: the end travels from the chest back to the crystal, and
            // after 370 the beam is no longer drawn.
            if (t >= 340) to = chest.add(cc.subtract(chest).scale(ease((t - 340) / 30)));
            float wd = 0.2f + 0.05f * (float) Math.sin(ph * 9);
            // Widened by 25% exactly while `prog` is between 0 and 1.
            if (t > 80 && t < 300) wd *= 1.25f;
            fx.beam(from, to, wd, col, 0.95f);
            // The twisted strands are only drawn at detail 1 or above, which keeps low settings to
            // a single beam.
            if (fx.detail >= 1) {
                // две нити, закрученные вокруг луча
                Vec3 dir = to.subtract(from);
                // `side` is perpendicular to the beam; for a vertical beam the cross product with
                // the up axis is zero, so the x axis is used instead.
                Vec3 side = dir.cross(new Vec3(0, 1, 0));
                if (side.lengthSqr() < 0.0001) side = new Vec3(1, 0, 0);
                Vec3 u = side.normalize();
                // `u` and `v` form a basis across the beam, so the cos/sin offsets below trace a
                // circle of radius 0.28 around it.
                Vec3 v = dir.cross(u).normalize();
                int n = 18;
                for (int k = 0; k < 2; k++) {
                    Vec3 prev = from;
                    for (int s = 1; s <= n; s++) {
                        double f = (double) s / n;
                        // 6π over the beam length gives three turns; `k·π` starts the second
                        // strand half a turn later, so the two strands sit on opposite sides.
                        double a = f * Math.PI * 6 + ph * 6 + k * Math.PI;
                        Vec3 np = from.add(dir.scale(f)).add(u.scale(Math.cos(a) * 0.28))
                                .add(v.scale(Math.sin(a) * 0.28));
                        fx.beam(prev, np, 0.05f, k == 0 ? c.c1 : c.c2, 0.6f);
                        prev = np;
                    }
                }
            }
            fx.flare(to, 0.6f, col, 0.6f);
        }
        double prog = (t - 80) / 220;
        // The per-character floor effects appear over t 40…60 and disappear over t 335…360, ahead
        // of the beam retracting.
        float fade = window(t, 40, 360, 20, 25);
        // Ground effects anchor on `base` when the snapshot gave one, so they do not follow the
        // entity's movement.
        Vec3 at = base != null ? base : w;
        // An id without a case draws only the shared beam and glow.
        switch (c.id) {
            case "vir" -> vir(fx, t, prog, at, w, c, fade, ph);
            case "bard" -> bard(fx, t, prog, at, w, c, fade, ph);
            case "azrael" -> azrael(fx, t, prog, at, w, c, fade, ph);
            case "mira" -> mira(fx, t, prog, at, w, c, fade, ph);
            case "ivan" -> ivan(fx, t, prog, at, w, c, fade, ph);
            case "uriel" -> uriel(fx, t, prog, at, w, c, fade, ph);
            case "niks" -> niks(fx, t, prog, at, w, c, fade, ph);
            default -> {}
        }
        // Chest glow fades in over prog 0.1…0.2 and out over 0.9…1.0.
        if (prog > 0.1 && prog < 1) {
            float gl = window(prog, 0.1, 1.0, 0.1, 0.1);
            fx.flare(chest, 0.9f + 0.3f * (float) Math.sin(ph * 5), c.c1, 0.45f * gl);
        }
    }

    /**
     * The default colour covers "uriel" and any id not listed.
     */
    static int beamColor(LegacyDefs.Char c) {
        return switch (c.id) {
            case "vir" -> 0x8A3BFF; case "bard" -> 0xD9A0FF; case "azrael" -> 0xFFD95A;
            case "mira" -> 0x2EE68A; case "ivan" -> 0xB5D13A; case "niks" -> 0x5EF0DC;
            default -> 0xF5B83C;
        };
    }

    // ===== vir =====
    static void vir(Fx3 fx, double t, double prog, Vec3 base, Vec3 who, LegacyDefs.Char c, float fade, float ph) {
        // `f` grows the seal over t 40…90. `out` runs 0 to 1 over prog 0.72…0.8, and `fo` removes
        // the seal as `out` rises.
        float f = ease((t - 40) / 50.0), out = cl((prog - 0.72) / 0.08), fo = fade * (1 - out);
        fx.disc("seal_shadow", base.add(0, 0.03, 0), 4.2f * f, -ph * 10, 0xFFFFFF, 0.95f * fo, true);
        fx.disc("circle_vir", base.add(0, 0.05, 0), 3.6f * f, ph * 14, 0xFFFFFF, 0.9f * fo, false);
        fx.ring(base.add(0, 0.06, 0), 4.2f * f, 0.1f, c.c1, 0.8f * fo);
        // Only while the seal is dissolving, a ring expands from radius 4.2 to 8.2 and thins to
        // nothing.
        if (out > 0 && out < 1) fx.ring(base.add(0, 0.1, 0), 4.2f + out * 4, 0.3f * (1 - out), c.c1, 1 - out);

        // перья спиралью
        int n = 8 + fx.detail * 10;
        // Feathers use their own window, so they are already visible before prog 0 and gone after
        // 0.85.
        float fa = window(prog, -0.1, 0.85, 0.1, 0.1);
        for (int i = 0; i < n; i++) {
            // 2.399 rad steps spread the feathers around the circle without lining up. The radius
            // cycles through 0.8…3.7: for i = 1, 37 % 30 = 7 gives 1.5.
            double a = i * 2.399 + ph * 0.3, rad = 0.8 + (i * 37 % 30) / 10.0;
            // Each feather climbs from 0 to 5 blocks and wraps around, with alpha dropping
            // linearly toward the top.
            double y = (ph * 0.5 + i * 0.173) % 1.0 * 5.0;
            fx.sprite("feather", base.add(Math.cos(a) * rad, y, Math.sin(a) * rad),
                    0.28f, 0.28f, (float) (a * 57 + ph * 60), 0x0D0812, fa * (1 - (float) (y / 5.0)), true);
        }

        // молнии вокруг головы
        float ch = window(prog, 0.12, 0.88, 0.05, 0.05);
        if (ch > 0) {
            Vec3 hd = who.add(0, 1.1, 0);
            // The seed changes every 90 ms, so the lightning keeps one shape for that long and
            // then jumps, instead of changing every frame.
            Random r = new Random(System.currentTimeMillis() / 90);
            // Two bolts plus two more per detail level; the colours alternate by index.
            for (int i = 0; i < 2 + fx.detail * 2; i++)
                fx.bolt(hd.add((r.nextDouble() - 0.5) * 2.4, (r.nextDouble() - 0.4) * 2.4, (r.nextDouble() - 0.5) * 2.4),
                        hd.add((r.nextDouble() - 0.5), (r.nextDouble() - 0.5) * 1.2, (r.nextDouble() - 0.5)),
                        0.035f, i % 2 == 0 ? c.c2 : 0xC9A2FF, ch * 0.9f, r.nextLong());
        }

        // крылья ворона раскрываются за спиной
        float wf = window(prog, 0.25, 0.92, 0.15, 0.08);
        if (wf > 0) {
            // The wing anchor sits 0.2 blocks along (sin yaw, 0, -cos yaw) from the entity.
            float yaw = whoYaw(); double yr = Math.toRadians(yaw);
            Vec3 back = new Vec3(Math.sin(yr), 0, -Math.cos(yr)).scale(0.2);
            // The wings open over prog 0.25…0.45; the flap angle reaches its full ±7 only once
            // they are open.
            float spread = ease((prog - 0.25) / 0.2);
            float flap = (float) Math.sin(prog * 60) * 7 * spread;
            fx.elytra("elytra_raven", who.add(back).add(0, 1.4, 0), yaw, 2.6f,
                    0.1f + 0.85f * spread, flap, 0xFFFFFF, wf, c.c1, wf * 0.5f);
        }

        // молния из руки в небо
        float bf = window(prog, 0.68, 0.8, 0.01, 0.06);
        // The strike lasts prog 0.68…0.8. Fixed seeds 77 and 91 keep both bolt shapes stable for
        // the whole strike.
        if (bf > 0) {
            // Same hand point that `uriel` uses for its crown beam, only at height 2.35 here.
            Vec3 strike = handPos(who, whoYaw(), 2.35);
            fx.bolt(strike, strike.add(0, 60, 0), 0.55f, 0xC7D9FF, bf, 77);
            fx.bolt(strike, strike.add(0, 60, 0), 0.25f, c.c2, bf, 91);
            fx.column(strike, 0.9f, 60, c.c1, bf * 0.5f);
            fx.flare(strike, 2.5f, 0xE6DCFF, bf);
        }
    }

    // ===== bard =====
    static void bard(Fx3 fx, double t, double prog, Vec3 base, Vec3 who, LegacyDefs.Char c, float fade, float ph) {
        // The floor circle grows over t 40…70 and fades with the shared `fade`.
        fx.disc("circle_bard", base.add(0, 0.05, 0), 2.8f * ease((t - 40) / 30.0), ph * 12, 0xFFFFFF, 0.9f * fade, false);

        float ln = window(prog, -0.2, 0.85, 0.1, 0.1);
        // Five rings plus two per detail level, stacked 0.45 blocks apart and widening upward;
        // each spins at its own rate.
        for (int i = 0; i < 5 + fx.detail * 2; i++)
            fx.tiltRing(who.add(0, 0.2f + i * 0.45f, 0), 1.2f + i * 0.18f + (float) Math.sin(ph * 2 + i) * 0.1f,
                    0.06f, ph * (260 + i * 30), 8 + i * 4, i % 2 == 0 ? c.c1 : 0xF3D9A0, ln * 0.55f);

        // `rf` shows the roots, while `rt` grows their height over prog 0.12…0.27.
        float rf = window(prog, 0.12, 1.05, 0.08, 0.1), rt = ease((prog - 0.12) / 0.15);
        int rn = 6 + fx.detail * 4;
        for (int i = 0; i < rn; i++) {
            // Roots are evenly spaced around the anchor at radii of 1.8, 2.4 or 3.0, chosen by i %
            // 3.
            double a = i * Math.PI * 2 / rn + 0.3, rad = 1.8 + (i % 3) * 0.6;
            Vec3 p = base.add(Math.cos(a) * rad, 0, Math.sin(a) * rad);
            fx.standing("roots", p, 0.55f, 1.8f * rt, 0xFFFFFF, rf, true);
            fx.standing("flower", p.add(Math.cos(a + 0.4) * 0.6, 0, Math.sin(a + 0.4) * 0.6), 0.32f, 0.6f * rt, 0xFFFFFF, rf, true);
        }

        // The portal is shown over prog 0.3…0.86; it is placed 2.2 blocks along (sin yaw, 0, -cos
        // yaw) at height 1.6.
        float wf = window(prog, 0.3, 0.86, 0.08, 0.04);
        float yaw = whoYaw();
        double yr = Math.toRadians(yaw);
        Vec3 fwd = new Vec3(Math.sin(yr), 0, -Math.cos(yr));
        if (wf > 0) {
            Vec3 open = who.add(fwd.scale(2.2)).add(0, 1.6, 0);
            // Opens over prog 0.3…0.42 and collapses over 0.84…0.88, the span in which the `ms`
            // flash below peaks.
            float op = ease((prog - 0.3) / 0.12) * (1 - ease((prog - 0.84) / 0.04));
            // Two layers spinning in opposite directions, rotated by -yaw to line up with the
            // entity.
            fx.plane("portal", open, 1.8f * op, 2.4f * op, -yaw, ph * 50, 0xFFFFFF, wf, false);
            fx.plane("portal", open, 1.4f * op, 1.9f * op, -yaw, -ph * 70, c.c2, wf * 0.7f, false);
            fx.flare(open, 2.4f * op, c.c2, wf * 0.4f);
            // лозы змеятся от портала к груди
            if (prog > 0.5) for (int k = 0; k < 2; k++) {
                Vec3 d = open, end = who.add(0, 1.2, 0);
                for (int s = 1; s <= 14; s++) {
                    double u = s / 14.0, a = u * Math.PI * 4 + ph * 5 + k * Math.PI;
                    Vec3 np = open.add(end.subtract(open).scale(u))
                            .add(Math.cos(a) * 0.35 * (1 - u), Math.sin(a) * 0.35 * (1 - u), 0);
                    fx.beam(d, np, 0.07f, k == 0 ? c.c1 : c.c2, wf * 0.8f);
                    d = np;
                }
            }
        }
        // A burst at the portal position as it closes; it matches cue `b4` at t 264.8 (prog 0.84).
        float ms = window(prog, 0.84, 0.92, 0.01, 0.06);
        if (ms > 0) fx.flare(who.add(fwd.scale(2.2)).add(0, 1.6, 0), 4.5f, 0xFFF2D0, ms);

        // эндермены полукругом за спиной
        float sc = window(prog, 0.35, 0.95, 0.12, 0.1);
        for (int i = 0; i < 5; i++) {
            // Five figures 0.55 rad apart, centred on yr + π, at 7.5 blocks from the anchor.
            double a = yr + Math.PI + (i - 2) * 0.55;
            fx.standing("enderman", base.add(-Math.sin(a) * 7.5, 0, Math.cos(a) * 7.5),
                    0.55f, 2.9f, 0xFFFFFF, sc * 0.85f, true);
        }

        // кольцо цветов в конце
        float cl2 = cl((prog - 0.88) / 0.1) * window(t, 0, 400, 1, 30);
        if (cl2 > 0) for (int i = 0; i < 10; i++) {
            // Ten flowers π/5 apart make a full circle of radius 2.2.
            double a = i * Math.PI / 5;
            fx.standing("flower", base.add(Math.cos(a) * 2.2, 0, Math.sin(a) * 2.2), 0.4f * cl2, 0.8f * cl2, 0xFFFFFF, cl2, true);
        }
    }

    // ===== azrael =====
    static void azrael(Fx3 fx, double t, double prog, Vec3 base, Vec3 who, LegacyDefs.Char c, float fade, float ph) {
        // The floor circle grows over t 40…70.
        fx.disc("circle_azrael", base.add(0, 0.05, 0), 3.0f * ease((t - 40) / 30.0), ph * 9, 0xFFFFFF, fade, false);
        float hf = window(prog, -0.1, 1, 0.1, 0.1);
        fx.flare(who.add(0, 1.1, 0), 2.2f, 0xFFFFFF, 0.35f * hf);

        float yaw = whoYaw();
        double yr = Math.toRadians(yaw);
        // `wedge` is 0.45 blocks along the yaw vector and is where the rays end; `mount` is placed
        // at 0.45 × 0.45 ≈ 0.2 along it.
        Vec3 back = new Vec3(Math.sin(yr), 0, -Math.cos(yr)).scale(0.45);
        Vec3 wedge = who.add(back).add(0, 1.55, 0);
        Vec3 mount = who.add(back.scale(0.45)).add(0, 1.4, 0);
        // трепет сложенных крыльев у лопаток
        float flutter = 0.55f + 0.45f * (float) Math.abs(Math.sin(ph * 11) * Math.sin(ph * 3.7));
        // The folded wings (prog 0.12…0.5) overlap the start of the open wings (0.38…0.98), so one
        // cross-fades into the other.
        float bf0 = window(prog, 0.12, 0.5, 0.08, 0.12);
        if (bf0 > 0) fx.elytra("elytra_angel", mount, yaw, 2.3f, 0.05f, -8 * flutter, 0x8A8F9C, bf0 * 0.8f * flutter, 0x9AA6C0, bf0 * 0.2f);
        // раскрытые крылья ангела
        float bf = window(prog, 0.38, 0.98, 0.18, 0.06);
        // Wing scale jumps from 1 to 1.22 over prog 0.68…0.74, the same span in which `pose`
        // spreads the arms.
        float throne = 1 + 0.22f * ease((prog - 0.68) / 0.06);
        if (bf > 0) {
            float fly = ease((prog - 0.38) / 0.25);
            fx.elytra("elytra_angel", mount, yaw, 2.4f * throne, 0.1f + 0.85f * fly,
                    (float) Math.sin(ph * 4) * 6 * fly, 0xFFFFFF, bf, c.c2, bf * 0.5f);
        }
        // лучи, расходящиеся от спины
        if (prog > 0.35 && prog < 0.62) {
            for (int i = 0; i < 6; i++) {
                double s = i % 2 == 0 ? 1 : -1;
                // (cos yaw, 0, sin yaw) is perpendicular to the wing direction, so the rays fan
                // out to the left and right.
                Vec3 end = wedge.add(new Vec3(Math.cos(yr), 0, Math.sin(yr)).scale(s * (1.0 + i * 0.35))).add(0, 0.4 - i * 0.1, 0);
                fx.beam(who.add(0, 1.2, 0), end, 0.05f, c.c2, 0.6f * window(prog, 0.35, 0.62, 0.04, 0.04));
            }
        }
        // A halo 2.35 blocks above the feet, plus a wide ring 1.6 higher that grows over prog
        // 0.55…0.65.
        float hk = window(prog, 0.55, 1.1, 0.06, 0.1);
        if (hk > 0) {
            Vec3 halo = who.add(0, 2.35, 0);
            fx.ring(halo, 0.42f, 0.05f, 0xFFE9A0, hk);
            fx.ring(halo, 0.42f, 0.16f, c.c2, hk * 0.35f);
            fx.ring(halo.add(0, 1.6, 0), 1.6f * ease((prog - 0.55) / 0.1), 0.09f, c.c2, hk * 0.6f);
        }

        // Feathers fall from height 5 to 0 and wrap around; their count grows by 8 per detail
        // level.
        int dn = 6 + fx.detail * 8;
        float da = window(prog, 0.4, 1.0, 0.1, 0.1);
        for (int i = 0; i < dn; i++) {
            double a = i * 2.399, rad = 0.6 + (i * 29 % 30) / 9.0, y = 5 - (ph * 0.45 + i * 0.21) % 1.0 * 5;
            fx.sprite("feather", base.add(Math.cos(a) * rad + Math.sin(ph + i) * 0.3, y, Math.sin(a) * rad),
                    0.22f, 0.22f, (float) (Math.sin(ph * 2 + i) * 40), 0xFFFFFF, da, false);
        }
        // Ground shockwave: the radius grows from 1 to 16 over prog 0.7…0.98 while its alpha
        // fades. The happy-villager ring in `satTick` uses the same radius formula.
        float sl = cl((prog - 0.7) / 0.28);
        if (sl > 0 && sl < 1) {
            float r = 1.0f + sl * 15;
            fx.ring(base.add(0, 0.1, 0), r, 0.5f, 0xFFF2C0, (1 - sl) * 0.8f);
            fx.ring(base.add(0, 0.12, 0), r * 0.92f, 0.2f, 0x9AD8FF, (1 - sl) * 0.6f);
            fx.disc("glow", base.add(0, 0.08, 0), r, 0, 0xFFF2C0, (1 - sl) * 0.25f, false);
        }
    }

    // ===== mira =====
    static void mira(Fx3 fx, double t, double prog, Vec3 base, Vec3 who, LegacyDefs.Char c, float fade, float ph) {
        // Water disc from t 40 and the circle from t 45, both growing over 30 ticks and spinning
        // opposite ways.
        fx.disc("water_surface", base.add(0, 0.04, 0), 3.4f * ease((t - 40) / 30.0), ph * 5, 0xFFFFFF, 0.9f * fade, false);
        fx.disc("circle_mira", base.add(0, 0.06, 0), 2.4f * ease((t - 45) / 30.0), -ph * 10, 0xFFFFFF, 0.8f * fade, false);

        // Each lily and reed is delayed by another 0.02 of prog, so they pop up one after another.
        float lf = window(prog, 0.05, 1.05, 0.12, 0.1);
        for (int i = 0; i < 9; i++) {
            double a = i * 0.7 + 0.2, rad = 1.6 + (i % 3) * 0.7;
            Vec3 lp = base.add(Math.cos(a) * rad, 0.07, Math.sin(a) * rad);
            fx.disc("lily", lp, 0.45f * ease((prog - 0.05 - i * 0.02) / 0.1), i * 47, 0xFFFFFF, lf, true);
            if (i % 2 == 0) fx.standing("reed", lp.add(0.3, 0, 0.2), 0.3f, 1.3f * ease((prog - 0.1 - i * 0.02) / 0.12), 0xFFFFFF, lf, true);
        }

        // Three water spirals 120° apart, 24 segments each. They rise to height + 2.2 over prog
        // 0.15…0.35 and narrow from radius 1.3 to 1.0.
        float wf = window(prog, 0.15, 0.9, 0.1, 0.1);
        if (wf > 0) for (int i = 0; i < 3; i++) {
            // `d` starts as null, so the first point of each spiral only sets the start of the
            // next segment.
            Vec3 d = null;
            for (int s = 0; s <= 24; s++) {
                double u = s / 24.0, a = u * Math.PI * 4 + ph * 2.2 + i * Math.PI * 2 / 3;
                double r = 1.3 - u * 0.3;
                Vec3 p = base.add(Math.cos(a) * r, u * (height + 2.2) * ease((prog - 0.15) / 0.2), Math.sin(a) * r);
                if (d != null) fx.beam(d, p, 0.12f, i == 1 ? 0x5BC0EB : c.c2, wf * 0.75f);
                d = p;
            }
        }

        // The frog figure stands 3.2 blocks along the yaw vector; after prog 0.55 it swaps to the
        // open sprite, and a short flare marks the switch.
        float sq = window(prog, 0.3, 0.9, 0.15, 0.06);
        double yr = Math.toRadians(whoYaw());
        Vec3 fwd = new Vec3(Math.sin(yr), 0, -Math.cos(yr));
        if (sq > 0) {
            boolean open = prog > 0.55;
            fx.standing(open ? "frog_spirit_open" : "frog_spirit", base.add(fwd.scale(3.2)).add(0, 0.2, 0),
                    3.2f, 5.6f, 0xFFFFFF, sq * 0.8f, false);
            if (open) fx.flare(base.add(fwd.scale(3.0)).add(0, 3.6, 0), 1.6f, 0x9CFFD0, sq * window(prog, 0.55, 0.65, 0.01, 0.1));
        }

        // A ring around the body widens over prog 0.58…0.68.
        float lg = window(prog, 0.58, 0.95, 0.04, 0.1);
        if (lg > 0) fx.ring(who.add(0, 1.0, 0), 1.6f + 0.6f * ease((prog - 0.58) / 0.1), 0.12f, c.c1, lg);
        // дождь
        float wet = window(prog, 0.62, 1.05, 0.05, 0.1);
        if (wet > 0) {
            Random r = new Random(System.currentTimeMillis() / 120);
            for (int i = 0; i < 10 + fx.detail * 16; i++) {
                double a = r.nextDouble() * Math.PI * 2, rad = r.nextDouble() * 9, y = 9 - (ph * 7 + i * 0.37) % 9 + 0.8;
                Vec3 p = base.add(Math.cos(a) * rad, y, Math.sin(a) * rad);
                fx.beam(p, p.add(0, -0.8, 0), 0.035f,
                        i % 2 == 0 ? c.c2 : 0x9CFFD0, wet * 0.7f);
            }
        }
        // The closing flare at the frog spot, prog 0.88…0.98, coincides with cue `m5`.
        float bf = window(prog, 0.88, 0.98, 0.01, 0.08);
        if (bf > 0) fx.flare(base.add(fwd.scale(3.2)).add(0, 2.8, 0), 4.0f, c.c1, bf * 0.8f);
    }

    // ===== ivan =====
    static void ivan(Fx3 fx, double t, double prog, Vec3 base, Vec3 who, LegacyDefs.Char c, float fade, float ph) {
        // `cir` goes from 0 to 1 over prog 0.8…0.95 and moves the circle, fog and glyph tints
        // toward the final colours.
        float cir = ease((prog - 0.8) / 0.15);
        fx.disc("circle_ivan", base.add(0, 0.05, 0), 3.0f * ease((t - 40) / 30.0), ph * 11, Fx3.mix(0xFFFFFF, 0xFFE08A, cir), fade, false);

        String[] flasks = {"flask_red", "flask_green", "flask_gold", "flask_blue", "flask_purple", "flask_orange"};
        // Flasks are shown until prog 0.76 with an almost instant cut-off, because the beam branch
        // takes over right there.
        float vis = window(prog, 0, 0.76, 0.08, 0.01);
        float bub = 0.3f + 0.7f * cl((prog - 0.2) / 0.5);
        // Six flasks orbit the body 60° apart at radius 1.7, bobbing with sin(ph·2 + i).
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3 + ph * 1.2;
            Vec3 p = who.add(Math.cos(a) * 1.7, 1.2 + Math.sin(ph * 2 + i) * 0.3, Math.sin(a) * 1.7);
            if (prog < 0.76) {
                fx.sprite(flasks[i], p, 0.3f, 0.3f, (float) Math.sin(ph + i) * 15, 0xFFFFFF, vis, true);
                fx.flare(p, 0.35f + bub * 0.3f, flaskColor(i), vis * bub * 0.8f);
            } else if (prog < 0.86) {
                // Prog 0.76…0.86: each flask's beam start slides into the chest while the beam
                // fades by 1 - k.
                float k = cl((prog - 0.76) / 0.1);
                fx.beam(p.add(who.add(0, 1.2, 0).subtract(p).scale(k)), who.add(0, 1.2, 0), 0.05f, flaskColor(i), 1 - k);
            }
        }

        // Fog sprites brighten when `cir` rises: their alpha drops from 0.5 to 0.3 and the last
        // flag flips once `cir` passes 0.5.
        float tf = window(prog, 0.1, 1, 0.15, 0.1);
        int tn = 8 + fx.detail * 6;
        for (int i = 0; i < tn; i++) {
            double a = i * 2.399 + ph * 0.15, rad = 1.2 + (i * 31 % 30) / 10.0;
            Vec3 p = base.add(Math.cos(a) * rad, 0.6 + (i % 4) * 0.5, Math.sin(a) * rad);
            fx.sprite("fog", p, 1.3f, 1.3f, ph * 8 + i * 50, Fx3.mix(0x3E7A35, 0xFFD27A, cir), tf * (0.5f - cir * 0.2f), cir < 0.5f);
        }

        // Six glyphs climb 2 blocks and wrap; the sin(yπ) alpha makes each invisible at both ends
        // of its climb.
        float rf = window(prog, 0.3, 0.85, 0.1, 0.1);
        for (int i = 0; i < 6; i++) {
            double a = i * 1.05 + 0.4, rad = 2.4, y = (ph * 0.35 + i * 0.17) % 1.0;
            Vec3 rp = base.add(Math.cos(a) * rad, 1.0 + y * 2.0, Math.sin(a) * rad);
            fx.sprite("glyph_" + i % 8, rp, 0.45f, 0.45f, 0, Fx3.mix(0x9CFF6A, 0xFFE08A, cir), rf * (float) Math.sin(y * Math.PI), false);
        }
        // The final golden flare grows by up to 1.5 as `cir` rises.
        if (prog > 0.82) fx.flare(who.add(0, 1.2, 0), 2.5f + cir * 1.5f, 0xFFD27A, cir * window(prog, 0.82, 1.05, 0.05, 0.1));
    }

    /**
     * The index is taken modulo 6 and follows the order of the `flasks` array in `ivan`.
     */
    static int flaskColor(int i) {
        return new int[]{0xE74C3C, 0x2ECC71, 0xF1C40F, 0x3498DB, 0x9B59B6, 0xE67E22}[i % 6];
    }

    // ===== uriel =====
    static void uriel(Fx3 fx, double t, double prog, Vec3 base, Vec3 who, LegacyDefs.Char c, float fade, float ph) {
        // Two circles: an outer one from t 40 and a smaller counter-spinning one from t 50.
        fx.disc("circle_uriel", base.add(0, 0.05, 0), 3.3f * ease((t - 40) / 30.0), ph * 8, 0xFFFFFF, fade, false);
        fx.disc("circle_uriel", base.add(0, 0.07, 0), 1.8f * ease((t - 50) / 30.0), -ph * 16, c.c2, 0.6f * fade, false);

        // Glyphs orbit the body in three speed groups (by i % 3) and four radii (by i % 4); their
        // count grows by 8 per detail level.
        float gf = window(prog, 0.05, 0.86, 0.1, 0.05);
        int gn = 10 + fx.detail * 8;
        for (int i = 0; i < gn; i++) {
            double a = i * Math.PI * 2 / gn + ph * (0.4 + (i % 3) * 0.15), rad = 1.4 + (i % 4) * 0.45;
            Vec3 p = who.add(Math.cos(a) * rad, 0.4 + (i % 5) * 0.5 + Math.sin(ph * 2 + i) * 0.15, Math.sin(a) * rad);
            fx.sprite("glyph_" + i % 8, p, 0.22f, 0.22f, 0, i % 3 == 0 ? c.c2 : c.c1, gf, false);
        }

        // `demons`, `dc` and `din` are parallel arrays: sprite, tint, and the prog value at which
        // each demon appears.
        String[] demons = {"demon_katenah", "demon_gulfagor", "demon_vitelas"};
        int[] dc = {0x7FD8C8, 0xA070E0, 0xFF9A4A};
        double[] din = {0.32, 0.42, 0.52};
        // `ring` starts the demons circling over prog 0.6…0.8; `far` dissolves them over 0.84…0.9.
        float ring = cl((prog - 0.6) / 0.2);
        float far = cl((prog - 0.84) / 0.06);
        for (int i = 0; i < 3; i++) {
            // `ar` adds `ring·ph·1.4`, so the demons only begin to orbit as `ring` rises. The 120°
            // layout is offset by π/6.
            double a = i * Math.PI * 2 / 3 + Math.PI / 6, ar = a + ring * ph * 1.4;
            Vec3 pp = base.add(Math.cos(a) * 3.4, 1.4, Math.sin(a) * 3.4);
            // The portals open 0.03 prog apart and all close by 0.66.
            float pin = window(prog, 0.22 + i * 0.03, 0.66, 0.06, 0.06);
            if (pin > 0) fx.plane("portal_small", pp, 1.2f * pin, 1.2f * pin,
                    (float) Math.toDegrees(Math.atan2(-(who.x - pp.x), who.z - pp.z)), ph * 90, dc[i], pin, false);
            // Each demon appears at its own `din` value and is cut by (1 - far) once the dissolve
            // begins.
            float show = window(prog, din[i], 0.92, 0.06, 0.06) * (1 - far);
            if (show > 0) {
                double r2 = 3.4 - ring * 0.6;
                // Demons settle 0.4 blocks downward over their first 0.08 of prog while the orbit
                // radius shrinks to 2.8.
                Vec3 dp = base.add(Math.cos(ar) * r2, 0.1 + 0.4 * (1 - ease((prog - din[i]) / 0.08)), Math.sin(ar) * r2);
                fx.standing(demons[i], dp, 1.5f, 4.6f, dc[i], show * 0.85f, false);
                // Only the first demon is tied to the body by three stacked beams.
                if (i == 0) for (int k = 0; k < 3; k++)
                    fx.beam(dp.add(0, 1.2 + k * 0.9, 0), who.add(0, 0.6 + k * 0.5, 0), 0.04f, dc[0], show * 0.4f);
                if (ring > 0.1) fx.beam(dp.add(0, 2.4, 0), who.add(0, 1.2, 0), 0.08f, dc[i], show * ring * 0.8f);
            }
            // While dissolving, each demon becomes a flare that travels to the chest and fades.
            if (far > 0 && far < 1) {
                double r2 = 3.4 - ring * 0.6;
                Vec3 dp = base.add(Math.cos(ar) * r2, 2.4, Math.sin(ar) * r2);
                fx.flare(dp.add(who.add(0, 1.2, 0).subtract(dp).scale(far)), 0.8f, dc[i], 1 - far);
            }
        }

        // A crown circle 4.2 blocks above the feet over prog 0.76…0.95, fed by a beam from the
        // hand point at height 3.0.
        float cr = window(prog, 0.76, 0.95, 0.03, 0.08);
        if (cr > 0) {
            fx.disc("circle_uriel", who.add(0, 4.2, 0), 4.0f * ease((prog - 0.76) / 0.06), ph * 30, 0xFFF0C0, cr, false);
            fx.beam(handPos(who, whoYaw(), 3.0), who.add(0, 4.2, 0), 0.12f, c.c1, cr);
            fx.flare(who.add(0, 4.2, 0), 2.6f, c.c1, cr * 0.5f);
        }
        // The crest shows for prog 0.9…1.0, 1.4 blocks along the yaw vector at height 2.
        float crf = window(prog, 0.9, 1.0, 0.02, 0.05);
        if (crf > 0) {
            float yaw = whoYaw();
            double yr = Math.toRadians(yaw);
            fx.plane("kingdom_crest", who.add(new Vec3(Math.sin(yr), 0, -Math.cos(yr)).scale(1.4)).add(0, 2, 0),
                    1.8f, 1.8f, -yaw, 0, 0xFFFFFF, crf, false);
        }
    }

    // ===== niks =====
    static void niks(Fx3 fx, double t, double prog, Vec3 base, Vec3 who, LegacyDefs.Char c, float fade, float ph) {
        // Both circles grow over t 40…100 and spin in opposite directions.
        float f = ease((t - 40) / 60.0);
        fx.disc("seal_sculk", base.add(0, 0.03, 0), 4.6f * f, -ph * 6, 0xFFFFFF, 0.95f * fade, true);
        fx.disc("circle_niks", base.add(0, 0.05, 0), 3.4f * f, ph * 10, 0xFFFFFF, fade, false);

        // Heartbeat phase: the rate climbs from 50 to 160 beats per minute as prog goes 0…0.68
        // (105 at prog 0.34). Seconds × rate / 60 counts beats, and the remainder mod 1 is the
        // position within the current beat.
        double pulse = (ph * (50 + 110 * Math.max(0, Math.min(1, prog / 0.68))) / 60) % 1;
        float ff = window(prog, -0.1, 0.7, 0.05, 0.02);
        if (ff > 0) {
            // Each beat sends a ring from radius 0.8 to 6.3 that fades as it grows; the chest
            // flare peaks at the start of the beat.
            fx.ring(base.add(0, 0.08, 0), (float) (0.8 + pulse * 5.5), 0.18f, c.c1, ff * (float) (1 - pulse));
            fx.flare(who.add(0, 1.2, 0), 0.6f + 0.6f * (float) Math.pow(1 - pulse, 4), c.c1, ff * 0.8f);
        }

        // корни спиралью поднимаются к игроку
        float ri = window(prog, 0.05, 0.9, 0.12, 0.08);
        // Five roots start at radius 3.2 and spiral inward to 0.6, rising to height + 1.4. `u` is
        // scaled by an ease over prog 0.05…0.3, so the whole root grows in.
        if (ri > 0) for (int i = 0; i < 5; i++) {
            double a = i * Math.PI * 2 / 5 + 0.3;
            Vec3 at = base.add(Math.cos(a) * 3.2, 0.05, Math.sin(a) * 3.2);
            Vec3 end = at;
            for (int s = 1; s <= 12; s++) {
                double u = s / 12.0 * ease((prog - 0.05) / 0.25), ang = a + u * 1.6 + Math.sin(ph * 2 + i) * 0.1;
                double r2 = 3.2 - u * 2.6;
                Vec3 np = base.add(Math.cos(ang) * r2, u * (height + 1.4), Math.sin(ang) * r2);
                fx.beam(end, np, 0.09f, i % 2 == 0 ? c.c1 : 0x0E6F75, ri * 0.8f);
                end = np;
            }
        }

        // дух вардена перед игроком
        float sp = window(prog, 0.28, 0.92, 0.15, 0.08);
        // The spirit stands 3 blocks along the yaw vector and rises 0.5 blocks over prog
        // 0.28…0.43; its head flare pulses with the heartbeat.
        if (sp > 0) {
            double yr = Math.toRadians(whoYaw());
            Vec3 gp = base.add(new Vec3(Math.sin(yr), 0, -Math.cos(yr)).scale(3.0));
            float rise = ease((prog - 0.28) / 0.15);
            fx.standing("warden_spirit", gp.add(0, 0.1 + 0.5 * (1 - rise), 0), 2, 5.2f, 0xFFFFFF, sp * 0.85f, false);
            fx.flare(gp.add(0, 3.0, 0), 0.9f + 0.6f * (float) Math.pow(1 - pulse, 3), c.c1, sp * 0.8f);
        }

        // ударная волна
        float bm = cl((prog - 0.7) / 0.12);
        // A shockwave over prog 0.7…0.82: three rings in the air and one wide ring on the ground.
        // The impact cue `n3` fires at prog 0.7.
        if (bm > 0 && bm < 1) {
            Vec3 mp = who.add(0, 1.3, 0);
            for (int i = 0; i < 3; i++)
                fx.ring(mp, 1.0f + bm * (6 + i * 4), 0.25f * (1 - bm), i == 1 ? 0xFFFFFF : c.c1, 1 - bm);
            fx.ring(base.add(0, 0.1, 0), 2.0f + bm * 14, 0.4f * (1 - bm), c.c1, (1 - bm) * 0.8f);
            fx.flare(mp, 3.5f * (1 - bm), 0xC8FFF8, 1 - bm);
        }
    }

    /**
     * Horizontal offset for a hand: 0.25 along (-sin, cos) and 0.36 along (-cos, -sin). At yaw 0
     * the point is (-0.36, y, 0.25) from the entity.
     */
    static Vec3 handPos(Vec3 who, float yaw, double y) {
        double yr = Math.toRadians(yaw);
        Vec3 right = new Vec3(-Math.sin(yr), 0, Math.cos(yr));
        Vec3 fwd = new Vec3(-Math.cos(yr), 0, -Math.sin(yr));
        return who.add(0, y, 0).add(right.scale(0.25)).add(fwd.scale(0.36));
    }

    // ===== финал =====
    static void renderFinale(Fx3 fx, double t, Vec3 cc) {
        Minecraft mc = Minecraft.getInstance();
        float ph = (System.currentTimeMillis() % 3_600_000L) / 1000f;
        // `DONE` and `DONE_CHAR` share indices, so entry i supplies both the character and its
        // entity id.
        for (int i = 0; i < DONE_CHAR.size(); i++) {
            LegacyDefs.Char dc = LegacyDefs.cer(DONE_CHAR.get(i));
            if (dc == null) continue;
            // If that entity is not loaded, the beam starts on a 6-block circle at angle i radians
            // around the center.
            Entity e = mc.level == null ? null : mc.level.getEntity(DONE.get(i)[1]);
            Vec3 from = e != null ? e.getPosition(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false))
                    .add(0, 1.2, 0) : center.add(Math.cos(i) * 6, 1.2, Math.sin(i) * 6);
            // Each beam starts 6 ticks after the previous one and takes 40 ticks to reach the
            // crystal.
            float k = ease((t - i * 6) / 40);
            float bf = window(t, 0, 230, 10, 30);
            fx.beam(from, from.add(cc.subtract(from).scale(k)), 0.07f, beamColor(dc), bf);
        }

        // сигил и круг над центром
        float kc = window(t, 60, 270, 30, 40);
        if (kc > 0) {
            fx.disc("sigil", center.add(0, 9.5, 0), 6.5f * ease((t - 60) / 40), ph * 6, 0x7FF8E6, kc, false);
            fx.disc("circle_heart", center.add(0, 9.4, 0), 8 * ease((t - 70) / 40), -ph * 4, 0xFFFFFF, kc * 0.6f, false);
            for (int i = 0; i < 6; i++) {
                double a = i * Math.PI / 3 + ph * 0.3;
                fx.beam(cc, center.add(Math.cos(a) * 6, 9.5, Math.sin(a) * 6), 0.06f, charColor(i), kc * 0.7f);
            }
        }
        float lp = window(t, 140, 250, 20, 30);
        if (lp > 0) {
            // The column colour steps through the six `charColor` entries three times per second.
            int col = charColor((int) (ph * 3) % 6);
            fx.column(center, 1.6f * lp, 120, col, lp * 0.8f);
            fx.column(center, 0.6f * lp, 120, 0xFFFFFF, lp * 0.7f);
            for (int i = 0; i < 6; i++) {
                double a = i * Math.PI / 3 + ph * 1.5;
                Vec3 rp = center.add(Math.cos(a) * 1.3, 0, Math.sin(a) * 1.3);
                fx.beam(rp, rp.add(0, 120, 0), 0.12f, charColor(i), lp * 0.7f);
            }
        }
        // The burst rises within 2 ticks of t 196, the same moment as cue `f2` and the drop of the
        // letterbox bar.
        float fb = window(t, 196, 230, 2, 30);
        if (fb > 0) fx.flare(cc, 9.0f * fb, 0xFFFFFF, fb);
    }

    /**
     * The double modulo keeps negative indices in range: -1 becomes 5.
     */
    static int charColor(int i) {
        return new int[]{0x8A3BFF, 0xE2B860, 0xFFD95A, 0x2EE68A, 0xC0392B, 0xF0A830}[((i % 6) + 6) % 6];
    }

    // ===== тики: звуки и частицы =====
    static void tick(Minecraft mc) {
        // The shake countdown runs before the guard, so a running shake finishes even after the
        // player leaves the area.
        if (shakeTicks > 0) { shakeTicks--; shake(mc, 0.1f * shakeTicks); }
        if (!active() || !here(mc)) return;
        double t = pt();
        Vec3 cpt = crystal(t);
        switch (phase) {
            case "awaken" -> {
                // Awaken cues at 0, 20 and 55 match the rune ring. `aw3` at 20 + awakenLen·0.65 is
                // when `crystalY` finishes its rise, and `aw4` comes at 0.8 of awakenLen.
                cue("aw0", t, 0, CeremonyClient::groundSound);
                cue("aw1", t, 20, () -> { awakenSound(); impactSound(cpt, t, mc); });
                cue("aw2", t, 55, CeremonyClient::runeRingSound);
                cue("aw3", t, 20 + awakenLen * 0.65, () -> crystalSound(cpt));
                cue("aw4", t, awakenLen * 0.8, CeremonyClient::humSound);
            }
            // `Fx3.quality()` is passed as `q`, which multiplies the particle counts; at 0,
            // several particle kinds are skipped.
            case "sat" -> satTick(mc, t, Fx3.quality(), R, cpt);
            case "finale" -> {
                cue("f0", t, 0, () -> finaleSound(cpt));
                cue("f1", t, 140, CeremonyClient::columnSound);
                cue("f2", t, 196, () -> impactSound(cpt, t, mc));
            }
            case "end" -> cue("e0", t, 0, () -> dissolveSound(cpt));
            default -> {}
        }
        // Must come after the cues: `cue` compares the previous tick's time with `at` to detect
        // that a mark was crossed.
        lastPt = t;
    }

    private static int shakeTicks;
    /** Запросить тряску (учитывается настройка fxShake). */
    static void shakeFor(Minecraft mc, int n) {
        // Taking the maximum means a shorter request never cuts a longer shake short; with the
        // fxShake setting off, nothing is queued.
        if (MenuClient.settings.fxShake) shakeTicks = Math.max(shakeTicks, n);
    }
    /** Тряска камеры через поворот игрока. */
    static void shake(Minecraft mc, float amount) {
        // Moves the player's actual yaw and pitch, not just the camera. With 12 queued ticks the
        // first offset is at most 1.1°, dropping by 0.1° per tick; pitch stays clamped to ±90.
        if (mc.player == null || amount <= 0.001f) return;
        mc.player.setYRot(mc.player.getYRot() + (float) Math.sin(System.nanoTime() / 4.0e7) * amount);
        mc.player.setXRot(Math.max(-90, Math.min(90, mc.player.getXRot()
                + (float) Math.cos(System.nanoTime() / 3.3e7) * amount)));
    }

    private static long flashAt;
    private static int flashColor = 0xFFFFFF;
    /** Вспышка на весь экран. */
    static void flash(int color) { flashAt = System.currentTimeMillis(); flashColor = color; }

    /** Срабатывает один раз, когда время сцены проходит отметку at. */
    private static void cue(String id, double pt, double at, Runnable r) {
        if (FIRED.contains(id)) return;
        // Fires when pt reaches `at` and either this is the first tick of the scene and it is less
        // than 20 ticks late, the previous tick was before `at`, or it is less than 1 tick late.
        // At = 82 with lastPt 81.5 and pt 82.5 fires; on a fresh scene, pt 95 fires but pt 110
        // does not.
        if (pt >= at && (lastPt < 0 ? pt - at < 20 : (lastPt < at || pt - at < 1))) {
            FIRED.add(id);
            // The cue is marked before it runs, and errors are swallowed, so a failing cue neither
            // repeats nor stops the rest of the tick.
            try { r.run(); } catch (Throwable ignored) {}
        } else if (pt >= at + 20) FIRED.add(id); // окно прошло — не выстреливаем с опозданием
    }

    static void play(Vec3 pos, String id, float vol, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        try {
            // Custom sounds are looked up in the calrarel_sync namespace. Any failure is swallowed
            // so a bad id only stays silent.
            var ev = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("calrarel_sync", id));
            // Volume is scaled by the fxVolume setting through `fxVol`; sounds play at a fixed
            // position under the players category.
            mc.level.playLocalSound(pos.x, pos.y, pos.z, ev, SoundSource.PLAYERS, vol * fxVol(), pitch, false);
        } catch (Throwable ignored) {}
    }

    static void play(Vec3 pos, Holder<SoundEvent> h, float vol, float pitch) {
        // Unwraps registry holder entries such as `BELL_BLOCK` so they share the path below.
        play(pos, h.value(), vol, pitch);
    }

    static void play(Vec3 pos, SoundEvent ev, float vol, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        try {
            mc.level.playLocalSound(pos.x, pos.y, pos.z, ev, SoundSource.PLAYERS, vol * fxVol(), pitch, false);
        } catch (Throwable ignored) {}
    }

    /** Громкость эффектов из настроек (0..1.5). */
    static float fxVol() { return Math.max(0f, Math.min(1.5f, MenuClient.settings.fxVolume / 100f)); }

    /**
     * There is no level check here; `satTick` is only reached after `here` has confirmed a level.
     */
    static void part(Minecraft mc, ParticleOptions p, Vec3 v, double dx, double dy, double dz) {
        mc.level.addParticle(p, v.x, v.y, v.z, dx, dy, dz);
    }

    /**
     * Per-tick sounds and particles for the chosen character. `prog` uses the same 80…300 mapping
     * as `renderSat`, so each cue time equals 80 + 220 × its prog mark.
     */
    private static void satTick(Minecraft mc, double pt, int q, Random r, Vec3 cpt) {
        LegacyDefs.Char c = ch();
        if (c == null) return;
        // `w` follows the entity, while `bpt` stays on the ground anchor when one exists.
        Vec3 w = whoPos(), bpt = base != null ? base : w;
        double prog = (pt - 80) / 220;

        // вход луча и подъём — общие для всех
        cue("beam", pt, 1, () -> {
            // Sound for the beam leaving the crystal, near t = 1.
            play(cpt, "fx.beam", 3f, 1f);
            play(cpt, SoundEvents.BEACON_POWER_SELECT, 2f, 1.4f);
        });
        cue("rise", pt, 40, () -> {
            // At t 40, the moment the beam reaches the chest in `renderSat`.
            play(w, SoundEvents.BEACON_AMBIENT, 2f, 1.6f);
        });

        // миг вручения
        cue("grant", pt, 300, () -> {
            // The grant at t 300 (prog 1) is also when the message title starts in the overlay.
            play(w, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.4f, 1.0f);
            play(w, "fx.crown", 3f, 1f);
        });
        cue("land", pt, 335, () -> {
            // At t 335, just before the beam starts returning at 340.
            play(w, "fx.step", 2f, 1f);
        });

        // Two dust particles per quality level on each tick while prog is between 0 and 1.
        if (prog > 0 && prog < 1 && q > 0) for (int i = 0; i < q * 2; i++) {
            part(mc,new DustParticleOptions(r.nextBoolean() ? c.c1 : c.c2, 1.1f),
                    w.add((r.nextDouble() - 0.5) * 1.6, r.nextDouble() * 2.2, (r.nextDouble() - 0.5) * 1.6), 0, 0.02, 0);
        }

        // Cue ids only need to be unique within one scene, because `FIRED` is cleared when the
        // character or participant changes.
        switch (c.id) {
            case "vir" -> {
                // Prog 0.01, as the vir seal finishes forming.
                cue("v0", pt, 82, () -> {
                    play(w, "legacy.crackle", 2.5f, 1f);
                    play(w, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.6f, 0.4f);
                });
                // Prog 0.27, as the raven wings start to open (window from 0.25).
                cue("v1", pt, 139.4, () -> {
                    play(w, "legacy.caw", 3f, 0.9f);
                    play(w, SoundEvents.PHANTOM_FLAP, 2f, 0.5f);
                });
                cue("v2", pt, 179, () -> {
                    play(w, "legacy.caw", 2.5f, 0.75f);
                });
                cue("v3", pt, 216.4, () -> {
                    // Prog 0.62: within 48 blocks, every playing sound is stopped, leaving silence
                    // just before the strike.
                    if (mc.player.position().distanceTo(w) < 48) mc.getSoundManager().stop();
                });
                // 230.7 = 80 + 220 × 0.685, between the start of the lightning window (0.68) and
                // its full strength (0.69).
                cue("v4", pt, 230.70000000000002, () -> {
                    play(w, SoundEvents.LIGHTNING_BOLT_THUNDER, 4f, 0.8f);
                    play(w, SoundEvents.LIGHTNING_BOLT_IMPACT, 3f, 0.9f);
                    play(w, "fx.impact", 4f, 0.8f);
                    flash(0xD8C8FF); shakeFor(mc, 12);
                });
                // Prog 0.72, as the seal begins to dissolve.
                cue("v5", pt, 238.4, () -> {
                    play(bpt, SoundEvents.GLASS_BREAK, 2f, 0.5f);
                    play(bpt, "fx.dissolve", 2f, 0.8f);
                });
                if (prog > 0 && prog < 0.9) for (int i = 0; i < 1 + q * 2; i++)
                    part(mc,ParticleTypes.SMOKE, bpt.add((r.nextDouble() - 0.5) * 6, 0.1, (r.nextDouble() - 0.5) * 6), 0, 0.12, 0);
                if (prog > 0.12 && prog < 0.85 && r.nextInt(3) == 0)
                    part(mc,ParticleTypes.ELECTRIC_SPARK, w.add((r.nextDouble() - 0.5) * 2, r.nextDouble() * 2.4, (r.nextDouble() - 0.5) * 2), 0, 0, 0);
                // A burst of large dust during prog 0.72…0.8, the span of the seal's `out` ramp.
                if (prog > 0.72 && prog < 0.8)
                    for (int i = 0; i < 6 + q * 8; i++)
                        part(mc,new DustParticleOptions(c.c1, 2.2f), bpt.add((r.nextDouble() - 0.5) * 8, 0.2, (r.nextDouble() - 0.5) * 8),
                                (r.nextDouble() - 0.5) * 0.4, 0.3 + r.nextDouble() * 0.3, (r.nextDouble() - 0.5) * 0.4);
            }
            case "bard" -> {
                // Prog 0, when the bard scene begins.
                cue("b0", pt, 80, () -> {
                    play(w, "legacy.wind", 3f, 1f);
                    play(w, SoundEvents.SAND_BREAK, 1.5f, 0.6f);
                });
                // Prog 0.12, when the roots start growing.
                cue("b1", pt, 106.4, () -> {
                    play(bpt, SoundEvents.ROOTED_DIRT_BREAK, 2f, 0.6f);
                    play(bpt, SoundEvents.AZALEA_LEAVES_BREAK, 2f, 0.8f);
                });
                for (int i = 0; i < 5; i++) {
                    final int fi = i;
                    // Five chimes at prog 0.2, 0.32, 0.44, 0.56 and 0.68 (t 124 to 229.6), each
                    // pitched 0.15 higher than the last.
                    cue("bc" + i, pt, 80 + 220 * (0.2 + i * 0.12), () ->
                            play(w, SoundEvents.AMETHYST_BLOCK_CHIME, 2.5f, 0.8f + fi * 0.15f));
                }
                // Prog 0.3, when the portal opens.
                cue("b2", pt, 146, () -> {
                    play(w, SoundEvents.END_PORTAL_SPAWN, 1.2f, 0.7f);
                    play(w, SoundEvents.PORTAL_TRIGGER, 0.5f, 1.5f);
                });
                // Prog 0.4, as the enderman figures fade in.
                cue("b3", pt, 168, () -> {
                    play(bpt, SoundEvents.ENDERMAN_AMBIENT, 1.5f, 0.5f);
                });
                // Prog 0.84, the same instant as the `ms` flash when the portal closes.
                cue("b4", pt, 264.79999999999995, () -> {
                    play(w, SoundEvents.ENDER_EYE_DEATH, 2f, 0.7f);
                    play(w, "fx.warp", 3f, 1f);
                    flash(0xF6E3B0);
                });
                if (prog > -0.2 && prog < 0.85)
                    for (int i = 0; i < 2 + q * 4; i++) {
                        double a = r.nextDouble() * Math.PI * 2, rad = 0.8 + r.nextDouble() * 1.4;
                        // The velocity (-sin a, cos a) × 0.35 is tangent to the spawn circle, so
                        // the dust swirls around the body.
                        part(mc,new DustParticleOptions(r.nextInt(3) == 0 ? c.c2 : c.c1, 1f),
                                w.add(Math.cos(a) * rad, r.nextDouble() * 2.5, Math.sin(a) * rad),
                                -Math.sin(a) * 0.35, 0.03, Math.cos(a) * 0.35);
                    }
                if (prog > 0.3 && prog < 0.86 && q > 0) part(mc,ParticleTypes.PORTAL, w.add((r.nextDouble() - 0.5) * 3, r.nextDouble() * 3, (r.nextDouble() - 0.5) * 3), 0, 0, 0);
                if (prog > 0.88 && prog < 1 && q > 0) part(mc,ParticleTypes.CHERRY_LEAVES, bpt.add((r.nextDouble() - 0.5) * 5, 1.5, (r.nextDouble() - 0.5) * 5), 0, 0, 0);
            }
            case "azrael" -> {
                // Prog 0, when the azrael scene begins.
                cue("a0", pt, 80, () -> {
                    play(w, "legacy.choir", 3.5f, 1f);
                });
                // Prog 0.38, when the open wings begin.
                cue("a1", pt, 163.6, () -> {
                    play(w, SoundEvents.BELL_BLOCK, 2f, 1.3f);
                    play(w, SoundEvents.BEACON_ACTIVATE, 2f, 1.5f);
                });
                // Prog 0.55, when the halo appears.
                cue("a2", pt, 201, () -> {
                    play(w, SoundEvents.BELL_RESONATE, 2.5f, 1.4f);
                    play(w, "fx.crown", 2.5f, 1.2f);
                });
                // Prog 0.7, when the ground shockwave starts.
                cue("a3", pt, 234, () -> {
                    play(w, "legacy.bell", 3f, 1.2f);
                    play(w, SoundEvents.ENDER_DRAGON_FLAP, 1.5f, 1.4f);
                    flash(0xFFF4D0);
                });
                cue("a4", pt, 190, () -> play(w, SoundEvents.BOOK_PAGE_TURN, 2f, 0.6f));
                if (prog > 0.4 && prog < 1 && q > 0)
                    part(mc,ParticleTypes.END_ROD, w.add((r.nextDouble() - 0.5) * 4, 3 + r.nextDouble() * 2, (r.nextDouble() - 0.5) * 4), 0, -0.03, 0);
                if (prog > 0.7 && prog < 0.98)
                    for (int i = 0; i < 1 + q * 3; i++) {
                        // The spawn radius uses the same formula as the shockwave ring radius in
                        // `azrael`, so these particles follow the ring outward.
                        double a = r.nextDouble() * Math.PI * 2, rad = 1 + (prog - 0.7) / 0.28 * 15;
                        part(mc,ParticleTypes.HAPPY_VILLAGER, bpt.add(Math.cos(a) * rad, 0.3, Math.sin(a) * rad), 0, 0.05, 0);
                    }
            }
            case "mira" -> {
                // Prog 0, when the mira scene begins.
                cue("m0", pt, 80, () -> {
                    play(w, SoundEvents.WATER_AMBIENT, 2f, 0.8f);
                    play(w, SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 2f, 0.7f);
                });
                // Prog 0.15, when the water spirals start.
                cue("m1", pt, 113, () -> {
                    play(w, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 2f, 1f);
                });
                // Prog 0.3, when the frog figure starts to appear.
                cue("m2", pt, 146, () -> {
                    play(w, "legacy.spirit", 3.5f, 1f);
                });
                // Prog 0.55, when the figure switches to its open sprite.
                cue("m3", pt, 201, () -> {
                    play(w, SoundEvents.FROG_AMBIENT, 3f, 0.45f);
                    play(w, "fx.sparkle", 2.5f, 0.9f);
                    flash(0xB8FFE0);
                });
                // `m4` marks the start of the rain at prog 0.62; `m5` marks the closing flare at
                // 0.88.
                cue("m4", pt, 216.4, () -> play(w, SoundEvents.WEATHER_RAIN_ABOVE, 2.5f, 1f));
                cue("m5", pt, 273.6, () -> play(w, "fx.dissolve", 2.5f, 1.2f));
                if (prog > 0.05 && prog < 1)
                    for (int i = 0; i < 1 + q * 4; i++)
                        part(mc,ParticleTypes.GLOW, bpt.add((r.nextDouble() - 0.5) * 9, 0.4 + r.nextDouble() * 3.5, (r.nextDouble() - 0.5) * 9),
                                (r.nextDouble() - 0.5) * 0.02, 0.01, (r.nextDouble() - 0.5) * 0.02);
                if (prog > 0.62 && prog < 1)
                    for (int i = 0; i < 1 + q * 3; i++)
                        part(mc,ParticleTypes.FALLING_WATER, bpt.add((r.nextDouble() - 0.5) * 16, 8, (r.nextDouble() - 0.5) * 16), 0, 0, 0);
                // The only use of `c.c3` shown here, mixed with `c1` in the closing burst.
                if (prog > 0.88 && prog < 0.98)
                    for (int i = 0; i < 4 + q * 6; i++)
                        part(mc,new DustParticleOptions(r.nextBoolean() ? c.c1 : c.c3, 1.6f),
                                bpt.add((r.nextDouble() - 0.5) * 6, 1 + r.nextDouble() * 5, (r.nextDouble() - 0.5) * 6), 0, 0.1, 0);
            }
            case "ivan" -> {
                // Prog 0, when the ivan scene begins.
                cue("i0", pt, 80, () -> {
                    play(w, SoundEvents.BREWING_STAND_BREW, 2.5f, 0.7f);
                    play(w, "legacy.hum", 2f, 0.7f);
                });
                // Six taps at prog 0.08, 0.18, …, 0.58 (t 97.6 to 207.6).
                for (int i = 0; i < 6; i++)
                    cue("ic" + i, pt, 80 + 220 * (0.08 + i * 0.1), () ->
                            play(w, SoundEvents.AMETHYST_CLUSTER_STEP, 2f, 1.6f));
                // Prog 0.4, as the bubbling builds in the middle of the scene.
                cue("i1", pt, 168, () -> {
                    play(w, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 2f, 0.6f);
                });
                // Prog 0.76, the moment the flasks collapse into beams.
                cue("i2", pt, 247.2, () -> {
                    play(w, SoundEvents.GLASS_BREAK, 3f, 0.9f);
                    play(w, SoundEvents.SPLASH_POTION_BREAK, 2.5f, 0.8f);
                });
                // Prog 0.9, near the peak of the golden `cir` change.
                cue("i3", pt, 278, () -> {
                    play(w, SoundEvents.BELL_BLOCK, 3f, 0.7f);
                    play(w, "legacy.bell", 3f, 0.8f);
                    flash(0xFFE08A);
                });
                // The dust switches from the green tint to gold at prog 0.8, the point where `cir`
                // starts.
                if (prog > 0.1 && prog < 1)
                    for (int i = 0; i < 1 + q * 3; i++)
                        part(mc,new DustParticleOptions(prog > 0.8 ? 0xFFD27A : 0x4E9A3E, 2.4f),
                                bpt.add((r.nextDouble() - 0.5) * 6, 0.3 + r.nextDouble() * 2, (r.nextDouble() - 0.5) * 6), 0, 0.01, 0);
                // Witch particles burst during prog 0.76…0.8, while the flasks break.
                if (prog > 0.76 && prog < 0.8)
                    for (int i = 0; i < 8 + q * 8; i++)
                        part(mc,ParticleTypes.WITCH, w.add((r.nextDouble() - 0.5) * 3.5, 1 + r.nextDouble(), (r.nextDouble() - 0.5) * 3.5), 0, 0, 0);
            }
            case "niks" -> {
                // Prog 0, when the niks scene begins.
                cue("n0", pt, 80, () -> {
                    play(w, SoundEvents.SCULK_CATALYST_BLOOM, 3f, 0.6f);
                    play(w, "legacy.hum", 2.5f, 0.6f);
                });
                // Ten heartbeats 14.96 ticks apart from t 80 to 214.6, each pitched 0.05 higher.
                for (int i = 0; i < 10; i++) {
                    final int fi = i;
                    cue("nh" + i, pt, 80 + 220 * (i * 0.068), () ->
                            play(w, SoundEvents.WARDEN_HEARTBEAT, 3f, 0.8f + fi * 0.05f));
                }
                // Prog 0.28, as the warden spirit starts to rise.
                cue("n1", pt, 141.60000000000002, () -> {
                    play(w, SoundEvents.WARDEN_EMERGE, 2f, 0.9f);
                    play(w, SoundEvents.SCULK_SHRIEKER_SHRIEK, 1.5f, 0.6f);
                });
                // Prog 0.62, just before the shockwave.
                cue("n2", pt, 216.4, () -> {
                    play(w, SoundEvents.WARDEN_SONIC_CHARGE, 3f, 0.9f);
                });
                // Prog 0.7, the shockwave peak; the `nb` cue adds the sonic-boom particle on the
                // same tick.
                cue("n3", pt, 234, () -> {
                    play(w, SoundEvents.WARDEN_SONIC_BOOM, 4f, 0.8f);
                    play(w, "fx.impact", 4f, 0.9f);
                    flash(0xA8FFF2); shakeFor(mc, 12);
                });
                // Prog 0.9, near the end of the niks scene.
                cue("n4", pt, 278, () -> {
                    play(w, SoundEvents.WARDEN_ROAR, 1.2f, 1.2f);
                    play(w, "legacy.bell", 2.5f, 0.7f);
                });
                if (prog > 0 && prog < 0.95)
                    for (int i = 0; i < 1 + q * 2; i++)
                        part(mc,ParticleTypes.SCULK_SOUL, bpt.add((r.nextDouble() - 0.5) * 6, 0.2, (r.nextDouble() - 0.5) * 6), 0, 0.05, 0);
                if (prog > 0.05 && prog < 0.9 && q > 0)
                    part(mc,ParticleTypes.SCULK_CHARGE_POP, w.add((r.nextDouble() - 0.5) * 2.5, r.nextDouble() * 2.5, (r.nextDouble() - 0.5) * 2.5), 0, 0, 0);
                cue("nb", pt, 234, () -> {
                    part(mc,ParticleTypes.SONIC_BOOM, w.add(0, 1.3, 0), 0, 0, 0);
                });
            }
            case "uriel" -> {
                // Prog 0, when the uriel scene begins.
                cue("u0", pt, 80, () -> {
                    play(w, "legacy.choir", 3f, 0.8f);
                });
                // Prog 0.22, when the first portal opens.
                cue("u1", pt, 128.4, () -> {
                    play(w, SoundEvents.END_PORTAL_FRAME_FILL, 2.5f, 0.6f);
                });
                // Prog 0.32, when the first demon appears (`din` 0.32).
                cue("u2", pt, 150.4, () -> {
                    play(w, SoundEvents.CHAIN_BREAK, 3f, 0.5f);
                    play(w, SoundEvents.CHAIN_PLACE, 3f, 0.6f);
                });
                // Prog 0.42, when the second demon appears.
                cue("u3", pt, 172.39999999999998, () -> {
                    play(w, SoundEvents.RAVAGER_ROAR, 1.2f, 0.45f);
                });
                // Prog 0.52, when the third demon appears.
                cue("u4", pt, 194.4, () -> {
                    play(w, SoundEvents.BLAZE_SHOOT, 2f, 0.5f);
                    play(w, SoundEvents.WITHER_AMBIENT, 0.8f, 0.5f);
                });
                // Prog 0.76, when the crown circle appears.
                cue("u5", pt, 247.2, () -> {
                    play(w, "fx.rune_ring", 3f, 1.1f);
                    play(w, SoundEvents.BEACON_ACTIVATE, 2f, 0.8f);
                });
                // Prog 0.9, when the crest appears.
                cue("u6", pt, 278, () -> {
                    play(w, "legacy.bell", 3f, 0.9f);
                    flash(0xFFE6A0);
                });
                if (prog > 0.52 && prog < 0.92 && q > 0)
                    for (int i = 0; i < q * 2; i++)
                        part(mc,ParticleTypes.SOUL_FIRE_FLAME, w.add((r.nextDouble() - 0.5) * 7, r.nextDouble() * 4, (r.nextDouble() - 0.5) * 7), 0, 0.02, 0);
                if (prog > 0.42 && prog < 0.9 && q > 0)
                    part(mc,ParticleTypes.SMOKE, w.add((r.nextDouble() - 0.5) * 7, r.nextDouble() * 3, (r.nextDouble() - 0.5) * 7), 0, 0.02, 0);
            }
        }
    }

    /** Поза избранного игрока во время sat-фазы. */
    static float[] pose(int id) {
        // Returns null, not a neutral pose, for any entity other than `who`, outside sat, or
        // outside t 40…345; callers must handle null.
        if (!phase.equals("sat") || id != who) return null;
        double pt = pt();
        if (pt < 40 || pt > 345) return null;
        // Blends in over t 40…65 and out over 325…345, so the pose never snaps on or off.
        float bl = window(pt, 40, 345, 25, 20);
        double prog = (pt - 80) / 220;
        // Slow ±0.08 sway that the bard and mira poses mix in.
        float bob = (float) Math.sin((System.currentTimeMillis() % 3_600_000L) / 1000f * 1.6) * 0.08f;
        // Seven values; any character id without a case below keeps this default array.
        float[] p = {0, 0, 0.35f, 0, 0, -0.35f, 0.15f};
        switch (chr) {
            case "vir" -> {
                p = new float[]{-0.2f, 0, 0.55f, -0.2f, 0, -0.55f, 0.1f};
                float lift = window(prog, 0.6, 0.86, 0.05, 0.06);
                // Over prog 0.6…0.86 the first three values slide toward the raised-arm targets;
                // the peak lines up with the lightning strike at 0.68…0.8.
                p[0] = lerp(p[0], -2.9f, lift); p[1] = lerp(p[1], -0.15f, lift);
                p[2] = lerp(p[2], 0.05f, lift);
            }
            case "bard" -> p = new float[]{-0.3f + bob, 0, 1.25f, -0.3f - bob, 0, -1.25f, 0.2f};
            case "azrael" -> {
                float spread = ease((prog - 0.68) / 0.06);
                // The spread timing (prog 0.68…0.74) is shared with the wing scale-up in `azrael`.
                p = new float[]{-0.1f, 0, lerp(0.6f, 1.75f, spread), -0.1f, 0, -lerp(0.6f, 1.75f, spread), 0.12f};
            }
            case "mira" -> p = new float[]{-0.9f + bob, -0.4f, 0.4f, -0.9f - bob, 0.4f, -0.4f, 0.25f + bob};
            case "ivan" -> {
                float tilt = ease((prog - 0.74) / 0.05);
                p = new float[]{lerp(-1.2f, -0.4f, tilt), -0.3f, lerp(0.15f, 1.4f, tilt),
                        lerp(-1.2f, -0.4f, tilt), 0.3f, -lerp(0.15f, 1.4f, tilt), 0.1f};
            }
            case "niks" -> {
                float chant = window(prog, 0.66, 0.8, 0.03, 0.06);
                // The chant blend over prog 0.66…0.8 covers the shockwave at 0.7.
                p = new float[]{lerp(-0.4f, -1.6f, chant), lerp(0, -0.1f, chant), lerp(0.9f, 0.1f, chant),
                        lerp(-0.4f, -1.6f, chant), lerp(0, 0.1f, chant), lerp(-0.9f, -0.1f, chant), 0.1f};
            }
            case "uriel" -> {
                float raise = window(prog, 0.74, 1.0, 0.05, 0.08);
                p = new float[]{lerp(-0.25f, -3.05f, raise), 0, lerp(0.7f, 0.1f, raise),
                        -0.25f, 0, -0.7f, 0.12f};
            }
        }
        // Scaling by `bl` pulls every value toward 0; for example, bl = 0.5 halves each angle.
        for (int i = 0; i < p.length; i++) p[i] *= bl; // плавно входим и выходим
        return p;
    }

    static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    // ===== оверлей: вспышки, заголовки, полосы =====
    static void overlay(GuiGraphicsExtractor gg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        boolean act = active() && here(mc);
        // Sizes are in GUI-scaled pixels.
        int w = gg.guiWidth(), h = gg.guiHeight();
        long now = System.currentTimeMillis();

        // вспышка и заголовки связок показываются и вне радиуса церемонии
        if (now - flashAt < 900) {
            // Linear fade `a`, squared when applied. At 450 ms, a = 0.5, so the alpha is 0.55 ×
            // 0.25 ≈ 0.14.
            float a = 1 - (now - flashAt) / 900f;
            if (MenuClient.settings.fxScreen)
                gg.fill(0, 0, w, h, LegacyHud.al(flashColor, 0.55f * a * a));
        }
        // Title state read from `LegacyFx3D` fields; it is drawn anywhere, independent of the
        // ceremony.
        if (now < LegacyFx3D.comboUntil && !LegacyFx3D.comboName.isEmpty()) {
            // Fades out over the last 800 ms and in over the first 400 ms, assuming a 5000 ms
            // display. With 4800 ms left, the fade-in factor is 200 / 400 = 0.5.
            float fa = Math.min(1, (LegacyFx3D.comboUntil - now) / 800f) * Math.min(1, (5000 - (LegacyFx3D.comboUntil - now)) / 400f);
            title(gg, mc.font, w, h, fa, "✦ " + LegacyFx3D.comboName.toUpperCase() + " ✦",
                    LegacyFx3D.comboC1 & 0xFFFFFF, "Связка: " + LegacyFx3D.comboSub, LegacyFx3D.comboC2 & 0xFFFFFF, "");
        }
        if (now < LegacyFx3D.fusionTitleUntil) {
            float fa = Math.min(1, (LegacyFx3D.fusionTitleUntil - now) / 800f) * Math.min(1, (5000 - (LegacyFx3D.fusionTitleUntil - now)) / 400f);
            title(gg, mc.font, w, h, fa, "✦ СЛИЯНИЕ НАСЛЕДИЙ ✦", 0xF5C542,
                    "Шесть сил стали одной", 0x5EF0DC, "");
        }
        // Everything below requires an active ceremony nearby.
        if (!act) return;

        double pt = pt();
        // Full strength within 40 blocks of the center, none beyond 70. At 55 blocks it is 0.5.
        float appear = cl((70 - mc.player.position().distanceTo(center)) / 30);
        float bar = 0;
        // Bar strength builds to 0.28 over the first 80 ticks of awaken.
        if (phase.equals("awaken")) bar = 0.28f * cl(pt / 80);
        else if (phase.equals("sat")) {
            bar = 0.28f;
            // For vir, an extra 0.37 darkening over prog 0…0.72, released quickly just before the
            // strike.
            if ("vir".equals(chr)) bar = 0.28f + 0.37f * window((pt - 80) / 220, 0, 0.72, 0.2, 0.03);
        } else if (phase.equals("finale")) bar = 0.28f * (1 - cl((pt - 196) / 20));
        else if (phase.equals("end")) bar = 0;
        bar *= appear;
        if (bar > 0.005f && MenuClient.settings.fxScreen) {
            // Vignette depth is a third of the smaller screen side, at least 30 pixels.
            int K = Math.max(30, Math.min(w, h) / 3);
            // общее затемнение и затухающая к центру тень по краям
            gg.fill(0, 0, w, h, LegacyHud.al(0x05030A, bar * 0.55f));
            // Three-pixel strips on all four edges, fading toward the middle. The corners are
            // covered by two strips and come out darker.
            for (int i = 0; i < K; i += 3) {
                int al = LegacyHud.al(0x000000, bar * 0.6f * (1 - (float) i / K));
                gg.fill(0, i, w, i + 3, al);
                gg.fill(0, h - i - 3, w, h - i, al);
                gg.fill(i, 0, i + 3, h, al);
                gg.fill(w - i - 3, 0, w - i, h, al);
            }
        }
        // Titles also need the distance fade; beyond 70 blocks only the flash, combo titles and
        // bars above can show.
        if (appear <= 0) return;

        Font f = mc.font;
        if (phase.equals("awaken")) {
            // The awaken title appears at t 55 with the rune ring and stays until 10 ticks after
            // the crystal sequence's nominal length.
            title(gg, f, w, h, window(pt, 55, awakenLen + 10, 25, 30), "CALRAREL", 0x5EF0DC,
                    "Пробуждение Наследия", 0xF5C542, "«Сегодня ваши истории обретут силу».");
        } else if (phase.equals("sat")) {
            LegacyDefs.Char c = ch();
            if (c != null) {
                // The character subtitle shows for t 6…70, while the beam enters.
                float nm = window(pt, 6, 70, 10, 15);
                if (nm > 0) subtitle(gg, f, w, h, nm, "Сердце Наследия избирает", c.name + " — " + c.title, c.c1);
                // The message title shows for t 300…395, starting with the `grant` cue at t 300.
                float lines = window(pt, 300, 395, 12, 20);
                if (lines > 0) {
                    // первая фраза — подзаголовок, остальное — цитата
                    String m = c.message.replace("«", "").replace("»", "");
                    // Splits at the first ". ": "X — Y. Z" gives a = "X — Y" and b = "Z". The
                    // subtitle keeps the text after the first '—'; if there is no '—', indexOf
                    // returns -1 and all of `a` is kept.
                    int cut = m.indexOf(". ");
                    String a = cut > 0 ? m.substring(0, cut) : m, b = cut > 0 ? m.substring(cut + 2) : "";
                    title(gg, f, w, h, lines, c.name.toUpperCase(), c.c1,
                            a.substring(a.indexOf('—') + 1).trim(), c.c2, b.isEmpty() ? "" : "«" + b + "»");
                }
            }
        } else if (phase.equals("finale")) {
            title(gg, f, w, h, window(pt, 150, 285, 20, 30), "✦ CALRAREL ✦", 0x5EF0DC,
                    "ШЕСТЬ ИСТОРИЙ. ШЕСТЬ СУДЕБ. ОДИН МИР.", 0xF5C542,
                    "«Наследие пробуждено. Отныне ваши истории обрели силу».");
        }
        // Drawn whenever the ceremony is visible and paused, on top of any title.
        if (paused) {
            String s = "⏸ Церемония на паузе";
            gg.text(f, s, w / 2 - f.width(s) / 2, 12, LegacyHud.al(0xFFD27A, 1), true);
        }
    }

    static void title(GuiGraphicsExtractor gg, Font f, int w, int h,
                      float k, String big, int bigCol, String sub, int subCol, String note) {
        // Near-zero strengths are skipped so faded titles cost nothing.
        if (k <= 0.01f) return;
        int y = h / 4;
        // A band from y-18 to y+62, transparent at the top and darkening to 0.45·k at the bottom,
        // behind the three lines.
        gg.fillGradient(0, y - 18, w, y + 62, LegacyHud.al(0, 0), LegacyHud.al(0, 0.45f * k));
        // Translate then scale, so drawing at (0, 0) centres the tripled text on (w/2, y).
        gg.pose().pushMatrix(); gg.pose().translate(w / 2f, y); gg.pose().scale(3f, 3f);
        gg.centeredText(f, big, 0, 0, LegacyHud.al(bigCol, k)); gg.pose().popMatrix();
        gg.pose().pushMatrix(); gg.pose().translate(w / 2f, y + 32); gg.pose().scale(1.4f, 1.4f);
        gg.centeredText(f, sub, 0, 0, LegacyHud.al(subCol, k)); gg.pose().popMatrix();
        if (!note.isEmpty()) gg.centeredText(f, note, w / 2, y + 50, LegacyHud.al(0xDDE8EA, k));
    }

    static void subtitle(GuiGraphicsExtractor gg, Font f, int w, int h,
                         float k, String line1, String line2, int col) {
        int y = h - 92;
        gg.centeredText(f, line1, w / 2, y, LegacyHud.al(0xB8C4CC, k));
        gg.pose().pushMatrix(); gg.pose().translate(w / 2f, y + 12); gg.pose().scale(1.5f, 1.5f);
        gg.centeredText(f, line2, 0, 0, LegacyHud.al(col, k)); gg.pose().popMatrix();
    }

    private static void dissolveSound(Vec3 p) { play(p, "fx.dissolve", 3f, 1f); }

    /**
     * Shakes only when t < 40, so the awaken impact at t 20 shakes but the finale impact at t 196
     * does not.
     */
    private static void impactSound(Vec3 p, double t, Minecraft mc) {
        play(p, "fx.impact", 4f, 1f);
        play(p, "legacy.bell", 3f, 1f);
        flash(0xFFFFFF);
        if (t < 40) shakeFor(mc, 10);
    }

    /**
     * Played at the ceremony center at t 140, when the finale column appears.
     */
    private static void columnSound() {
        play(center, "fx.column", 4f, 1f);
        play(center, SoundEvents.BEACON_ACTIVATE, 3f, 1.2f);
    }

    private static void awakenSound() {
        // Played 9 blocks above the center.
        play(center.add(0, 9, 0), "fx.awaken", 4f, 1f);
    }
    private static void finaleSound(Vec3 p) {
        play(p, "legacy.finale", 4f, 1f);
        play(p, SoundEvents.BEACON_POWER_SELECT, 2f, 0.7f);
    }
    private static void crystalSound(Vec3 p) {
        play(p, "fx.crystal", 3f, 0.9f);
        play(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 2f, 0.6f);
    }
    private static void runeRingSound() { play(center, "fx.rune_ring", 2.5f, 1f); }
    private static void groundSound() {
        play(center, SoundEvents.BEACON_ACTIVATE, 2f, 0.5f);
        play(center, "fx.ground", 2.5f, 0.8f);
    }
    private static void humSound() { play(center, "legacy.hum", 3f, 1f); }

    /**
     * The first exception logs once and turns the overlay off for the rest of the session instead
     * of failing every frame.
     */
    private static void renderOverlay(GuiGraphicsExtractor gg, DeltaTracker td) {
        if (broken) return;
        try { overlay(gg); }
        catch (Throwable e) {
            broken = true;
            AdminServer.LOG.error("ceremony overlay disabled", e);
        }
    }

}
