package ru.calrarel.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side particle show for the anthem.
 * <p>
 * After a charge-up, nearby players are told to play the anthem, and the effects around the hero
 * follow the timing data in {@link AnthemBeats}, shifted by {@link #SYNC} to line up with the
 * sound: rings on every beat, rising spirals, bursts on the strong hits and ambient particles
 * scaled by the song energy.
 */
final class AnthemShow {
    private AnthemShow() {
    }

    static final String SOUND = "calrarel_sync:anthem";

    private static final int GOLD = 0xF2C46B;
    private static final int CYAN = 0x6FFFE9;
    private static final int TEAL = 0x1FC8BE;
    private static final int VIOLET = 0xB08AFF;
    private static final int WHITE = 0xFFFFFF;

    /**
     * Subtracted from the elapsed show time before it is matched against AnthemBeats, which delays
     * every effect by 9 ticks. For example, the first beat at 10.797 s fires on tick 225, since
     * 225 / 20 - 0.45 = 10.8.
     */
    private static final double SYNC = 0.45;

    /**
     * All show state is static, so only one show exists at a time. A null hero means nothing is
     * running, and schedule replaces any current show.
     */
    private static UUID hero;
    private static String heroName = "";
    /**
     * wait counts the charge-up ticks left and is -1 when idle. tick stays -1 until the charge-up
     * ends, and again after the show finishes, which keeps frame from running.
     */
    private static int wait = -1;
    private static int tick;
    private static int nextBeat;
    private static int nextHit;

    /**
     * These are refreshed from the hero's position every tick, so effects already in flight move
     * with the hero. A ring keeps only its own height.
     */
    private static double cx;
    private static double cy;
    private static double cz;
    private static String dim = "";

    /**
     * Oldest first: new entries are always appended, which the trim at the end of frame relies on.
     */
    private static final List<Ring> rings = new ArrayList<>();
    private static final List<Spiral> spirals = new ArrayList<>();

    private static boolean registered;

    /**
     * schedule calls this on every start. The flag keeps the tick listener from being registered
     * twice, which would advance the show twice per tick.
     */
    static synchronized void init() {
        if (registered) {
            return;
        }
        registered = true;
        ServerTickEvents.END_SERVER_TICK.register(AnthemShow::tick);
    }

    /** Begin the show for a player: {@code delay} ticks of charge-up, then the anthem plays. */
    static void schedule(ServerPlayer player, int delay) {
        init();
        hero = player.getUUID();
        heroName = player.getGameProfile().name();
        // Must be at least one tick, because wait has to count down to zero to send anthem_play
        // and set tick to 0. A wait of 0 with tick at -1 would leave the show stuck, never
        // playing.
        wait = Math.max(1, delay);
        tick = -1;
        nextBeat = 0;
        nextHit = 0;
        rings.clear();
        spirals.clear();
    }

    /** Stop the show and tell every player to stop the anthem. */
    static void stop(MinecraftServer server) {
        // With no show running nothing is sent. Otherwise every online player gets anthem_stop,
        // not only those who were in range at the start.
        if (hero == null) {
            return;
        }
        hero = null;
        wait = -1;
        tick = -1;
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            Eternal.event(sp, "{\"type\":\"anthem_stop\"}");
        }
    }

    static boolean running() {
        return hero != null;
    }

    private static void cmd(MinecraftServer server, String command) {
        try {
            server.getCommands().performPrefixedCommand(
                    server.createCommandSourceStack().withSuppressedOutput(), command);
        } catch (Exception e) {
            AdminServer.LOG.warn("Anthem command failed: {}", e.toString());
        }
    }

    private static void tick(MinecraftServer server) {
        if (hero == null) {
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(hero);
        if (player == null || !player.isAlive()) {
            // the hero left or died: the show ends
            stop(server);
            return;
        }
        ServerLevel level = player.level();
        cx = player.getX();
        cy = player.getY();
        cz = player.getZ();

        if (wait > 0) {
            wait--;
            // charge-up sparkles around the hero
            if (wait == 60) {
                // This fires only for a delay of 61 or more, since wait is decremented before the
                // check.
                level.sendParticles(ParticleTypes.END_ROD, cx, cy + 1, cz, 12, 0.4, 0.6, 0.4, 0.02);
            }
            if (wait == 0) {
                dim = level.dimension().identifier().toString();
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    // Requires the same level and a distance within 64 blocks, compared squared.
                    // Players who arrive later never receive anthem_play.
                    if (p.level() == level && p.distanceToSqr(cx, cy, cz) < 64.0 * 64.0) {
                        Eternal.event(p, "{\"type\":\"anthem_play\"}");
                    }
                }
                // The next tick raises it to 1 before song time is computed, so the first frame
                // sees t = 0.05 - 0.45 = -0.4.
                tick = 0;
                AdminServer.LOG.info("CALRAREL: anthem started for {}", heroName);
            }
            return;
        }
        if (tick < 0) {
            return;
        }
        tick++;
        double t = tick / 20.0 - SYNC; // the song time the choreography follows
        // The show ends at about tick 3232. Unlike stop, this path sends no anthem_stop event.
        if (t > AnthemBeats.LENGTH + 1.5) {
            finale(level);
            hero = null;
            tick = -1;
            return;
        }
        // Cursors advanced before a failure stay advanced, so a beat or hit that throws is not
        // retried.
        try {
            frame(level, t);
        } catch (Exception e) {
            // an effect error must never kill the ticker
            AdminServer.LOG.warn("Anthem fx: {}", e.toString());
        }
    }

    // --- the particle director ------------------------------------------------

    /** Colored dust particle. */
    private static ParticleOptions dust(int rgb, float size) {
        return new DustParticleOptions(rgb, size);
    }

    private static float energy(double t) {
        // The clamp makes the negative times of the first ticks read entry 0, and times after the
        // last second read the last entry.
        int bi = (int) Math.max(0, Math.min(AnthemBeats.ENERGY.length - 1, Math.floor(t)));
        return AnthemBeats.ENERGY[bi];
    }

    private static void sp(ServerLevel level, ParticleOptions type, double x, double y, double z,
                           int count, double dx, double dy, double dz, double speed) {
        // forced, so the particles are shown at long range too
        level.sendParticles(type, true, true, x, y, z, count, dx, dy, dz, speed);
    }

    private static void frame(ServerLevel level, double t) {
        float e = energy(t);
        double rise = 2.2; // height of the crown above the hero's feet

        // --- every beat ------------------------------------------------------------
        while (nextBeat < AnthemBeats.BEATS.length && AnthemBeats.BEATS[nextBeat] <= t) {
            // Each beat is consumed exactly once, and the loop catches up every beat that has
            // passed since the previous frame.
            int i = nextBeat++;
            // For example, be = 0.92 gives a ring speed of 0.58 and a final radius of 15.76, so
            // the ring lives 26 frames.
            float be = AnthemBeats.BEAT_ENERGY[i];
            // a ring blooms from the feet on every beat
            rings.add(new Ring(cy + 0.08, i % 2 == 0 ? CYAN : GOLD, 0.35 + be * 0.25, 13 + be * 3));
            // every 8th beat: three cyan/gold spiral pairs, one at the centre and two 6.5 blocks out
            if (i % 8 == 0) {
                for (int h = 0; h < 3; h++) {
                    // The two outer spirals sit 120 degrees apart and shift 0.4 rad further with
                    // each beat index. h = 0 stays on the hero.
                    double ang = i * 0.4 + h * Math.PI * 2 / 3;
                    double off = h == 0 ? 0 : 6.5;
                    double ox = h == 0 ? 0 : Math.cos(ang) * off;
                    double oz = h == 0 ? 0 : Math.sin(ang) * off;
                    // Both strands of a pair share one position with phases half a turn apart, so
                    // cyan and gold wind opposite each other.
                    spirals.add(new Spiral(i * 0.7, CYAN, ox, oz, h == 0 ? 1.3 : 0.9));
                    spirals.add(new Spiral(i * 0.7 + Math.PI, GOLD, ox, oz, h == 0 ? 1.3 : 0.9));
                }
            }
            // a violet ring above the crown every 16 beats, when the song is loud enough
            if (i % 16 == 4 && e > 0.45) {
                rings.add(new Ring(cy + rise + 0.6, VIOLET, 0.3, 10));
            }
            // sparkles at the feet, scaled by the beat's weight
            sp(level, ParticleTypes.END_ROD, cx, cy + 0.2, cz, 2 + (int) (be * 4), 0.4, 0.05, 0.4,
                    0.08 + be * 0.08);
            // the star orbit: two opposite stars stepping around the hero on each beat
            for (int s = 0; s < 2; s++) {
                // 0.785 rad is about 45 degrees per beat, so the stars complete a circle every 8
                // beats.
                double ang = i * 0.785 + s * Math.PI;
                double orbit = 9.0;
                sp(level, Fx.STAR, cx + Math.cos(ang) * orbit, cy + 0.3, cz + Math.sin(ang) * orbit,
                        3 + (int) (be * 5), 0.15, 0.1, 0.15, 0.18 + be * 0.12);
            }
            // note particles every 4th beat
            if (i % 4 == 0) {
                for (int n = 0; n < 2; n++) {
                    // With count 0, the server sends one particle and uses dx, dy, dz as motion
                    // scaled by speed. For NOTE, the x value picks the note color.
                    sp(level, ParticleTypes.NOTE, cx + (Math.random() - 0.5) * 14,
                            cy + 1.0 + Math.random() * 3, cz + (Math.random() - 0.5) * 14, 0,
                            Math.random(), 0, 0, 1);
                }
            }
        }

        // --- strong hits: the bursts -----------------------------------------------
        while (nextHit < AnthemBeats.HITS.length && AnthemBeats.HITS[nextHit] <= t) {
            nextHit++;
            // a gold and cyan dust burst above the hero
            sp(level, dust(GOLD, 2.4f), cx, cy + rise + 1.2, cz, 18, 3.5, 1.5, 3.5, 0);
            sp(level, dust(CYAN, 2.4f), cx, cy + rise + 1.2, cz, 18, 3.5, 1.5, 3.5, 0);
            sp(level, Fx.STAR, cx, cy + rise + 1, cz, 28, 0.2, 0.2, 0.2, 0.45);
            sp(level, ParticleTypes.TOTEM_OF_UNDYING, cx, cy + rise, cz, 12, 0.5, 0.5, 0.5, 0.8);
            // four star-and-wisp bursts around the hero
            for (int c = 0; c < 4; c++) {
                // Adding t turns the four burst points with song time, so successive hits land at
                // different angles.
                double ang = c * (Math.PI / 2.0) + t;
                double off = 8 + Math.random() * 4;
                sp(level, Fx.STAR, cx + Math.cos(ang) * off, cy + 3 + Math.random() * 3,
                        cz + Math.sin(ang) * off, 8, 0.1, 0.1, 0.1, 0.25);
                sp(level, Fx.WISP, cx + Math.cos(ang) * off, cy + 3, cz + Math.sin(ang) * off,
                        3, 0.6, 0.6, 0.6, 0.05);
            }
            rings.add(new Ring(cy + 1.0, WHITE, 0.8, 16));
        }

        // --- ambient particles scaled by the song energy ---------------------------
        int density = 1 + (int) (e * 6);
        // Density is 1 at silence and 7 at full energy; e = 0.5 gives 4 particles per tick.
        for (int k = 0; k < density; k++) {
            double ang = Math.random() * Math.PI * 2;
            // The square root spreads points more evenly by area instead of crowding the centre.
            // Radii span 1 to 14 blocks.
            double rad = 1 + Math.sqrt(Math.random()) * 13.0;
            double y = Math.random() * 7;
            ParticleOptions type = k % 3 == 0 ? Fx.EMBER : (k % 3 == 1 ? Fx.STAR : Fx.WISP);
            sp(level, type, cx + Math.cos(ang) * rad, cy + y, cz + Math.sin(ang) * rad,
                    1, 0, 0.02, 0, 0.01);
        }
        // runes around the hero
        if (tick % 5 == 0) {
            sp(level, Fx.RUNE, cx, cy + 1.2, cz, 2 + (int) (e * 4), 5, 1.5, 5, 0.9);
        }
        // quiet passages: slow drifting souls...
        if (e < 0.3 && tick % 4 == 0) {
            sp(level, ParticleTypes.SCULK_SOUL, cx, cy + 0.2, cz, 2, 6, 0.1, 6, 0.015);
        }
        // ...loud passages: three inner and three outer ribbons of dust, turning opposite ways
        if (e > 0.55 && tick % 2 == 0) {
            for (int ribbon = 0; ribbon < 6; ribbon++) {
                // Ribbons 3..5 form the outer set at radius 6, turning -0.06 rad per tick. Ribbons
                // 0..2 sit at radius 2 and turn 0.18. Ribbon k and k+3 share a start angle and a
                // color.
                boolean riseDir = ribbon >= 3;
                double off = riseDir ? 6.0 : 2.0;
                double speed = riseDir ? -0.06 : 0.18;
                double ang = tick * speed + ribbon * Math.PI * 2 / 3;
                int color = (ribbon % 3 == 0) ? GOLD : (ribbon % 3 == 1 ? CYAN : VIOLET);
                sp(level, dust(color, riseDir ? 2.0f : 1.5f), cx + Math.cos(ang) * off,
                        cy + (riseDir ? 3.5 : 1.3) + Math.sin(tick * 0.1 + ribbon) * 0.5,
                        cz + Math.sin(ang) * off, 1, 0, 0, 0, 0);
            }
        }
        // loudest passages: a small turning ring at the crown and a wide halo high above
        if (e > 0.75 && tick % 4 == 0) {
            for (int f = 0; f < 8; f++) {
                double ang = tick * 0.08 + f * (Math.PI / 4);
                sp(level, dust(f % 2 == 0 ? GOLD : CYAN, 1.0f),
                        cx + Math.cos(ang) * 0.45, cy + rise + 0.15 + (f % 2) * 0.12,
                        cz + Math.sin(ang) * 0.45, 1, 0, 0, 0, 0);
            }
            for (int h = 0; h < 8; h++) {
                double ang = -tick * 0.03 + h * (Math.PI / 4);
                sp(level, dust(h % 2 == 0 ? GOLD : CYAN, 1.8f),
                        cx + Math.cos(ang) * 11, cy + 6.5, cz + Math.sin(ang) * 11, 1, 0, 0, 0, 0);
            }
        }

        // --- the spirals rise ------------------------------------------------------
        var it = spirals.iterator();
        while (it.hasNext()) {
            Spiral s = it.next();
            s.age++;
            // A spiral climbs 0.2 blocks per frame for 30 frames, up to 6 blocks, and puffs stars
            // on its last frame.
            if (s.age > 30) {
                it.remove();
                continue;
            }
            double y = s.age * 0.2;
            // 0.42 rad per frame comes to about two full turns over the 30 frames.
            double ang = s.phase + s.age * 0.42;
            sp(level, dust(s.color, 1.3f), cx + s.ox + Math.cos(ang) * s.r, cy + y,
                    cz + s.oz + Math.sin(ang) * s.r, 1, 0, 0, 0, 0);
            if (s.age == 30) {
                sp(level, Fx.STAR, cx + s.ox + Math.cos(ang) * s.r, cy + y,
                        cz + s.oz + Math.sin(ang) * s.r, 5, 0.05, 0.05, 0.05, 0.08);
            }
        }

        // --- the expanding rings ---------------------------------------------------
        var rt = rings.iterator();
        while (rt.hasNext()) {
            Ring ring = rt.next();
            ring.age++;
            double radius = 0.5 + ring.age * ring.speed;
            if (radius > ring.max) {
                rt.remove();
                continue;
            }
            // The point count follows the circumference, clamped to 12..36; radius 10 gives 28
            // points.
            int seg = (int) Math.max(12, Math.min(36, radius * 2.8));
            for (int p = 0; p < seg; p++) {
                double a = p * Math.PI * 2 / seg;
                sp(level, dust(ring.color, 1.2f), cx + Math.cos(a) * radius, ring.y,
                        cz + Math.sin(a) * radius, 1, 0, 0, 0, 0);
            }
        }
        // keep only the six newest rings
        if (rings.size() > 6) {
            // Trimming happens after drawing, so a single frame can still draw more than six
            // rings.
            rings.subList(0, rings.size() - 6).clear();
        }
    }

    /** Closing burst of stars and gold/cyan dust. */
    private static void finale(ServerLevel level) {
        sp(level, Fx.STAR, cx, cy + 1.5, cz, 120, 0.2, 0.2, 0.2, 0.5);
        sp(level, dust(GOLD, 2.4f), cx, cy + 3, cz, 80, 6, 3, 6, 0);
        sp(level, dust(CYAN, 2.4f), cx, cy + 3, cz, 80, 6, 3, 6, 0);
        AdminServer.LOG.info("CALRAREL: anthem finished");
    }

    /**
     * y is an absolute height, while x and z follow the hero every frame. age counts frames drawn,
     * and the ring is dropped once 0.5 + age * speed exceeds max.
     */
    private static final class Ring {
        double y;
        int color;
        double speed;
        double max;
        int age;

        Ring(double y, int color, double speed, double max) {
            this.y = y;
            this.color = color;
            this.speed = speed;
            this.max = max;
        }
    }

    /**
     * ox and oz offset the spiral from the hero, r is its winding radius and phase its starting
     * angle in radians.
     */
    private static final class Spiral {
        double phase;
        int color;
        double ox;
        double oz;
        double r;
        int age;

        Spiral(double phase, int color, double ox, double oz, double r) {
            this.phase = phase;
            this.color = color;
            this.ox = ox;
            this.oz = oz;
            this.r = r;
        }
    }
}
