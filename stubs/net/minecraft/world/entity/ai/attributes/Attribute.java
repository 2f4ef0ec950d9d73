// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute (host stub, not the real class).
package net.minecraft.world.entity.ai.attributes;

/** A named attribute with its default value and allowed range. */
public record Attribute(String id, double defaultValue, double min, double max) {
    public double sanitizeValue(double v) { return Double.isNaN(v) ? min : Math.max(min, Math.min(max, v)); }
}
