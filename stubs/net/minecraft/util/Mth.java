// Stand-in for Minecraft's net.minecraft.util.Mth (host stub, not the real class).
package net.minecraft.util;

/** Small math helpers. */
public final class Mth {
    private Mth() {}

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    /** Interpolates between two angles in degrees along the shorter way round. */
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }

    public static float wrapDegrees(float deg) {
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    /**
     * This uses the exact Math.sin, while the game reads a lookup table, so results can differ
     * slightly.
     */
    public static float sin(float rad) { return (float) Math.sin(rad); }
}
