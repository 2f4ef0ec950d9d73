// Stand-in for Fabric API's net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking (host stub, not the real class).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PayloadWire;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Play-phase payloads on the client: receivers by payload type, and sending to the server. */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    /** Launcher only: forgets every receiver, so the mod can be started again in one JVM. */
    public static void reset() {
        RECEIVERS.clear();
    }

    /** False when a receiver for this type is already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                               PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** Whether the client is connected and the server has a receiver for this type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        // This stub reads the server's global receivers directly. Fabric API checks the channels
        // the server announced on this connection.
        return Minecraft.getInstance().getConnection() != null && ServerPlayNetworking.getGlobalReceivers().contains(type.id());
    }

    /** Writes the payload with its registered serverbound codec and hands it to the server. */
    public static void send(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        // Nothing here checks for a play connection before sending. Fabric API throws
        // IllegalStateException when the client is not in game.
        byte[] bytes = PayloadWire.encode(PayloadTypeRegistry.serverboundPlay(), payload);
        PayloadWire.log("C->S " + id + " " + PayloadWire.shortText(payload));
        PayloadWire.link.toServer(player -> ServerPlayNetworking.receive(player, id, bytes));
    }

    /** The client end of the wire: reads a clientbound payload and calls its receiver. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(Identifier id, byte[] bytes) {
        PlayPayloadHandler handler = RECEIVERS.get(id);
        if (handler == null) {
            PayloadWire.log("(client has no receiver for " + id + ")");
            return;
        }
        CustomPacketPayload payload = PayloadWire.decode(PayloadTypeRegistry.clientboundPlay(), id, bytes);
        handler.receive(payload, new Context() {
            public Minecraft client() {
                return Minecraft.getInstance();
            }

            public LocalPlayer player() {
                return Minecraft.getInstance().player;
            }

            public PacketSender responseSender() {
                return ClientPlayNetworking::send;
            }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();

        PacketSender responseSender();
    }
}
