/*
 * Carries a granted achievement's id, display name and rarity from server to client.
 */
package ru.calrarel.sync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** S→C: сведения о полученном достижении (id, название, редкость). */
public record RevealPayload(String achievementId, String name, int rarity) implements CustomPacketPayload {
    public static final Type<RevealPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("calrarel_sync", "reveal"));
    /**
     * Encodes id and name as UTF-8 strings and rarity as a VarInt, in that order. Decoding reads
     * the same order, so reordering the fields breaks older peers.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RevealPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, RevealPayload::achievementId,
            ByteBufCodecs.STRING_UTF8, RevealPayload::name,
            ByteBufCodecs.VAR_INT, RevealPayload::rarity,
            RevealPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
