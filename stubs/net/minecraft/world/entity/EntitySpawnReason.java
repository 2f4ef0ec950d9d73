// Stand-in for Minecraft's net.minecraft.world.entity.EntitySpawnReason (host stub, not the real class).
package net.minecraft.world.entity;

/**
 * Holds only a few of Minecraft's spawn reasons.
 */
public enum EntitySpawnReason { NATURAL, MOB_SUMMONED, REINFORCEMENT, COMMAND, LOAD }
