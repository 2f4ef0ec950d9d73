/*
 * Shows player titles by giving each player a personal scoreboard team and setting that team's
 * prefix from a TitleLook. apply() stores an Entry per UUID in ACTIVE, creates or joins the team,
 * and sets the prefix once. init() hooks tick() into the end of each server tick; every third tick
 * it drops players who have left and re-sends prefixes that animate or whose donor crystal frame
 * has changed. The shared ticks counter drives both the animation time and the crystal frame.
 */
package ru.calrarel.sync;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Плашки игроков через префикс личной команды на табло.
 *
 * Каждые 3 тика префикс обновляется у игроков с анимированной плашкой и у донатеров, чей кадр кристалла сменился.
 */
public final class TitleFx {
    private static final Map<UUID, Entry> ACTIVE = new HashMap<>();
    // последний отправленный кадр кристалла: префикс донатера без анимации переотправляем только при смене кадра
    private static final Map<UUID, Integer> FRAME = new HashMap<>();
    /**
     * Prevents registering the tick handler twice; init() is synchronized around this check.
     */
    private static boolean registered;
    private static long ticks;

    private TitleFx() {
    }

    static synchronized void init() {
        if (registered) {
            return;
        }
        registered = true;
        ServerTickEvents.END_SERVER_TICK.register(TitleFx::tick);
    }

    /**
     * Builds a look from raw strings: the title is cleaned to 32 code points, a bad color falls
     * back to 0x8FFBEE, and an fx not in TitleLook.FX (compared lowercased) becomes shine. The
     * player's current donor flag is kept.
     */
    static void apply(MinecraftServer server, ServerPlayer player, String title, String color, String fx) {
        Entry prev = ACTIVE.get(player.getUUID());
        TitleLook look = new TitleLook(TitleLook.clean(title, true, 32), TitleLook.parse(color, 0x8FFBEE),
                -1, "angle", "", fx != null && TitleLook.FX.contains(fx.toLowerCase())
                ? fx.toLowerCase() : "shine", 0);
        apply(server, player, look, prev != null && prev.donor());
    }

    static boolean isDonor(UUID id) {
        Entry e = ACTIVE.get(id);
        return e != null && e.donor();
    }

    /**
     * Changes only the donor flag, keeping the stored look, or NONE if the player has none.
     */
    static void setDonor(MinecraftServer server, ServerPlayer player, boolean enabled) {
        Entry prev = ACTIVE.get(player.getUUID());
        apply(server, player, prev == null ? TitleLook.NONE : prev.look(), enabled);
    }

    static void apply(MinecraftServer server, ServerPlayer player, TitleLook look, boolean donor) {
        init();
        String playerName = player.getGameProfile().name();
        // The team name is ar_ plus the first 12 hex digits of the dashless UUID, so it stays the
        // same for a given player.
        String teamName = "ar_" + player.getUUID().toString().replace("-", "").substring(0, 12);
        Entry entry = new Entry(playerName, look == null ? TitleLook.NONE : look, donor, teamName);
        Entry prev = ACTIVE.get(player.getUUID());
        // Entry is a record, so if name, look, donor flag and team are all unchanged, no
        // scoreboard work is done.
        if (entry.equals(prev)) {
            return;
        }
        ACTIVE.put(player.getUUID(), entry);
        // The entry is still stored, but a first apply with no title and no donor status creates
        // no team. A later apply over a stored entry does reach the team and updates or clears the
        // prefix.
        if (entry.look().empty() && !donor && prev == null) {
            return; // обычный игрок без плашки
        }
        PlayerTeam team = team(server, entry);
        team.setPlayerPrefix(entry.look().prefix(entry.donor(), ticks, true));
    }

    private static PlayerTeam team(MinecraftServer server, Entry entry) {
        ServerScoreboard board = server.getScoreboard();
        PlayerTeam team = board.getPlayerTeam(entry.team());
        if (team == null) {
            team = board.addPlayerTeam(entry.team());
        }
        // The player is only added when their current team is not this one.
        if (board.getPlayersTeam(entry.name()) != team) {
            board.addPlayerToTeam(entry.name(), team);
        }
        return team;
    }

    private static void tick(MinecraftServer server) {
        ticks++;
        // Prefixes refresh at most once every 3 ticks, which matches crystalFrame's 3-tick step.
        if (ticks % 3 != 0 || ACTIVE.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Entry>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Entry> row = it.next();
            Entry e = row.getValue();
            // Players who are no longer online are removed, along with their last crystal frame.
            if (server.getPlayerList().getPlayer(row.getKey()) == null) {
                it.remove();
                FRAME.remove(row.getKey());
                continue;
            }
            boolean crystalMoved = false;
            if (e.donor()) {
                int frame = TitleLook.crystalFrame(ticks, true);
                Integer prevFrame = FRAME.put(row.getKey(), frame);
                // This is true on the first pass for a donor. After that, the frame changes only
                // at 4 step boundaries in each 48-tick cycle, so a static donor prefix is re-sent
                // just those 4 times.
                crystalMoved = prevFrame == null || prevFrame != frame;
            }
            if (!e.look().animated() && !crystalMoved) {
                continue;
            }
            try {
                PlayerTeam team = server.getScoreboard().getPlayerTeam(e.team());
                if (team != null) {
                    team.setPlayerPrefix(e.look().prefix(e.donor(), ticks, true));
                }
            } catch (Exception ignored) {
            }
        }
    }

    /** Превью: тот же префикс, что уходит в команду. */
    static Component preview(TitleLook look, boolean donor, long tick, boolean defaultFirstFrame) {
        return look.prefix(donor, tick, defaultFirstFrame);
    }

    private record Entry(String name, TitleLook look, boolean donor, String team) {
    }
}
