// Stand-in for Minecraft's net.minecraft.server.level.ServerBossEvent (host stub, not the real class).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A boss bar that remembers which players see it; each change is noted in their event log. */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    /**
     * Only show and hide reach viewers here; the game's class also sends name, progress, color and
     * style changes to them.
     */
    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    public void addPlayer(ServerPlayer p) {
        if (players.add(p) && visible) p.events.add("bossbar show: " + name.getString());
    }
    public void removePlayer(ServerPlayer p) {
        if (players.remove(p)) p.events.add("bossbar hide: " + name.getString());
    }
    public void removeAllPlayers() {
        for (ServerPlayer p : new ArrayList<>(players)) removePlayer(p);
    }
    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableSet(players); }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) {
        if (this.visible == visible) return;
        this.visible = visible;
        for (ServerPlayer p : players) p.events.add("bossbar " + (visible ? "show: " : "hide: ") + name.getString());
    }
}
