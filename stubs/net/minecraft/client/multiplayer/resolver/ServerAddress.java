// Stand-in for Minecraft's net.minecraft.client.multiplayer.resolver.ServerAddress (host stub, not the real class).
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    /** "host" or "host:port"; the port defaults to 25565. */
    public static ServerAddress parseString(String s) {
        // Unlike the real parser, there is no IPv6 bracket or port-range handling here.
        int colon = s.lastIndexOf(':');
        if (colon > 0) {
            try { return new ServerAddress(s.substring(0, colon), Integer.parseInt(s.substring(colon + 1))); }
            catch (NumberFormatException ignored) {}
        }
        return new ServerAddress(s, 25565);
    }

    public String getHost() { return host; }
    public int getPort() { return port; }
}
