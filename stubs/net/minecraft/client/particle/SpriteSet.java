// Stand-in for Minecraft's net.minecraft.client.particle.SpriteSet (host stub, not the real class).
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** The animation frames of one particle type. */
public interface SpriteSet {
    /** The frame for this point of a particle's life. */
    TextureAtlasSprite get(int age, int lifetime);

    TextureAtlasSprite first();
}
