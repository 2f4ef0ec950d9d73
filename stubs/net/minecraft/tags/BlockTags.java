// Stand-in for Minecraft's net.minecraft.tags.BlockTags (host stub, not the real class).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

/** Vanilla block tags the mod names, with their members. */
public final class BlockTags {
    private BlockTags() {}

    /**
     * Members are fixed in this stub. In Minecraft a TagKey is only a name, and its members come
     * from data-pack tag files, so they can change.
     */
    public static final TagKey<Block> SAND = TagKey.bind(Registries.BLOCK, "sand", "sand", "red_sand", "suspicious_sand");
    public static final TagKey<Block> DIRT = TagKey.bind(Registries.BLOCK, "dirt", "dirt", "grass_block", "podzol",
            "coarse_dirt", "mycelium", "rooted_dirt", "moss_block", "pale_moss_block", "mud", "muddy_mangrove_roots");
    public static final TagKey<Block> LEAVES = TagKey.bind(Registries.BLOCK, "leaves", "oak_leaves", "spruce_leaves",
            "birch_leaves", "jungle_leaves", "acacia_leaves", "dark_oak_leaves", "pale_oak_leaves", "mangrove_leaves",
            "cherry_leaves", "azalea_leaves", "flowering_azalea_leaves");
    public static final TagKey<Block> FLOWERS = TagKey.bind(Registries.BLOCK, "flowers", "dandelion", "poppy",
            "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip",
            "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose", "torchflower", "sunflower", "lilac",
            "rose_bush", "peony", "flowering_azalea", "flowering_azalea_leaves", "cherry_leaves", "pink_petals",
            "spore_blossom", "mangrove_propagule", "pitcher_plant");
}
