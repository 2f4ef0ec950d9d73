// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking (host stub, not the real class).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Play-phase payloads on the server: receivers by payload type, and sending to a player's client. */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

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

    /** Whether the player's client has a receiver for this type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return PayloadWire.link.hasClient(player.getUUID()) && ClientPlayNetworking.getGlobalReceivers().contains(type.id());
    }

    /** Writes the payload with its registered clientbound codec and hands it to the player's client. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        byte[] bytes = PayloadWire.encode(PayloadTypeRegistry.clientboundPlay(), payload);
        PayloadWire.log("S->C " + player.getGameProfile().name() + " " + id + " " + PayloadWire.shortText(payload));
        PayloadWire.link.toClient(player.getUUID(), () -> ClientPlayNetworking.receive(id, bytes));
    }

    /** The server end of the wire: reads a serverbound payload and calls its receiver. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(ServerPlayer player, Identifier id, byte[] bytes) {
        PlayPayloadHandler handler = RECEIVERS.get(id);
        if (handler == null) {
            PayloadWire.log("(server has no receiver for " + id + ")");
            return;
        }
        CustomPacketPayload payload = PayloadWire.decode(PayloadTypeRegistry.serverboundPlay(), id, bytes);
        // Calls the handler directly on whichever thread runs receive, while Fabric API runs play
        // payload handlers on the server thread.
        handler.receive(payload, new Context() {
            public MinecraftServer server() {
                return player.getServer();
            }

            public ServerPlayer player() {
                return player;
            }

            public PacketSender responseSender() {
                return p -> send(player, p);
            }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();

        PacketSender responseSender();
    }
}
