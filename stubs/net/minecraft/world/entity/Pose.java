// Stand-in for Minecraft's net.minecraft.world.entity.Pose (host stub, not the real class).
package net.minecraft.world.entity;

/**
 * Only these five poses exist here; the real enum has many more, such as crouching, swimming and
 * sleeping.
 */
public enum Pose { STANDING, ROARING, SNIFFING, EMERGING, DIGGING }
