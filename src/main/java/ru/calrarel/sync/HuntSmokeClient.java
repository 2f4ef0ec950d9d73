/*
 * Registers a provider for HuntSmoke.TYPE that ignores velocity and randomness and spawns a Plume
 * at the given point. A Plume is a translucent, fixed-size sprite with physics disabled. Its tick
 * override never calls the parent tick, so it does not move.
 */
package ru.calrarel.sync;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.particle.v1.FabricSpriteSet;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;

/** Клиентская половина дымового следа охоты: спрайтовая частица,
 *  кадры которой сменяются по возрасту. */
public final class HuntSmokeClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ParticleProviderRegistry.getInstance().register(HuntSmoke.TYPE, set ->
                (type, level, x, y, z, dx, dy, dz, rnd) -> new Plume(level, x, y, z, set));
    }

    private static final class Plume extends SingleQuadParticle {
        private final FabricSpriteSet frames;

        Plume(ClientLevel level, double x, double y, double z, FabricSpriteSet set) {
            super(level, x, y, z, set.first());
            this.frames = set;
            this.lifetime = 19;
            this.quadSize = 1.24f;
            this.hasPhysics = false;
        }

        @Override
        public void tick() {
            // The old age is compared before incrementing. Ages 1 through 19 pick frames by
            // age/lifetime, stepping through the whole set, and the particle is removed on the
            // next tick.
            if (this.age++ >= this.lifetime) {
                this.remove();
            } else {
                this.setSpriteFromAge(this.frames);
            }
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }
}
