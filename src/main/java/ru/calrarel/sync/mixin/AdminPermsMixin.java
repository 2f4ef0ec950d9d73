/*
 * Raises the permissions the server reports for a profile to game-master level when AdminServer
 * lists the profile id as an admin, by rewriting getProfilePermissions' return value after vanilla
 * computed it.
 */
package ru.calrarel.sync.mixin;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.NameAndId;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.calrarel.sync.AdminServer;

@Mixin(MinecraftServer.class)
public abstract class AdminPermsMixin {
    /** Админам из AdminServer поднимаем права до уровня гейм-мастера, если они ниже. */
    @Inject(method = "getProfilePermissions", at = @At("RETURN"), cancellable = true, require = 0)
    private void calrarel$adminPermissions(NameAndId profile, CallbackInfoReturnable<LevelBasedPermissionSet> cir) {
        try {
            LevelBasedPermissionSet cur = cir.getReturnValue();
            // Only upgrades: a null result or a level below GAMEMASTERS is replaced, while a set
            // at GAMEMASTERS or higher is kept, so a higher level is never lowered.
            if (profile != null && AdminServer.isAdmin(profile.id())
                    && (cur == null || !cur.level().isEqualOrHigherThan(PermissionLevel.GAMEMASTERS))) {
                cir.setReturnValue(LevelBasedPermissionSet.GAMEMASTER);
            }
        } catch (Throwable ignored) {}
    }
}
