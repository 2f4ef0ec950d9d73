/*
 * Makes an entity report that it is glowing whenever NiksHooks.sensedOnClient accepts it.
 * Otherwise, or if the check throws, the vanilla isCurrentlyGlowing result stands.
 */
package ru.calrarel.sync.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.calrarel.sync.NiksHooks;

/** Обводка сущностей, которые сервер прислал как замеченные Никсом. */
@Mixin(Entity.class)
public abstract class SensedGlowMixin {
    @Inject(method = "isCurrentlyGlowing", at = @At("HEAD"), cancellable = true, require = 0)
    private void calrarel$sensed(CallbackInfoReturnable<Boolean> cir) {
        try {
            // Only ever forces true; it never hides a vanilla glow.
            if (NiksHooks.sensedOnClient((Entity) (Object) this)) cir.setReturnValue(true);
        } catch (Throwable ignored) {}
    }
}
