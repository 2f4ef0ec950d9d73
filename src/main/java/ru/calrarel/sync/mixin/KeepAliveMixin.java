/*
 * Lengthens the server keep-alive timeout by replacing the 15000 millisecond constant in
 * keepConnectionAlive with 40000.
 */
package ru.calrarel.sync.mixin;

import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Таймаут keep-alive с 15с на 40с. */
@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class KeepAliveMixin {
    /**
     * With require = 0, a missing constant only leaves the vanilla value in place.
     */
    @ModifyConstant(method = "keepConnectionAlive()V", constant = @Constant(longValue = 15000L), require = 0)
    private long calrarel$keepAlive(long v) {
        return 40_000L;
    }
}
