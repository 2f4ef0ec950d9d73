// Stand-in for Minecraft's net.minecraft.world.item.equipment.EquipmentAsset (host stub, not the real class).
package net.minecraft.world.item.equipment;

/** Marker type for keys of equipment (worn-armour) assets. */
public interface EquipmentAsset {
}
