/*
 * Narrows which entities a warden may target. The hook can only answer false, never true, and when
 * neither rule matches or a check throws, vanilla canTargetEntity decides.
 */
package ru.calrarel.sync.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.calrarel.sync.NiksHooks;

/** Варден не нападает первым на владельца Никса; страж бьёт игроков только по настройкам. */
@Mixin(Warden.class)
public abstract class WardenTargetMixin {
    @Inject(method = "canTargetEntity", at = @At("HEAD"), cancellable = true, require = 0)
    private void calrarel$niksTarget(Entity target, CallbackInfoReturnable<Boolean> cir) {
        try {
            Entity self = (Entity) (Object) this;
            // The owner rule wins over the guardian rule. With friendly wardens on, an unprovoked
            // warden skips the owner; otherwise a guardian skips a player unless
            // guardianHitsPlayers allows that player.
            if (NiksHooks.wardensFriendly() && NiksHooks.isOwner(target) && !NiksHooks.isProvoked(self))
                cir.setReturnValue(false);
            else if (NiksHooks.isGuardian(self) && target instanceof Player p && !NiksHooks.guardianHitsPlayers(p))
                cir.setReturnValue(false);
        } catch (Throwable ignored) {}
    }
}
