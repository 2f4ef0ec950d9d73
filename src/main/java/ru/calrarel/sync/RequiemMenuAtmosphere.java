/*
 * Paints the bottom of the menu background: a gradient over the lowest quarter and two flame
 * clusters at 10.5% and 89.5% of the width. Each cluster has eight sprites driven by wall-clock
 * time; the second starts 0.93 s ahead, so the two never move in step.
 */
package ru.calrarel.sync;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/** Тёплый градиент и два костра внизу фона меню. */
public final class RequiemMenuAtmosphere {
    private static final Identifier[] FLAMES = {
            texture("fire_0"), texture("fire_1"), texture("fire_2")
    };

    private RequiemMenuAtmosphere() {}

    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("calrarel_sync",
                "textures/gui/title/" + name + ".png");
    }

    public static void draw(GuiGraphicsExtractor g, int width, int height) {
        double t = System.nanoTime() / 1_000_000_000.0;
        g.fillGradient(0, height * 3 / 4, width, height, 0x170506, 0x188F2517);
        drawFire(g, width, height, 0.105, t);
        drawFire(g, width, height, 0.895, t + 0.93);
    }

    private static void drawFire(GuiGraphicsExtractor g, int width, int height,
                                 double xFraction, double t) {
        // Height 240 gives baseH 60 and baseW 40. The minimums keep sprites visible on tiny
        // windows.
        int baseH = Math.max(15, height / 4);
        int baseW = Math.max(10, baseH * 2 / 3);
        Matrix3x2fStack pose = g.pose();
        for (int i = 0; i < 8; i++) {
            double speed = 0.46 + i % 3 * 0.035;
            // Phase p loops from 0 to 1. The offset staggers the eight sprites, and the speeds
            // cycle through three values.
            double rise = t * speed + i * 0.381966;
            float p = (float) (rise - Math.floor(rise));
            // Alpha rises and falls over one loop, peaking at 170 for every third sprite and 110
            // for the rest.
            int alpha = (int) (Math.sin(p * Math.PI) * (i % 3 == 0 ? 170 : 110));
            float scale = 0.62f + p * 0.57f;
            double sway = 0.18 * (i - 3.5) + 0.15 * Math.sin(t * 1.8 + i);
            float x = (float) (width * xFraction - baseW * scale / 2
                    + baseW * sway);
            // The sprite grows from 0.62 to 1.19 scale while rising. At p = 0 it sits lower by 12%
            // of baseH.
            float y = height - baseH * scale + (1f - p) * baseH * 0.12f;

            // The push/pop pair keeps each sprite's translate and scale from carrying over to the
            // next.
            pose.pushMatrix();
            pose.translate(x, y);
            pose.scale(scale, scale);
            // Tile 64×128 в UV-атласе 64×128: ровно один кадр, без смешения соседей.
            g.blit(RenderPipelines.GUI_TEXTURED, FLAMES[i % FLAMES.length],
                    0, 0, 0, 0, baseW, baseH, 64, 128, 64, 128, (alpha << 24) | 0xFFFFFF);
            pose.popMatrix();
        }
    }
}
