// Stand-in for Minecraft's net.minecraft.core.particles.BlockParticleOption (host stub, not the real class).
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

/** A particle showing a block's texture. */
public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    public BlockState getState() { return state; }

    @Override
    public ParticleType<BlockParticleOption> getType() { return type; }

    @Override
    public String toString() { return type + "{" + state + "}"; }
}
