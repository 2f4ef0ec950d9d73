// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory (host stub, not the real class).
package net.minecraft.world.entity;

/**
 * Only three of Minecraft's mob categories.
 */
public enum MobCategory { MONSTER, CREATURE, MISC }
