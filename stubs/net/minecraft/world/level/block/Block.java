// Stand-in for Minecraft's net.minecraft.world.level.block.Block (host stub, not the real class).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

/** A block kind: its name, whether it is solid or a liquid, and its one default state. */
public class Block {
    private final String name;
    private final boolean solid, liquid;
    private final BlockState defaultState;

    public Block(String name, boolean solid, boolean liquid) {
        this.name = name;
        this.solid = solid;
        this.liquid = liquid;
        // Each block gets a single state here, where Minecraft builds one state for every
        // combination of the block's property values.
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() { return defaultState; }
    public String getDescriptionId() { return "block.minecraft." + name; }
    public boolean isSolid() { return solid; }
    public boolean isLiquid() { return liquid; }
    @Override public String toString() { return "Block{minecraft:" + name + "}"; }
}
