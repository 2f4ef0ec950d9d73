// Stand-in for Minecraft's net.minecraft.server.network.ServerConfigurationPacketListenerImpl (host stub, not the real class).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.server.MinecraftServer;

/** A joining player's connection during configuration; isConnected() is false once a mod
 * disconnects it, and closing it fires ServerConfigurationConnectionEvents.DISCONNECT. */
public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl {
    /**
     * No configuration tasks run here; the game's listener works through a task queue before play
     * begins.
     */
    public ServerConfigurationPacketListenerImpl(MinecraftServer server, GameProfile owner) {
        super(server, owner);
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
        if (!isConnected()) return;
        super.onDisconnect(details);
        ServerConfigurationConnectionEvents.DISCONNECT.invoker().onConfigurationDisconnect(this, server);
    }
}
