// Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines (host stub, not the real class).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** The pipelines the mod passes to GUI blits. */
public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("gui_textured");

    private RenderPipelines() { }
}
