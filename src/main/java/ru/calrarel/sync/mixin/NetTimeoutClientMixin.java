/*
 * Replaces the int constant 30 in the client Connection's anonymous channel initializer with 90,
 * so an idle connection waits three times longer before the read timeout closes it.
 */
package ru.calrarel.sync.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Таймаут чтения на клиенте: 30с → 90с. */
@Mixin(targets = "net.minecraft.network.Connection$1")
public abstract class NetTimeoutClientMixin {
    /**
     * Without an ordinal, every int 30 literal in initChannel is rewritten to 90.
     */
    @ModifyConstant(method = "initChannel(Lio/netty/channel/Channel;)V", constant = @Constant(intValue = 30), require = 0)
    private int calrarel$readTimeout(int v) {
        return 90;
    }
}
