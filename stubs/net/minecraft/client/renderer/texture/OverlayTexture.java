// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture (host stub, not the real class).
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates (hurt flash / white flash). */
public final class OverlayTexture {
    /** No tint: u = 0, v = 10, packed as v << 16 | u. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() { }
}
