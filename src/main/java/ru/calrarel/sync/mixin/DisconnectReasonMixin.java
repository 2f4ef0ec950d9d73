/*
 * Reports each disconnect to ServerHealth with the owner's name, the reason text and the
 * connection phase, at the head of onDisconnect before vanilla handling runs.
 */
package ru.calrarel.sync.mixin;

import net.minecraft.network.DisconnectionDetails;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.calrarel.sync.ServerHealth;

/** Передаёт в ServerHealth ник, причину отключения и фазу соединения (play/configuration). */
@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class DisconnectReasonMixin {
    @Inject(method = "onDisconnect(Lnet/minecraft/network/DisconnectionDetails;)V", at = @At("HEAD"), require = 0)
    private void calrarel$reason(DisconnectionDetails details, CallbackInfo ci) {
        // Any failure here is swallowed so the vanilla disconnect path always continues.
        try {
            final String name = ((ServerCommonPacketListenerImpl) (Object) this).getOwner().name();
            // The mixin sits on the shared base class, so the concrete type decides the phase: the
            // game listener reports play, any other subclass reports configuration.
            final boolean game = (Object) this instanceof ServerGamePacketListenerImpl;
            ServerHealth.onDisconnect(name, details.reason().getString(), game ? "play" : "configuration");
        } catch (Throwable ignored) {}
    }
}
