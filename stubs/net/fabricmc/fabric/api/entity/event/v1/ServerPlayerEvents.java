// Stand-in for Fabric API's net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents (host stub, not the real class).
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;

/** JOIN when a player is added to the server's player list, LEAVE when removed. */
public final class ServerPlayerEvents {
    private ServerPlayerEvents() {}

    public static final Event<Join> JOIN = new Event<>(ls -> player -> {
        for (Join l : ls) l.onJoin(player);
    });

    public static final Event<Leave> LEAVE = new Event<>(ls -> player -> {
        for (Leave l : ls) l.onLeave(player);
    });

    @FunctionalInterface
    public interface Join {
        void onJoin(ServerPlayer player);
    }

    @FunctionalInterface
    public interface Leave {
        void onLeave(ServerPlayer player);
    }
}
