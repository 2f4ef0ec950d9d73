// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener (host stub, not the real class).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * The client's play connection: the tab list and the commands the client sends. The launcher sets
 * commandSink to run a sent command on the server as this player.
 */
public class ClientPacketListener {
    public final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    public final List<String> sentCommands = new ArrayList<>();
    public Consumer<String> commandSink = c -> {};
    /** Run when the local player asks to respawn. */
    public Runnable respawnSink = () -> {};

    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo p : players.values()) if (p.getProfile().name().equals(name)) return p;
        return null;
    }

    public Collection<PlayerInfo> getOnlinePlayers() { return players.values(); }
    /**
     * Returns every entry here; the real client returns only the players marked as listed in the
     * tab list.
     */
    public Collection<PlayerInfo> getListedOnlinePlayers() { return players.values(); }

    /** A command without its leading slash. */
    public void sendCommand(String command) {
        sentCommands.add(command);
        commandSink.accept(command);
    }

    /** Applies a team packet to the client level's scoreboard. */
    public void handleSetPlayerTeamPacket(ClientboundSetPlayerTeamPacket pkt) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Scoreboard board = level.getScoreboard();
        PlayerTeam team = board.getPlayerTeam(pkt.getName());
        if (pkt.getTeamAction() == ClientboundSetPlayerTeamPacket.Action.REMOVE) {
            if (team != null) board.removePlayerTeam(team);
            return;
        }
        if (team == null) {
            if (pkt.getTeamAction() != ClientboundSetPlayerTeamPacket.Action.ADD) return;
            team = board.addPlayerTeam(pkt.getName());
        }
        PlayerTeam t = team;
        // Only prefix and suffix are copied here; the real handler also applies the display name,
        // colour, name-tag visibility, collision rule and friendly-fire options.
        pkt.getParameters().ifPresent(p -> {
            t.setPlayerPrefix(p.playerPrefix());
            t.setPlayerSuffix(p.playerSuffix());
        });
        if (pkt.getTeamAction() == ClientboundSetPlayerTeamPacket.Action.ADD
                || pkt.getPlayerAction() == ClientboundSetPlayerTeamPacket.Action.ADD) {
            for (String member : pkt.players()) board.addPlayerToTeam(member, t);
        } else if (pkt.getPlayerAction() == ClientboundSetPlayerTeamPacket.Action.REMOVE) {
            for (String member : pkt.players()) board.removePlayerFromTeam(member, t);
        }
    }
}
