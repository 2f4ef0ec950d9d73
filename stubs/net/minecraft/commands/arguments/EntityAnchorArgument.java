// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityAnchorArgument (host stub, not the real class).
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor { FEET, EYES }
}
