// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl (host stub, not the real class).
package net.minecraft.client.multiplayer;

/** The client side of the login phase; the stand-in has no state to keep there. */
public class ClientHandshakePacketListenerImpl {
}
