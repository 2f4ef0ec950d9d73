// Stand-in for Minecraft's net.minecraft.client.particle.SingleQuadParticle (host stub, not the real class).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A particle drawn as one camera-facing sprite. */
public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1f;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
    }

    public void setSpriteFromAge(SpriteSet sprites) {
        if (!removed) sprite = sprites.get(age, lifetime);
    }

    protected abstract Layer getLayer();

    /** How the sprite is blended. */
    public enum Layer { OPAQUE, TRANSLUCENT }
}
