// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf (host stub, not the real class).
package net.minecraft.network;

/**
 * Carries no RegistryAccess, unlike Minecraft's, which is built with one.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {}

    public RegistryFriendlyByteBuf(byte[] bytes) { super(bytes); }
}
