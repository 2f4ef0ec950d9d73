// Stand-in for Minecraft's net.minecraft.client.renderer.special.SpecialModelRenderers (host stub, not the real class).
package net.minecraft.client.renderer.special;

import com.mojang.serialization.MapCodec;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

/** Registry of special model renderer types by id (BBItemRenderer adds to ID_MAPPER by reflection). */
public final class SpecialModelRenderers {
    /**
     * Starts empty in this stub; Minecraft's bootstrap fills it with the vanilla renderer types.
     */
    private static final ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> ID_MAPPER =
            new ExtraCodecs.LateBoundIdMapper<>();

    private SpecialModelRenderers() { }
}
