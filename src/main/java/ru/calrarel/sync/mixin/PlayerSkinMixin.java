package ru.calrarel.sync.mixin;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.calrarel.sync.CalrarelSkins;

/** Подмена скина игрока через CalrarelSkins в PlayerInfo.getSkin. */
@Mixin(PlayerInfo.class)
public abstract class PlayerSkinMixin {
    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void calrarel$siteSkin(CallbackInfoReturnable<PlayerSkin> cir) {
        // Any failure leaves the vanilla skin in place.
        try {
            PlayerSkin sub = CalrarelSkins.apply(((PlayerInfo) (Object) this).getProfile().name(), cir.getReturnValue());
            // The result is replaced only when CalrarelSkins returns a different object; returning
            // the same instance keeps vanilla.
            if (sub != cir.getReturnValue()) cir.setReturnValue(sub);
        } catch (Throwable ignored) {}
    }
}
