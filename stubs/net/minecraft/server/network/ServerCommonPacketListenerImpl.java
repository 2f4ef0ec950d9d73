// Stand-in for Minecraft's net.minecraft.server.network.ServerCommonPacketListenerImpl (host stub, not the real class).
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;

/** One player's connection: every packet sent is kept in {@link #sent}; disconnect keeps its reason. */
public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    private final GameProfile owner;
    public final List<Packet<?>> sent = Collections.synchronizedList(new ArrayList<>());
    private boolean connected = true;
    private Component disconnectReason;
    private int latency;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, GameProfile owner) {
        this.server = server;
        this.owner = owner;
    }

    public GameProfile getOwner() { return owner; }
    public int latency() { return latency; }
    public void setLatency(int ms) { this.latency = ms; }
    public boolean isConnected() { return connected; }
    public Component getDisconnectReason() { return disconnectReason; }

    public void send(Packet<?> packet) {
        if (connected) sent.add(packet);
    }

    public void disconnect(Component reason) { onDisconnect(new DisconnectionDetails(reason)); }

    public void onDisconnect(DisconnectionDetails details) {
        if (!connected) return;
        connected = false;
        disconnectReason = details.reason();
    }

    /**
     * This method does nothing; the game's method sends keep-alive packets, measures latency from
     * the replies and drops a client that stops answering.
     */
    protected void keepConnectionAlive() {}
}
