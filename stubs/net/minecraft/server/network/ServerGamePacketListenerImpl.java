// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (host stub, not the real class).
package net.minecraft.server.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The play-phase connection of a player; closing it fires ServerPlayConnectionEvents.DISCONNECT and leaves the player list. */
public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        super(server, player.getGameProfile());
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() { return player; }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        // This moves the player directly; the game's teleport also sends the position to the
        // client and waits for it to confirm.
        player.snapTo(x, y, z, yRot, xRot);
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
        if (!isConnected()) return;
        super.onDisconnect(details);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
        server.getPlayerList().remove(player);
    }
}
