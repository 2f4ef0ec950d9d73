// Stand-in for Fabric API's net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking (host stub, not the real class).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Configuration-phase receivers on the client; their channels are what the client announces to the server. */
public final class ClientConfigurationNetworking {
    private static final Map<Identifier, ConfigurationPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientConfigurationNetworking() {}

    /** Launcher only: forgets every receiver, so the mod can be started again in one JVM. */
    public static void reset() {
        RECEIVERS.clear();
    }

    /** False when a receiver for this type is already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                               ConfigurationPayloadHandler<T> handler) {
        // Any type is accepted here. Fabric API throws IllegalArgumentException when no codec is
        // registered for the type in PayloadTypeRegistry.
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    @FunctionalInterface
    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        PacketSender responseSender();
    }
}
