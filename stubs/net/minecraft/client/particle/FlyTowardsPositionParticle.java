// Stand-in for Minecraft's net.minecraft.client.particle.FlyTowardsPositionParticle (host stub, not the real class).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/** A vanilla sprite particle; here it only lives out its lifetime. */
public class FlyTowardsPositionParticle extends SingleQuadParticle {
    FlyTowardsPositionParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z, sprite);
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    /** The vanilla provider the mod reuses for its own particle types. */
    public static class EnchantProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public EnchantProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double dx, double dy, double dz, RandomSource random) {
            // Speed is ignored, so the particle stays where it is made; the vanilla enchant
            // particle flies from the offset point toward this position.
            return new FlyTowardsPositionParticle(level, x, y, z, sprites.first());
        }
    }
}
