package ru.calrarel.sync;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.phys.Vec3;

/**
 * Warden-напарник Облика Никса: опознаётся по кастомному имени.
 */
public final class WardenFormHooks {
    /** Позиция локального игрока на клиенте. */
    public static volatile Vec3 localPlayer;
    private WardenFormHooks() {}

    /** Warden с кастомным именем «Облик Никса». */
    public static boolean isPuppet(Entity e) {
        // Any failure while reading the name counts as "not the puppet", so callers never see an
        // exception from this check.
        try {
            return e instanceof Warden w && w.hasCustomName() && w.getCustomName() != null
                    && "Облик Никса".equals(w.getCustomName().getString());
        } catch (Throwable t) {
            return false;
        }
    }

    /** На клиенте напарник не выбирается наведением, если локальный игрок стоит к нему вплотную
     *  (квадрат расстояния меньше 2.5). */
    public static boolean unpickable(Entity e) {
        // Always false on the server, and for every entity that is not the named warden.
        if (!isPuppet(e) || !e.level().isClientSide()) return false;
        // The volatile field is read once, so the null check and the distance use the same value;
        // 2.5 squared-distance is about 1.58 blocks.
        Vec3 lp = localPlayer;
        return lp != null && lp.distanceToSqr(e.position()) < 2.5;
    }
}
