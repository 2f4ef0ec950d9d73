// Stand-in for Minecraft's net.minecraft.world.entity.MoverType (host stub, not the real class).
package net.minecraft.world.entity;

/**
 * Lacks Minecraft's PLAYER, PISTON and shulker movers.
 */
public enum MoverType { SELF }
