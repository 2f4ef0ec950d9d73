// Stand-in for Minecraft's net.minecraft.world.level.StructureManager (host stub, not the real class).
package net.minecraft.world.level;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The stand-in world has no generated structures: every lookup finds nothing. */
public class StructureManager {
    /**
     * Both arguments are ignored, where Minecraft looks up the structures around the position.
     */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Structure> filter) {
        return StructureStart.INVALID_START;
    }
}
