// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType (host stub, not the real class).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** A named way of drawing, optionally bound to a texture; it draws nothing here. */
public record RenderType(String name, Identifier texture) { }
