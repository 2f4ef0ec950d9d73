// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (host stub, not the real class).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The blocks the mod and its tests use; each registers itself in BuiltInRegistries.BLOCK. */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", false, false);
    public static final Block STONE = register("stone", true, false);
    public static final Block DIRT = register("dirt", true, false);
    public static final Block GRASS_BLOCK = register("grass_block", true, false);
    public static final Block SAND = register("sand", true, false);
    public static final Block OAK_LEAVES = register("oak_leaves", true, false);
    public static final Block POPPY = register("poppy", false, false);
    public static final Block WATER = register("water", false, true);
    public static final Block LAVA = register("lava", false, true);
    public static final Block SCULK = register("sculk", true, false);
    public static final Block ROOTED_DIRT = register("rooted_dirt", true, false);

    /**
     * Only solidity and liquidity are recorded, where Minecraft gives each block a full set of
     * properties such as strength and sound.
     */
    private static Block register(String name, boolean solid, boolean liquid) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), new Block(name, solid, liquid));
    }
}
