// Stand-in for Minecraft's net.minecraft.world.scores.PlayerTeam (host stub, not the real class).
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component playerPrefix = Component.empty();
    private Component playerSuffix = Component.empty();
    private Optional<TeamColor> color = Optional.empty();

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public Scoreboard getScoreboard() { return scoreboard; }
    public String getName() { return name; }
    public Set<String> getPlayers() { return players; }
    public Component getPlayerPrefix() { return playerPrefix; }
    public void setPlayerPrefix(Component prefix) { this.playerPrefix = prefix == null ? Component.empty() : prefix; }
    public Component getPlayerSuffix() { return playerSuffix; }
    public void setPlayerSuffix(Component suffix) { this.playerSuffix = suffix == null ? Component.empty() : suffix; }
    public Optional<TeamColor> getColor() { return color; }
    public void setColor(Optional<TeamColor> color) { this.color = color; }

    public boolean isAlliedTo(PlayerTeam other) { return other == this; }

    /** Prefix + name + suffix; just a copy of the name when there is no team. */
    public static MutableComponent formatNameForTeam(PlayerTeam team, Component name) {
        MutableComponent out = Component.empty();
        if (team == null) return out.append(name);
        // The team colour is not applied, unlike Minecraft, which styles the result with the
        // team's colour when one is set.
        return out.append(team.getPlayerPrefix()).append(name).append(team.getPlayerSuffix());
    }
}
