// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConfirmLinkScreen (host stub, not the real class).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Asks before opening a link; the stand-in only shows the URL (no browser is ever opened). */
public class ConfirmLinkScreen extends Screen {
    public final String url;
    private final Screen parent;

    private ConfirmLinkScreen(Screen parent, String url) {
        super(Component.literal("Open link?"));
        this.parent = parent;
        this.url = url;
    }

    /**
     * Only swaps in this screen; it has no buttons to open or copy the link, unlike the game's.
     */
    public static void confirmLinkNow(Screen parent, String url) {
        Minecraft.getInstance().gui.setScreen(new ConfirmLinkScreen(parent, url));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractRenderState(g, mx, my, pt);
        g.centeredText(font, title, width / 2, 70, 0xFFFFFFFF);
        g.centeredText(font, url, width / 2, 90, 0xFFFFFFFF);
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }
}
