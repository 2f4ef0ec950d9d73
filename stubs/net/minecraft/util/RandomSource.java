// Stand-in for Minecraft's net.minecraft.util.RandomSource (host stub, not the real class).
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    static RandomSource create() { return new Impl(new Random().nextLong()); }

    static RandomSource create(long seed) { return new Impl(seed); }

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    float nextFloat();

    double nextDouble();

    boolean nextBoolean();

    double nextGaussian();

    /** Backed by java.util.Random, so code that asks for a java.util.Random gets one. */
    final class Impl extends Random implements RandomSource {
        /**
         * Seeded sequences here follow java.util.Random rather than the game's own generators.
         */
        Impl(long seed) { super(seed); }
    }
}
