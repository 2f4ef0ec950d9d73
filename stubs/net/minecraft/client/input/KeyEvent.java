// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent (host stub, not the real class).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public KeyEvent(int key) { this(key, 0, 0); }
}
