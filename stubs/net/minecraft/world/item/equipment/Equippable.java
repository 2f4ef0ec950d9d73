// Stand-in for Minecraft's net.minecraft.world.item.equipment.Equippable (host stub, not the real class).
package net.minecraft.world.item.equipment;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * How an item is worn. The stand-in's items carry no equip/shear sounds (null), and the codec
 * does not persist the sounds or the allowed entities.
 */
public record Equippable(EquipmentSlot slot, Holder<SoundEvent> equipSound, Optional<ResourceKey<EquipmentAsset>> assetId,
                         Optional<Identifier> cameraOverlay, Optional<List<EntityType<?>>> allowedEntities,
                         boolean dispensable, boolean swappable, boolean damageOnHurt, boolean equipOnInteract,
                         boolean canBeSheared, Holder<SoundEvent> shearingSound) {
    private static final Codec<EquipmentSlot> SLOT_CODEC = Codec.STRING.comapFlatMap(s -> {
        for (EquipmentSlot e : EquipmentSlot.values())
            if (e.name().toLowerCase(Locale.ROOT).equals(s)) return DataResult.success(e);
        return DataResult.error(() -> "Unknown slot: " + s);
    }, e -> e.name().toLowerCase(Locale.ROOT));
    private static final Codec<ResourceKey<EquipmentAsset>> ASSET_CODEC =
            Identifier.CODEC.xmap(id -> ResourceKey.create(EquipmentAssets.ROOT_ID, id), ResourceKey::identifier);

    public static final Codec<Equippable> CODEC = RecordCodecBuilder.create(i -> i.group(
            SLOT_CODEC.fieldOf("slot").forGetter(Equippable::slot),
            ASSET_CODEC.optionalFieldOf("asset_id").forGetter(Equippable::assetId),
            Identifier.CODEC.optionalFieldOf("camera_overlay").forGetter(Equippable::cameraOverlay),
            Codec.BOOL.optionalFieldOf("dispensable", true).forGetter(Equippable::dispensable),
            Codec.BOOL.optionalFieldOf("swappable", true).forGetter(Equippable::swappable),
            Codec.BOOL.optionalFieldOf("damage_on_hurt", true).forGetter(Equippable::damageOnHurt),
            Codec.BOOL.optionalFieldOf("equip_on_interact", false).forGetter(Equippable::equipOnInteract),
            Codec.BOOL.optionalFieldOf("can_be_sheared", false).forGetter(Equippable::canBeSheared)
    ).apply(i, (slot, asset, overlay, disp, swap, dmg, interact, shear) ->
            new Equippable(slot, null, asset, overlay, Optional.empty(), disp, swap, dmg, interact, shear, null)));

    /** A plain worn piece for a slot with the given asset (vanilla defaults for the rest). */
    public static Equippable of(EquipmentSlot slot, ResourceKey<EquipmentAsset> asset) {
        // The equip and shearing sounds are null here; the real default equip sound is the generic
        // armour equip sound.
        return new Equippable(slot, null, Optional.of(asset), Optional.empty(), Optional.empty(),
                true, true, true, false, false, null);
    }
}
