// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite (host stub, not the real class).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** One named image of a texture atlas (particle sprites). */
public record TextureAtlasSprite(Identifier name) { }
