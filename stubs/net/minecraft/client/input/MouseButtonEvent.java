// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent (host stub, not the real class).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public MouseButtonEvent(double x, double y, int button) { this(x, y, button, 0); }
}
