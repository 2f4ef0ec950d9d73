// Stand-in for Minecraft's net.minecraft.client.gui.components.Renderable (host stub, not the real class).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Renderable {
    void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt);
}
