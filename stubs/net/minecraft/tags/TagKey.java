// Stand-in for Minecraft's net.minecraft.tags.TagKey (host stub, not the real class).
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A named tag of one registry. Members are element ids, bound by the tag classes (BlockTags, ItemTags …). */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final Map<TagKey<?>, Set<Identifier>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    /** Creates a vanilla tag whose members are the given "minecraft:" paths. */
    static <T> TagKey<T> bind(ResourceKey<? extends Registry<T>> registry, String name, String... members) {
        // In the game, tag contents come from data packs and can change on reload, but here bind()
        // fixes them when a tag class loads.
        TagKey<T> tag = create(registry, Identifier.withDefaultNamespace(name));
        Set<Identifier> ids = new java.util.HashSet<>();
        for (String m : members) ids.add(Identifier.withDefaultNamespace(m));
        MEMBERS.put(tag, Set.copyOf(ids));
        return tag;
    }

    /** Whether the element with this id is in the tag. */
    public boolean contains(Identifier id) {
        return MEMBERS.getOrDefault(this, Set.of()).contains(id);
    }
}
