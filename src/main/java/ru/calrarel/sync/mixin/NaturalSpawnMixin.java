/*
 * Tells MobPower about each mob finalized with the NATURAL spawn reason, passing the mob and its
 * server level, at the head of finalizeSpawn before vanilla finishes setting it up.
 */
package ru.calrarel.sync.mixin;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.calrarel.sync.MobPower;

@Mixin(Mob.class)
public abstract class NaturalSpawnMixin {
    /** Сообщаем MobPower только о естественных (NATURAL) спавнах мобов. */
    @Inject(method = "finalizeSpawn", at = @At("HEAD"), require = 0)
    private void calrarel$natural(ServerLevelAccessor world, DifficultyInstance difficulty,
            EntitySpawnReason reason, SpawnGroupData data, CallbackInfoReturnable<SpawnGroupData> cir) {
        // Every other spawn reason returns here untouched; this enum comparison cannot throw, so
        // it sits outside the try.
        if (reason != EntitySpawnReason.NATURAL) return;
        try {
            // Exceptions from MobPower are swallowed so they never abort the spawn.
            MobPower.onNaturalSpawn((Mob) (Object) this, world.getLevel());
        } catch (Throwable ignored) {}
    }
}
