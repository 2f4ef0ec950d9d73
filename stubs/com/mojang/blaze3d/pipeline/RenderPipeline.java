// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderPipeline (host stub, not the real class).
package com.mojang.blaze3d.pipeline;

/** A named GPU pipeline; only its name is kept. */
public record RenderPipeline(String name) { }
