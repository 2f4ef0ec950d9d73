/*
 * Defines two network payloads, Act and Msg, each a record that carries one JSON string. Each has
 * its own type id in the calrarel_sync namespace and a codec that writes the string as
 * length-limited UTF-8. The two differ only in that limit: Act allows 4096 characters and Msg
 * 262144.
 */
package ru.calrarel.sync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Пакеты legacy-модуля: legacy_act и legacy_msg (JSON-строка). */
final class LegacyNet {
    private LegacyNet() {}

    public record Act(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Act> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("calrarel_sync", "legacy_act"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Act> CODEC =
                StreamCodec.composite(ByteBufCodecs.stringUtf8(4096), Act::json, Act::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Msg(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Msg> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("calrarel_sync", "legacy_msg"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Msg> CODEC =
                StreamCodec.composite(ByteBufCodecs.stringUtf8(262144), Msg::json, Msg::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
