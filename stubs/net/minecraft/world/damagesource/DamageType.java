// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType (host stub, not the real class).
package net.minecraft.world.damagesource;

/** A kind of damage, named by its message id (e.g. "fall", "mob"). */
public record DamageType(String msgId) {}
