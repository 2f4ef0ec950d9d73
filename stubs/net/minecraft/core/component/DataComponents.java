// Stand-in for Minecraft's net.minecraft.core.component.DataComponents (host stub, not the real class).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

/** The item components the mod uses. Banner patterns are not written to JSON. */
public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<Identifier> ITEM_MODEL = type("item_model", Identifier.CODEC);
    public static final DataComponentType<Equippable> EQUIPPABLE = type("equippable", Equippable.CODEC);
    public static final DataComponentType<DyeColor> BASE_COLOR = type("base_color", DyeColor.CODEC);
    public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = type("banner_patterns", null);
    public static final DataComponentType<CustomData> CUSTOM_DATA = type("custom_data", CustomData.CODEC);

    /**
     * Only builds the type, whereas Minecraft also registers each type in the data component
     * registry.
     */
    private static <T> DataComponentType<T> type(String name, Codec<T> codec) {
        return new DataComponentType<>(Identifier.withDefaultNamespace(name), codec);
    }
}
