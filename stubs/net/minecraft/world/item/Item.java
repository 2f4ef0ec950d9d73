// Stand-in for Minecraft's net.minecraft.world.item.Item (host stub, not the real class).
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A kind of item: its id, default components (item model = its id) and stack size. */
public class Item {
    private final Identifier id;
    private final DataComponentMap components;
    private final int maxStackSize;

    public Item(Properties properties) {
        this.id = properties.id == null ? null : properties.id.identifier();
        if (id != null && properties.components.build().get(DataComponents.ITEM_MODEL) == null)
            properties.components.set(DataComponents.ITEM_MODEL, id);
        this.components = properties.components.build();
        this.maxStackSize = properties.maxStackSize;
    }

    public DataComponentMap components() { return components; }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public String getDescriptionId() {
        return id == null ? "item.unknown" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /** The English display name made from the id, e.g. "Diamond Sword". */
    public Component getName() {
        // The real item gives a translatable name keyed by its description id; this literal stays
        // English in every language.
        if (id == null) return Component.literal("Item");
        StringBuilder sb = new StringBuilder();
        for (String w : id.getPath().split("[_/]")) {
            if (w.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(w.substring(0, 1).toUpperCase(Locale.ROOT)).append(w.substring(1));
        }
        return Component.literal(sb.toString());
    }

    @Override
    public String toString() {
        Identifier key = BuiltInRegistries.ITEM.getKey(this);
        return String.valueOf(key != null ? key : id);
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;
        private final DataComponentMap.Builder components = DataComponentMap.builder();

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int max) {
            this.maxStackSize = max;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }
    }
}
