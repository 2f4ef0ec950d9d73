// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity (host stub, not the real class).
package net.minecraft.world.level.block.entity;

/** A block's extra data; the stand-in world has none (block-break events pass null). */
public abstract class BlockEntity {
}
