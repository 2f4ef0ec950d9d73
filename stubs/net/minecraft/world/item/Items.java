// Stand-in for Minecraft's net.minecraft.world.item.Items (host stub, not the real class).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;

/** The vanilla items the mod names, registered in {@link BuiltInRegistries#ITEM}. */
public final class Items {
    private Items() {}

    public static final Item AIR = register("air", new Item.Properties());
    public static final Item DIAMOND = register("diamond", new Item.Properties());
    public static final Item EMERALD = register("emerald", new Item.Properties());
    public static final Item GOLD_INGOT = register("gold_ingot", new Item.Properties());
    public static final Item PAPER = register("paper", new Item.Properties());
    /**
     * Weapons, the trident and the shield get only a stack size of one here, with no durability,
     * attack attributes or other components that the real items carry.
     */
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item.Properties().stacksTo(1));
    public static final Item DIAMOND_AXE = register("diamond_axe", new Item.Properties().stacksTo(1));
    public static final Item MACE = register("mace", new Item.Properties().stacksTo(1));
    public static final Item TRIDENT = register("trident", new Item.Properties().stacksTo(1));
    public static final Item SHIELD = register("shield", new Item.Properties().stacksTo(1));
    public static final Item IRON_HELMET = armor("iron_helmet", EquipmentSlot.HEAD);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", EquipmentSlot.CHEST);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", EquipmentSlot.LEGS);
    public static final Item IRON_BOOTS = armor("iron_boots", EquipmentSlot.FEET);

    /**
     * Only the equippable component is added; real iron armour also has durability and armour
     * attributes.
     */
    private static Item armor(String name, EquipmentSlot slot) {
        return register(name, new Item.Properties().stacksTo(1)
                .component(DataComponents.EQUIPPABLE, Equippable.of(slot, EquipmentAssets.IRON)));
    }

    private static Item register(String name, Item.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ITEM, id, new Item(properties.setId(ResourceKey.create(Registries.ITEM, id))));
    }
}
