// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture (host stub, not the real class).
package net.minecraft.client.renderer.texture;

/** A texture the texture manager can hold; it owns no GPU object here. */
public abstract class AbstractTexture implements AutoCloseable {
    /**
     * Frees nothing here, unlike Minecraft's GPU-backed texture.
     */
    @Override
    public void close() { }
}
