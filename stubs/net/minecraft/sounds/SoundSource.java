// Stand-in for Minecraft's net.minecraft.sounds.SoundSource (host stub, not the real class).
package net.minecraft.sounds;

/**
 * This enum has fewer constants than the game's, which also lists music, records, weather, blocks
 * and voice.
 */
public enum SoundSource { MASTER, HOSTILE, NEUTRAL, PLAYERS, AMBIENT }
