// Stand-in for Minecraft's net.minecraft.network.Connection (host stub, not the real class).
package net.minecraft.network;

/** Exists so the mod's mixin target Connection$1 (the outgoing channel initializer) is present. */
public class Connection {
    interface ChannelInit { int initChannel(Object channel); }

    /** Returns the read timeout (seconds) an outgoing connection gets. */
    final ChannelInit init = new ChannelInit() {
        // Minecraft's initializer returns nothing and installs a 30-second read-timeout handler on
        // the channel; here the timeout is only returned.
        @Override public int initChannel(Object channel) { return 30; }
    };
}
