// Stand-in for Minecraft's net.minecraft.world.item.BlockItem (host stub, not the real class).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** An item that places a block. */
public class BlockItem extends Item {
    private final Block block;

    /**
     * Only stores the block; using this item places nothing, unlike the real one.
     */
    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() { return block; }
}
