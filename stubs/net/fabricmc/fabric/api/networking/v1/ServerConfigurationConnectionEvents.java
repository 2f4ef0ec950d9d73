// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents (host stub, not the real class).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/**
 * Fired by the server while a joining player is in the configuration phase: BEFORE_CONFIGURE, then CONFIGURE, and
 * DISCONNECT if the connection closes during it.
 */
public final class ServerConfigurationConnectionEvents {
    private ServerConfigurationConnectionEvents() {}

    public static final Event<Configure> BEFORE_CONFIGURE = new Event<>(ls -> (handler, server) -> {
        for (Configure l : ls) l.onSendConfiguration(handler, server);
    });

    public static final Event<Configure> CONFIGURE = new Event<>(ls -> (handler, server) -> {
        for (Configure l : ls) l.onSendConfiguration(handler, server);
    });

    public static final Event<Disconnect> DISCONNECT = new Event<>(ls -> (handler, server) -> {
        for (Disconnect l : ls) l.onConfigurationDisconnect(handler, server);
    });

    @FunctionalInterface
    public interface Configure {
        void onSendConfiguration(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onConfigurationDisconnect(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }
}
