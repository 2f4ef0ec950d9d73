// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure (host stub, not the real class).
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
