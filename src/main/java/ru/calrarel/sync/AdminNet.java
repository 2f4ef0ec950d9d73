/*
 * Defines the two custom payloads of the admin-menu protocol, each wrapping one JSON string.
 * `Request` is sent from client to server (see `AdminClient.request`), and `State` is received by
 * the client.
 */
package ru.calrarel.sync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class AdminNet {
    private AdminNet() {}

    /**
     * Client-to-server admin action as raw JSON. The codec caps the string at 8192 characters, and
     * longer strings are rejected.
     */
    public record Request(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("calrarel_sync", "admin_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(8192), Request::json, Request::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server-to-client menu state. It allows up to 262144 characters, because full state snapshots
     * are much larger than requests.
     */
    public record State(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<State> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("calrarel_sync", "admin_state_v19"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(262144), State::json, State::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
