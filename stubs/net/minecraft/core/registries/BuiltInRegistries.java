// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (host stub, not the real class).
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The global registry table: built-in registries plus the data-driven ones the mod looks up. */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final Map<Identifier, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<Item> ITEM = make(Registries.ITEM);
    public static final Registry<Block> BLOCK = make(Registries.BLOCK);
    public static final Registry<EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE);

    static {
        // Damage types, banner patterns and structures get empty registries in this table so
        // lookup finds them; in Minecraft these are data-driven registries held by the world's
        // RegistryAccess, not by BuiltInRegistries.
        make(Registries.DAMAGE_TYPE);
        make(Registries.BANNER_PATTERN);
        make(Registries.STRUCTURE);
        // Classes whose static constants register themselves; loading them fills the registries.
        for (String c : new String[]{"net.minecraft.world.item.Items", "net.minecraft.core.particles.ParticleTypes",
                "net.minecraft.world.level.block.Blocks", "net.minecraft.world.entity.EntityTypes",
                "net.minecraft.sounds.SoundEvents"}) {
            try {
                Class.forName(c, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // not part of this stand-in
            }
        }
    }

    private static synchronized <T> Registry<T> make(ResourceKey<? extends Registry<T>> key) {
        Registry<T> r = new Registry<>(key);
        ALL.put(key.identifier(), r);
        return r;
    }

    /** The registry for a key, or null. Used by {@link net.minecraft.core.RegistryAccess}. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> lookup(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ALL.get(key.identifier());
    }
}
