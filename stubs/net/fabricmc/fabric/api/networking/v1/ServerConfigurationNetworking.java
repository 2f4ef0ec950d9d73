// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking (host stub, not the real class).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import java.util.Set;

/** Configuration-phase networking on the server. */
public final class ServerConfigurationNetworking {
    private ServerConfigurationNetworking() {}

    /** The configuration channels the joining player's client announced (none for a player without the client). */
    public static Set<Identifier> getSendable(ServerConfigurationPacketListenerImpl handler) {
        return PayloadWire.link.hasClient(handler.getOwner().id()) ? ClientConfigurationNetworking.getGlobalReceivers() : Set.of();
    }
}
