// Stand-in for Minecraft's net.minecraft.world.item.equipment.EquipmentAssets (host stub, not the real class).
package net.minecraft.world.item.equipment;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the vanilla equipment assets the stand-in's items wear. */
public final class EquipmentAssets {
    private EquipmentAssets() {}

    public static final ResourceKey<? extends Registry<EquipmentAsset>> ROOT_ID =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("equipment_asset"));
    /**
     * Only IRON is defined, while the real class has a key for every vanilla equipment material.
     */
    public static final ResourceKey<EquipmentAsset> IRON = ResourceKey.create(ROOT_ID, Identifier.withDefaultNamespace("iron"));
}
