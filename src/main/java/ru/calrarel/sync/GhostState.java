/*
 * Declares accessors for an entity's ghost flag, plus a check for the guardian. The guardian is a
 * Warden whose custom name text equals NAME exactly. Any exception during the check yields false.
 */
package ru.calrarel.sync;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.warden.Warden;

/** Accessor признака призрака; страж — Warden с кастомным именем. */
public interface GhostState {
    boolean calrarel$ghost();

    void calrarel$setGhost(boolean v);

    String NAME = "Хранитель CALRAREL";

    static boolean isGuardian(Entity e) {
        try {
            return e instanceof Warden && e.hasCustomName()
                    && e.getCustomName() != null && NAME.equals(e.getCustomName().getString());
        } catch (Throwable t) {
            return false;
        }
    }
}
