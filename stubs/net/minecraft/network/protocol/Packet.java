// Stand-in for Minecraft's net.minecraft.network.protocol.Packet (host stub, not the real class): marker for packets a connection sends.
package net.minecraft.network.protocol;

/**
 * Declares no methods; Minecraft's Packet has type() and handle().
 */
public interface Packet<T> {}
