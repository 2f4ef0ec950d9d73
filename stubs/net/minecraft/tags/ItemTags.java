// Stand-in for Minecraft's net.minecraft.tags.ItemTags (host stub, not the real class).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

/** Vanilla item tags the mod names, with their members. */
public final class ItemTags {
    private ItemTags() {}

    public static final TagKey<Item> SWORDS = TagKey.bind(Registries.ITEM, "swords", "wooden_sword", "stone_sword",
            "copper_sword", "iron_sword", "golden_sword", "diamond_sword", "netherite_sword");
    public static final TagKey<Item> AXES = TagKey.bind(Registries.ITEM, "axes", "wooden_axe", "stone_axe",
            "copper_axe", "iron_axe", "golden_axe", "diamond_axe", "netherite_axe");
}
