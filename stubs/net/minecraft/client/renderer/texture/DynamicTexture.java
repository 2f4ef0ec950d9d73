// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture (host stub, not the real class).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

/** A texture made from an in-memory image, which it keeps until closed. */
public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;

    /**
     * Only keeps the image here; Minecraft's class also uploads it to the GPU.
     */
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }

    @Override
    public String toString() {
        return "DynamicTexture[" + label.get() + "]";
    }
}
