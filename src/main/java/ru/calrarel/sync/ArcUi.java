/*
 * Abstract base screen that repaints its whole contents every frame through the subclass's draw
 * method, while the widget helpers record clickable rectangles in hits as they paint. Left clicks
 * not taken by a child widget go to the first recorded rectangle that contains them. Each frame
 * the clip bounds reset to unlimited before drawing; a subclass may narrow them for a scroll
 * window, and every hover check, hit region and text-field placement made afterwards uses the
 * bounds current at that moment. Text fields are created once as hidden widgets by field and must
 * be positioned every frame with place.
 */
package ru.calrarel.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvents;

/**
 * Shared toolkit for the client windows so they share one visual language:
 * the glossy panel, pill chips, the toggles and the text fields.
 *
 * Raw click regions are tracked alongside the widgets so a parent panel can
 * scroll and clip its contents while every hit-box still lines up.
 */
abstract class ArcUi extends Screen {

    /** Teal accent. */
    static final int ACCENT = 0xFF5EF0DC;
    /** Deep teal. */
    static final int ACCENT2 = 0xFF2FBFAE;
    static final int TEXT = 0xFFE9FBF8;

    static final int MUTED = 0xFF8FAFB0;
    static final int DIM = 0xFF5E7A7C;
    static final int RED = 0xFFFF8A9A;
    static final int GOLD = 0xFFF2C46B;

    /** Preset palette for colour choices. */
    static final String[] PALETTE = {
        "#6FFFE9", "#5EF0DC", "#1FC8BE", "#62AAF3", "#9FC7FF",
        "#B08AFF", "#F28FC1", "#FF5A6A", "#FF9A4A", "#F2C46B",
        "#FFE8B8", "#6FE07D", "#E9FBF8", "#9AA2AC" };

    /**
     * Screen shown again by onClose; the user returns here when this window closes.
     */
    protected final Screen parent;
    /** Scroll windows may set these; only widgets inside survive. */
    protected int clipTop = Integer.MIN_VALUE, clipBottom = Integer.MAX_VALUE;

    /** Raw click regions, rebuilt every frame by {@link #extractRenderState}. */
    protected final List<Btn> hits = new ArrayList<>();

    /**
     * The title string is wrapped as a literal component.
     */
    protected ArcUi(String title, Screen parent) {
        super(Component.literal(title));
        this.parent = parent;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Subclasses paint everything via the helpers below, then the editboxes. */
    protected abstract void draw(GuiGraphicsExtractor g, int mx, int my);

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Full-screen translucent dark veil painted behind the window contents.
        g.fill(0, 0, width, height, 0xB0020608);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Set after the first render failure so the log gets one stack trace, not one per frame.
     */
    private boolean failed;

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Regions and clip are reset before draw, so only what this frame painted is clickable and
        // a clip left over from the last frame cannot hide anything.
        hits.clear();
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
        // Any throwable from the subclass is caught so the screen stays open and shows an error
        // line instead of crashing the client.
        try { draw(g, mx, my); }
        catch (Throwable t) {
            if (!failed) {
                failed = true;
                AdminServer.LOG.error("CALRAREL window render failed", t);
            }
            g.centeredText(this.font, "Ошибка отображения окна — "
                            + t.getClass().getSimpleName(),
                    width / 2, height / 2, 0xFFFF8A9A);
        }
        // Runs after draw so child widgets such as edit boxes render on top of the hand-painted
        // panels.
        super.extractRenderState(g, mx, my, pt);
    }

    // ───────────────────────────────────────────────────────────────── input

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean dbl) {
        // Child widgets get the click first, so a focused edit box takes priority over any raw
        // region underneath it.
        if (super.mouseClicked(click, dbl)) return true;
        if (click.button() != 0) return false;
        // Iterates a copy so a callback that changes hits cannot disturb the loop; only the first
        // matching region runs, even where regions overlap.
        for (Btn b : new ArrayList<>(hits)) {
            if (b.hit(click.x(), click.y())) {
                b.run().run();
                if (MenuClient.settings.uiSounds) {
                    // Sound errors are swallowed so the click still counts as handled.
                    try {
                        this.minecraft.getSoundManager().play(SimpleSoundInstance
                                .forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
                    } catch (Throwable ignored) { }
                }
                return true;
            }
        }
        // Click outside any field: drop focus so typing stops.
        for (GuiEventListener child : this.children()) {
            if (child instanceof EditBox box && box.isFocused()) {
                box.setFocused(false);
            }
        }
        // Clearing the screen focus too makes sure no child keeps getting key input.
        this.setFocused(null);
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        // Key code 256 closes the window directly and returns to the parent screen; all other keys
        // go to the default handling.
        if (key.key() == 256) {
            onClose();
            return true;
        }
        return super.keyPressed(key);
    }

    // ───────────────────────────────────────────────────────────── materials

    /** Glossy vertical gradient with an outline and a top highlight. */
    protected void glass(GuiGraphicsExtractor g, int x, int y, int w, int h,
                         int top, int bot, int edge) {
        // Gradient runs from top to bot colour; the one-pixel highlight sits just inside the
        // outline on the second row.
        g.fillGradient(x, y, x + w, y + h, top, bot);
        g.outline(x, y, w, h, edge);
        g.horizontalLine(x + 1, x + w - 2, y + 1, 0x1AFFFFFF);
    }

    /**
     * Paints a panel with an amber rim, a header sheen and an optional title.
     */
    protected void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, String title) {
        // Amber rim: a short fade band around the panel.
        for (int i = 4; i >= 1; i--) {
            // With i from 4 down to 1, alpha goes 12, 15, 18, 21 while the outset shrinks from 8
            // to 2 pixels, so the overlapping translucent fills build a band that thickens toward
            // the panel edge.
            int shade = (8 - i) * 3;
            g.fill(x - i * 2, y - i * 2, x + w + i * 2, y + h + i * 2,
                    shade << 24 | 0xD8A36C);
        }
        g.fillGradient(x, y, x + w, y + h, 0xF2200E17, 0xF7040B0E);
        g.outline(x, y, w, h, 0x66D8A36C);
        // Solid two-pixel-high strip along the top inside the outline, followed by a sheen fading
        // to transparent over about 28 pixels.
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFFD8A36C);
        g.fillGradient(x + 1, y + 2, x + w - 1, y + 30, 0x22D8A36C, 0x00000000);
        if (title != null) {
            g.text(font, title, x + 12, y + 10, 0xFFD8A36C, false);
        }
    }

    /** Raised card for read-only content. */
    protected void card(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        glass(g, x, y, w, h, 0x2A2D1421, 0x2212080D, 0x33D8A36C);
    }

    // ──────────────────────────────────────────────────────────── hit rects

    protected boolean over(int mx, int my, int x, int y, int w, int h) {
        // Half-open rectangle test, also limited to the current clip rows, so hover never lights
        // up content scrolled outside the window.
        return mx >= x && mx < x + w && my >= y && my < y + h
                && my >= clipTop && my < clipBottom;
    }

    protected void hit(int x, int y, int w, int h, Runnable run) {
        // A null run adds no region, which is how disabled widgets become unclickable; the current
        // clip is copied into the region.
        if (run != null) hits.add(new Btn(x, y, w, h, run, clipTop, clipBottom));
    }

    // ────────────────────────────────────────────────────────────── widgets

    /**
     * Pill button. Styles: 0 ghost, 1 primary, 2 danger, 3 selected.
     * A null run renders it disabled (not clickable, dimmed).
     */
    protected void button(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                          String label, int style, Runnable run) {
        // Hover needs a non-null run, so disabled buttons never highlight.
        boolean on = run != null && over(mx, my, x, y, w, h);
        switch (style) {
            case 1 -> g.fillGradient(x, y, x + w, y + h,
                    on ? 0xFFF4E4D5 : 0xFFD8A36C, on ? 0xFFD8A36C : 0xFFD8A36C);
            case 2 -> glass(g, x, y, w, h, on ? 0x66FF7A8A : 0x33FF7A8A,
                    on ? 0x55A0303F : 0x2A6A1E28, on ? 0xCCFF8A9A : 0x88FF8A9A);
            case 3 -> glass(g, x, y, w, h, 0x55D8A36C, 0x33D8A36C, 0xFFD8A36C);
            default -> glass(g, x, y, w, h, on ? 0x3AD8A36C : 0x1EFFFFFF,
                    on ? 0x22D8A36C : 0x10FFFFFF, on ? 0xAAD8A36C : 0x40FFFFFF);
        }
        // Disabled buttons fade to the background instead of staying bright.
        if (run == null && style != 3) {
            // Style 3 is excluded so a selected item still looks selected when it has no action.
            g.fill(x, y, x + w, y + h, 0x660F060B);
        }
        // Text colour order: primary and danger styles win first, then disabled, then the light
        // default.
        int fg = style == 1 ? 0xFF03201F : style == 2 ? RED
                : run == null && style != 3 ? 0xFF98725B
                : 0xFFF4E4D5;
        // The label is trimmed to leave 3 pixels each side; (h - 8) / 2 centres an 8-pixel text
        // band, for example 3 pixels down in a 14-pixel button.
        g.centeredText(font, cut(label, w - 6), x + w / 2, y + (h - 8) / 2, fg);
        hit(x, y, w, h, run);
    }

    /** Pill chip; returns its width so callers can flow rows. */
    protected int chip(GuiGraphicsExtractor g, int mx, int my, int x, int y, String label,
                       boolean selected, Runnable run) {
        // Width is text width plus 10, so a 30-pixel label gives a 40-pixel chip, 14 pixels high,
        // drawn in style 3 when selected.
        int w = font.width(label) + 10;
        button(g, mx, my, x, y, w, 14, label, selected ? 3 : 0, run);
        return w;
    }

    /** A little swatch; the current choice gets a solid ring. */
    protected void swatch(GuiGraphicsExtractor g, int mx, int my, int x, int y, int rgb,
                          boolean selected, Runnable run) {
        if (selected) {
            // The selected ring extends 2 pixels around the 12-pixel square; hover draws a thinner
            // 1-pixel ring instead.
            g.fill(x - 2, y - 2, x + 14, y + 14, 0xFFFFFFFF);
        } else if (over(mx, my, x, y, 12, 12)) {
            g.fill(x - 1, y - 1, x + 13, y + 13, 0xAAD8A36C);
        }
        // rgb is expected as plain red-green-blue; full opacity is ORed in here.
        g.fill(x, y, x + 12, y + 12, 0xFF000000 | rgb);
        // The click area is 16 by 16 so it includes the ring.
        hit(x - 2, y - 2, 16, 16, run);
    }

    /** On/off row: label, then a sliding pill. Returns its height. */
    protected int toggle(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w,
                         String label, boolean on, Runnable run) {
        boolean hov = run != null && over(mx, my, x, y, w, 14);
        // The label is trimmed to w - 34 to leave room for the 24-pixel switch plus a gap.
        g.text(font, cut(label, w - 34), x, y + 3,
                run == null ? 0xFF98725B : hov ? 0xFFF4E4D5 : 0xFFD8A36C, false);
        int pw = 24, ph = 12;
        int px = x + w - pw - 2, py = y + 1;
        g.fill(px, py, px + pw, py + ph, on ? 0xAAD8A36C : 0x44FFFFFF);
        g.outline(px, py, pw, ph, on ? 0xFFD8A36C : 0x66FFFFFF);
        // The knob is 9 pixels wide; for example it spans px+13 to px+22 when on and px+2 to px+11
        // when off.
        int kx = on ? px + pw - ph + 1 : px + 2;
        g.fill(kx, py + 2, kx + ph - 3, py + ph - 2, on ? 0xFFD8A36C : 0xFFF4E4D5);
        hit(x, y, w, 14, run);
        // 14-pixel row plus 2 pixels spacing, for stacking rows.
        return 16;
    }

    /** Status pill — counts, tags. */
    protected void pill(GuiGraphicsExtractor g, int x, int y, String label, int rgb) {
        // Same width rule as pillW, so callers can measure before drawing.
        int w = font.width(label) + 8;
        g.fill(x, y, x + w, y + 11, withAlpha(rgb, 0.18f));
        g.outline(x, y, w, 11, withAlpha(rgb, 0.80f));
        g.text(font, label, x + 4, y + 2, rgb, false);
    }

    protected int pillW(String label) {
        return font.width(label) + 8;
    }

    /** Small uppercase section title. */
    protected void label(GuiGraphicsExtractor g, int x, int y, String text) {
        g.text(font, text.toUpperCase(Locale.ROOT), x, y, 0xFF98725B, false);
    }

    /** Word-wrap helper shared by anyone rendering paragraphs. */
    protected List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        // Null or empty text gives an empty list rather than one blank line.
        if (text == null || text.isEmpty()) return lines;
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            // Greedy fill on single spaces; the line.length() check means a word wider than the
            // limit still gets its own line and is never split.
            if (font.width(next) > width && line.length() > 0) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(next);
            }
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    protected String cut(String s, int maxW) {
        if (s == null) return "";
        if (font.width(s) <= maxW) return s;
        while (s.length() > 1 && font.width(s + "…") > maxW) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    protected static int withAlpha(int rgb, float a) {
        // Scales the colour's existing alpha rather than setting it: 0xFF with a = 0.18 gives 45;
        // a is clamped to 0..1, and a colour with zero alpha stays transparent.
        int alpha = (int) (((rgb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, a)));
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }

    protected static long now() {
        // Time in 50-millisecond steps, 20 per second, used to drive title animation.
        return System.currentTimeMillis() / 50;
    }

    // ───────────────────────────────────────────────────────────── previews

    /**
     * Draws a mock of the TAB overlay and a chat line, so every visual
     * setting reads instantly.
     */
    protected void preview(GuiGraphicsExtractor g, int x, int y, int w,
                           TitleLook look, boolean bordered, String name) {
        boolean anim = MenuClient.settings.titleAnim;
        long t = now();
        // The prefix is built once so the TAB row and the chat line show the same animation frame.
        Component prefix = look.prefix(bordered, t, anim);
        card(g, x, y, w, 46);
        label(g, x + 6, y + 5, "TAB");
        g.fillGradient(x + 30, y + 3, x + w - 6, y + 17, 0x1CFFFFFF, 0x08FFFFFF);
        // Player head placeholder.
        g.fill(x + 33, y + 5, x + 43, y + 15, 0x88D8A36C);
        g.fill(x + 34, y + 6, x + 42, y + 14, 0xFF98725B);
        g.text(font, Component.empty().append(prefix)
                        .append(Component.literal(name)
                                .withStyle((UnaryOperator<Style>) s -> s.withColor(0xF4E4D5))),
                x + 47, y + 6, 0xFFFFFFFF, false);
        String ping = "24 мс";
        g.text(font, ping, x + w - 10 - font.width(ping), y + 6, 0xFFD8A36C, false);

        label(g, x + 6, y + 27, "ЧАТ");
        g.fill(x + 30, y + 23, x + w - 6, y + 39, 0x66000000);
        // The chat mock uses drop shadow and leaves the name in the default white, unlike the TAB
        // row.
        g.text(font, Component.literal("<").append(prefix)
                        .append(Component.literal(name))
                        .append(Component.literal("> Всем привет!")),
                x + 33, y + 27, 0xFFFFFFFF, true);
    }

    /** A slim editable field. */
    protected EditBox field(int w, String hint, int max) {
        // Created at the origin; its real position comes from place on each frame.
        EditBox box = new EditBox(font, 0, 0, w, 14, Component.literal(hint));
        box.setMaxLength(max);
        box.setHint(Component.literal(hint)
                .withStyle((UnaryOperator<Style>) s -> s.withColor(0x98725B)));
        // Starts hidden and is registered as a child, so it takes no input until place shows it.
        box.setVisible(false);
        addRenderableWidget(box);
        return box;
    }

    /** Places a field and hides it when scrolled out of the clip window. */
    protected void place(EditBox box, int x, int y, int w) {
        box.setX(x);
        box.setY(y);
        box.setWidth(w);
        // The full 14-pixel height must fit inside the clip; for example with clipBottom 200 a
        // field at y 190 is hidden because 204 exceeds 200.
        box.setVisible(y >= clipTop && y + 14 <= clipBottom);
    }

    /** A clickable region in window coordinates. */
    protected static record Btn(int x, int y, int w, int h, Runnable run,
                                int clipTop, int clipBottom) {

        /**
         * Uses the clip saved when the region was made, so later clip changes during draw do not
         * move earlier hit-boxes.
         */
        boolean hit(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h
                    && my >= clipTop && my < clipBottom;
        }
    }
}
