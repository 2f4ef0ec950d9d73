// Stand-in for Minecraft's net.minecraft.client.User (host stub, not the real class).
package net.minecraft.client;

/**
 * Holds only a name, with no id or access token.
 */
public class User {
    private final String name;

    public User(String name) { this.name = name; }

    public String getName() { return name; }
}
