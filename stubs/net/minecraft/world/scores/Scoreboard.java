// Stand-in for Minecraft's net.minecraft.world.scores.Scoreboard (host stub, not the real class).
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Teams by name and each member's team (members are scoreboard names: player names or entity UUIDs). */
public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByMember = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) { return teams.get(name); }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, name);
        teams.put(name, team);
        return team;
    }

    public void removePlayerTeam(PlayerTeam team) {
        teams.remove(team.getName());
        for (String m : team.getPlayers()) teamsByMember.remove(m);
        team.getPlayers().clear();
    }

    public boolean addPlayerToTeam(String member, PlayerTeam team) {
        PlayerTeam old = getPlayersTeam(member);
        if (old != null) removePlayerFromTeam(member, old);
        teamsByMember.put(member, team);
        return team.getPlayers().add(member);
    }

    public void removePlayerFromTeam(String member, PlayerTeam team) {
        // There is no check that the member is on this team, unlike Minecraft, which throws
        // IllegalStateException, so the member's entry is dropped even when it points to another
        // team.
        teamsByMember.remove(member);
        team.getPlayers().remove(member);
    }

    public PlayerTeam getPlayersTeam(String member) { return teamsByMember.get(member); }
}
