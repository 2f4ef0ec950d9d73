// Stand-in for Minecraft's net.minecraft.world.item.ItemStack (host stub, not the real class).
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;

/**
 * An item, a count and the stack's component changes over the item's defaults. A value equal to
 * the default is not kept as a change; removing a default is kept as an empty entry.
 */
public final class ItemStack {
    /** The "components" object: the persisted changes, keyed "minecraft:<type>". Removals are not written. */
    private static final Codec<Map<DataComponentType<?>, Optional<Object>>> PATCH_CODEC = RecordCodecBuilder.create(i -> i.group(
            field(i, DataComponents.ITEM_MODEL),
            field(i, DataComponents.EQUIPPABLE),
            field(i, DataComponents.BASE_COLOR),
            field(i, DataComponents.CUSTOM_DATA)
    ).apply(i, (model, equippable, color, data) -> {
        // Only these four component types are read; any other change is lost in a save and load,
        // while the real patch codec covers every component type that has a codec.
        Map<DataComponentType<?>, Optional<Object>> patch = new LinkedHashMap<>();
        model.ifPresent(v -> patch.put(DataComponents.ITEM_MODEL, Optional.of(v)));
        equippable.ifPresent(v -> patch.put(DataComponents.EQUIPPABLE, Optional.of(v)));
        color.ifPresent(v -> patch.put(DataComponents.BASE_COLOR, Optional.of(v)));
        data.ifPresent(v -> patch.put(DataComponents.CUSTOM_DATA, Optional.of(v)));
        return patch;
    }));

    @SuppressWarnings("unused")
    private static <T> RecordCodecBuilder<Map<DataComponentType<?>, Optional<Object>>, Optional<T>> field(
            RecordCodecBuilder.Instance<Map<DataComponentType<?>, Optional<Object>>> i, DataComponentType<T> type) {
        @SuppressWarnings("unchecked")
        java.util.function.Function<Map<DataComponentType<?>, Optional<Object>>, Optional<T>> getter =
                patch -> (Optional<T>) patch.getOrDefault(type, Optional.empty());
        return type.codec().optionalFieldOf(type.id().toString()).forGetter(getter);
    }

    /**
     * Any integer is accepted for count here, while the real codec limits it to 1 to 99.
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.<ItemStack>create(i -> i.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            PATCH_CODEC.optionalFieldOf("components", Map.of()).forGetter(ItemStack::persistedPatch)
    ).apply(i, ItemStack::new)).validate(s -> s.isEmpty()
            ? DataResult.error(() -> "Item must not be minecraft:air") : DataResult.success(s));

    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Optional<Object>> patch = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Optional<Object>> patch) {
        this(item, count);
        this.patch.putAll(patch);
    }

    private Map<DataComponentType<?>, Optional<Object>> persistedPatch() {
        Map<DataComponentType<?>, Optional<Object>> out = new LinkedHashMap<>();
        patch.forEach((k, v) -> { if (v.isPresent() && k.codec() != null) out.put(k, v); });
        return out;
    }

    public Item getItem() { return item == null ? Items.AIR : item; }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    /** Takes up to n items off this stack into a new stack. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        return new ItemStack(item, n, patch);
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return tag.contains(BuiltInRegistries.ITEM.getKey(getItem())); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<Object> changed = patch.get(type);
        if (changed != null) return (T) changed.orElse(null);
        return getItem().components().get(type);
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    /** Sets a component and returns the previous value; null removes it. */
    public <T> T set(DataComponentType<T> type, T value) {
        if (value == null) return remove(type);
        T old = get(type);
        if (Objects.equals(value, getItem().components().get(type))) patch.remove(type);
        else patch.put(type, Optional.of(value));
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (getItem().components().has(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return old;
    }

    /**
     * Any custom name component is ignored; the real stack shows a custom name first and falls
     * back to the item's name.
     */
    public Component getHoverName() { return getItem().getName(); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && (a.isEmpty() && b.isEmpty() || a.patch.equals(b.patch));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
