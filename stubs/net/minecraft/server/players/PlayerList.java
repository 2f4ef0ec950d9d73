// Stand-in for Minecraft's net.minecraft.server.players.PlayerList (host stub, not the real class).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Connected players by UUID (join order kept) and the op list (UUID to op level 1..4). */
public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();
    /**
     * Ops live only in memory here; the game's server saves them to ops.json.
     */
    private final Map<UUID, Integer> ops = new HashMap<>();
    /**
     * The limit is fixed at 20; the game's list takes it from the server settings.
     */
    private int maxPlayers = 20;

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /** Joins a player: it goes into the list and into its level. */
    public void placeNewPlayer(ServerPlayer p) {
        players.put(p.getUUID(), p);
        p.level().addNewPlayer(p);
    }

    /** Drops a player from the list (ServerPlayerEvents.LEAVE) and from its level. */
    public void remove(ServerPlayer p) {
        if (!players.containsKey(p.getUUID())) return;
        ServerPlayerEvents.LEAVE.invoker().onLeave(p);
        players.remove(p.getUUID());
        p.level().removePlayer(p);
    }

    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(new ArrayList<>(players.values())); }
    public int getMaxPlayers() { return maxPlayers; }
    public ServerPlayer getPlayer(UUID id) { return id == null ? null : players.get(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players.values())
            if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    /**
     * The default op level is always 4 here; the game's server uses its configured op permission
     * level.
     */
    public void op(NameAndId who) { op(who, 4); }
    public void op(NameAndId who, int level) { ops.put(who.id(), level); }
    public void deop(NameAndId who) { ops.remove(who.id()); }
    public boolean isOp(NameAndId who) { return ops.containsKey(who.id()); }
    /** Op level of a profile (0 when not an op). */
    public int getOpLevel(UUID id) { return ops.getOrDefault(id, 0); }

    /** Resends a player's permission level; noted in the player's event log. */
    public void sendPlayerPermissionLevel(ServerPlayer p) {
        p.events.add("permission level " + server.getProfilePermissions(new NameAndId(p.getGameProfile())).level().id());
    }

    public void broadcastSystemMessage(Component msg, boolean overlay) {
        server.log.add("[broadcast] " + msg.getString());
        for (ServerPlayer p : getPlayers()) {
            if (overlay) p.displayClientMessage(msg, true);
            else p.sendSystemMessage(msg);
        }
    }
}
