// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket (host stub, not the real class).
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** teamAction / playerAction are null when the packet only updates the team's parameters. */
public record ClientboundSetPlayerTeamPacket(String name, Action teamAction, Action playerAction,
                                             Collection<String> players, Optional<Parameters> parameters)
        implements Packet<Object> {
    public enum Action { ADD, REMOVE }

    public record Parameters(Component displayName, Component playerPrefix, Component playerSuffix) {}

    public String getName() { return name; }

    public Action getTeamAction() { return teamAction; }

    public Action getPlayerAction() { return playerAction; }

    public Optional<Parameters> getParameters() { return parameters; }
}
