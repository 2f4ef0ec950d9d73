// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext (host stub, not the real class).
package net.minecraft.commands;

/** Handed to command registration; the mod's commands do not read it. */
public class CommandBuildContext {
}
