/*
 * Plays achievement celebrations and announces them in chat. `play` first tries the
 * client-rendered 3D path through `AchFxServer`. If any nearby player lacks it, `play` queues a
 * server-side `Show` that `tick` advances once per server tick. `frame` turns each show's tick
 * count into sounds, particles, an End Crystal beam and two display entities summoned through
 * commands. Every spawned entity carries the global tag plus a per-show `afx_<index>` tag, which
 * lets `cleanup` and the startup kill remove leftovers. `SHOWS` is guarded by its own monitor,
 * because `play` and `tick` both change it.
 */
package ru.calrarel.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;

public final class AchievementFx {
    /**
     * One colour per rarity, indexed by `rarity - 1`. Callers clamp rarity to 1..6 first, so the
     * index always stays inside both this array and `RARITY`.
     */
    private static final int[] COLORS = {0x9AA2AC, 0x62AAF3, 0xB08AFF, 0xF28FC1, 0xE8BB69, 0x6FFFE9};
    private static final String[] RARITY = {"Обычное", "Редкое", "Эпическое", "Мифическое", "Легендарное", "Вечное"};
    /**
     * Shared by every fallback entity. At server start, everything with this tag is killed, so
     * displays stranded by a crash or shutdown do not persist.
     */
    private static final String TAG = "calrarel_fx";
    /**
     * Caps the queued fallback shows per player. When a player is at the cap, further shows are
     * dropped, but the chat line is still sent.
     */
    private static final int MAX_SIMULTANEOUS = 4;
    /**
     * The effect runs from tick 1 to `LENGTH`. The show stays queued 10 ticks longer, which leaves
     * room for the final kill before removal.
     */
    private static final int LENGTH = 100;
    private static final List<Show> SHOWS = new ArrayList<>();
    /**
     * Per-player send times in milliseconds, used to throttle chat announcements.
     */
    private static final Map<UUID, List<Long>> CHAT_TIMES = new HashMap<>();
    private static boolean registered;
    /**
     * Only ever incremented, so each show in this process gets a distinct index and therefore a
     * distinct entity tag, even when shows overlap.
     */
    private static int counter;

    private AchievementFx() {}

    static synchronized void init() {
        // Guards against registering the tick and startup handlers twice, since `play` calls
        // `init` on every achievement.
        if (registered) return;
        registered = true;

        ServerTickEvents.END_SERVER_TICK.register(AchievementFx::tick);
        ServerLifecycleEvents.SERVER_STARTED.register(server -> cmd(server, "kill @e[tag=" + TAG + "]"));
    }

    static void play(MinecraftServer server, ServerPlayer player, String id, String title, int rarity) {
        init();
        // Clamped here, because both the fallback show and `broadcast` index the six-entry arrays
        // with it.
        rarity = Math.max(1, Math.min(6, rarity));
        String name = title == null ? "" : title;
        // Cuts the title at the first reward separator, so only the achievement name is shown in
        // 3D, in the fallback and in chat.
        int rewardStart = name.indexOf(" · Награда: ");
        if (rewardStart >= 0) name = name.substring(0, rewardStart);

        // Stays false if `start` throws, so a networking failure falls back to server-side
        // entities instead of showing nothing.
        boolean threeD = false;

        try {
            threeD = AchFxServer.start(server, player, id, name, rarity, false);
        } catch (Exception e) {
            AdminServer.LOG.warn("3D achievement fx: {}", e.toString());
        }

        if (!threeD) {
            synchronized (SHOWS) {
                int active = 0;
                for (Show show : SHOWS) {
                    if (show.player.equals(player.getUUID())) active++;
                }
                // Counts only this player's queued shows. For example, with 2 already queued, the
                // new one becomes the third and starts after them.
                if (active < MAX_SIMULTANEOUS) {
                    Show show = new Show(player.getUUID(), id == null ? "" : id, name, rarity, ++counter);
                    // Staggers shows so they do not overlap. With `active` = 2, ticks starts at
                    // -220, so the first frame runs 221 ticks later, after the two earlier shows
                    // (110 ticks each) have finished.
                    show.ticks = -active * (LENGTH + 10);
                    SHOWS.add(show);
                }
            }
        }
        broadcast(server, player, name, rarity);
    }

    private static void broadcast(MinecraftServer server, ServerPlayer player, String name, int rarity) {
        long now = System.currentTimeMillis();
        // Keeps a sliding 60-second window. At most 3 announcements per player get through in that
        // window, and extra ones are dropped silently rather than delayed.
        List<Long> recent = CHAT_TIMES.computeIfAbsent(player.getUUID(), ignored -> new ArrayList<>());
        recent.removeIf(time -> now - time > 60_000L);
        if (recent.size() >= 3) {
            return;
        }
        recent.add(now);

        // Rarity 6 uses different wording, and rarity 4 and above renders the achievement name in
        // bold.
        int color = COLORS[rarity - 1];
        MutableComponent message = Component.empty()
                .append(Component.literal("✦ ").withStyle(Style.EMPTY.withColor(color)))
                .append(Component.literal(player.getGameProfile().name()).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(rarity >= 6
                        ? " удостоен дара Создателя — "
                        : " открыл достижение ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("«" + name + "»").withStyle(Style.EMPTY.withColor(color).withBold(rarity >= 4)))
                .append(Component.literal("  " + RARITY[rarity - 1]).withStyle(Style.EMPTY.withColor(color)));
        for (ServerPlayer other : (List<ServerPlayer>) server.getPlayerList().getPlayers()) {
            other.sendSystemMessage(message);
        }
    }

    private static void tick(MinecraftServer server) {
        synchronized (SHOWS) {
            Iterator<Show> iterator = SHOWS.iterator();
            while (iterator.hasNext()) {
                Show show = iterator.next();
                // Shows with a negative count are still waiting their turn, so only the counter
                // moves and nothing is drawn.
                show.ticks++;
                if (show.ticks < 0) continue;
                ServerPlayer player = server.getPlayerList().getPlayer(show.player);
                // Removes the show when its owner is offline or its time has run out (ticks 111
                // and later). `cleanup` also kills any displays still tagged for it.
                if (player == null || show.ticks > LENGTH + 10) {
                    cleanup(server, show);
                    iterator.remove();
                    continue;
                }

                // A failing frame ends only that show. The others in the list keep playing.
                try {
                    frame(server, player, show);
                } catch (Exception e) {
                    AdminServer.LOG.warn("Achievement fx: {}", e.toString());
                    cleanup(server, show);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Discards the crystal directly, then kills the per-show tag. Together they catch both the
     * Java-spawned crystal and the command-summoned displays.
     */
    private static void cleanup(MinecraftServer server, Show show) {
        try {
            if (show.crystal != null && !show.crystal.isRemoved()) show.crystal.discard();
        } catch (Exception ignored) {}
        cmd(server, "kill @e[tag=afx_" + show.index + "]");
    }

    private static void cmd(MinecraftServer server, String command) {
        try {
            // Runs with output suppressed, so the many per-frame commands do not reach the console
            // or chat. Failures are logged and do not propagate.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), command);
        } catch (Exception e) {
            AdminServer.LOG.warn("Achievement fx command failed: {}", e.toString());
        }
    }

    private static void sound(ServerLevel level, double x, double y, double z, SoundEvent sound, float volume, float pitch) {
        try {
            level.playSound(null, x, y, z, sound, SoundSource.PLAYERS, volume, pitch);
        } catch (Exception ignored) {}
    }

    /**
     * Produces the colour string used in display text. For example, 0x62AAF3 gives "#62AAF3". The
     * mask drops any bits above 24.
     */
    private static String hex(int rgb) { return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF); }

    /**
     * Escapes backslashes before quotes. In the opposite order, the backslashes added for quotes
     * would be doubled again. The result is used inside a double-quoted SNBT string.
     */
    private static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

    /**
     * Draws one tick of the fallback effect. Events are keyed to exact tick values: start at 1,
     * burst and display summon at 12, display grow at 14 and 24, beam off at 90, shrink at 92,
     * crystal pop at 96, kill at `LENGTH`. The position is re-read from the player every tick, so
     * the effect follows them.
     */
    private static void frame(MinecraftServer server, ServerPlayer player, Show show) {
        ServerLevel level = player.level();
        int t = show.ticks;
        int rarity = show.rarity;
        int c = COLORS[rarity - 1];
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        // About half a block above the player's head. It is the centre for the burst, the displays
        // and the orbiting particles.
        double body = y + player.getBbHeight() + 0.55;
        DustParticleOptions shell = new DustParticleOptions(c, 1.3f);
        DustParticleOptions white = new DustParticleOptions(0xFFFFFF, 0.9f);
        // Per-show tag. The `i` and `t` suffixes added at summon time let later commands target
        // the item display and the text display separately.
        String entity = "afx_" + show.index;
        String name = player.getGameProfile().name();

        if (t == 1) {
            sound(level, x, y, z, SoundEvents.BEACON_ACTIVATE, 1f, 1.25f);
            sound(level, x, y, z, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.9f, 0.75f);
            if (rarity >= 3) sound(level, x, y, z, SoundEvents.TRIAL_SPAWNER_OMINOUS_ACTIVATE, 0.7f, 1.3f);
            try {
                // Recorded at tick 1 for the `execute in` prefix at tick 12. It stays empty if
                // this line throws.
                show.dim = level.dimension().identifier().toString();
                // Placed 9 blocks above the player, with its beam aimed at the block below their
                // feet. Invulnerable and silent, so it can't be broken or heard before it is
                // discarded.
                EndCrystal beacon = new EndCrystal(level, x, y + 9, z);
                beacon.setShowBottom(false);
                beacon.setInvulnerable(true);
                beacon.setNoGravity(true);
                beacon.setSilent(true);
                beacon.addTag("calrarel_fx");
                beacon.addTag(entity);
                beacon.setBeamTarget(BlockPos.containing(x, y - 1, z));
                level.addFreshEntity(beacon);
                show.crystal = beacon;
            } catch (Exception e) {
                AdminServer.LOG.warn("Achievement crystal failed: {}", e.toString());
            }
        }

        // Moves the crystal on even ticks only, keeping it over a moving player until the beam is
        // switched off at 90.
        if (show.crystal != null && !show.crystal.isRemoved() && t % 2 == 0 && t < 90) {
            show.crystal.setPos(x, y + 9, z);
            show.crystal.setBeamTarget(BlockPos.containing(x, y - 1, z));
        }
        if (t == 90 && show.crystal != null) show.crystal.setBeamTarget(null);
        if (t == 96 && show.crystal != null) {
            level.sendParticles(ParticleTypes.END_ROD, show.crystal.getX(), show.crystal.getY() + 1.0, show.crystal.getZ(), 30, 0.2, 0.2, 0.2, 0.12);
            show.crystal.discard();
            show.crystal = null;
        }

        // For ticks 1..12, a rising column whose height grows 0.18 per tick. At t = 12 it reaches
        // 2.16 blocks above the feet.
        if (t <= 12) {
            for (int i = 0; i < 4; i++) {
                level.sendParticles(ParticleTypes.END_ROD, x, y + t * 0.18 + i * 0.05, z, 1, 0.12, 0.05, 0.12, 0.0);
            }
            level.sendParticles(ParticleTypes.SCULK_SOUL, x, y + 0.1, z, 1, 0.35, 0.0, 0.35, 0.01);
        }

        // The main burst. Sounds and particle types stack by rarity: 3 adds sculk souls, 4 adds
        // enchant glyphs, and 5 and above swap those for totem particles. The END_ROD count is 30
        // + 8 × rarity.
        if (t == 12) {
            sound(level, x, y, z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST_FAR, 1f, 0.8f);
            sound(level, x, y, z, SoundEvents.AMETHYST_CLUSTER_BREAK, 1f, 0.6f);
            sound(level, x, y, z, SoundEvents.PLAYER_LEVELUP, 0.8f, 0.7f);
            if (rarity >= 4) sound(level, x, y, z, SoundEvents.END_PORTAL_FRAME_FILL, 1f, 0.6f);
            if (rarity >= 5) {
                sound(level, x, y, z, SoundEvents.END_PORTAL_SPAWN, 0.3f, 1.6f);
                sound(level, x, y, z, SoundEvents.TOTEM_USE, 0.5f, 1.3f);
            }
            level.sendParticles(ParticleTypes.END_ROD, x, body, z, 30 + rarity * 8, 0.05, 0.05, 0.05, 0.16);
            level.sendParticles(shell, x, body, z, 40, 0.6, 0.4, 0.6, 0.0);
            if (rarity >= 5) {
                level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, x, body, z, 60, 0.3, 0.3, 0.3, 0.45);
            } else if (rarity >= 4) {
                level.sendParticles(ParticleTypes.ENCHANT, x, body, z, 80, 0.4, 0.4, 0.4, 0.8);
            } else if (rarity >= 3) {
                level.sendParticles(ParticleTypes.SCULK_SOUL, x, body, z, 14, 0.4, 0.3, 0.4, 0.04);
            }

            // Reduces the id to characters valid in a resource path. For example, "Deep-Mine_2"
            // becomes "deepmine_2", which selects the model under `ach/`.
            String slug = show.id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
            // Two decimals with ROOT locale, so the coordinates always use a dot separator, which
            // the command parser requires.
            String at = "execute in " + show.dim + " positioned " + String.format(Locale.ROOT, "%.2f %.2f %.2f", x, body, z) + " run ";
            // Spawned at scale 0.01, so the display is effectively invisible until the t = 14
            // interpolation grows it.
            cmd(server, at + "summon minecraft:item_display ~ ~ ~ {Tags:[\"calrarel_fx\",\"" + entity + "\",\"" + entity + "i\"]"
                    + ",billboard:\"center\",brightness:{sky:15,block:15},glow_color_override:" + c + ",item_display:\"gui\""
                    + ",item:{id:\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":\"calrarel_sync:ach/" + slug + "\"}}"
                    + ",transformation:{left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],translation:[0f,0.9f,0f],scale:[0.01f,0.01f,0.01f]}}");
            // The second line uses the rarity colour with each channel forced to at least 0x40, a
            // lighter tint. For example, 0x9AA2AC becomes "#DAE2EC".
            cmd(server, at + "summon minecraft:text_display ~ ~ ~ {Tags:[\"calrarel_fx\",\"" + entity + "\",\"" + entity + "t\"]"
                    + ",billboard:\"center\",brightness:{sky:15,block:15},background:1426063360,shadow:1b,alignment:\"center\",line_width:240"
                    + ",text:[{text:\"" + esc(show.name) + "\",color:\"" + hex(c) + "\",bold:true}"
                    + ",{text:\"\\n✦ " + RARITY[rarity - 1].toUpperCase(Locale.ROOT) + " ✦\",color:\"" + hex((c & 0xFFFFFF) | 0x404040) + "\",bold:false}]"
                    + ",transformation:{left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],translation:[0f,1.5f,0f],scale:[0.01f,0.01f,0.01f]}}");
            // Mounting both displays on the player by name makes them ride along without per-tick
            // repositioning.
            cmd(server, "ride @e[tag=" + entity + "i,limit=1] mount " + name);
            cmd(server, "ride @e[tag=" + entity + "t,limit=1] mount " + name);
        }

        // Over 8 ticks, pops the item to 1.25 scale and the text to 0.9. At t = 24 the item
        // settles back to scale 1 over 40 ticks.
        if (t == 14) {
            cmd(server, "data merge entity @e[tag=" + entity + "i,limit=1] "
                    + "{start_interpolation:0,interpolation_duration:8,"
                    + "transformation:{left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],translation:[0f,1.05f,0f],scale:[1.25f,1.25f,1.25f]}}");
            cmd(server, "data merge entity @e[tag=" + entity + "t,limit=1] "
                    + "{start_interpolation:0,interpolation_duration:8,"
                    + "transformation:{left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],translation:[0f,1.6f,0f],scale:[0.9f,0.9f,0.9f]}}");
        }
        if (t == 24) {
            cmd(server, "data merge entity @e[tag=" + entity + "i,limit=1] "
                    + "{start_interpolation:0,interpolation_duration:40,"
                    + "transformation:{left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],translation:[0f,1.15f,0f],scale:[1f,1f,1f]}}");
        }
        if (t == 92) {
            // Shrinks both per-show displays over 7 ticks, so they end just before the kill
            // at LENGTH.
            cmd(server, "data merge entity @e[tag=" + entity + "i,limit=1] "
                    + "{start_interpolation:0,interpolation_duration:7,"
                    + "transformation:{left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],translation:[0f,1.9f,0f],scale:[0.01f,0.01f,0.01f]}}");
            cmd(server, "data merge entity @e[tag=" + entity + "t,limit=1] "
                    + "{start_interpolation:0,interpolation_duration:7,"
                    + "transformation:{left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],translation:[0f,1.9f,0f],scale:[0.01f,0.01f,0.01f]}}");
        }
        // Removes the crystal, if still present, and both displays by their shared per-show tag.
        if (t == LENGTH) cmd(server, "kill @e[tag=" + entity + "]");

        // Ambient loop from the burst until just before the shrink finishes.
        if (t >= 12 && t < 94) {
            // Radius breathes between 0.65 and 0.85 around the player.
            double radius = 0.75 + 0.1 * Math.sin(t * 0.3);
            for (int i = 0; i < 3; i++) {
                // Three points 120° apart, advancing 0.35 rad per tick, trace a rotating triangle
                // around the body.
                double angle = t * 0.35 + i * Math.PI * 2 / 3;
                level.sendParticles(shell,
                        x + Math.cos(angle) * radius,
                        body + 0.05 * Math.sin(t * 0.5 + i),
                        z + Math.sin(angle) * radius, 1, 0, 0, 0, 0);
            }
            if (t % 2 == 0) {
                level.sendParticles(white, x + Math.cos(-t * 0.5) * 0.45, body + 0.25,
                        z + Math.sin(-t * 0.5) * 0.45, 1, 0, 0, 0, 0);
            }
            if (t % 3 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, body + 0.1, z, 2, 0.5, 0.25, 0.5, 0.02);
            }
            if (rarity >= 5 && t % 4 == 0) {
                level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, x, body + 0.4, z, 3, 0.4, 0.1, 0.4, 0.05);
            }
        }
    }

    /**
     * State for one queued fallback effect. The owner is stored by UUID and re-resolved each tick,
     * so a player who leaves ends the show cleanly.
     */
    private static final class Show {
        final UUID player;
        final String id;
        final String name;
        final int rarity;
        final int index;
        /**
         * Starts at 0 or negative (its queue delay) and rises by one per server tick. `frame` sees
         * it as `t`.
         */
        int ticks;
        EndCrystal crystal;
        String dim = "";

        Show(UUID player, String id, String name, int rarity, int index) {
            this.player = player; this.id = id; this.name = name; this.rarity = rarity; this.index = index;
        }
    }
}
