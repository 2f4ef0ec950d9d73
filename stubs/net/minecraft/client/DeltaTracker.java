// Stand-in for Minecraft's net.minecraft.client.DeltaTracker (host stub, not the real class).
package net.minecraft.client;

/**
 * This has only one of the real interface's methods.
 */
public interface DeltaTracker {
    /** The stand-in draws between ticks at no partial progress. */
    DeltaTracker ZERO = runsNormally -> 0f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
