// Stand-in for Minecraft's net.minecraft.client.gui.screens.DisconnectedScreen (host stub, not the real class).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final DisconnectionDetails details;

    public DisconnectedScreen(Screen parent, Component title, DisconnectionDetails details) {
        super(title);
        this.parent = parent;
        this.details = details;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractRenderState(g, mx, my, pt);
        g.centeredText(font, title, width / 2, height / 2 - 20, 0xFFAAAAAA);
        g.centeredText(font, details.reason(), width / 2, height / 2, 0xFFFFFFFF);
    }

    /**
     * Escape returns to parent here; the game's screen ignores Escape and offers a back button.
     */
    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }
}
