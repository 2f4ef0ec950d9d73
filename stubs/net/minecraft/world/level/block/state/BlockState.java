// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState (host stub, not the real class).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** A block's state; each block has exactly one, so states compare by identity. */
public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }
    public boolean is(TagKey<Block> tag) { return tag.contains(BuiltInRegistries.BLOCK.getKey(block)); }
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean isSolid() { return block.isSolid(); }
    public boolean isLiquid() { return block.isLiquid(); }
    public boolean canBeReplaced() { return !block.isSolid(); }
    /**
     * The level, position and face are ignored, so any solid block counts as sturdy on every side,
     * where Minecraft checks the block's shape.
     */
    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) { return block.isSolid(); }
    @Override public String toString() { return String.valueOf(BuiltInRegistries.BLOCK.getKey(block)); }
}
