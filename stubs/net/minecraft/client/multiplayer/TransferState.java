// Stand-in for Minecraft's net.minecraft.client.multiplayer.TransferState (host stub, not the real class).
package net.minecraft.client.multiplayer;

/** State carried over a server transfer; the stand-in never transfers. */
public final class TransferState {
    private TransferState() {}
}
