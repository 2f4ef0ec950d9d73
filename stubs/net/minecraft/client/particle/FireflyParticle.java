// Stand-in for Minecraft's net.minecraft.client.particle.FireflyParticle (host stub, not the real class).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/** A vanilla sprite particle; here it only lives out its lifetime. */
public class FireflyParticle extends SingleQuadParticle {
    FireflyParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z, sprite);
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    /** The vanilla provider the mod reuses for its own particle types. */
    public static class FireflyProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public FireflyProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double dx, double dy, double dz, RandomSource random) {
            // Speed and random are ignored here, so the particle stays still on its first frame,
            // unlike vanilla fireflies, which drift.
            return new FireflyParticle(level, x, y, z, sprites.first());
        }
    }
}
