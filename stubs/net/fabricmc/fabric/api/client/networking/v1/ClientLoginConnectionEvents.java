// Stand-in for Fabric API's net.fabricmc.fabric.api.client.networking.v1.ClientLoginConnectionEvents (host stub, not the real class).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;

/** INIT when the client starts logging in, DISCONNECT when it is dropped during login. */
public final class ClientLoginConnectionEvents {
    private ClientLoginConnectionEvents() {}

    public static final Event<Init> INIT = new Event<>(ls -> (handler, client) -> {
        for (Init l : ls) l.onLoginStart(handler, client);
    });

    public static final Event<Disconnect> DISCONNECT = new Event<>(ls -> (handler, client) -> {
        for (Disconnect l : ls) l.onLoginDisconnect(handler, client);
    });

    @FunctionalInterface
    public interface Init {
        void onLoginStart(ClientHandshakePacketListenerImpl handler, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onLoginDisconnect(ClientHandshakePacketListenerImpl handler, Minecraft client);
    }
}
