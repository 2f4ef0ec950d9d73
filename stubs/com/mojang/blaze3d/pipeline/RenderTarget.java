// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderTarget (host stub, not the real class).
package com.mojang.blaze3d.pipeline;

/** A framebuffer; only its size is kept, nothing is drawn into it. */
public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
