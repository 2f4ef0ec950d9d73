/*
 * Draws one of 24 logo frames, stepping every 55 ms. The logo is scaled to the text width, capped
 * at 54 px, kept at a 240:78 aspect ratio, centred over the text and raised 6 px, and it takes its
 * alpha from the text colour.
 */
package ru.calrarel.sync;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Анимированный логотип, вписанный по ширине в строку текста. */
public final class RequiemTabLogo {
    private static final Identifier[] FRAMES = new Identifier[24];

    static {
        for (int i = 0; i < FRAMES.length; i++) {
            FRAMES[i] = Identifier.fromNamespaceAndPath("calrarel_sync",
                    "textures/gui/title/tab_" + i + ".png");
        }
    }

    public static void draw(GuiGraphicsExtractor g, Font font, String name,
                            int x, int top, int textColor, boolean translucent) {
        int textWidth = font.width(name);
        int fittedWidth = Math.min(textWidth, 54);
        // At the 54 px cap, 54 × 78 / 240 = 17.55 rounds to 18.
        int fittedHeight = Math.round(fittedWidth * 78.0f / 240.0f);
        int frame = (int) ((System.nanoTime() / 55_000_000L) % FRAMES.length);
        // nanoTime may be negative, which makes the % result negative. floorMod brings it back to
        // 0..23.
        g.blit(RenderPipelines.GUI_TEXTURED,
                FRAMES[Math.floorMod(frame, FRAMES.length)],
                x + (textWidth - fittedWidth) / 2,
                top - 6,
                0, 0, fittedWidth, fittedHeight, 240, 78, 240, 78,
                (textColor & 0xFF000000) | 0xFFFFFF);
    }
}
