// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window (host stub, not the real class).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

/** A 1920×1080 window with no native handle; heldKeys are the keys InputConstants reports as down. */
public class Window {
    public final Set<Integer> heldKeys = new HashSet<>();
    private final int width = 1920, height = 1080;
    private int guiScale = 2;

    public long handle() { return 0L; }
    public double getGuiScale() { return guiScale; }
    public void setGuiScale(int scale) { guiScale = Math.max(1, scale); }
    public int getGuiScaledWidth() { return (width + guiScale - 1) / guiScale; }
    public int getGuiScaledHeight() { return (height + guiScale - 1) / guiScale; }
}
