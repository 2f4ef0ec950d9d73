// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PacketSender (host stub, not the real class).
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends payloads back over one connection. */
@FunctionalInterface
public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);
}
