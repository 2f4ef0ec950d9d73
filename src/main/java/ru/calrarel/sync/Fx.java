/*
 * Holds four custom particle types and a helper that plays mod sounds by id. The fields stay null
 * until register runs. register is synchronized and guarded, so only the first call registers.
 * sound builds a variable-range event named "fx."+id in the mod namespace.
 */
package ru.calrarel.sync;

import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public final class Fx {
    private Fx() {}

    public static SimpleParticleType RUNE, STAR, EMBER, WISP;

    static synchronized void register() {
        // RUNE acts as the registered flag; all four fields are assigned together.
        if (RUNE != null) {
            return;
        }
        RUNE = reg("rune");
        STAR = reg("star");
        EMBER = reg("ember");
        WISP = reg("wisp");
    }

    private static SimpleParticleType reg(String n) {
        // The true argument is Fabric's always-spawn flag.
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("calrarel_sync", n),
                FabricParticleTypes.simple(true));
    }

    static void sound(ServerLevel sl, double x, double y, double z, String id, float vol, float pitch) {
        try {
            // Звук "fx."+id создаётся на лету как событие с переменной дальностью.
            sl.playSound(null, x, y, z, Holder.direct(SoundEvent.createVariableRangeEvent(
                    Identifier.fromNamespaceAndPath("calrarel_sync", "fx." + id))), SoundSource.PLAYERS, vol, pitch);
        } catch (Exception ex) {
            // Failures are only logged, so a bad sound id never interrupts the caller.
            AdminServer.LOG.warn("CALRAREL sound {}: {}", id, ex.toString());
        }
    }
}
