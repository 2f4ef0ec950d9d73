// Stand-in only, no real Fabric counterpart: the in-process link that carries payloads between server and client.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Payloads are written with their stream codec to bytes on the sending side and read back on the receiving side.
 * Which player has the in-process client is up to {@link #link}, which the launcher sets. Every payload sent either
 * way is added to {@link #LOG} as "S->C name channel text" or "C->S channel text".
 */
public final class PayloadWire {
    private PayloadWire() {}

    public interface Link {
        /** Whether this player runs the in-process client (with this mod). */
        boolean hasClient(UUID player);

        /** Runs a delivery on the client side of this player; a player without a client drops it. */
        void toClient(UUID player, Runnable delivery);

        /** Runs a delivery on the server side, with the in-process client's player. */
        void toServer(Consumer<ServerPlayer> delivery);
    }

    /** Until the launcher sets one: every player counts as the client's, and serverbound payloads are dropped. */
    public static volatile Link link = new Link() {
        public boolean hasClient(UUID player) {
            return true;
        }

        public void toClient(UUID player, Runnable delivery) {
            delivery.run();
        }

        public void toServer(Consumer<ServerPlayer> delivery) {
            LOG.add("(no link: serverbound payload dropped)");
        }
    };

    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static byte[] encode(PayloadTypeRegistry<?> registry, CustomPacketPayload payload) {
        StreamCodec codec = registry.codec(payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        return buf.toByteArray();
    }

    @SuppressWarnings("rawtypes")
    public static CustomPacketPayload decode(PayloadTypeRegistry<?> registry, Identifier id, byte[] bytes) {
        StreamCodec codec = registry.codec(id);
        return (CustomPacketPayload) codec.decode(new RegistryFriendlyByteBuf(bytes));
    }

    public static void log(String line) {
        LOG.add(line);
    }

    /** The payload as text, cut to 200 characters. */
    public static String shortText(Object payload) {
        String s = String.valueOf(payload);
        return s.length() > 200 ? s.substring(0, 200) + "…" : s;
    }
}
