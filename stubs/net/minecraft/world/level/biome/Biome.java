// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome (host stub, not the real class).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Biome {
    /** The biome every stand-in level reports unless a test sets another. */
    public static final Holder<Biome> PLAINS = of("plains");

    public static Holder<Biome> of(String name) {
        return new Holder.Reference<>(ResourceKey.create(ResourceKey.createRegistryKey(
                Identifier.withDefaultNamespace("worldgen/biome")), Identifier.withDefaultNamespace(name)), new Biome());
    }
}
