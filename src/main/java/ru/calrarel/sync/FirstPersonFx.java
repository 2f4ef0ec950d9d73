/*
 * Draws layered full-screen GUI overlays for timed effect sequences. The sequence is picked by an
 * integer phase and driven by elapsed time t, with a global alpha that scales every layer. under
 * draws background layers: a sweeping band, darkened edges, scrolling rune strips, converging
 * lines and a ring. over draws foreground layers: rune circles, titles, a growing star glyph,
 * expanding rings and full-screen flashes. Both methods build their fades from products of clamp01
 * envelopes, so alphas stay within 0..1. Runes are cut from one texture atlas of eight 32-pixel
 * cells.
 */
package ru.calrarel.sync;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class FirstPersonFx {
    /**
     * Atlas sampled as a 256x32 strip of eight 32x32 cells, indexed 0 to 7 by rune.
     */
    private static final Identifier RUNES = Identifier.fromNamespaceAndPath("calrarel_sync", "textures/fx/runes.png");

    private FirstPersonFx() {}

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /**
     * Alpha is clamped, scaled to 0..255 and put in the top byte, so 0.5 gives 0x7F. Masking rgb
     * to 24 bits drops any high bits in the input colour.
     */
    private static int argb(int rgb, float alpha) {
        return ((int) (clamp01(alpha) * 255) << 24) | (rgb & 0xFFFFFF);
    }

    static void under(GuiGraphicsExtractor g, int w, int h, float t, float alpha, int phase, int col) {
        if (phase == 2) {
            // The band travels while t goes from 0.2 to 1.3. x runs from -60 to w+60, so the band
            // enters and leaves off screen; with w=400 and wf=0.5, x=200.
            float wf = clamp01((t - 0.2f) / 1.1f);
            if (wf > 0 && wf < 1) {
                int x = (int) (wf * (w + 120)) - 60;
                // There are 21 strips, each 3 px wide. Their alpha falls linearly from 0.10 at the
                // band centre to 0 at ±30 px.
                for (int dx = -30; dx <= 30; dx += 3) {
                    g.fill(x + dx, 0, x + dx + 3, h, argb(col, 0.10f * (1 - Math.abs(dx) / 30f) * alpha));
                }
            }
        }
        if (phase >= 3) {
            edges(g, w, h, phase == 5 ? 0x02090B : 0x05020A, (phase == 5 ? 0.75f : 0.5f) * clamp01(t / 0.5f) * alpha);
        }
        if (phase == 4) {
            // Trapezoid envelope: it rises over t 0 to 0.8, stays at 1 until 5.4 and reaches 0 at
            // 6.2.
            float give = clamp01(t / 0.8f) * clamp01((6.2f - t) / 0.8f) * alpha;
            for (int side = 0; side < 2; side++) {
                int y = side == 0 ? 6 : h - 6 - 16;
                // The top strip scrolls right and the bottom strip scrolls left, at 40 px per unit
                // t, wrapped to the 32 px tile. Java's % keeps the sign, so the bottom offset lies
                // in (-32,0] and the loop start still covers the left edge. The &7 keeps negative
                // tile indexes in 0..7, for example -1 becomes 7.
                int off = (int) ((side == 0 ? t : -t) * 40) % 32;
                for (int xx = -32 + off; xx < w + 32; xx += 32) {
                    rune(g, xx, y, ((xx / 32) + side * 3) & 7, 16, argb(0xE8BB69, 0.55f * give));
                }
            }
        }
        if (phase == 5) {
            float give = clamp01(t / 0.6f) * alpha;
            float shrink = clamp01(t / 1.8f);
            float strobe = 0.65f + 0.35f * (float) Math.sin(t * 5f);
            // There are 14 lines. p cycles through the left, right, top and bottom edges, and f =
            // i*37%100 scatters the start points; for example, i=1 starts at (w, 0.37h). Each end
            // is pulled up to 42% of the way to the centre as shrink reaches 1 at t=1.8. The
            // strobe swings alpha between 0.3 and 1.0.
            for (int i = 0; i < 14; i++) {
                int p = i % 4;
                float f = (i * 37 % 100) / 100f;
                int ex = p == 0 ? 0 : p == 1 ? w : (int) (f * w);
                int ey = p == 2 ? 0 : p == 3 ? h : (int) (f * h);
                int tx = (int) (w / 2f + (ex - w / 2f) * (1 - 0.42f * shrink));
                int ty = (int) (h / 2f + (ey - h / 2f) * (1 - 0.42f * shrink));
                line(g, ex, ey, tx, ty, argb(0x5EF0DC, 0.55f * give * strobe), 2);
            }
            if (t > 2.0f && t < 5.5f) {
                // The ring is shown for t between 2.0 and 5.5, fading in over 0.8 and out over
                // 0.6. It sits at 40% height, the same anchor that over uses.
                float give2 = clamp01((t - 2.0f) / 0.8f) * clamp01((5.5f - t) / 0.6f);
                ring(g, w / 2, Math.round(h * 0.4f), 92, argb(0x5EF0DC, 0.6f * give2 * alpha));
                runesCircle(g, w / 2, Math.round(h * 0.4f), 104, t, 10, argb(0xF2C46B, 0.7f * give2 * alpha));
            }
        }
    }

    static void over(GuiGraphicsExtractor g, Font font, int w, int h, float t, float alpha, int phase, int col) {
        // Shared anchor for every foreground element: horizontal centre, 40% of the height.
        int cx = w / 2, cy = Math.round(h * 0.40f);
        if (phase == 3) {
            float give = clamp01((t - 0.4f) / 0.5f) * alpha;
            runesCircle(g, cx, cy, 64, t, 8, argb(col, 0.75f * give));
            header(g, font, cx, cy - 74, "ЭПИЧЕСКОЕ ДОСТИЖЕНИЕ", col, give);
        }
        if (phase == 4) {
            // The star glyph peaks quickly and is gone by t=0.75 while its scale grows from 3 to
            // 6. Push and pop keep the translate and scale from leaking into later drawing.
            // Drawing at (0,-4) in scaled space centres the glyph on the anchor.
            float give = clamp01(t / 0.25f) * clamp01((0.75f - t) / 0.3f);
            if (give > 0) {
                g.pose().pushMatrix();
                g.pose().translate(cx, cy);
                float sc = 3.0f + 3.0f * clamp01(t / 0.6f);
                g.pose().scale(sc, sc);
                g.centeredText(font, "✦", 0, -4, argb(0xF2C46B, give * alpha));
                g.pose().popMatrix();
            }
            float g2 = clamp01((t - 0.5f) / 0.6f) * alpha;
            // From t=0.5 the ring radius pulses between 64 and 76. Passing -t spins the runes the
            // opposite way to phase 3.
            ring(g, cx, cy, 70 + (int) (6 * Math.sin(t * 2)), argb(0xE8BB69, 0.55f * g2));
            runesCircle(g, cx, cy, 82, -t, 12, argb(0x5EF0DC, 0.55f * g2));
            header(g, font, cx, cy - 86, "МИФИЧЕСКОЕ ДОСТИЖЕНИЕ", 0xE8BB69, g2);
            // The flash peaks at t=5.6 and lasts 0.4 on each side; for example, t=5.8 gives 0.5.
            float flash = clamp01(1 - Math.abs(t - 5.6f) / 0.4f);
            if (flash > 0) {
                g.fill(0, 0, w, h, argb(0xF2C46B, 0.28f * flash * alpha));
            }
        }
        if (phase == 5) {
            // The title shows for t from 5.0 to 9.6. Its width is measured unscaled and halved
            // before the 1.6 scale, so it stays centred.
            float g2 = clamp01((t - 5.0f) / 0.5f) * clamp01((9.6f - t) / 0.6f) * alpha;
            if (g2 > 0) {
                g.pose().pushMatrix();
                g.pose().translate(cx, cy - 92);
                g.pose().scale(1.6f, 1.6f);
                String s = "✦ ЛЕГЕНДАРНОЕ ДОСТИЖЕНИЕ ✦";
                g.text(font, s, -font.width(s) / 2, 0, argb(0x5EF0DC, g2), true);
                g.pose().popMatrix();
            }
            // Over t 7.4 to 8.8 the ring radius grows from 40 to 40+max(w,h) while fading out. An
            // inner gold ring follows at 85% of that radius.
            float blast = clamp01((t - 7.4f) / 1.4f);
            if (blast > 0 && blast < 1) {
                int r = (int) (40 + blast * Math.max(w, h));
                ring(g, cx, cy, r, argb(0x5EF0DC, 0.8f * (1 - blast) * alpha));
                ring(g, cx, cy, (int) (r * 0.85f), argb(0xF2C46B, 0.6f * (1 - blast) * alpha));
            }
            float flash = clamp01(1 - Math.abs(t - 7.5f) / 0.35f);
            if (flash > 0) {
                g.fill(0, 0, w, h, argb(0xFFFFFF, 0.35f * flash * alpha));
            }
        }
    }

    private static void header(GuiGraphicsExtractor g, Font f, int cx, int y, String s, int col, float give) {
        // Skips text that would be nearly invisible, then centres it by its measured width.
        if (give <= 0.01f) {
            return;
        }
        g.text(f, s, cx - f.width(s) / 2, y, argb(col, give), true);
    }

    private static void edges(GuiGraphicsExtractor g, int w, int h, int col, float str) {
        // A band is at least 4 px thick, otherwise 1/24 of the shorter side. There are 12
        // half-band layers, each stepping in half a band and fading. With w=480 and h=240, the
        // band is 10 and the layers reach 60 px in; the corners overlap and come out darker.
        int band = Math.max(4, Math.min(w, h) / 24);
        for (int layer = 0; layer < 12; layer++) {
            float a = str * (1 - layer / 12f) * 0.22f;
            int d = layer * band / 2;
            g.fill(0, d, w, d + band / 2, argb(col, a));
            g.fill(0, h - d - band / 2, w, h - d, argb(col, a));
            g.fill(d, 0, d + band / 2, h, argb(col, a));
            g.fill(w - d - band / 2, 0, w - d, h, argb(col, a));
        }
    }

    private static void ring(GuiGraphicsExtractor g, int cx, int cy, int r, int col) {
        // A dotted circle of 2x2 squares, with at least 24 dots, otherwise r/2; r=92 gives 46
        // dots.
        int n = Math.max(24, r / 2);
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            int x = cx + (int) (Math.cos(a) * r), y = cy + (int) (Math.sin(a) * r);
            g.fill(x - 1, y - 1, x + 1, y + 1, col);
        }
    }

    private static void runesCircle(GuiGraphicsExtractor g, int cx, int cy, int r, float t, int n, int colored) {
        // Returns when the alpha byte is below 3. Otherwise it places n runes evenly, rotating 0.6
        // rad per unit t, with -6 centring each 12 px rune on the circle.
        if ((colored >>> 24) < 3) {
            return;
        }
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n + t * 0.6;
            int x = cx + (int) (Math.cos(a) * r) - 6;
            int y = cy + (int) (Math.sin(a) * r) - 6;
            rune(g, x, y, i & 7, 12, colored);
        }
    }

    private static void rune(GuiGraphicsExtractor g, int x, int y, int idx, int size, int argbCol) {
        try {
            // Samples cell idx at u=idx*32 and scales it to size. Any throwable is swallowed, so a
            // failed blit only skips that rune.
            g.blit(RenderPipelines.GUI_TEXTURED, RUNES, x, y, idx * 32f, 0, size, size, 32, 32, 256, 32, argbCol);
        } catch (Throwable ignored) {
        }
    }

    private static void line(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int col, int th) {
        // Stamps th-sized squares about every 3 px along the longer axis, covering both ends. The
        // +1 avoids division by zero when the endpoints coincide.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 3 + 1;
        for (int i = 0; i <= steps; i++) {
            int x = x0 + (x1 - x0) * i / steps, y = y0 + (y1 - y0) * i / steps;
            g.fill(x, y, x + th, y + th, col);
        }
    }
}
