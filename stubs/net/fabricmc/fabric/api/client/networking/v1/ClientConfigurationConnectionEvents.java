// Stand-in for Fabric API's net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents (host stub, not the real class).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;

/** START when the client enters the configuration phase, DISCONNECT when it is dropped during it. */
public final class ClientConfigurationConnectionEvents {
    private ClientConfigurationConnectionEvents() {}

    public static final Event<Start> START = new Event<>(ls -> (handler, client) -> {
        for (Start l : ls) l.onConfigurationStart(handler, client);
    });

    public static final Event<Disconnect> DISCONNECT = new Event<>(ls -> (handler, client) -> {
        for (Disconnect l : ls) l.onConfigurationDisconnect(handler, client);
    });

    @FunctionalInterface
    public interface Start {
        void onConfigurationStart(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onConfigurationDisconnect(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }
}
