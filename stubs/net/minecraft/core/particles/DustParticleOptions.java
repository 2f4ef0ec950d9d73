// Stand-in for Minecraft's net.minecraft.core.particles.DustParticleOptions (host stub, not the real class).
package net.minecraft.core.particles;

/** Coloured dust: an RGB colour and a scale. */
public class DustParticleOptions implements ParticleOptions {
    private final int color;
    private final float scale;

    public DustParticleOptions(int color, float scale) {
        this.color = color;
        // Kept as given; Minecraft clamps the scale to between 0.01 and 4.
        this.scale = scale;
    }

    public int getColor() { return color; }

    public float getScale() { return scale; }

    @Override
    public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }

    @Override
    public String toString() { return getType() + String.format("{color=#%06X,scale=%s}", color & 0xFFFFFF, scale); }
}
