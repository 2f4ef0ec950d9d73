/*
 * Runs a character ability chosen by its id string. It applies damage, healing, shields, pushes or
 * status effects to entities found through LegacyServer, and sends JSON effect descriptions
 * alongside vanilla particles and sounds. `run` is the entry point: it sets the shared
 * `LegacyServer.SAFE` flag for the duration of the call, then `run0` picks the handler from the
 * id. Handlers scale their numbers by `tier` through `a.v` and hand repeating work to
 * `LegacyServer.later` as callbacks that take a counter `t` and return a boolean. Timer keys in
 * `LegacyServer.TIMER` built from the player UUID (`ult_until`, `nofall`, `transmute`) are the
 * state that other code can read after a handler returns.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import ru.calrarel.sync.LegacyDefs.Ab;
import ru.calrarel.sync.LegacyDefs.Char;

/**
 * Способности персонажей: урон/исцеление/щит/дебаффы, визуал — FX-фигуры
 * (bolt/chain/beam/spear/wave/portal…) + классические частицы + звук.
 */
final class Abilities {

    /**
     * Everything here is static, so the private constructor stops anyone creating an instance.
     */
    private Abilities() {}

    /**
     * Returns the handler's result: false for an unknown id and for the few handlers that give up
     * (no teleport spot, no target). Otherwise true.
     */
    static boolean run(ServerPlayer sp, Char ch, Ab a, int tier) {
        // The old SAFE value is saved and restored in `finally`, so a nested or throwing call
        // cannot leave the flag stuck at this ability's setting.
        boolean prev = LegacyServer.SAFE;
        // SAFE becomes true only for ids listed in `LegacyServer.MIXED`; every other ability runs
        // with SAFE false.
        LegacyServer.SAFE = LegacyServer.MIXED.contains(a.id);
        try { return run0(sp, ch, a, tier); }
        finally { LegacyServer.SAFE = prev; }
    }

    /**
     * Resolves the level once from the caster and passes it to every handler, so all effects land
     * in the caster's own level.
     */
    private static boolean run0(ServerPlayer sp, Char ch, Ab a, int tier) {
        ServerLevel lv = sp.level();
        // Each character has four ids, one per case group. Any string not listed here falls
        // through to `default` and returns false without side effects.
        return switch (a.id) {
            // ===== Вир — молния =====
            case "vir_bolt"    -> virBolt(sp, lv, ch, a, tier);
            case "vir_step"    -> virStep(sp, lv, ch, a, tier);
            case "vir_feathers"-> virFeathers(sp, lv, ch, a, tier);
            case "vir_storm"   -> virStorm(sp, lv, ch, a, tier);
            // ===== Бард — вихрь =====
            case "bard_vortex" -> bardVortex(sp, lv, ch, a, tier);
            case "bard_step"   -> bardStep(sp, lv, ch, a, tier);
            case "bard_roots"  -> bardRoots(sp, lv, ch, a, tier);
            case "bard_gate"   -> bardGate(sp, lv, ch, a, tier);
            // ===== Азраил — сияние =====
            case "az_ray"      -> azRay(sp, lv, ch, a, tier);
            case "az_wings"    -> azWings(sp, lv, ch, a, tier);
            case "az_halo"     -> azHalo(sp, lv, ch, a, tier);
            case "az_rebirth"  -> azRebirth(sp, lv, ch, a, tier);
            // ===== Мира — озеро =====
            case "mira_spear"  -> miraSpear(sp, lv, ch, a, tier);
            case "mira_leap"   -> miraLeap(sp, lv, ch, a, tier);
            case "mira_lily"   -> miraLily(sp, lv, ch, a, tier);
            case "mira_spirit" -> miraSpirit(sp, lv, ch, a, tier);
            // ===== Иван — алхимия =====
            case "ivan_flask"     -> ivanFlask(sp, lv, ch, a, tier);
            case "ivan_elixir"    -> ivanElixir(sp, lv, ch, a, tier);
            case "ivan_transmute" -> ivanTransmute(sp, lv, ch, a, tier);
            case "ivan_opus"      -> ivanOpus(sp, lv, ch, a, tier);
            // ===== Уриэль — ад =====
            case "uri_chains" -> uriChains(sp, lv, ch, a, tier);
            case "uri_flame"  -> uriFlame(sp, lv, ch, a, tier);
            case "uri_dark"   -> uriDark(sp, lv, ch, a, tier);
            case "uri_seal"   -> uriSeal(sp, lv, ch, a, tier);
            // An unrecognised id does nothing and reports failure to the caller of `run`.
            default -> false;
        };
    }

    // ============================ хелперы сборки FX ============================

    /** точка на уровне груди сущности — цель для лучей */
    private static Vec3 mid(LivingEntity e) { return e.position().add(0, e.getBbHeight() * 0.55, 0); }

    /** точка «от руки» (правее центра к ладони) — стартовая для заклинательных лучей */
    private static Vec3 hand(ServerPlayer sp) {
        // Takes the look vector once, so the forward offset and the sideways vector below come
        // from the same direction.
        Vec3 look = sp.getLookAngle();
        // (-z, 0, x) turns the horizontal part of the look vector a quarter turn. Facing +Z
        // (south) gives (-1, 0, 0), which is the caster's right-hand side.
        Vec3 right = new Vec3(-look.z, 0, look.x).normalize();
        // Starts at the eyes, then moves 0.6 forward along the look, 0.35 to the right and 0.3
        // down. Beams therefore seem to leave the hand rather than the face.
        return sp.getEyePosition().add(look.scale(0.6)).add(right.scale(0.35)).add(0, -0.3, 0);
    }

    /**
     * Builds a two-point effect from `a` to `b` with width `w` and lifetime `ms` in milliseconds.
     * The effect is sent anchored at the start point `a`.
     */
    private static void line(ServerLevel lv, String s, int col, Vec3 a, Vec3 b, double w, int ms) {
        JsonObject f = LegacyServer.fxo(s, col, ms); f.add("a", LegacyServer.ja(a)); f.add("b", LegacyServer.ja(b)); f.addProperty("w", w);
        // Only the "bolt" and "spear" shapes get a fixed shake of 0.18, plus a `p` field set to
        // the end point, which is where the shake happens.
        if (s.equals("bolt") || s.equals("spear")) { f.addProperty("shake", 0.18); f.add("p", LegacyServer.ja(b)); }
        LegacyServer.fx(lv, a, f);
    }

    /**
     * Shape names whose `at` effects get a camera shake that scales with radius. `line` and
     * `follow` never read this set.
     */
    private static final Set<String> BIG = Set.of("wave", "nova", "pillar", "dome", "portal", "stormcloud", "fusion");

    /**
     * Builds a one-point effect of radius `r` at `p`. The optional `k`/`v` pair adds one extra
     * string field, as `ivanOpus` and `uriSeal` do with "ch".
     */
    private static void at(ServerLevel lv, String s, int col, Vec3 p, double r, int ms, String k, String v) {
        JsonObject f = LegacyServer.fxo(s, col, ms); f.add("p", LegacyServer.ja(p)); f.addProperty("r", r);
        if (k != null) f.addProperty(k, v);
        // Shake grows by 0.04 per unit of radius above a 0.12 base and stops at 0.6. A wave of r =
        // 5 gives 0.32; any radius of 12 or more gives 0.6.
        if (BIG.contains(s)) f.addProperty("shake", Math.min(0.6, 0.12 + r * 0.04));
        LegacyServer.fx(lv, p, f);
    }

    /**
     * Builds an effect tied to the caster: `e` carries the entity id and `p` the position at cast
     * time. `tex` is optional and `r` is the radius. Unlike `at`, it adds no shake, even for a
     * name in BIG such as "stormcloud".
     */
    private static void follow(ServerLevel lv, String s, int col, ServerPlayer sp, double r, int ms, String tex) {
        JsonObject f = LegacyServer.fxo(s, col, ms); f.add("p", LegacyServer.ja(sp.position()));
        f.addProperty("e", sp.getId()); f.addProperty("r", r);
        if (tex != null) f.addProperty("tex", tex);
        LegacyServer.fx(lv, sp.position(), f);
    }

    /**
     * Records when the caster's ultimate window ends, under the key "<uuid>|ult_until".
     */
    private static void ult(ServerPlayer sp, double dur) {
        // Seconds become an absolute wall-clock time in milliseconds. For example, dur = 7.5
        // stores now + 7500.
        LegacyServer.TIMER.put(sp.getUUID() + "|ult_until", System.currentTimeMillis() + (long) (dur * 1000));
    }

    // ============================ Вир — молния ============================

    private static boolean virBolt(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        // The same range value limits both the entity search and the miss point, so a missed bolt
        // ends exactly at the edge of the aim range.
        double range = a.v("range", tier);
        // May be null when nothing is under the aim within range, which switches to the miss
        // branch below.
        LivingEntity prim = LegacyServer.aimed(sp, range);
        Vec3 from = hand(sp);
        // A miss still costs the cast: it draws the bolt, plays sound and particles at the aim
        // point, and returns true without hitting anything.
        if (prim == null) { // мимо — молния в точку прицела
            Vec3 pt = LegacyServer.aimPoint(sp, range);
            line(lv, "bolt", ch.c2, from, pt, 0.2, 700);
            LegacyServer.snd(lv, sp.position(), SoundEvents.TRIDENT_THUNDER, 0.5f, 1.6f);
            LegacyServer.pt(lv, ParticleTypes.ELECTRIC_SPARK, pt, 16, 0.2, 0.2, 0.2, 0.2);
            return true;
        }
        // `dmg` is the primary hit. Every chain hop deals `dmg * 0.6`, so dmg = 10 with chain = 2
        // deals 10 + 6 + 6 when both hops find targets.
        float dmg = (float) a.v("dmg", tier);
        // The chain count is truncated to an int, so a value of 2.9 allows two hops.
        int chains = (int) a.v("chain", tier);
        // Collects every entity struck so far. The filter below uses it so that no entity is
        // chosen twice, and the particle loop uses it to mark every victim.
        List<LivingEntity> hit = new ArrayList<>(); hit.add(prim);
        // основной
        line(lv, "bolt", ch.c2, from, mid(prim), 0.22, 700);
        LegacyServer.hurt(sp, prim, dmg);
        LegacyServer.effect(prim, MobEffects.SLOWNESS, 20, 4, sp);
        LivingEntity prev = prim;
        // Each pass jumps from the last struck entity, not from the primary, so the bolt snakes
        // outward through the group.
        for (int c = 0; c < chains; c++) {
            // `prev` changes each pass, so the lambda below needs this copy for a fixed reference
            // to the current link.
            LivingEntity cur = prev;
            // Only enemies within 6 of the current link are candidates; the closest one not
            // already hit is chosen by squared distance.
            LivingEntity nxt = LegacyServer.enemies(sp, cur.position(), 6).stream()
                .filter(e -> !hit.contains(e))
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(cur))).orElse(null);
            // The chain stops early when no fresh enemy is close enough, so fewer hops than
            // `chains` may happen.
            if (nxt == null) break;
            hit.add(nxt);
            // Chain segments use the `col` value `ch.c1`, unlike the primary segment, and run from
            // chest point to chest point.
            line(lv, "bolt", ch.c1, mid(cur), mid(nxt), 0.16, 650);
            LegacyServer.hurt(sp, nxt, dmg * 0.6f);
            LegacyServer.effect(nxt, MobEffects.SLOWNESS, 20, 4, sp);
            prev = nxt;
        }
        // Sparks are emitted on every struck entity once the chain is finished, including the
        // primary target.
        for (LivingEntity e : hit) LegacyServer.pt(lv, ParticleTypes.ELECTRIC_SPARK, mid(e), 18, 0.25, 0.35, 0.25, 0.25);
        LegacyServer.snd(lv, sp.position(), SoundEvents.TRIDENT_THUNDER, 0.7f, 1.5f);
        LegacyServer.snd(lv, mid(prim), SoundEvents.LIGHTNING_BOLT_IMPACT, 0.6f, 1.6f);
        return true;
    }

    private static boolean virStep(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        // Passes the range to `LegacyServer.safeAlong`. A null result means no landing point was
        // found, and the ability fails.
        Vec3 dest = LegacyServer.safeAlong(sp, a.v("range", tier));
        // This failure path notifies the caster and returns false before any effect or movement
        // happens.
        if (dest == null) { MenuServer.notify(sp, "error", "Тени не нашли прохода."); return false; }
        Vec3 from = sp.position();
        // Seconds become ticks at 20 per second. The fx lifetime below multiplies back by 50 ms
        // per tick, so dur = 3 gives 60 ticks and 3000 ms.
        int smokeTicks = (int) (a.v("dur", tier) * 20);
        // дым на месте, убежал
        LegacyServer.pt(lv, ParticleTypes.SMOKE, from.add(0, 1, 0), 40, 0.5, 0.8, 0.5, 0.02);
        LegacyServer.pt(lv, LegacyServer.dust(ch.c1, 2f), from.add(0, 1, 0), 30, 0.7, 0.9, 0.7, 0);
        // The smoke cloud is placed at the departure point `from`, captured before teleporting, so
        // it stays behind the caster.
        at(lv, "smoke", ch.c1, from, 3.0, smokeTicks * 50, null, null);
        LegacyServer.snd(lv, from, SoundEvents.PHANTOM_FLAP, 1.2f, 0.6f);
        // Keeps the current yaw and pitch, so only the position changes.
        sp.connection.teleport(dest.x, dest.y, dest.z, sp.getYRot(), sp.getXRot());
        // Clears accumulated fall distance, then marks a 2-second "nofall" window in TIMER for the
        // landing.
        sp.resetFallDistance();
        LegacyServer.TIMER.put(sp.getUUID() + "|nofall", System.currentTimeMillis() + 2000);
        LegacyServer.pt(lv, ParticleTypes.REVERSE_PORTAL, dest.add(0, 1, 0), 20, 0.3, 0.7, 0.3, 0.05);
        LegacyServer.snd(lv, dest, SoundEvents.PHANTOM_SWOOP, 0.8f, 1.4f);
        // периодический дебафф вокруг оставленной точки
        LegacyServer.later(sp, smokeTicks, 10, t -> {
            for (LivingEntity e : LegacyServer.enemies(sp, from, 3)) {
                LegacyServer.effect(e, MobEffects.BLINDNESS, 40, 0, sp);
                LegacyServer.effect(e, MobEffects.SLOWNESS, 30, 1, sp);
            }
            LegacyServer.pt(lv, ParticleTypes.SMOKE, from.add(0, 1, 0), 10, 1.2, 0.6, 1.2, 0.01);
            return true;
        });
        return true;
    }

    /**
     * Unlike `virStep`, the aura follows the caster: the enemy search uses `sp.position()` on
     * every pass.
     */
    private static boolean virFeathers(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        double r = a.v("radius", tier);
        float dmg = (float) a.v("tick", tier);
        // The 3000 ms lifetime matches the 60 passed to `later` (60 ticks × 50 ms).
        follow(lv, "feathers", ch.c1, sp, r, 3000, null);
        LegacyServer.snd(lv, sp.position(), SoundEvents.PHANTOM_FLAP, 1.5f, 0.5f);
        LegacyServer.snd(lv, sp.position(), SoundEvents.PARROT_IMITATE_PHANTOM, 1.0f, 0.5f);
        // Each pass re-reads the caster's position, so the damage zone moves with them. `dmg` is
        // applied once per pass to every enemy within `r`.
        LegacyServer.later(sp, 60, 10, t -> {
            for (LivingEntity e : LegacyServer.enemies(sp, sp.position(), r)) {
                LegacyServer.hurt(sp, e, dmg);
                LegacyServer.effect(e, MobEffects.WEAKNESS, 40, 0, sp);
                LegacyServer.pt(lv, ParticleTypes.ELECTRIC_SPARK, mid(e), 4, 0.2, 0.3, 0.2, 0.1);
            }
            LegacyServer.pt(lv, ParticleTypes.SMOKE, sp.position().add(0, 1, 0), 6, r * 0.5, 0.6, r * 0.5, 0.02);
            // Plays the flap sound only on passes where t is a multiple of 20, i.e. about once a
            // second instead of on every pass.
            if (t % 20 == 0) LegacyServer.snd(lv, sp.position(), SoundEvents.PHANTOM_FLAP, 0.8f, 0.7f);
            return true;
        });
        return true;
    }

    private static boolean virStorm(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        double dur = a.v("dur", tier);
        float dmg = (float) a.v("dmg", tier);
        // Marks the ultimate window for the same `dur` that drives the buffs, the cloud effect and
        // the strike loop.
        ult(sp, dur);
        // The resistance and speed buffs last `dur * 20` ticks, matching the strike loop length
        // below.
        sp.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, (int) (dur * 20), 0));
        sp.addEffect(new MobEffectInstance(MobEffects.SPEED, (int) (dur * 20), 1));
        // The cloud radius 14 matches the enemy search radius in the loop, so the visual marks the
        // strike area.
        follow(lv, "stormcloud", ch.c1, sp, 14, (int) (dur * 1000), null);
        LegacyServer.snd(lv, sp.position(), SoundEvents.LIGHTNING_BOLT_THUNDER, 1.2f, 0.7f);
        // Each pass strikes one enemy only: the closest to the caster within 14, by squared
        // distance. Passes with no enemy in range do nothing.
        LegacyServer.later(sp, (int) (dur * 20), 20, t -> {
            LivingEntity tgt = LegacyServer.enemies(sp, sp.position(), 14).stream()
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(sp))).orElse(null);
            if (tgt != null) {
                at(lv, "pillar", ch.c2, tgt.position(), 1, 600, null, null);
                LegacyServer.hurt(sp, tgt, dmg);
                LegacyServer.effect(tgt, MobEffects.SLOWNESS, 20, 3, sp);
                LegacyServer.pt(lv, ParticleTypes.ELECTRIC_SPARK, mid(tgt), 30, 0.4, 0.8, 0.4, 0.3);
                LegacyServer.snd(lv, tgt.position(), SoundEvents.LIGHTNING_BOLT_IMPACT, 1f, 1.1f);
                LegacyServer.snd(lv, tgt.position(), SoundEvents.TRIDENT_THUNDER, 0.7f, 0.9f);
            }
            return true;
        });
        return true;
    }

    // ============================ Бард — вихрь ============================

    private static boolean bardVortex(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        double r = a.v("radius", tier);
        float dmg = (float) a.v("tick", tier);
        // The effect lifetime of 3000 ms matches the 60 passed to `later`.
        follow(lv, "vortex", ch.c1, sp, r, 3000, null);
        LegacyServer.snd(lv, sp.position(), SoundEvents.SAND_BREAK, 1.5f, 0.6f);
        LegacyServer.snd(lv, sp.position(), SoundEvents.ELYTRA_FLYING, 0.4f, 1.6f);
        // Re-reads the caster position each pass, so the pull centre moves with the caster.
        LegacyServer.later(sp, 60, 10, t -> {
            Vec3 c = sp.position();
            for (LivingEntity e : LegacyServer.enemies(sp, c, r)) {
                // The push vector points from the enemy to the caster, so enemies are drawn inward
                // while taking damage each pass.
                LegacyServer.push(e, c.subtract(e.position()), 0.25, 0.05);
                LegacyServer.hurt(sp, e, dmg);
                LegacyServer.effect(e, MobEffects.SLOWNESS, 30, 1, sp);
            }
            LegacyServer.pt(lv, LegacyServer.dust(ch.c1, 1.2f), c.add(0, 1, 0), 20, r * 0.6, 0.8, r * 0.6, 0);
            if (t % 20 == 0) LegacyServer.snd(lv, c, SoundEvents.SAND_BREAK, 1.0f, 0.5f);
            return true;
        });
        return true;
    }

    private static boolean bardStep(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        // As in `virStep`, a null spot aborts with a notice and returns false.
        Vec3 dest = LegacyServer.safeAlong(sp, a.v("range", tier));
        if (dest == null) { MenuServer.notify(sp, "error", "Мир не открыл прохода."); return false; }
        Vec3 from = sp.position();
        // луч разрыва мира от точки старта к точке прибытия
        line(lv, "beam", ch.c2, from.add(0, 1, 0), dest.add(0, 1, 0), 0.1, 500);
        LegacyServer.pt(lv, ParticleTypes.PORTAL, from.add(0, 1, 0), 50, 0.4, 0.9, 0.4, 0.5);
        LegacyServer.pt(lv, LegacyServer.dust(ch.c1, 1.4f), from.add(0, 0.3, 0), 20, 0.5, 0.2, 0.5, 0);
        LegacyServer.snd(lv, from, SoundEvents.ENDERMAN_TELEPORT, 1f, 1.1f);
        // The tear beam is drawn before the teleport, because `from` and the beam endpoints are
        // taken from the pre-teleport position.
        sp.connection.teleport(dest.x, dest.y, dest.z, sp.getYRot(), sp.getXRot());
        sp.resetFallDistance();
        // Sets the same 2-second "nofall" window as `virStep`.
        LegacyServer.TIMER.put(sp.getUUID() + "|nofall", System.currentTimeMillis() + 2000);
        LegacyServer.pt(lv, ParticleTypes.REVERSE_PORTAL, dest.add(0, 1, 0), 40, 0.4, 0.9, 0.4, 0.1);
        at(lv, "ring", ch.c2, dest.add(0, 0.1, 0), 3, 700, null, null);
        LegacyServer.snd(lv, dest, SoundEvents.ENDERMAN_TELEPORT, 1f, 1.4f);
        for (ServerPlayer al : LegacyServer.allies(sp, dest, 5)) if (al != sp)
            al.addEffect(new MobEffectInstance(MobEffects.SPEED, 100, 0));
        return true;
    }

    private static boolean bardRoots(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        double r = a.v("radius", tier);
        // Root length in seconds becomes ticks. The fx lifetime adds 600 ms on top, so root = 2
        // gives 40 ticks and 2600 ms.
        int rootTicks = (int) (a.v("root", tier) * 20);
        at(lv, "roots", ch.c3, sp.position(), r, rootTicks * 50 + 600, null, null);
        for (LivingEntity e : LegacyServer.enemies(sp, sp.position(), r)) {
            LegacyServer.hurt(sp, e, (float) a.v("dmg", tier));
            // Slowness amplifier 9 (level X) for the root duration is what holds the target in
            // place.
            LegacyServer.effect(e, MobEffects.SLOWNESS, rootTicks, 9, sp);
            // Horizontal motion is zeroed and upward motion is clamped to zero. The target can
            // still fall but cannot jump or drift.
            e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);
            // Setting `hurtMarked` makes the server send the changed velocity to clients; without
            // it the client would keep moving the entity.
            e.hurtMarked = true;
            LegacyServer.pt(lv, ParticleTypes.COMPOSTER, e.position().add(0, 0.3, 0), 14, 0.3, 0.2, 0.3, 0);
        }
        // Allies within the same radius are healed after enemies are processed. All three values
        // (dmg, heal, root) come from `a.v` with the same tier.
        for (ServerPlayer al : LegacyServer.allies(sp, sp.position(), r))
            LegacyServer.heal(sp, al, (float) a.v("heal", tier));
        LegacyServer.pt(lv, ParticleTypes.SPORE_BLOSSOM_AIR, sp.position().add(0, 0.5, 0), 40, r * 0.5, 0.4, r * 0.5, 0);
        LegacyServer.pt(lv, ParticleTypes.CHERRY_LEAVES, sp.position().add(0, 1, 0), 30, r * 0.5, 0.6, r * 0.5, 0);
        LegacyServer.snd(lv, sp.position(), SoundEvents.ROOTED_DIRT_BREAK, 1.5f, 0.6f);
        LegacyServer.snd(lv, sp.position(), SoundEvents.BIG_DRIPLEAF_TILT_DOWN, 1.2f, 0.7f);
        return true;
    }

    private static boolean bardGate(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        double dur = a.v("dur", tier);
        float dmg = (float) a.v("tick", tier);
        Vec3 look = sp.getLookAngle();
        // The gate sits 4 blocks ahead on the horizontal look direction and 1.2 up, fixed at cast
        // time and captured by the callback.
        Vec3 gate = sp.position().add(new Vec3(look.x, 0, look.z).normalize().scale(4)).add(0, 1.2, 0);
        ult(sp, dur);
        JsonObject pf = LegacyServer.fxo("portal", ch.c2, (int) (dur * 1000));
        pf.add("p", LegacyServer.ja(gate)); pf.addProperty("r", 2.2);
        // Yaw in degrees from atan2(-x, z). Facing +Z gives 0 and facing -X gives 90, so the
        // portal faces the caster.
        pf.addProperty("yaw", Math.toDegrees(Math.atan2(-look.x, look.z)));
        LegacyServer.fx(lv, gate, pf);
        LegacyServer.snd(lv, gate, SoundEvents.END_PORTAL_SPAWN, 0.8f, 1.2f);
        // Every 20 ticks for `dur` seconds the gate pulls and damages enemies within 6, and buffs
        // allies within 6.
        LegacyServer.later(sp, (int) (dur * 20), 20, t -> {
            for (LivingEntity e : LegacyServer.enemies(sp, gate, 6)) {
                // Pulls toward the gate with strength 0.45, stronger than the vortex's 0.25, so
                // enemies cluster at the portal.
                LegacyServer.push(e, gate.subtract(e.position()), 0.45, 0.1);
                LegacyServer.hurt(sp, e, dmg);
                LegacyServer.pt(lv, ParticleTypes.REVERSE_PORTAL, mid(e), 10, 0.2, 0.3, 0.2, 0.05);
            }
            for (ServerPlayer al : LegacyServer.allies(sp, gate, 6)) {
                // The regeneration and resistance last 40 ticks, twice the 20-tick step, so allies
                // who stay near the gate are not left without them.
                al.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 40, 1));
                al.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 40, 0));
            }
            LegacyServer.pt(lv, ParticleTypes.PORTAL, gate, 40, 1, 1.4, 1, 0.6);
            LegacyServer.snd(lv, gate, SoundEvents.PORTAL_AMBIENT, 0.5f, 1.4f);
            return true;
        });
        return true;
    }

    // ============================ Азраил — сияние ============================

    private static boolean azRay(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        double range = a.v("range", tier);
        // `end` is only used when neither an ally nor an enemy is chosen, for the empty beam.
        Vec3 eye = sp.getEyePosition(), end = LegacyServer.aimPoint(sp, range);
        // ближайший союзник на линии взгляда — лечим; иначе цель — жжём (нежить вдвое)
        ServerPlayer ally = null; double best = Double.MAX_VALUE;
        // Finds the ally nearest along the gaze within a tube of radius 1.2 around the look ray,
        // measured at chest height (feet + 1).
        for (ServerPlayer al : LegacyServer.allies(sp, eye, range)) {
            if (al == sp) continue;
            Vec3 to = al.position().add(0, 1, 0).subtract(eye);
            // The dot product with the unit look vector is the distance along the ray. Allies
            // behind the caster or past `range` are skipped.
            double along = to.dot(sp.getLookAngle());
            if (along <= 0 || along > range) continue;
            // Subtracting the along-ray part leaves the sideways offset. For example, an ally 5
            // ahead and 0.8 off axis qualifies; one 1.5 off does not.
            double perp = to.subtract(sp.getLookAngle().scale(along)).length();
            // Among qualifying allies, the smallest `along` wins, i.e. the first one the ray
            // reaches.
            if (perp < 1.2 && along < best) { best = along; ally = al; }
        }
        LivingEntity evil = LegacyServer.aimed(sp, range);
        // Healing wins when there is no enemy, or when the ally's feet are no farther from the
        // caster than the enemy's. A tie goes to the ally.
        if (ally != null && (evil == null || ally.distanceTo(sp) <= evil.distanceTo(sp))) {
            line(lv, "beam", ch.c2, hand(sp), ally.position().add(0, 1, 0), 0.16, 700);
            LegacyServer.heal(sp, ally, (float) a.v("heal", tier));
            LegacyServer.cleanse(ally);
            LegacyServer.pt(lv, ParticleTypes.END_ROD, ally.position().add(0, 1, 0), 20, 0.4, 0.7, 0.4, 0.03);
            LegacyServer.snd(lv, ally.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, 1f, 1.6f);
            MenuServer.notify(ally, "info", "Азраил исцелил тебя Лучом милосердия.");
            return true;
        }
        if (evil != null) {
            line(lv, "beam", ch.c2, hand(sp), mid(evil), 0.18, 600);
            // Damage is doubled for entities with inverted heal/harm (undead in vanilla), so dmg =
            // 6 deals 12 to them.
            LegacyServer.hurt(sp, evil, (float) a.v("dmg", tier) * (evil.isInvertedHealAndHarm() ? 2f : 1f));
            LegacyServer.pt(lv, ParticleTypes.END_ROD, mid(evil), 20, 0.3, 0.5, 0.3, 0.08);
            LegacyServer.snd(lv, evil.position(), SoundEvents.BEACON_DEACTIVATE, 1f, 1.8f);
            return true;
        }
        // With no target either way, a short cosmetic beam to the aim point is drawn and the cast
        // still returns true.
        line(lv, "beam", ch.c2, hand(sp), end, 0.12, 450);
        LegacyServer.snd(lv, sp.position(), SoundEvents.BEACON_POWER_SELECT, 0.6f, 1.8f);
        return true;
    }

    private static boolean azWings(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        // взлёт: вверх + полёт (slow fall + без урона от падения)
        sp.setDeltaMovement(sp.getDeltaMovement().x, 1.05, sp.getDeltaMovement().z);
        // Setting `hurtMarked` sends the new upward velocity of 1.05 to the client; horizontal
        // speed is kept.
        sp.hurtMarked = true;
        // Slow falling lasts 80 ticks (4 s) with both flags false, so it shows no ambient
        // particles and is hidden.
        sp.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 80, 0, false, false));
        // The 6-second "nofall" window outlasts the 4-second slow fall, which covers the final
        // drop.
        LegacyServer.TIMER.put(sp.getUUID() + "|nofall", System.currentTimeMillis() + 6000);
        // The wings use the fixed color 0xFFF6DA, not a character color value, and the
        // "angel_wings" texture.
        follow(lv, "wings", 0xFFF6DA, sp, 1, 2500, "angel_wings");
        // щит союзникам (в т.ч. себе)
        float shield = (float) a.v("shield", tier);
        for (ServerPlayer al : LegacyServer.allies(sp, sp.position(), 6)) LegacyServer.shield(al, shield, 200);
        LegacyServer.pt(lv, ParticleTypes.END_ROD, sp.position().add(0, 1, 0), 30, 0.6, 0.4, 0.6, 0.08);
        LegacyServer.pt(lv, ParticleTypes.CLOUD, sp.position(), 20, 0.8, 0.1, 0.8, 0.05);
        LegacyServer.snd(lv, sp.position(), SoundEvents.ENDER_DRAGON_FLAP, 0.9f, 1.4f);
        LegacyServer.snd(lv, sp.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 1.2f);
        return true;
    }

    private static boolean azHalo(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        double r = a.v("radius", tier);
        float dmg = (float) a.v("tick", tier);
        follow(lv, "halo", ch.c2, sp, r, 5000, null);
        LegacyServer.snd(lv, sp.position(), SoundEvents.BEACON_ACTIVATE, 1f, 1.5f);
        // Lasts 100 ticks with a 20-tick step, matching the 5000 ms halo effect.
        LegacyServer.later(sp, 100, 20, t -> {
            for (LivingEntity e : LegacyServer.enemies(sp, sp.position(), r)) {
                // Same undead doubling as `azRay`. Glowing and weakness last 40 ticks each, twice
                // the step, so they stay on while the target remains inside.
                LegacyServer.hurt(sp, e, dmg * (e.isInvertedHealAndHarm() ? 2f : 1f));
                LegacyServer.effect(e, MobEffects.GLOWING, 40, 0, sp);
                LegacyServer.effect(e, MobEffects.WEAKNESS, 40, 0, sp);
                LegacyServer.pt(lv, ParticleTypes.END_ROD, mid(e), 5, 0.2, 0.3, 0.2, 0.02);
            }
            LegacyServer.pt(lv, ParticleTypes.END_ROD, sp.position().add(0, 2.4, 0), 6, 0.4, 0.05, 0.4, 0.01);
            return true;
        });
        return true;
    }

    private static boolean azRebirth(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        double r = a.v("radius", tier);
        // The ultimate window is fixed at 6 seconds here, not read from a.v.
        ult(sp, 6);
        // волна воскрешения: союзники — лечение+снятие+реген, враги — урон+откид
        at(lv, "wave", ch.c2, sp.position().add(0, 0.2, 0), r, 1600, null, null);
        follow(lv, "wings", ch.c1, sp, 1.4, 2500, "angel_wings");
        for (ServerPlayer al : LegacyServer.allies(sp, sp.position(), r)) {
            LegacyServer.heal(sp, al, (float) a.v("heal", tier));
            LegacyServer.cleanse(al);
            al.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 160, 1));
            al.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 120, 1));
            LegacyServer.pt(lv, ParticleTypes.END_ROD, al.position().add(0, 1, 0), 25, 0.4, 0.8, 0.4, 0.05);
        }
        float dmg = (float) a.v("dmg", tier);
        for (LivingEntity e : LegacyServer.enemies(sp, sp.position(), r)) {
            // The push vector runs from caster to enemy, so enemies are thrown outward with
            // strength 1.2 and lift 0.35, the opposite of `bardVortex`.
            LegacyServer.push(e, e.position().subtract(sp.position()), 1.2, 0.35);
            LegacyServer.hurt(sp, e, dmg * (e.isInvertedHealAndHarm() ? 2f : 1f));
        }
        LegacyServer.snd(lv, sp.position(), SoundEvents.TOTEM_USE, 1f, 1.2f);
        LegacyServer.snd(lv, sp.position(), SoundEvents.BEACON_ACTIVATE, 1.5f, 0.8f);
        LegacyServer.snd(lv, sp.position(), SoundEvents.BELL_RESONATE, 1.2f, 1.3f);
        return true;
    }

    // ============================ Мира — озеро ============================

    private static boolean miraSpear(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        double range = a.v("range", tier);
        LivingEntity tgt = LegacyServer.aimed(sp, range);
        // With a target the spear ends at its chest; otherwise at the aim point. Splash particles
        // and sound always play at that end point.
        Vec3 to = tgt != null ? mid(tgt) : LegacyServer.aimPoint(sp, range);
        line(lv, "spear", ch.c2, hand(sp), to, 0.14, 450);
        LegacyServer.snd(lv, sp.position(), SoundEvents.TRIDENT_THROW, 1f, 1.3f);
        LegacyServer.snd(lv, to, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.8f, 1.3f);
        LegacyServer.pt(lv, ParticleTypes.SPLASH, to, 30, 0.3, 0.3, 0.3, 0.2);
        if (tgt != null) {
            LegacyServer.hurt(sp, tgt, (float) a.v("dmg", tier));
            // Knockback points away from the caster, with strength 0.8 and lift 0.25.
            LegacyServer.push(tgt, tgt.position().subtract(sp.position()), 0.8, 0.25);
            LegacyServer.effect(tgt, MobEffects.SLOWNESS, 60, 1, sp);
            LegacyServer.pt(lv, ParticleTypes.BUBBLE_POP, to, 20, 0.3, 0.3, 0.3, 0.05);
        }
        return true;
    }

    private static boolean miraLeap(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        Vec3 look = sp.getLookAngle();
        Vec3 horiz = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down leaves a near-zero horizontal part (squared length
        // under 0.001), so +Z is used to avoid normalizing it.
        if (horiz.lengthSqr() < 0.001) horiz = new Vec3(0, 0, 1);
        horiz = horiz.normalize().scale(1.25);
        // Horizontal speed 1.25 along the look direction, vertical 0.85. The old velocity is
        // replaced, not added to.
        sp.setDeltaMovement(horiz.x, 0.85, horiz.z);
        sp.hurtMarked = true;
        // The "nofall" window (5000 ms) is longer than the 80-tick (4 s) landing watch below.
        LegacyServer.TIMER.put(sp.getUUID() + "|nofall", System.currentTimeMillis() + 5000);
        LegacyServer.snd(lv, sp.position(), SoundEvents.FROG_LONG_JUMP, 1.4f, 0.7f);
        LegacyServer.pt(lv, ParticleTypes.SPLASH, sp.position(), 30, 0.5, 0.1, 0.5, 0.2);
        // приземление: по земле или воде (до 4 с)
        double r = a.v("radius", tier);
        float dmg = (float) a.v("dmg", tier);
        int[] landed = {0};
        // Checks every tick for up to 80 ticks whether the caster has landed. The splash fires on
        // the first tick the caster touches ground or water.
        LegacyServer.later(sp, 80, 1, t -> {
            // Skips the first 4 ticks because the caster is usually still on the ground right
            // after launch, which would trigger the landing at once.
            if (t < 4) return true; // минимум 4 тика полёта
            // Landing in water counts too, so a leap into a lake still triggers the splash.
            if (sp.onGround() || sp.isInWater()) {
                Vec3 c = sp.position();
                at(lv, "ring", ch.c2, c.add(0, 0.1, 0), r, 700, null, null);
                for (LivingEntity e : LegacyServer.enemies(sp, c, r)) {
                    LegacyServer.hurt(sp, e, dmg);
                    // Adds 0.55 upward velocity to each enemy in the landing radius on top of its
                    // current motion.
                    e.setDeltaMovement(e.getDeltaMovement().add(0, 0.55, 0));
                    e.hurtMarked = true;
                }
                LegacyServer.pt(lv, ParticleTypes.SPLASH, c, 80, r * 0.4, 0.2, r * 0.4, 0.4);
                LegacyServer.pt(lv, ParticleTypes.BUBBLE_POP, c.add(0, 0.3, 0), 30, r * 0.4, 0.2, r * 0.4, 0.05);
                LegacyServer.snd(lv, c, SoundEvents.GENERIC_SPLASH, 1.4f, 0.8f);
                LegacyServer.snd(lv, c, SoundEvents.FROG_STEP, 1.5f, 0.6f);
                // Returns false after the landing burst; every other pass returns true, so the
                // burst is tied to the first landing found.
                return false;
            }
            landed[0]++;
            return true;
        });
        return true;
    }

    private static boolean miraLily(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        float shield = (float) a.v("shield", tier);
        // Shields allies within a fixed radius of 5, the same as the dome and the slowing area.
        // Only the shield amount comes from a.v.
        for (ServerPlayer al : LegacyServer.allies(sp, sp.position(), 5)) LegacyServer.shield(al, shield, 200);
        Vec3 center = sp.position();
        // The dome and the slow loop both use `center`, captured at cast time, so the area stays
        // put when the caster walks away.
        at(lv, "dome", ch.c2, center, 5, 5000, null, null);
        LegacyServer.snd(lv, center, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 1.5f, 0.8f);
        LegacyServer.snd(lv, center, SoundEvents.LILY_PAD_PLACE, 1.5f, 0.7f);
        // дождь под куполом: замедление врагов
        LegacyServer.later(sp, 100, 10, t -> {
            for (LivingEntity e : LegacyServer.enemies(sp, center, 5))
                LegacyServer.effect(e, MobEffects.SLOWNESS, 20, 2, sp);
            LegacyServer.pt(lv, ParticleTypes.FALLING_WATER, center.add(0, 3, 0), 10, 2.5, 0.5, 2.5, 0);
            return true;
        });
        return true;
    }

    private static boolean miraSpirit(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        double dur = a.v("dur", tier);
        float dmg = (float) a.v("tick", tier);
        ult(sp, dur);
        follow(lv, "spirit", ch.c1, sp, 1, (int) (dur * 1000), "frog_spirit");
        // Two effects follow the caster for the same `dur`: the "frog_spirit" textured one at
        // radius 1 and the rain at radius 10, matching the radius searched in the loop.
        follow(lv, "rain", ch.c2, sp, 10, (int) (dur * 1000), null);
        sp.addEffect(new MobEffectInstance(MobEffects.STRENGTH, (int) (dur * 20), 0));
        LegacyServer.snd(lv, sp.position(), SoundEvents.FROG_AMBIENT, 2f, 0.5f);
        LegacyServer.snd(lv, sp.position(), SoundEvents.WEATHER_RAIN_ABOVE, 1.2f, 1.0f);
        // Every 20 ticks for `dur` seconds: damage and slowness to enemies within 10, and a flat 1
        // heal to allies within 10.
        LegacyServer.later(sp, (int) (dur * 20), 20, t -> {
            for (LivingEntity e : LegacyServer.enemies(sp, sp.position(), 10)) {
                LegacyServer.hurt(sp, e, dmg);
                LegacyServer.effect(e, MobEffects.SLOWNESS, 30, 1, sp);
                LegacyServer.pt(lv, ParticleTypes.SPLASH, mid(e), 10, 0.3, 0.4, 0.3, 0.1);
            }
            for (ServerPlayer al : LegacyServer.allies(sp, sp.position(), 10))
                LegacyServer.heal(sp, al, 1);
            // The frog sound plays when t is a multiple of 60, i.e. every third pass at the
            // 20-tick step.
            if (t % 60 == 0) LegacyServer.snd(lv, sp.position(), SoundEvents.FROG_AMBIENT, 1.6f, 0.45f);
            return true;
        });
        return true;
    }

    // ============================ Иван — алхимия ============================

    private static boolean ivanFlask(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        // The landing point is the aim point at a fixed distance of 18, not read from a.v.
        Vec3 to = LegacyServer.aimPoint(sp, 18);
        double r = a.v("radius", tier);
        float dps = (float) a.v("tick", tier);
        // снаряд → приземление → кислотная зона на 5 с
        JsonObject pr = LegacyServer.fxo("flask", ch.c1, 600);
        // The flask effect arcs from the hand to the landing point, and its 600 ms lifetime equals
        // 12 ticks.
        pr.add("a", LegacyServer.ja(hand(sp))); pr.add("b", LegacyServer.ja(to));
        LegacyServer.fx(lv, to, pr);
        LegacyServer.snd(lv, sp.position(), SoundEvents.SPLASH_POTION_THROW, 1f, 0.8f);
        // Waits out the 12-tick flight: passes with t < 12 only return true, so the zone opens
        // when the flask visually lands.
        LegacyServer.later(sp, 12, 1, t -> {
            if (t < 12) return true;
            at(lv, "miasma", ch.c1, to, r, 5000, null, null);
            LegacyServer.snd(lv, to, SoundEvents.SPLASH_POTION_BREAK, 1.2f, 0.7f);
            LegacyServer.pt(lv, ParticleTypes.WITCH, to.add(0, 0.5, 0), 30, r * 0.4, 0.4, r * 0.4, 0.05);
            // The acid zone runs 100 ticks with a 20-tick step, matching the 5000 ms miasma
            // effect. It is centred on the fixed point `to`.
            LegacyServer.later(sp, 100, 20, t2 -> {
                for (LivingEntity e : LegacyServer.enemies(sp, to, r)) {
                    LegacyServer.hurt(sp, e, dps);
                    // Poison II and weakness each last 40 ticks, twice the step, so they stay on
                    // while enemies remain inside.
                    LegacyServer.effect(e, MobEffects.POISON, 40, 1, sp);
                    LegacyServer.effect(e, MobEffects.WEAKNESS, 40, 0, sp);
                }
                LegacyServer.pt(lv, LegacyServer.dust(ch.c1, 2.4f), to.add(0, 0.6, 0), 25, r * 0.5, 0.5, r * 0.5, 0);
                return true;
            });
            // Returns false once the nested zone has been started; the earlier passes return true.
            return false;
        });
        return true;
    }

    private static boolean ivanElixir(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        float heal = (float) a.v("heal", tier);
        for (ServerPlayer al : LegacyServer.allies(sp, sp.position(), 6)) {
            LegacyServer.heal(sp, al, heal);
            // Only poison, wither and slowness are removed here, not every harmful effect as
            // `LegacyServer.cleanse` might do.
            al.removeEffect(MobEffects.POISON);
            al.removeEffect(MobEffects.WITHER);
            al.removeEffect(MobEffects.SLOWNESS);
            LegacyServer.pt(lv, ParticleTypes.HAPPY_VILLAGER, al.position().add(0, 1, 0), 10, 0.4, 0.6, 0.4, 0);
        }
        at(lv, "ring", ch.c3, sp.position().add(0, 0.1, 0), 6, 900, null, null);
        LegacyServer.pt(lv, LegacyServer.dust(ch.c3, 1.5f), sp.position().add(0, 1.2, 0), 40, 1.6, 0.8, 1.6, 0);
        LegacyServer.snd(lv, sp.position(), SoundEvents.BREWING_STAND_BREW, 1.2f, 1.2f);
        LegacyServer.snd(lv, sp.position(), SoundEvents.GENERIC_DRINK.value(), 1f, 1.1f);
        return true;
    }

    /** Превращение: на 6 с ставит метку transmute и ауру на себе. */
    private static boolean ivanTransmute(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        // The key "<uuid>|transmute" is an absolute end time 6000 ms away; the 6000 ms aura shows
        // the same window.
        LegacyServer.TIMER.put(sp.getUUID() + "|transmute", System.currentTimeMillis() + 6000);
        follow(lv, "aura", ch.c3, sp, 1, 6000, null);
        LegacyServer.snd(lv, sp.position(), SoundEvents.BREWING_STAND_BREW, 1f, 0.6f);
        LegacyServer.snd(lv, sp.position(), SoundEvents.ENCHANTMENT_TABLE_USE, 1f, 0.7f);
        LegacyServer.pt(lv, LegacyServer.dust(ch.c3, 1.6f), sp.position().add(0, 1, 0), 30, 0.5, 0.8, 0.5, 0);
        return true;
    }

    private static boolean ivanOpus(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        double r = a.v("radius", tier);
        float dmg = (float) a.v("tick", tier), shield = (float) a.v("shield", tier);
        Vec3 c = sp.position();
        // The 8-second ultimate matches the 8000 ms circle and the 160 ticks given to `later`.
        ult(sp, 8);
        // Uses the extra "ch" field with value "ivan", the same key `uriSeal` sets to "uriel".
        at(lv, "circle", ch.c3, c.add(0, 0.05, 0), r, 8000, "ch", "ivan");
        LegacyServer.snd(lv, c, SoundEvents.BELL_BLOCK, 1.5f, 0.8f);
        LegacyServer.snd(lv, c, SoundEvents.BEACON_ACTIVATE, 1.2f, 0.7f);
        // Every 20 ticks for 160 ticks: damage enemies in `r` and cleanse and buff allies in `r`,
        // all around the fixed cast point `c`.
        LegacyServer.later(sp, 160, 20, t -> {
            for (LivingEntity e : LegacyServer.enemies(sp, c, r)) {
                LegacyServer.hurt(sp, e, dmg);
                LegacyServer.pt(lv, LegacyServer.dust(ch.c1, 1.4f), mid(e), 8, 0.3, 0.4, 0.3, 0);
            }
            for (ServerPlayer al : LegacyServer.allies(sp, c, r)) {
                LegacyServer.cleanse(al);
                al.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 40, 2));
                al.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 40, 0));
            }
            LegacyServer.pt(lv, LegacyServer.dust(ch.c3, 1.8f), c.add(0, 0.3, 0), 30, r * 0.5, 0.2, r * 0.5, 0);
            // When t has reached 160 the same pass also shields allies for 400 and plays the
            // closing bell and burst.
            if (t >= 160) { // финальный щит
                for (ServerPlayer al : LegacyServer.allies(sp, c, r)) LegacyServer.shield(al, shield, 400);
                LegacyServer.snd(lv, c, SoundEvents.BELL_RESONATE, 1.5f, 1.2f);
                LegacyServer.pt(lv, ParticleTypes.END_ROD, c.add(0, 1, 0), 60, r * 0.4, 1, r * 0.4, 0.05);
            }
            return true;
        });
        return true;
    }

    // ============================ Уриэль — ад ============================

    private static boolean uriChains(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        // Fails with a notice and returns false when nothing is in the aimed range, so the chain
        // cannot be cast at empty air.
        LivingEntity e = LegacyServer.aimed(sp, a.v("range", tier));
        if (e == null) { MenuServer.notify(sp, "info", "Нет цели — наведи прицел на монстра."); return false; }
        line(lv, "chain", ch.c2, hand(sp), mid(e), 0.1, 900);
        // подтянуть к себе
        Vec3 pull = sp.position().subtract(e.position());
        double dist = pull.length();
        // Pull speed grows 0.12 per block of distance on a 0.25 base and is capped at 1.8. At 10
        // blocks it is 1.45; from about 12.9 blocks it is capped.
        Vec3 v = pull.normalize().scale(Math.min(1.8, 0.25 + dist * 0.12));
        // Vertical speed is fixed at 0.35 so the pulled target lifts off the ground and is not
        // stopped by friction.
        e.setDeltaMovement(v.x, 0.35, v.z);
        e.hurtMarked = true;
        LegacyServer.hurt(sp, e, (float) a.v("dmg", tier));
        LegacyServer.effect(e, MobEffects.SLOWNESS, 40, 2, sp);
        LegacyServer.snd(lv, e.position(), SoundEvents.CHAIN_BREAK, 1.4f, 0.6f);
        LegacyServer.snd(lv, sp.position(), SoundEvents.CHAIN_PLACE, 1.2f, 0.5f);
        return true;
    }

    private static boolean uriFlame(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        Vec3 look = sp.getLookAngle();
        Vec3 eye = sp.getEyePosition();
        float dmg = (float) a.v("dmg", tier);
        // цели в конусе 36°, ≤ 6.5 м
        List<LivingEntity> inCone = new ArrayList<>();
        // Candidates are taken within 7 of the feet, then filtered by distance from the eyes, so
        // the 6.5 limit is the one that matters.
        for (LivingEntity e : LegacyServer.enemies(sp, sp.position(), 7)) {
            Vec3 to = mid(e).subtract(eye);
            // Measured from eye to chest point, so a target 6.5 away horizontally but much lower
            // or higher can be dropped.
            if (to.length() > 6.5) continue;
            // Keeps targets within 36° of the look ray: cos 36° ≈ 0.809, and a unit vector whose
            // dot product with the look is above it is inside.
            if (to.normalize().dot(look) > Math.cos(Math.toRadians(36))) inCone.add(e);
        }
        // визуал: конус-факел
        JsonObject fx = LegacyServer.fxo("cone", ch.c1, 700);
        fx.add("a", LegacyServer.ja(eye.add(look.scale(0.5)).add(0, -0.3, 0)));
        fx.add("b", LegacyServer.ja(eye.add(look.scale(6.5))));
        LegacyServer.fx(lv, eye, fx);
        // огненные частицы в конусе
        for (double d = 0.8; d < 6.5; d += 0.6) {
            // Particles are placed at d = 0.8, 1.4, … 6.2 (ten points) along the look, with spread
            // 0.12·d, so the flame widens with distance.
            Vec3 p = eye.add(look.scale(d)).add(0, -0.3, 0);
            LegacyServer.pt(lv, ParticleTypes.SOUL_FIRE_FLAME, p, 3, d * 0.12, d * 0.12, d * 0.12, 0.01);
        }
        LegacyServer.snd(lv, sp.position(), SoundEvents.BLAZE_SHOOT, 1f, 0.6f);
        LegacyServer.snd(lv, sp.position(), SoundEvents.FIRECHARGE_USE, 0.8f, 0.7f);
        // Each target in the cone takes the initial hit, then gets its own 60-tick burn loop.
        for (LivingEntity e : inCone) {
            LegacyServer.hurt(sp, e, dmg);
            // поджог: тики
            LegacyServer.later(sp, 60, 20, t -> {
                // Each burn pass deals a flat 1 damage while the target is alive.
                if (e.isAlive()) { LegacyServer.hurt(sp, e, 1f); LegacyServer.pt(lv, LegacyServer.dust(ch.c1, 1f), mid(e), 6, 0.2, 0.3, 0.2, 0); }
                // Returning `isAlive()` ends that target's loop after it dies, so a dead target is
                // neither hit nor given particles again.
                return e.isAlive();
            });
        }
        return true;
    }

    private static boolean uriDark(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        double r = a.v("radius", tier);
        at(lv, "nova", ch.c3, sp.position().add(0, 1, 0), r, 900, null, null);
        // Counts the enemies actually hit, so the shield below depends on contact, not on the
        // cast.
        int struck = 0;
        for (LivingEntity e : LegacyServer.enemies(sp, sp.position(), r)) {
            LegacyServer.hurt(sp, e, (float) a.v("dmg", tier));
            LegacyServer.effect(e, MobEffects.BLINDNESS, 80, 0, sp);
            LegacyServer.effect(e, MobEffects.WEAKNESS, 80, 0, sp);
            // A thin beam runs from each victim to the caster's chest, showing what is feeding the
            // shield.
            line(lv, "beam", ch.c3, mid(e), sp.position().add(0, 1, 0), 0.05, 600);
            struck++;
        }
        // The shield amount does not grow with the number hit; one enemy or ten gives the same
        // shield.
        if (struck > 0) LegacyServer.shield(sp, (float) a.v("shield", tier), 200); // щит, если кого-то задело
        LegacyServer.pt(lv, ParticleTypes.SMOKE, sp.position().add(0, 1, 0), 40, r * 0.4, 0.6, r * 0.4, 0.05);
        LegacyServer.snd(lv, sp.position(), SoundEvents.WITHER_SHOOT, 0.7f, 0.5f);
        LegacyServer.snd(lv, sp.position(), SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.5f, 0.6f);
        return true;
    }

    private static boolean uriSeal(ServerPlayer sp, ServerLevel lv, Char ch, Ab a, int tier) {
        double dur = a.v("dur", tier);
        float dmg = (float) a.v("dmg", tier);
        ult(sp, dur);
        follow(lv, "demons", ch.c1, sp, 2.6, (int) (dur * 1000), null);
        at(lv, "circle", ch.c1, sp.position().add(0, 0.05, 0), 4, 1500, "ch", "uriel");
        LegacyServer.snd(lv, sp.position(), SoundEvents.EVOKER_PREPARE_SUMMON, 1.5f, 0.6f);
        LegacyServer.snd(lv, sp.position(), SoundEvents.CHAIN_PLACE, 1.5f, 0.5f);
        // Every 20 ticks for `dur` seconds: first the single nearest enemy within 8, then every
        // enemy within 4.
        LegacyServer.later(sp, (int) (dur * 20), 20, t -> {
            // An enemy that is nearest and also within 4 is hit twice in the same pass, once here
            // and once in the loop below.
            LivingEntity tgt = LegacyServer.enemies(sp, sp.position(), 8).stream()
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(sp))).orElse(null);
            if (tgt != null) {
                LegacyServer.effect(tgt, MobEffects.SLOWNESS, 30, 3, sp);
                LegacyServer.hurt(sp, tgt, dmg);
                // The caster heals 1 only on passes where a nearest target was found.
                sp.heal(1f); // печать кормит носителя
                line(lv, "chain", ch.c2, sp.position().add(0, 1.2, 0), mid(tgt), 0.08, 700);
            }
            // Hits every enemy within 4 with the same `dmg`, centred on the caster's position as
            // read on this pass.
            for (LivingEntity e : LegacyServer.enemies(sp, sp.position(), 4)) {
                LegacyServer.hurt(sp, e, dmg);
                LegacyServer.pt(lv, ParticleTypes.SOUL_FIRE_FLAME, mid(e), 6, 0.2, 0.3, 0.2, 0.02);
            }
            if (t % 40 == 0) LegacyServer.snd(lv, sp.position(), SoundEvents.RAVAGER_ROAR, 0.35f, 0.5f);
            return true;
        });
        return true;
    }
}
