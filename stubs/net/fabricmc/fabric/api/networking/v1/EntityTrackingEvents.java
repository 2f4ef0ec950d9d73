// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents (host stub, not the real class).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** START_TRACKING when a player starts seeing an entity (the server sends it to that player's client). */
public final class EntityTrackingEvents {
    private EntityTrackingEvents() {}

    public static final Event<StartTracking> START_TRACKING = new Event<>(ls -> (entity, player) -> {
        for (StartTracking l : ls) l.onStartTracking(entity, player);
    });

    @FunctionalInterface
    public interface StartTracking {
        void onStartTracking(Entity trackedEntity, ServerPlayer player);
    }
}
