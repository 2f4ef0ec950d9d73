package ru.calrarel.sync;

import java.util.Set;

/** Точки входа для миксинов, связанных со способностями владельца. */
public final class NiksHooks {

    private NiksHooks() {}

    public static boolean isOwner(net.minecraft.world.entity.Entity p) {
        return NiksServer.isOwnerEntity(p);
    }

    public static boolean isProvoked(net.minecraft.world.entity.Entity e) {
        return NiksServer.isProvoked(e);
    }

    /** Страж владельца; проверяется только на сервере. */
    public static boolean isGuardian(net.minecraft.world.entity.Entity e) {
        // On a client level this is always false and NiksServer is not consulted.
        return e != null && !e.level().isClientSide() && NiksServer.isGuardian(e);
    }

    /** Может ли страж атаковать этого игрока: только при включённом PvP и не в творческом/наблюдении. */
    public static boolean guardianHitsPlayers(net.minecraft.world.entity.player.Player p) {
        // p must be non-null, and creative or spectator players are never targets.
        return NiksServer.cfg.pvp_players && NiksServer.cfg.guardian_attacks_players
            && !p.isCreative() && !p.isSpectator();
    }

    public static boolean wardensFriendly() {
        return NiksServer.cfg.wardens_friendly;
    }

    // ---- обводка замеченных сущностей на клиенте ----

    /** id сущностей, присланные сервером в пакете состояния. */
    static volatile Set<Integer> sensed = Set.of();

    public static boolean sensedOnClient(net.minecraft.world.entity.Entity e) {
        // Always false on a server-side entity, even if its id is in the set.
        return e.level().isClientSide() && !sensed.isEmpty() && sensed.contains(e.getId());
    }
}
