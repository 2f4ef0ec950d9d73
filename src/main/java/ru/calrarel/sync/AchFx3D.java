/*
 * Plays a client-side, in-world ceremony for achievement messages that arrive as JSON. on()
 * validates a message, records an Ev with a start time and position, and plays opening sounds. Two
 * listeners added by register() then drive each event until it expires: the end-of-tick handler
 * plays timed sounds, applies camera shake and moves a spawned Warden for rarity 5, while the
 * render handler copies the event list and draws rarity-specific geometry through the Draw helper.
 * EVENTS is guarded by its own monitor, and any exception while drawing sets a flag that switches
 * all drawing off, since nothing here clears it.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** CALRAREL achievements: 3D ceremony in the world. Pure VertexConsumer geometry (renderer-agnostic). */
final class AchFx3D {
    private AchFx3D() {
    }

    // ---------------- module settings ----------------
    /** 0..3; always 0 in low-performance mode. */
    static int quality() {
        if (MenuClient.lowPerformance()) return 0;
        // Clamping keeps Draw's segment counts bounded: e.g. fxQuality 7 gives 3, so ring() uses
        // 24 + 3 * 16 = 72 segments, and -1 gives 0.
        return Math.max(0, Math.min(3, MenuClient.settings.fxQuality));
    }

    /**
     * Maps the 0–100 fxVolume setting to a 0–1 factor, clamping out-of-range values, e.g. 150
     * becomes 1.0 and 40 becomes 0.4; sound() multiplies every per-call volume by it.
     */
    static float volume() {
        return Math.max(0, Math.min(100, MenuClient.settings.fxVolume)) / 100f;
    }

    /**
     * Gold tint for the mythic and legendary effects; eternal() declares a local GOLD with the
     * same value that shadows this field.
     */
    static final int GOLD = 0xF2C46B;

    // ---------------- events ----------------
    static final class Ev {
        /**
         * One running ceremony: identity, rarity, start time and fallback position are fixed at
         * creation, while ghost, shakeTicks and the sounded flags are the mutable per-event state
         * that firstSounds(), tick() and its helpers update.
         */
        final UUID player;
        final String id, name;
        final int rarity;
        final long start;
        /**
         * self marks the local player's own achievement, which gets full sounds, shake and
         * first-person handling; test is set when the JSON carries a "test" key.
         */
        final boolean self, test;
        /**
         * Position taken from the message, used by center() whenever the achieving player is not
         * in the client's player list.
         */
        final double fx, fy, fz;
        /**
         * Client-side Warden for the legendary phase; null before it spawns and after
         * removeGhost().
         */
        Warden ghost;
        /**
         * Remaining ticks of camera shake; sound cues set it and tick() decrements it once per
         * tick while it is positive.
         */
        int shakeTicks;
        /**
         * One-shot guards so each timed cue plays once: sounded2 is the impact cue, sounded3 the
         * rarity 5 heartbeat or the rarity 6 book cue, and sounded4 and sounded5 are used by
         * rarity 6 only.
         */
        boolean sounded2, sounded3, sounded4, sounded5;

        Ev(UUID player, String id, String name, int rarity, boolean self, boolean test, double x, double y, double z) {
            this.player = player;
            this.id = id;
            this.name = name;
            this.rarity = rarity;
            this.self = self;
            this.test = test;
            this.fx = x;
            this.fy = y;
            this.fz = z;
            // Wall-clock start, so ceremony time advances in real seconds independent of the tick
            // rate.
            this.start = System.currentTimeMillis();
        }

        /**
         * Seconds since start as a float, e.g. 2500 ms elapsed gives 2.5.
         */
        float t() {
            return (System.currentTimeMillis() - start) / 1000f;
        }

        /**
         * Nominal duration in seconds looked up by rarity, e.g. rarity 3 gives 3.0; tick() keeps
         * the event 0.5 s longer so fade-outs can finish.
         */
        float len() {
            return LENGTH[rarity] / 1000f;
        }
    }

    /**
     * Milliseconds per rarity 1..6; index 0 is never reached because on() clamps rarity to at
     * least 1.
     */
    static final long[] LENGTH = {0, 2000, 3000, 5000, 7000, 11500, 14000};
    /**
     * Active ceremonies shared by the message handler, the tick listener and the render listener;
     * adds, removals and iterations all happen while holding this list's monitor.
     */
    private static final List<Ev> EVENTS = new ArrayList<>();

    /**
     * Entry point for an achievement message; it does nothing without a local player, because
     * default coordinates and the self check both come from that player.
     */
    static void on(JsonObject j) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Rarity is clamped into 1..6 so it always indexes LENGTH, COLOR and the badge size table
        // within bounds, e.g. 0 becomes 1 and 9 becomes 6.
        int rarity = Math.max(1, Math.min(6, TitleLook.num(j, "rarity")));
        java.util.UUID who;
        // Any exception while reading or parsing the player field drops the message, since the
        // per-player cap and center() lookups need a real UUID.
        try {
            who = java.util.UUID.fromString(TitleLook.str(j, "player"));
        } catch (Exception e) {
            return;
        }
        // Each missing coordinate falls back to the local player's position, so a self event
        // without x/y/z centers on the viewer.
        double x = j.has("x") ? j.get("x").getAsDouble() : mc.player.getX();
        double y = j.has("y") ? j.get("y").getAsDouble() : mc.player.getY();
        double z = j.has("z") ? j.get("z").getAsDouble() : mc.player.getZ();
        boolean self = who.equals(mc.player.getUUID());
        // Other players' ceremonies are dropped in ultra-performance mode or when farther than
        // fxDistance, floored at 16 blocks (fxDistance 10 still allows 16); the local player's own
        // ceremony passes both checks.
        if (!self && MenuClient.ultraPerformance()) return;
        if (!self && mc.player.position().distanceTo(new Vec3(x, y, z)) > Math.max(16, MenuClient.settings.fxDistance))
            return;
        // Caps are checked and the event added under one lock: at most 2 running events per player
        // and 12 overall, and a message over either cap is dropped without any sound.
        synchronized (EVENTS) {
            int n = 0;
            for (Ev e : EVENTS) if (e.player.equals(who)) n++;
            if (n >= 2 || EVENTS.size() >= 12) return; // player or global cap
            EVENTS.add(new Ev(who, TitleLook.str(j, "id"), TitleLook.str(j, "name"), rarity, self,
                    j.has("test"), x, y, z));
        }
        // The new event is read back as the last element so its opening sound plays now rather
        // than on the next tick.
        Ev ev = EVENTS.get(EVENTS.size() - 1);
        // The local player gets rarity-specific opening sounds; others get one cue whose volume
        // rises with rarity, e.g. rarity 2 plays the amethyst sound at 0.8 with pitch 1.3 and
        // rarity 4 the beacon sound at 1.0 with pitch 0.8.
        if (self) firstSounds(ev);
        else {
            // others' achievements = short soft signal, not a ceremony
            sound(ev, rarity >= 4 ? SoundEvents.BEACON_ACTIVATE : SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f + 0.1f * rarity, rarity >= 4 ? 0.8f : 1.3f);
        }
    }

    // ---------------- tick: sounds, camera shake, legendary phantom ----------------
    private static boolean broken;

    /**
     * Hooks drawing into the world-render submit phase and event logic into the end of each client
     * tick; each call adds another pair of listeners, so it must run once. The first Throwable
     * from render() sets broken, after which the render listener and the Draw geometry callbacks
     * return immediately.
     */
    static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(ctx -> {
            if (broken) return;
            try {
                render(ctx);
            } catch (Throwable t) {
                broken = true;
                AdminServer.LOG.error("CALRAREL 3D achievement effects disabled after an error", t);
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(AchFx3D::tick);
    }

    /**
     * Per-tick driver: drops expired events, runs the rarity 5 and 6 timelines, plays the shared
     * impact cue and applies shake.
     */
    private static void tick(Minecraft mc) {
        // The unlocked emptiness check only skips taking the lock on idle ticks; the real
        // iteration happens under the lock.
        if (EVENTS.isEmpty()) return;
        synchronized (EVENTS) {
            Iterator<Ev> it = EVENTS.iterator();
            while (it.hasNext()) {
                Ev ev = it.next();
                // Events are removed 0.5 s after their nominal length, or all at once when no
                // level is loaded, and the Warden goes first so no ghost outlives its event; e.g.
                // a rarity 2 event (3 s) is removed on the first tick past 3.5 s.
                if (mc.level == null || ev.t() > ev.len() + 0.5f) {
                    removeGhost(mc, ev);
                    it.remove();
                    continue;
                }
                float t = ev.t();
                if (ev.rarity == 5) legendaryTick(mc, ev, t);
                if (ev.rarity == 6) eternalTick(ev, t);
                // Impact cue at 55% of the length for rarity 3 and up, e.g. 1.65 s for rarity 3.
                // For rarity 6, eternalTick() runs first in the same tick and sets sounded2 at 3.0
                // s, well before 0.55 * 14 = 7.7 s, so rarity 6 hears its own chime instead.
                if (ev.rarity >= 3 && !ev.sounded2 && t > ev.len() * 0.55f) { // impact
                    ev.sounded2 = true;
                    sound(ev, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9f, 0.6f);
                }
                // Shake applies only to the local player's own event with fxShake on; its
                // amplitude shrinks with the remaining ticks, e.g. rarity 5 with 8 ticks left
                // decrements to 7 and gives s = 0.55 * 0.7 = 0.385 degrees.
                if (ev.self && ev.shakeTicks > 0 && MenuClient.settings.fxShake && mc.player != null) {
                    // decaying camera shake by nudging the player's rotation
                    ev.shakeTicks--;
                    float s = (ev.rarity >= 5 ? 0.55f : 0.25f) * (ev.shakeTicks / 10f);
                    // Sine and cosine at different rates of the tick counter give an irregular
                    // yaw/pitch wobble instead of a straight back-and-forth.
                    float yaw = (float) Math.sin(ev.shakeTicks * 2.1) * s;
                    float pit = (float) Math.cos(ev.shakeTicks * 2.7) * s;
                    mc.player.setYRot(mc.player.getYRot() + yaw);
                    // Pitch is clamped to ±90 so the nudge cannot push the view past straight up
                    // or down.
                    mc.player.setXRot(Math.max(-90, Math.min(90, mc.player.getXRot() + pit)));
                }
            }
        }
    }

    /**
     * Rarity 5 timeline: a heartbeat just after start, then between 5.0 and 10.5 s a client-side
     * Warden is spawned and repositioned every tick, and it is removed from 10.5 s on; at quality
     * 0 no Warden is created.
     */
    private static void legendaryTick(Minecraft mc, Ev ev, float t) {
        // The heartbeat and its 8 ticks of shake happen once, only for the local player's own
        // event.
        if (ev.self && !ev.sounded3 && t > 0.1f) {
            ev.sounded3 = true;
            sound(ev, SoundEvents.WARDEN_HEARTBEAT, 1.2f, 0.9f);
            ev.shakeTicks = 8;
        }
        if (t > 5.0f && t < 10.5f && quality() >= 1) {
            ClientLevel lvl = mc.level;
            // Spawning is attempted on every tick in the window while ghost is null, so a null
            // result or an exception leads to another attempt on later ticks.
            if (ev.ghost == null) {
                try {
                    Warden w = EntityTypes.WARDEN.create(lvl, EntitySpawnReason.LOAD);
                    if (w != null) {
                        // Each ghost takes a fresh negative id counting down from -2,000,000, so
                        // successive ghosts never share an id and removeGhost() can find this one
                        // by id.
                        w.setId(ghostIds--);
                        w.setCustomName(Component.literal("Хранитель CALRAREL"));
                        // No AI, no sound and noPhysics leave the entity as a pure visual that
                        // this code moves directly.
                        w.setNoAi(true);
                        w.setSilent(true);
                        w.noPhysics = true;
                        AttributeInstance scale = w.getAttribute(Attributes.SCALE);
                        // Scale is 2.6 at quality 2 or higher, otherwise 2.0; if the SCALE
                        // attribute is absent the Warden keeps its default size.
                        if (scale != null) scale.setBaseValue(quality() >= 2 ? 2.6 : 2.0);
                        // The entity is added only to the client level, so it exists only for this
                        // viewer and must be discarded by id in removeGhost().
                        lvl.addEntity(w);
                        ev.ghost = w;
                        // The achieving player gets extra shake, a louder emerge sound and a roar;
                        // other viewers hear a quieter emerge only.
                        if (ev.self) {
                            ev.shakeTicks = 10;
                            sound(ev, SoundEvents.WARDEN_EMERGE, 1.0f, 0.8f);
                            sound(ev, SoundEvents.WARDEN_ROAR, 0.55f, 0.7f);
                        } else sound(ev, SoundEvents.WARDEN_EMERGE, 0.8f, 0.8f);
                    }
                } catch (Throwable x) {
                    // The failure is logged as a warning and ghost stays null, so the next tick in
                    // the window tries again.
                    AdminServer.LOG.warn("Ceremony Warden: {}", x.toString());
                    ev.ghost = null;
                }
            }
            if (ev.ghost != null) {
                // The Warden follows the ceremony center each tick; partial tick 1 uses the
                // player's current position.
                Vec3 c = center(mc, ev, 1f);
                // phantom rises from below over ~2s and is turned back toward the ceremony center
                float a = Math.min(1f, (t - 5f) / 2f);
                // For the local player the Warden stands 7 blocks ahead along the horizontal look
                // direction; for others it stands 3.5 blocks beyond the center on the line from
                // the camera, so it appears behind the achieving player.
                Vec3 toCam;
                if (ev.self && mc.player != null) {
                    Vec3 look = mc.player.getLookAngle();
                    toCam = new Vec3(look.x, 0, look.z).normalize().scale(7.0);
                } else {
                    Vec3 cam = mc.gameRenderer.mainCamera().position();
                    Vec3 dir = c.subtract(cam);
                    toCam = new Vec3(dir.x, 0, dir.z).normalize().scale(3.5);
                }
                // rise eases from -3.5 to 0 between 5 and 7 s; after 9 s the Warden also climbs
                // 0.6 blocks per second, e.g. at t = 10 it stands 0.6 above the center.
                double rise = -3.5 + 3.5 * easeOut(a);
                ev.ghost.setPos(c.x + toCam.x, c.y + (rise + (t > 9f ? (t - 9f) * 0.6 : 0)), c.z + toCam.z);
                // atan2(-x, z) gives the yaw of the offset direction, pointing away from the
                // center; adding 180 turns the Warden to face back toward it, and body, head and Y
                // rotation are all set so no part lags.
                float yaw = (float) Math.toDegrees(Math.atan2(-toCam.x, toCam.z)) + 180f;
                ev.ghost.setYRot(yaw);
                ev.ghost.setYHeadRot(yaw);
                ev.ghost.setYBodyRot(yaw);
            }
        } else if (t >= 10.5f) removeGhost(mc, ev);
    }

    /**
     * Discards the Warden by id, ignoring any error, and clears the reference either way; with no
     * level loaded only the reference is cleared.
     */
    private static void removeGhost(Minecraft mc, Ev ev) {
        if (ev.ghost != null) {
            try {
                if (mc.level != null) mc.level.removeEntity(ev.ghost.getId(), Entity.RemovalReason.DISCARDED);
            } catch (Throwable ignored) {
            }
            ev.ghost = null;
        }
    }

    /**
     * Tint per rarity 1..6, index 0 unused; used by the effect routines and by the badge flare.
     */
    static final int[] COLOR = {0, 0xEAF2F8, 0x6FB6FF, 0xB08AFF, 0xE8BB69, 0x5EF0DC, 0x6FFFE9};

    /**
     * Opening sounds for the local player's own event, called from on(); rarities 1 and 2 have
     * none, and rarities 3 and 4 also start 6 and 8 ticks of shake that tick() consumes.
     */
    private static void firstSounds(Ev ev) {
        switch (ev.rarity) {
            case 3 -> {
                sound(ev, SoundEvents.ILLUSIONER_CAST_SPELL, 0.7f, 0.9f);
                ev.shakeTicks = 6;
            }
            case 4 -> {
                sound(ev, SoundEvents.BEACON_ACTIVATE, 1f, 0.6f);
                sound(ev, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.35f, 1.4f);
                ev.shakeTicks = 8;
            }
            case 5 -> sound(ev, SoundEvents.BEACON_POWER_SELECT, 0.9f, 0.5f);
            case 6 -> {
                sound(ev, SoundEvents.BEACON_POWER_SELECT, 1f, 0.4f);
                sound(ev, SoundEvents.AMETHYST_BLOCK_RESONATE, 1f, 0.5f);
            }
        }
    }

    /**
     * Takes Object because some sound constants are Holder references and others plain
     * SoundEvents; holders are unwrapped before the cast. Calls whose scaled volume is at most
     * 0.01 are skipped, and any playback failure is swallowed.
     */
    private static void sound(Ev ev, Object s, float vol, float pitch) {
        if (volume() * vol <= 0.01f) return;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            // The sound comes from the ceremony center in the players category, without distance
            // delay.
            Vec3 c = center(mc, ev, 1f);
            Object val = s instanceof Holder<?> h ? h.value() : s;
            mc.level.playLocalSound(c.x, c.y, c.z, (SoundEvent) val, SoundSource.PLAYERS, volume() * vol, pitch, false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prefers the achieving player's live position, interpolated by pt between the previous and
     * current tick (pt 0.5 gives the midpoint); falls back to the message position when that
     * player is not in the client's player list.
     */
    private static Vec3 center(Minecraft mc, Ev ev, float pt) {
        if (mc.level != null)
            for (Player p : mc.level.players())
                if (p.getUUID().equals(ev.player))
                    return new Vec3(p.xo + (p.getX() - p.xo) * pt, p.yo + (p.getY() - p.yo) * pt, p.zo + (p.getZ() - p.zo) * pt);
        return new Vec3(ev.fx, ev.fy, ev.fz);
    }

    // ================= Rendering =================
    private static final Identifier SEAL = Identifier.fromNamespaceAndPath("calrarel_sync", "textures/fx/seal.png");
    /**
     * Soft glow sprite used by flare() and as the badge texture when an icon is missing.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("calrarel_sync", "textures/fx/glow.png");
    /**
     * Next entity id for a ceremony Warden, decremented after each use.
     */
    private static int ghostIds = -2_000_000;

    /**
     * Per-frame draw: moves the pose to each event's interpolated center relative to the camera
     * and dispatches to one rarity routine plus the badge. It works on a copy of EVENTS, so the
     * lock is held only while copying, not while submitting geometry.
     */
    private static void render(LevelRenderContext ctx) {
        if (EVENTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The partial tick lets center() interpolate between ticks, so effects follow a moving
        // player smoothly at frame rate.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        Quaternionf camRot = ctx.levelState().cameraRenderState.orientation;
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        ArrayList<Ev> snapshot;
        synchronized (EVENTS) {
            snapshot = new ArrayList<>(EVENTS);
        }
        for (Ev ev : snapshot) {
            Vec3 c = center(mc, ev, pt);
            // Distance culling from the camera uses fxDistance floored at 16 plus an 8-block
            // margin, e.g. fxDistance 30 draws events up to 38 blocks away.
            if (c.distanceTo(cam) > Math.max(16, MenuClient.settings.fxDistance) + 8) continue;
            PoseStack ps = ctx.poseStack();
            ps.pushPose();
            // After this translate, local (0,0,0) is the ceremony center and y is height above the
            // player's position, which every routine below assumes.
            ps.translate((float) (c.x - cam.x), (float) (c.y - cam.y), (float) (c.z - cam.z));
            // first holds only for the local player's own event seen in first person; the routines
            // then draw only the floor seals and rings, the outward bursts and the sparks.
            boolean first = ev.self && firstPerson;
            // A new Draw per event fixes quality and time once, so all primitives of one event in
            // this frame share the same t.
            Draw dr = new Draw(ctx, ps, camRot, quality(), ev.t(), ev.len());
            // Rarity 5 takes the default branch, legendary().
            switch (ev.rarity) {
                case 1 -> common(dr, first);
                case 2 -> rare(dr, first);
                case 3 -> epic(dr, first);
                case 4 -> mythic(dr, first);
                case 6 -> eternal(dr, first);
                default -> legendary(dr, first, ev);
            }
            // The badge shows for others' events at any rarity and in first person only from
            // rarity 3; badge() itself skips rarity 6 outside first person, where eternal() draws
            // its own icon.
            if (!first || ev.rarity >= 3) badge(dr, ev, first);
            ps.popPose();
        }
    }

    // ---------- time envelope ----------
    private static float env(float t, float len, float in, float out) {
        // Trapezoid fade: rises linearly over the first in seconds, falls over the last out
        // seconds and is 1 between, clamped to 0..1; e.g. len 2, in 0.2, out 0.6 gives 0.5 at t =
        // 0.1, 0.5 at t = 1.7 and 0 after 2.
        return clamp(Math.min(t / in, (len - t) / out));
    }

    private static float clamp(float x) {
        return x < 0 ? 0 : (x > 1 ? 1 : x);
    }

    private static float easeOut(float x) {
        // Cubic ease-out on clamped input: fast start, gentle finish; e.g. 0.5 gives 1 - 0.125 =
        // 0.875, and negative input before a phase starts gives 0.
        x = clamp(x);
        return 1 - (1 - x) * (1 - x) * (1 - x);
    }

    // ---------- analytic primitives ----------
    static final class Draw {
        /**
         * Geometry helper for one event and frame: it keeps the context, pose stack, quality and
         * time, and builds camera-facing quads from the right and up axes computed in the
         * constructor.
         */
        final LevelRenderContext ctx;
        final PoseStack ps;
        final Quaternionf camRot;
        final int quality;
        final float t, len;
        /**
         * Camera right and up vectors in world space; billboards and sparks span their quads along
         * these.
         */
        final Vector3f r = new Vector3f(), u = new Vector3f();

        Draw(LevelRenderContext ctx, PoseStack ps, Quaternionf camRot, int q, float t, float len) {
            this.ctx = ctx;
            this.ps = ps;
            this.camRot = camRot;
            this.quality = q;
            this.t = t;
            this.len = len;
            // Rotating unit X and Y by the camera orientation gives screen-right and screen-up, so
            // billboard quads always face the viewer.
            camRot.transform(r.set(1, 0, 0));
            camRot.transform(u.set(0, 1, 0));
        }

        /**
         * Vertex writer passed to submitCustomGeometry, which calls it with a pose and a vertex
         * consumer; each primitive captures its parameters in such a lambda.
         */
        private interface GeomWriter {
            void write(PoseStack.Pose pose, VertexConsumer c);
        }

        /**
         * Untextured glow geometry uses the lightning render type; the writer runs inside a guard,
         * so an exception sets broken and later callbacks return at once instead of failing every
         * frame.
         */
        private void glow(GeomWriter w) {
            ctx.submitNodeCollector().submitCustomGeometry(ps, RenderTypes.lightning(), (pose, vc) -> {
                if (broken) return;
                try {
                    w.write(pose, vc);
                } catch (Throwable x) {
                    broken = true;
                    AdminServer.LOG.error("CALRAREL 3D effects: geometry", x);
                }
            });
        }

        /**
         * Textured quads use an emissive translucent entity render type for the given texture,
         * with the same broken guard as glow().
         */
        private void tex(Identifier id, GeomWriter w) {
            RenderType rt = RenderTypes.entityTranslucentEmissive(id);
            ctx.submitNodeCollector().submitCustomGeometry(ps, rt, (pose, vc) -> {
                if (broken) return;
                try {
                    w.write(pose, vc);
                } catch (Throwable x) {
                    broken = true;
                    AdminServer.LOG.error("CALRAREL 3D effects: textured geometry", x);
                }
            });
        }

        // horizontal ring (gradient band in radius)
        void ring(float x, float y, float radius, float width, int color, float alpha) {
            // Builds an annulus in plane y around (x, y, 0) from seg quads between r0 and r1,
            // faint (25% alpha) inside and full alpha outside; e.g. radius 0.6 and width 0.07 give
            // r0 0.53 and r1 0.67, and r0 is floored at 0 so a very wide band becomes a disc.
            if (alpha <= 0.01f || radius <= 0) return;
            int seg = 24 + quality * 16;
            float r0 = Math.max(0, radius - width), r1 = radius + width;
            glow((pose, vc) -> {
                for (int i = 0; i < seg; i++) {
                    double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
                    float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
                    float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                    quad2(pose, vc, x + c0 * r0, y, s0 * r0, x + c0 * r1, y, s0 * r1, x + c1 * r1, y, s1 * r1, x + c1 * r0, y, s1 * r0,
                            color, alpha * 0.25f, alpha, alpha, alpha * 0.25f);
                }
            });
        }

        // tilted ring (planar)
        void tiltRing(float radius, float y, float width, float spin, float tiltDeg, int color, float alpha) {
            // Pushes a pose lifted by y, spun about Y by spin radians and tilted about X by
            // tiltDeg degrees, then emits a flat band plus a thin wall of height 2 * width along
            // the centerline, so the ring still shows edge-on; the pop restores the caller's
            // stack.
            if (alpha <= 0.01f) return;
            int seg = 24 + quality * 12;
            ps.pushPose();
            ps.translate(0, y, 0);
            ps.mulPose(new Quaternionf().rotateY(spin).rotateX((float) Math.toRadians(tiltDeg)));
            glow((pose, vc) -> {
                for (int i = 0; i < seg; i++) {
                    double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
                    float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
                    float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                    float rI = radius - width, rO = radius + width;
                    quad2(pose, vc, rI * c0, 0, rI * s0, rO * c0, 0, rO * s0, rO * c1, 0, rO * s1, rI * c1, 0, rI * s1,
                            color, alpha * 0.4f, alpha, alpha, alpha * 0.4f);
                    quad2(pose, vc, radius * c0, -width, radius * s0, radius * c0, width, radius * s0,
                            radius * c1, width, radius * s1, radius * c1, -width, radius * s1,
                            color, alpha * 0.3f, alpha * 0.3f, alpha * 0.3f, alpha * 0.3f);
                }
            });
            ps.popPose();
        }

        // vertical cylinder (dust pillar)
        void beam(float cx, float cz, float radius, float height, int color, float alpha, int sides) {
            // Open cylinder of n sides in 4 stacked layers whose alpha falls linearly from full at
            // the base to 0 at the top; the side count drops by 2 per quality level below 3 but
            // never under 6, e.g. sides 12 at quality 0 gives 6 and 22 gives 16.
            if (alpha <= 0.01f || radius <= 0.001f || height <= 0.01f) return;
            int n = Math.max(6, sides - (3 - quality) * 2);
            glow((pose, vc) -> {
                int layers = 4;
                for (int l = 0; l < layers; l++) {
                    float y0 = height * l / layers, y1 = height * (l + 1) / layers;
                    float a0 = alpha * (1f - (float) l / layers), a1 = alpha * (1f - (float) (l + 1) / layers);
                    for (int i = 0; i < n; i++) {
                        double ang0 = Math.PI * 2 * i / n, ang1 = Math.PI * 2 * (i + 1) / n;
                        float x0 = cx + (float) Math.cos(ang0) * radius, z0 = cz + (float) Math.sin(ang0) * radius;
                        float x1 = cx + (float) Math.cos(ang1) * radius, z1 = cz + (float) Math.sin(ang1) * radius;
                        quad2(pose, vc, x0, y0, z0, x1, y0, z1, x1, y1, z1, x0, y1, z0,
                                color, a0, a0, a1, a1);
                    }
                }
            });
        }

        // rune spiral
        void spiral(float radius, float height, int turns, float rot, int color, float alpha, float thickness) {
            // Draws turns strands evenly offset around the circle and rotated by rot, each
            // sweeping two full revolutions (4π) while climbing to height; every segment is a
            // vertical ribbon of half-height thickness, fading to 20% alpha at the top.
            if (alpha <= 0.01f) return;
            int seg = 24 + quality * 16;
            glow((pose, vc) -> {
                for (int w = 0; w < turns; w++) {
                    double offs = Math.PI * 2 * w / turns + rot;
                    for (int i = 0; i < seg; i++) {
                        float t0 = (float) i / seg, t1 = (float) (i + 1) / seg;
                        double ang0 = offs + t0 * Math.PI * 4, ang1 = offs + t1 * Math.PI * 4;
                        float x0 = (float) Math.cos(ang0) * radius, z0 = (float) Math.sin(ang0) * radius;
                        float x1 = (float) Math.cos(ang1) * radius, z1 = (float) Math.sin(ang1) * radius;
                        float y0 = t0 * height, y1 = t1 * height;
                        float a0 = alpha * (1 - t0 * 0.8f), a1 = alpha * (1 - t1 * 0.8f);
                        quad2(pose, vc, x0, y0 - thickness, z0, x1, y1 - thickness, z1, x1, y1 + thickness, z1, x0, y0 + thickness, z0,
                                color, a0, a1, a1, a0);
                    }
                }
            });
        }

        // horizontal seal plane (textured)
        void seal(float y, float size, float rot, int color, float alpha) {
            // Square of half-extent size with the SEAL texture, lifted to y and rotated by rot
            // degrees; sizes at or below 0.05 are skipped, which hides it at t = 0 when callers
            // pass an eased size of 0. The last four vertices repeat the first four in reverse
            // winding.
            if (alpha <= 0.01f || size <= 0.05f) return;
            ps.pushPose();
            ps.translate(0, y, 0);
            ps.mulPose(new Quaternionf().rotateY((float) Math.toRadians(rot)));
            tex(SEAL, (pose, vc) -> {
                // two-sided
                vt(pose, vc, -size, 0, -size, 0, 0, color, alpha);
                vt(pose, vc, -size, 0, size, 0, 1, color, alpha);
                vt(pose, vc, size, 0, size, 1, 1, color, alpha);
                vt(pose, vc, size, 0, -size, 1, 0, color, alpha);
                vt(pose, vc, size, 0, -size, 1, 0, color, alpha);
                vt(pose, vc, size, 0, size, 1, 1, color, alpha);
                vt(pose, vc, -size, 0, size, 0, 1, color, alpha);
                vt(pose, vc, -size, 0, -size, 0, 0, color, alpha);
            });
            ps.popPose();
        }

        /**
         * GLOW sprite facing the camera; size is the half-extent along screen right and up.
         */
        void flare(float x, float y, float z, float size, int color, float alpha) {
            billboardTex(x, y, z, size, GLOW, color, alpha);
        }

        // camera-facing textured quad with distinct width/height (book, icon)
        void billboardWH(float x, float y, float z, float w, float h, Identifier tex, int color, float alpha) {
            // Half-width w along camera right and half-height h along camera up; the top edge gets
            // v = 0 so the texture appears upright.
            if (alpha <= 0.01f || w <= 0 || h <= 0) return;
            tex(tex, (pose, vc) -> {
                float wx = r.x * w, wy = r.y * w, wz = r.z * w;
                float hx = u.x * h, hy = u.y * h, hz = u.z * h;
                vt(pose, vc, x - wx - hx, y - wy - hy, z - wz - hz, 0, 1, color, alpha);
                vt(pose, vc, x + wx - hx, y + wy - hy, z + wz - hz, 1, 1, color, alpha);
                vt(pose, vc, x + wx + hx, y + wy + hy, z + wz + hz, 1, 0, color, alpha);
                vt(pose, vc, x - wx + hx, y - wy + hy, z - wz + hz, 0, 0, color, alpha);
            });
        }

        // camera-facing textured quad tilted in its own plane (quill, gems)
        void billboardRot(float x, float y, float z, float size, float degrees, Identifier tex, int color, float alpha) {
            // Rotates the right/up basis by degrees within the screen plane before building the
            // quad; e.g. 90 degrees points the width axis along camera up, a quarter turn.
            if (alpha <= 0.01f || size <= 0) return;
            double a = Math.toRadians(degrees);
            float ca = (float) Math.cos(a) * size, sa = (float) Math.sin(a) * size;
            float wx = r.x * ca + u.x * sa, wy = r.y * ca + u.y * sa, wz = r.z * ca + u.z * sa;
            float hx = -r.x * sa + u.x * ca, hy = -r.y * sa + u.y * ca, hz = -r.z * sa + u.z * ca;
            tex(tex, (pose, vc) -> {
                vt(pose, vc, x - wx - hx, y - wy - hy, z - wz - hz, 0, 1, color, alpha);
                vt(pose, vc, x + wx - hx, y + wy - hy, z + wz - hz, 1, 1, color, alpha);
                vt(pose, vc, x + wx + hx, y + wy + hy, z + wz + hz, 1, 0, color, alpha);
                vt(pose, vc, x - wx + hx, y - wy + hy, z - wz + hz, 0, 0, color, alpha);
            });
        }

        // camera-facing textured quad
        void billboardTex(float x, float y, float z, float size, Identifier tex, int color, float alpha) {
            // Square camera-facing sprite of half-extent size with the given texture and tint.
            if (alpha <= 0.01f || size <= 0) return;
            tex(tex, (pose, vc) -> {
                float wx = r.x * size, wy = r.y * size, wz = r.z * size;
                float hx = u.x * size, hy = u.y * size, hz = u.z * size;
                vt(pose, vc, x - wx - hx, y - wy - hy, z - wz - hz, 0, 1, color, alpha);
                vt(pose, vc, x + wx - hx, y + wy - hy, z + wz - hz, 1, 1, color, alpha);
                vt(pose, vc, x + wx + hx, y + wy + hy, z + wz + hz, 1, 0, color, alpha);
                vt(pose, vc, x - wx + hx, y - wy + hy, z - wz + hz, 0, 0, color, alpha);
            });
        }

        // camera-facing colored spark (additive plasma point)
        void sparks(int n, float rad, float height, int color, float alpha, float speed, int seed) {
            // Count is n, but divided by 3 at quality 0 with a floor of 4, e.g. n 10 gives 3,
            // raised to 4.
            if (alpha <= 0.01f) return;
            int cnt = Math.max(4, n / (quality == 0 ? 3 : 1));
            glow((pose, vc) -> {
                for (int p = 0; p < cnt; p++) {
                    // Per-spark pseudo-random rr in [0,1) from a sine hash of index and seed, so
                    // each spark keeps the same traits every frame without stored state; adding 1
                    // and taking % 1 again maps negative remainders into range.
                    float rr = (float) ((Math.sin(p * 12.9898 + seed * 78.233) * 43758.5453 % 1) + 1) % 1;
                    // A fixed per-index angle spreads sparks around the circle, and the whole set
                    // revolves at 0.6 rad/s.
                    float ang = (float) (p * 2.399963 + seed);
                    // phase loops 0→1, faster for larger rr, and sets height, a slight outward
                    // drift and the fade; e.g. rr 0.5, speed 1, t 2 gives 2.7 % 1 = 0.7, so the
                    // spark is at 0.7 of height with alpha * 0.3 * 0.8.
                    float phase = (t * speed * (0.6f + rr) + rr) % 1f;
                    float rad2 = rad * (0.35f + 0.65f * rr) * (1f + phase * 0.3f);
                    float x = (float) Math.cos(ang + t * 0.6f) * rad2, z = (float) Math.sin(ang + t * 0.6f) * rad2;
                    float y = phase * height;
                    float sz = 0.035f + 0.03f * rr;
                    float a = alpha * (1f - phase) * (0.6f + 0.4f * rr);
                    // camera-facing tiny quad
                    float wx = r.x * sz, wy = r.y * sz, wz = r.z * sz;
                    float hx = u.x * sz, hy = u.y * sz, hz = u.z * sz;
                    // Every fourth spark is white instead of the tint.
                    quad2(pose, vc, x - wx - hx, y - wy - hy, z - wz - hz, x + wx - hx, y + wy - hy, z + wz - hz,
                            x + wx + hx, y + wy + hy, z + wz + hz, x - wx + hx, y - wy + hy, z - wz + hz,
                            (p % 4 == 0) ? 0xFFFFFF : color, a, a, a, a);
                }
            });
        }

        /**
         * Emits the quad and then the same corners in reverse, so it is visible from both sides;
         * each corner carries its own alpha, which is interpolated across the face to form
         * gradients.
         */
        private static void quad2(PoseStack.Pose pose, VertexConsumer c, float ax, float ay, float az,
                                  float bx, float by, float bz, float cx, float cy, float cz,
                                  float dx, float dy, float dz, int color, float aa, float ab, float ac, float ad) {
            v(pose, c, ax, ay, az, color, aa);
            v(pose, c, bx, by, bz, color, ab);
            v(pose, c, cx, cy, cz, color, ac);
            v(pose, c, dx, dy, dz, color, ad);
            v(pose, c, dx, dy, dz, color, ad);
            v(pose, c, cx, cy, cz, color, ac);
            v(pose, c, bx, by, bz, color, ab);
            v(pose, c, ax, ay, az, color, aa);
        }

        /**
         * Unpacks 0xRRGGBB into channels and converts alpha from 0..1 to 0..255 with clamping,
         * e.g. 1.3 becomes 255.
         */
        private static void v(PoseStack.Pose pose, VertexConsumer c, float x, float y, float z, int color, float a) {
            c.addVertex(pose, x, y, z).setColor((color >> 16) & 255, (color >> 8) & 255, color & 255,
                    Math.max(0, Math.min(255, (int) (a * 255))));
        }

        // textured vertex at full-bright light (15728880), no overlay
        private static void vt(PoseStack.Pose pose, VertexConsumer vc, float x, float y, float z, float uu, float vv, int color, float alpha) {
            // Adds the UV, overlay, light and an up-facing normal that the entity vertex format
            // carries on each vertex.
            vc.addVertex(pose, x, y, z).setColor((color >> 16) & 255, (color >> 8) & 255, color & 255,
                    Math.max(0, Math.min(255, (int) (alpha * 255))))
                    .setUv(uu, vv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880)
                    .setNormal(pose, 0, 1, 0);
        }
    }

    /**
     * Rarity 1 (2 s): a white ring growing from 0.55 to 1.35, a pulsing flare above the head that
     * fades over the first 1.2 s and is skipped in first person, and light sparks.
     */
    private static void common(Draw dr, boolean first) {
        float a = env(dr.t, dr.len, 0.2f, 0.6f);
        dr.ring(0, 0.03f, 0.55f + dr.t * 0.4f, 0.07f, COLOR[1], 0.55f * a);
        if (!first) dr.flare(0, 2.35f, 0, 0.55f + 0.25f * (float) Math.sin(dr.t * 8), COLOR[1], 0.7f * clamp(1 - dr.t / 1.2f));
        dr.sparks(10, 0.7f, 2.2f, COLOR[1], a, 0.9f, 1);
    }

    /**
     * Rarity 2 (3 s): two rings easing to full size over 1.4 s, a shock ring expanding from 0.5 to
     * 5.5 while thinning to zero over 1.6 s, sparks, and a thin beam fading in from 0.3 s.
     */
    private static void rare(Draw dr, boolean first) {
        int c = COLOR[2];
        float a = env(dr.t, dr.len, 0.25f, 0.8f);
        float grow = easeOut(dr.t / 1.4f);
        dr.ring(0, 0.03f, 0.4f + grow * 1.3f, 0.12f, c, 0.85f * a);
        dr.ring(0, 0.035f, 0.25f + grow * 0.9f, 0.05f, 0xFFFFFF, 0.5f * a);
        float ship = clamp(dr.t / 1.6f);
        dr.ring(0, 0.04f, 0.5f + ship * 5f, 0.25f * (1 - ship), c, 0.6f * (1 - ship));
        dr.sparks(18 + dr.quality * 8, 0.9f, 2.6f, c, a, 1.2f, 2);
        if (!first) dr.beam(0, 0, 0.18f, 2.6f, c, 0.35f * a * clamp((dr.t - 0.3f) / 0.6f), 12);
    }

    /**
     * Rarity 3 (3 s): a seal spinning 25 degrees per second that reaches 2.4 in 0.8 s, a fixed
     * ring, and outside first person a spiral plus six orbiting beams growing from 1.5 to 3 tall
     * between 0.6 and 1.8 s.
     */
    private static void epic(Draw dr, boolean first) {
        int c = COLOR[3];
        float a = env(dr.t, dr.len, 0.4f, 1.0f);
        dr.seal(0.04f, 2.4f * easeOut(dr.t / 0.8f), dr.t * 25f, c, 0.9f * a);
        dr.ring(0, 0.03f, 2.55f, 0.08f, c, 0.8f * a);
        if (!first) {
            dr.spiral(0.75f, 2.8f, 2, dr.t * 2.4f, c, 0.75f * a, 0.09f);
            for (int i = 0; i < 6; i++) {
                double ang = i * Math.PI / 3 + dr.t * 0.4;
                dr.beam((float) Math.cos(ang) * 1.9f, (float) Math.sin(ang) * 1.9f, 0.07f,
                        1.5f + 1.5f * clamp((dr.t - 0.6f) / 1.2f), c, 0.55f * a, 8);
            }
        }
        // burst at ~3.2s
        float burst = clamp((dr.t - 3.2f) / 1.2f);
        // The burst runs from 3.2 to 4.4 s, after the 3 s length, in the 0.5 s keep-alive; at t =
        // 3.8 it is 0.5, giving radius 6, width 0.25 and alpha 0.4, and nothing is drawn outside
        // that window.
        if (burst > 0 && burst < 1) dr.ring(0, 0.05f, 2.5f + burst * 7f, 0.5f * (1 - burst), c, 0.8f * (1 - burst));
        dr.sparks(24 + dr.quality * 12, 1.4f, 3.2f, c, a, 1.0f, 3);
    }

    /**
     * Rarity 4 (5 s): two counter-rotating seals, three tilted rings, a 40-block beam with a white
     * core, eight outward rays, a double burst from 4.6 s and sparks.
     */
    private static void mythic(Draw dr, boolean first) {
        int c = COLOR[4];
        int c2 = 0x5EF0DC;
        float a = env(dr.t, dr.len, 0.5f, 1.4f);
        dr.seal(0.04f, 3.3f * easeOut(dr.t / 1.0f), -dr.t * 18f, c, 0.95f * a);
        dr.seal(0.05f, 2.1f * easeOut(dr.t / 1.3f), dr.t * 30f, c2, 0.55f * a);
        if (!first) {
            for (int i = 0; i < 3; i++)
                dr.tiltRing(1.2f + i * 0.6f, 1.0f + i * 0.35f, 0.07f, dr.t * (1.4f + i * 0.5f) * (i % 2 == 0 ? 1 : -1),
                        55f + i * 25f, i == 1 ? c2 : c, 0.7f * a);
            // The beam widens and brightens together from 0.8 to 1.6 s, starting from zero radius.
            float beam = clamp((dr.t - 0.8f) / 0.8f);
            dr.beam(0, 0, 0.55f * beam, 40, c, 0.5f * a * beam, 18);
            dr.beam(0, 0, 0.22f * beam, 40, 0xFFFFFF, 0.55f * a * beam, 14); // white core = «Bifrost tear»
            for (int i = 0; i < 8; i++) { // cyan rays scatter through the ether
                double ang = i * Math.PI / 4;
                // Rays start 0.12 s apart and each reaches its full 2.6 height 0.9 s after
                // starting, e.g. ray 7 is full at 1.2 + 0.84 + 0.9 = 2.94 s.
                float len2 = 2.6f * clamp((dr.t - 1.2f - i * 0.12f) / 0.9f);
                dr.beam((float) Math.cos(ang) * 3f, (float) Math.sin(ang) * 3f, 0.12f, len2, i % 2 == 0 ? c : c2, 0.6f * a, 8);
            }
        }
        float burst = clamp((dr.t - 4.6f) / 1.6f);
        if (burst > 0 && burst < 1) {
            dr.ring(0, 0.06f, 3f + burst * 12f, 0.8f * (1 - burst), c, 0.9f * (1 - burst));
            dr.ring(0, 0.07f, 2.6f + burst * 10f, 0.3f * (1 - burst), 0xFFFFFF, 0.6f * (1 - burst));
        }
        // Sparks turn gold after 5.2 s; their alpha never drops below a tail fade that ends with
        // the 0.5 s keep-alive, e.g. at t = 4.5 the floor is 0.6 * (5.5 - 4.5) / 1.5 = 0.4.
        dr.sparks(30 + dr.quality * 16, 1.8f, 4.2f, dr.t > 5.2f ? GOLD : c, Math.max(a, 0.6f * clamp((dr.len + 0.5f - dr.t) / 1.5f)), 0.8f, 4);
    }

    /**
     * Rarity 5 (11.5 s), also used for any rarity without its own branch: two seals, a horizon
     * ring, an opening shockwave, and outside first person four tilted rings, a 64-block beam
     * stack, a spiral and a ten-ray fan, ending in a large double burst.
     */
    private static void legendary(Draw dr, boolean first, Ev ev) {
        int c = COLOR[5];
        float t = dr.t;
        float a = env(t, dr.len, 0.6f, 1.6f);
        dr.seal(0.04f, 4.4f * easeOut(t / 1.4f), t * 14f, c, 0.95f * a);
        dr.seal(0.05f, 2.8f * easeOut((t - 0.3f) / 1.2f), -t * 26f, GOLD, 0.6f * a);
        dr.ring(0, 0.03f, 4.6f, 0.12f, c, 0.85f * a);
        float shock = clamp(t / 1.6f);
        if (shock < 1) dr.ring(0, 0.05f, 0.5f + shock * 9f, 0.4f * (1 - shock), c, 0.8f * (1 - shock));
        if (!first) {
            // in fades the rings in over 0.6–1.6 s; fold grows their radii up to 3.5 times while
            // fading them out from 8.0 to 8.6 s.
            float in = clamp((t - 0.6f) / 1.0f), fold = clamp((t - 8.0f) / 0.6f);
            for (int i = 0; i < 4; i++)
                dr.tiltRing((1.4f + i * 0.55f) * (1 + fold * 2.5f), 0.9f + i * 0.45f, 0.06f,
                        t * (1.1f + i * 0.35f) * (i % 2 == 0 ? 1 : -1), 40f + i * 22f, i % 2 == 0 ? c : GOLD,
                        0.75f * a * in * (1 - fold));
            // accretion stack
            float beamIn = clamp((t - 2.0f) / 1.0f);
            // pulse widens the beams up to 1.9 times between 7.4 and 7.9 s, holds until 8.6 s and
            // returns to 1 by 9.4 s; e.g. at t = 9.0 it is 1 + 0.9 * 0.5 = 1.45.
            float pulse = 1 + 0.9f * clamp((t - 7.4f) / 0.5f) * (1 - clamp((t - 8.6f) / 0.8f));
            dr.beam(0, 0, 0.75f * beamIn * pulse, 64, c, 0.45f * a * beamIn, 22);
            dr.beam(0, 0, 0.32f * beamIn * pulse, 64, 0xFFFFFF, 0.7f * a * beamIn, 16);
            dr.beam(0, 0, 1.25f * beamIn * pulse, 64, c, 0.12f * a * beamIn, 22); // внешнее кольцо аккреции
            // The gold spiral is skipped at quality 0.
            if (dr.quality >= 1) dr.spiral(1.15f, 12f, 3, t * 3.2f, GOLD, 0.6f * a * beamIn, 0.08f);
            // Бифрост fan
            float fan = clamp((t - 5.0f) / 0.8f);
            // Ten beams on a radius-4 circle, 36 degrees apart with a 0.3 rad offset, whose
            // heights oscillate between 0.6 and 1.0 of 4.5 once fan has grown in from 5.0 to 5.8
            // s.
            for (int i = 0; i < 10; i++) {
                double ang = i * Math.PI / 5 + 0.3;
                float len2 = 4.5f * fan * (0.6f + 0.4f * (float) Math.sin(t * 3 + i));
                dr.beam((float) Math.cos(ang) * 4f, (float) Math.sin(ang) * 4f, 0.13f, len2, i % 2 == 0 ? c : GOLD, 0.6f * a * fan, 8);
            }
        }
        // «Владыка» финальный взрыв t≈7.6
        float boom = clamp((t - 7.6f) / 2.0f);
        // The double burst runs from 7.6 to 9.6 s, expanding to radii 22 and 18.5 while thinning
        // and fading to zero.
        if (boom > 0 && boom < 1) {
            dr.ring(0, 0.06f, 4f + boom * 18f, 1.1f * (1 - boom), c, 0.95f * (1 - boom));
            dr.ring(0, 0.07f, 3.5f + boom * 15f, 0.4f * (1 - boom), GOLD, 0.8f * (1 - boom));
        }
        // A white flare shrinks from 3.5 to 0 between 7.6 and 8.4 s.
        if (!first && t > 7.6f && t < 8.4f) dr.flare(0, 1.2f, 0, 3.5f * (1 - (t - 7.6f) / 0.8f), 0xFFFFFF, 0.8f);
        // Sparks are gold until 8.5 s, then cyan, with the same tail-fade floor as mythic over 2
        // s.
        dr.sparks(40 + dr.quality * 20, 2.2f, 5.5f, t > 8.5f ? c : GOLD, Math.max(a, 0.7f * clamp((dr.len + 0.5f - t) / 2.0f)), 0.7f, 5);
    }

    // ---------------- Eternal: the Creator's Blessing ----------------
    private static final Identifier B_BOOK = Identifier.fromNamespaceAndPath("calrarel_sync", "textures/fx/blessing_book.png");
    /**
     * Textures for the eternal ceremony: book, quill and gem sprites plus the achievement icon
     * that appears at the end.
     */
    private static final Identifier B_QUILL = Identifier.fromNamespaceAndPath("calrarel_sync", "textures/fx/blessing_quill.png");
    private static final Identifier B_GEM = Identifier.fromNamespaceAndPath("calrarel_sync", "textures/fx/blessing_crystal.png");
    private static final Identifier B_ICON = Identifier.fromNamespaceAndPath("calrarel_sync", "textures/gui/achievements/creator_blessing.png");

    /**
     * Three cosines a third of a cycle apart give a color that repeats every 1.0 of p; e.g. p 0
     * gives red 255 and green and blue 63 each.
     */
    private static int hue(float p) { // cosine palette — a living rainbow of gems
        int r = (int) ((0.5f + 0.5f * (float) Math.cos(6.2831855f * p)) * 255f);
        int g = (int) ((0.5f + 0.5f * (float) Math.cos(6.2831855f * (p - 0.3333f))) * 255f);
        int b = (int) ((0.5f + 0.5f * (float) Math.cos(6.2831855f * (p - 0.6667f))) * 255f);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Rarity 6 sound timeline at 1.1, 3.0, 5.2 and 8.6 s, each behind its own flag; it plays for
     * every viewer, and only the last cue shakes, only for the achieving player.
     */
    private static void eternalTick(Ev ev, float t) {
        if (!ev.sounded3 && t > 1.1f) { // the book opens
            ev.sounded3 = true;
            sound(ev, SoundEvents.BOOK_PAGE_TURN, 1.0f, 0.8f);
            sound(ev, SoundEvents.ENCHANTMENT_TABLE_USE, 1.0f, 0.9f);
        }
        if (!ev.sounded2 && t > 3.0f) { // impact — the quill has written the name
            ev.sounded2 = true;
            sound(ev, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 0.8f);
            sound(ev, SoundEvents.ENCHANTMENT_TABLE_USE, 1.0f, 1.3f);
        }
        if (!ev.sounded5 && t > 5.2f) { // gems begin to turn the pages
            ev.sounded5 = true;
            sound(ev, SoundEvents.BOOK_PAGE_TURN, 1.0f, 1.2f);
            sound(ev, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0f, 1.1f);
        }
        if (!ev.sounded4 && t > 8.6f) { // «Бессмертный» — the story takes its rightful place
            ev.sounded4 = true;
            sound(ev, SoundEvents.TOTEM_USE, 0.8f, 1.25f);
            sound(ev, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
            if (ev.self) ev.shakeTicks = 8;
        }
    }

    /**
     * Rarity 6 (14 s): ground seals and rings, then outside first person a hovering book, a
     * writing quill, choir rings, orbiting gems and the final icon, closed by an expanding double
     * burst and sparks.
     */
    private static void eternal(Draw dr, boolean first) {
        float t = dr.t, len = dr.len;
        final int GOLD = 0xF2C46B, VIOLET = 0x6FFFE9, WARM = 0xFFA500, WHITE = 0xFFFFFF;

        // global envelope: otherworldly dawn in, luminous dissolve out
        float a = env(t, len, 0.5f, 2.0f);
        // diss rises from 0 to 1 between 8.6 and 9.1 s and drives the scattering of rings and
        // gems.
        float diss = clamp((t - 8.6f) / 0.5f); // final dissolve

        // ---- two sacred planes: the seal of the cosmos + the moon imprint at ground ----
        float grow = easeOut(t / 1.4f);
        dr.seal(0.04f, 4.6f * grow, t * 10f, GOLD, 0.95f * a);        // gold plane
        dr.seal(0.05f, 3.3f * easeOut((t - 0.4f) / 1.2f), -t * 18f, VIOLET, 0.75f * a);
        dr.ring(0, 0.03f, 4.8f * grow, 0.12f, GOLD, 0.85f * a);          // eternal horizon
        dr.ring(0, 0.035f, 2.2f * easeOut((t - 0.8f) / 1.0f), 0.08f, VIOLET, 0.8f * a); // inner moon ring

        // ---- hero point: the Creator's book + gems ----
        float hy = 2.75f + 0.15f * (float) Math.sin(t * 1.6f);     // presence above the head
        // grace eases in over 0.9–2.3 s; vanish from 7.6 to 8.6 s fades the book and quill while
        // the icon grows in their place.
        float grace = easeOut((t - 0.9f) / 1.4f);                    // gentle appearance
        float vanish = clamp((t - 7.6f) / 1.0f);                      // dissolve into constellation

        if (!first) {
            // the Book of Creation
            float bookIn = easeOut((t - 1.6f) / 1.0f);
            // The book rises from 0.4 to hover height as grace grows and drifts up 1.2 more while
            // vanishing; its width starts at the 6% floor and reaches 1.25 by 2.6 s.
            if (t > 0.9f && vanish < 1f) {
                float ba = a * grace * (1f - vanish);
                float by = 0.4f + (hy - 0.4f) * grace + vanish * 1.2f; // rises while it dissolves
                dr.flare(0, by + 0.1f, 0, 1.6f * bookIn, GOLD, 0.45f * ba);
                dr.billboardWH(0, by, 0, 1.25f * Math.max(0.06f, bookIn), 0.9f, B_BOOK, WHITE, ba);
            }
            // the Quill writes the name (flies in from 2.6s, then sways beside the book)
            if (t > 2.6f && vanish < 1f) {
                float qin = easeOut((t - 2.6f) / 0.8f);
                float circ = (float) Math.sin(t * 3.1f) * 0.55f;
                // The quill starts 1.6 to the side and 2.2 above its sway position and blends into
                // it as qin goes to 1 over 0.8 s from 2.6 s.
                float qx = circ * qin + (1f - qin) * 1.6f;
                float qy = hy + 0.55f + (float) Math.cos(t * 6.2f) * 0.12f + (1f - qin) * 2.2f;
                dr.billboardRot(qx, qy, 0, 0.75f, -35f + 12f * (float) Math.sin(t * 3.1f), B_QUILL, WHITE, a * qin * (1f - vanish));
                dr.flare(qx - 0.35f, qy - 0.55f, 0, 0.35f, VIOLET, 0.9f * a * qin * (1f - vanish)); // ink glow
                // The ink spiral is skipped at quality 0.
                if (dr.quality >= 1) dr.spiral(0.75f, 0.5f, 2, -t * 5f, VIOLET, 0.45f * a * qin * (1f - vanish), 0.05f);
            }
            // inner choir rings circling the hero
            float ring = clamp((t - 3.0f) / 1.0f) * (1f - diss);
            // Choir rings fade in over 3.0–4.0 s and out with diss, both centered at hover height.
            dr.tiltRing(1.9f, hy, 0.05f, t * 0.8f, 70f, VIOLET, 0.75f * a * ring);
            dr.tiltRing(2.3f, hy, 0.04f, -t * 0.6f, 60f, GOLD, 0.6f * a * ring);
            // star fragments orbiting
            float shard = clamp((t - 2.0f) / 1.0f);
            // Seven gems from quality 1 up, five at quality 0.
            int N = dr.quality >= 1 ? 7 : 5;
            for (int i = 0; i < N; i++) {
                double ang = Math.PI * 2 * i / N + t * 0.9;
                // The radius grows by 9 and the height by 1.5 as diss reaches 1, scattering the
                // gems, which fade out over 9.0–10.2 s.
                float rad = 2.0f + 0.25f * (float) Math.sin(t * 2 + i) + diss * 9f; // disperse into the space
                float sy = hy + 0.6f * (float) Math.sin(ang * 2 + i) + diss * 1.5f;
                float sx = (float) Math.cos(ang) * rad, sz = (float) Math.sin(ang) * rad;
                float fa = a * shard * (1f - clamp((t - 9.0f) / 1.2f));
                dr.flare(sx, sy, sz, 0.35f, WARM, 0.55f * fa);
                // ang * 57.3 turns the orbit angle into degrees, so each gem's tilt follows its
                // orbit position, plus a 40 degrees per second spin.
                dr.billboardRot(sx, sy, sz, 0.28f + 0.06f * (i % 3), (float) (ang * 57.3) + t * 40f, B_GEM, WHITE, fa);
            }
            // blessing glow above the hero from 3.5s
            dr.flare(0, hy + 1.6f + vanish, 0, 0.55f + 0.15f * (float) Math.sin(t * 5f), GOLD, 0.8f * a * clamp((t - 3.5f) / 0.8f));

            // ---- birth of the eternal achievement icon ----
            if (vanish > 0f) {
                // The icon eases to 1.35 as vanish goes to 1, with a 3% breathing pulse.
                float icon = 1.35f * easeOut(vanish) * (1f + 0.03f * (float) Math.sin(t * 2f));
                dr.flare(0, hy + 0.7f, 0, icon * 1.5f, VIOLET, 0.4f * a);
                dr.billboardWH(0, hy + 0.7f, 0, icon, icon, B_ICON, WHITE, a * vanish);
            }
            // final supernova flash of “eternity”
            if (t > 8.5f && t < 9.4f) dr.flare(0, hy + 1.2f, 0, 5.0f * (1f - (t - 8.5f) / 0.9f), WHITE, 0.85f);
        }

        // ---- the sphere of the Blessing expands outward ----
        float burst = clamp((t - 8.7f) / 2.4f);
        // The burst runs from 8.7 to 11.1 s, reaching radii 25.5 and 19.5 as width and alpha fall
        // to zero; the sparks after it switch from violet to gold at the same moment.
        if (burst > 0 && burst < 1) {
            dr.ring(0, 0.06f, 3.5f + burst * 22f, 0.9f * (1 - burst), VIOLET, 0.9f * (1 - burst));
            dr.ring(0, 0.07f, 2.5f + burst * 17f, 0.6f * (1 - burst), GOLD, 0.8f * (1 - burst));
        }
        // rising sparks, violet then gold
        dr.sparks(36 + dr.quality * 20, 2.4f, 5.0f, t > 8.7f ? GOLD : VIOLET,
                Math.max(a * 0.8f, 0.6f * clamp((dr.len + 0.5f - t) / 2.5f)), 0.5f, 6);
    }

    // achievement icon above the player head for several seconds
    private static void badge(Draw dr, Ev ev, boolean first) {
        // The rarity 6 badge is drawn only in first person; from outside, eternal() draws its own
        // icon.
        if (ev.rarity == 6 && !first) return; // eternal glows in first person as the center of the ceremony
        // The badge fades in over 0.4 s and out over the last 0.8 s, and nothing is drawn when the
        // fade is negligible.
        float a = env(dr.t, dr.len, 0.4f, 0.8f);
        if (a <= 0.01f) return;
        // Half-size per rarity, index 0 unused.
        float size = new float[]{0, 0.45f, 0.55f, 0.75f, 0.95f, 1.35f, 1.7f}[ev.rarity];
        // The badge sits 2.55 plus 0.6 of its size above the center, bobs by ±0.08, and rises 0.8
        // per second over the last 1.2 s; e.g. rarity 3 at t = 2.4 of 3 gives 2.55 + 0.45 + 0.48 =
        // 3.48 before the bob.
        float y = 2.55f + size * 0.6f + (dr.t > dr.len - 1.2f ? (dr.t - dr.len + 1.2f) * 0.8f : 0f) + 0.08f * (float) Math.sin(dr.t * 2);
        // In first person it is lifted one more block.
        if (first) y += 1.0f;
        dr.flare(0, y, 0, size * 1.8f, COLOR[ev.rarity], 0.55f * a);
        // The icon path is built from the achievement id in lowercase under the achievements
        // texture folder.
        Identifier tex = Identifier.fromNamespaceAndPath("calrarel_sync",
                "textures/gui/achievements/" + ev.id.toLowerCase(Locale.ROOT) + ".png");
        try {
            // If no resource exists for that path, or the lookup throws, GLOW is used instead.
            if (Minecraft.getInstance().getResourceManager().getResource(tex).isEmpty()) tex = GLOW;
        } catch (Throwable x) {
            tex = GLOW;
        }
        // The icon is drawn untinted at the same height as the colored flare behind it.
        dr.billboardTex(0, y, 0, size, tex, 0xFFFFFF, a);
    }
}
