// Stand-in for Fabric API's net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents (host stub, not the real class).
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** AFTER_KILLED_OTHER_ENTITY is fired when an entity (the killer) has killed a living entity. */
public final class ServerEntityCombatEvents {
    private ServerEntityCombatEvents() {}

    public static final Event<AfterKilledOtherEntity> AFTER_KILLED_OTHER_ENTITY = new Event<>(ls -> (level, killer, killed, source) -> {
        for (AfterKilledOtherEntity l : ls) l.afterKilledOtherEntity(level, killer, killed, source);
    });

    @FunctionalInterface
    public interface AfterKilledOtherEntity {
        void afterKilledOtherEntity(ServerLevel level, Entity entity, LivingEntity killedEntity, DamageSource source);
    }
}
