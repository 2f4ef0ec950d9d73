// Stand-in for Minecraft's net.minecraft.client.gui.components.PlayerFaceExtractor (host stub, not the real class).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

/** Draws a player's face from their skin; drawing is a no-op here. */
public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {}

    public static void extractRenderState(GuiGraphicsExtractor g, PlayerSkin skin, int x, int y, int size) {}
}
