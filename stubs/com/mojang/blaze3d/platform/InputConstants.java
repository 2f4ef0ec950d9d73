// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants (host stub, not the real class).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    /**
     * Reads the stub Window's heldKeys set, unlike Minecraft, which asks GLFW about the native
     * window.
     */
    public static boolean isKeyDown(Window window, int key) { return window.heldKeys.contains(key); }
}
