/*
 * Announces an achievement effect to nearby clients that can render it themselves. `start` builds
 * one JSON message from the owner's UUID, achievement id, name, clamped rarity and position. It
 * sends that message to every player in the owner's level within `RANGE`. It reports whether all
 * of those players had the channel.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class AchFxServer {
    /**
     * Radius in blocks around the owner. Players farther away, or in another level, are skipped
     * and do not affect the result.
     */
    static final double RANGE = 160.0;

    private AchFxServer() {}

    /** Returns false if any nearby player cannot receive the 3D effect, so the caller must use fallback entities. */
    static boolean start(MinecraftServer server, ServerPlayer owner, String id, String name, int rarity, boolean test) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "afx");
        data.addProperty("player", owner.getUUID().toString());
        data.addProperty("id", id == null ? "" : id);
        data.addProperty("name", name == null ? "" : name);
        // Clamped to 1..6 so receivers can use it as an index into six-entry rarity tables. For
        // example, 0 becomes 1 and 9 becomes 6.
        data.addProperty("rarity", Math.max(1, Math.min(6, rarity)));
        data.addProperty("x", owner.getX());
        data.addProperty("y", owner.getY());
        data.addProperty("z", owner.getZ());
        if (test) data.addProperty("test", true);

        // The owner is always in range of itself, so a result of true means the owner's client
        // received the message as well.
        boolean covered = true;
        for (ServerPlayer player : (List<ServerPlayer>) server.getPlayerList().getPlayers()) {
            if (player.level() != owner.level() || player.distanceTo(owner) > RANGE) continue;
            if (!ServerPlayNetworking.canSend(player, MenuServer.Data.TYPE)) {
                covered = false;
                continue;
            }
            MenuServer.send(player, data);
        }
        return covered;
    }
}
