// Stand-in for Minecraft's net.minecraft.server.network.ServerConnectionListener (host stub, not the real class).
package net.minecraft.server.network;

/** Exists so the mod's mixin target ServerConnectionListener$1 (the channel initializer) is present. */
public class ServerConnectionListener {
    interface ChannelInit { int initChannel(Object channel); }

    /** Returns the read timeout (seconds) each incoming connection gets. */
    final ChannelInit init = new ChannelInit() {
        // This returns the timeout and sets up no channel pipeline, as the game's initializer
        // does.
        @Override public int initChannel(Object channel) { return 30; }
    };
}
