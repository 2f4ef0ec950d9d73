/*
 * On the client, ensures the four particle types exist, then binds each one to a vanilla provider.
 * Fx.register must come first because the fields are null until then.
 */
package ru.calrarel.sync;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.particle.EndRodParticle;
import net.minecraft.client.particle.FireflyParticle;
import net.minecraft.client.particle.FlyTowardsPositionParticle;
import net.minecraft.client.particle.GlowParticle;

final class FxClient {
    private FxClient() {}

    static void register() {
        Fx.register();
        ParticleProviderRegistry r = ParticleProviderRegistry.getInstance();
        r.register(Fx.RUNE, s -> new FlyTowardsPositionParticle.EnchantProvider(s));
        r.register(Fx.STAR, s -> new EndRodParticle.Provider(s));
        r.register(Fx.EMBER, s -> new FireflyParticle.FireflyProvider(s));
        r.register(Fx.WISP, s -> new GlowParticle.ElectricSparkProvider(s));
    }
}
