// Stand-in for Minecraft's net.minecraft.client.multiplayer.ServerData (host stub, not the real class).
package net.minecraft.client.multiplayer;

public class ServerData {
    public enum Type { LAN, REALM, OTHER }

    public final String name;
    /**
     * Name and address are final here; the real class lets them be edited after creation.
     */
    public final String ip;
    public final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }
}
