// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderTypes (host stub, not the real class).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** Factories for the render types the mod asks for. */
public final class RenderTypes {
    private static final RenderType LIGHTNING = new RenderType("lightning", null);

    private RenderTypes() { }

    /**
     * The game caches one render type per texture, while this stub builds a new record on each
     * call; records still compare equal by name and texture.
     */
    public static RenderType entityCutout(Identifier texture) {
        return new RenderType("entity_cutout", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return new RenderType("entity_translucent", texture);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return new RenderType("entity_translucent_emissive", texture);
    }

    public static RenderType eyes(Identifier texture) {
        return new RenderType("eyes", texture);
    }

    public static RenderType armorCutoutNoCull(Identifier texture) {
        return new RenderType("armor_cutout_no_cull", texture);
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }
}
