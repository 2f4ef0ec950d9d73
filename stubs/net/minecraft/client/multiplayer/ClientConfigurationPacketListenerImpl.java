// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl (host stub, not the real class).
package net.minecraft.client.multiplayer;

/** The client side of the configuration phase; the stand-in has no state to keep there. */
public class ClientConfigurationPacketListenerImpl {
}
