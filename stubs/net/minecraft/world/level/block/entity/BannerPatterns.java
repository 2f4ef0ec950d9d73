// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BannerPatterns (host stub, not the real class).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The banner pattern keys the mod uses; each pattern is registered when this class loads. */
public final class BannerPatterns {
    private BannerPatterns() {}

    public static final ResourceKey<BannerPattern> GRADIENT = register("gradient");
    public static final ResourceKey<BannerPattern> FLOW = register("flow");
    public static final ResourceKey<BannerPattern> CURLY_BORDER = register("curly_border");

    private static ResourceKey<BannerPattern> register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        ResourceKey<BannerPattern> key = ResourceKey.create(Registries.BANNER_PATTERN, id);
        // The pattern is registered as soon as its key is made, where Minecraft only creates the
        // key here and fills the data-driven registry later.
        Registry.register(BuiltInRegistries.lookup(Registries.BANNER_PATTERN), key,
                new BannerPattern(id, "block.minecraft.banner." + name));
        return key;
    }
}
