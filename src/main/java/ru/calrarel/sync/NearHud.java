/*
 * Receives JSON messages describing nearly finished achievements, keeps up to three pending panels
 * ordered by completion fraction, and draws one panel at a time in the top-right corner with
 * slide-in, fade and an animated progress bar. on() handles three kinds of message: "near_done"
 * retires a panel, "near_update" refreshes the visible panel, and any other type may enqueue a new
 * one. draw() must run every frame, because it is what expires the current panel, promotes the
 * next queued one after the configured gap, plays the chime and renders. QUEUE, cur and
 * lastShownAt are static state shared by both entry points.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

/**
 * Toast queue for near-completion warnings.
 */
final class NearHud {
    private static final List<Panel> QUEUE = new ArrayList<>();
    private static Panel cur;
    private static long lastShownAt;

    /**
     * Both tables are indexed by Panel.rarity, which on() clamps to 1..6, so index 0 of each is
     * never read.
     */
    private static final String[] RARITY = {"", "Обычное", "Редкое", "Эпическое", "Мифическое", "Легендарное", "Вечное"};
    private static final int[] BORDER = {0xE9FBF8, 0xE9FBF8, 0x6FB6FF, 0xB08AFF, 0xE8BB69, 0x5EF0DC, 0x6FFFE9};

    private NearHud() {
    }

    /**
     * Display time in seconds, clamped to 3..15 whatever the setting holds.
     */
    private static int seconds() {
        return Math.max(3, Math.min(15, MenuClient.settings.nearSeconds));
    }

    /**
     * Total on-screen time in milliseconds, including the fade-out; nearSeconds 5 gives 5700.
     */
    private static long life() {
        return seconds() * 1000L + 700;
    }

    /**
     * Vertical space the panel occupies, 0 when nothing is shown; at scale 1.15 this is (int) 73.6
     * + 6 = 79.
     */
    static int height() {
        return cur == null ? 0 : (int) (64 * scale()) + 6;
    }

    static float scale() {
        // nearSize 0 shrinks and 2 enlarges; any other value gives normal size.
        return switch (MenuClient.settings.nearSize) {
            case 0 -> 0.85F;
            case 2 -> 1.15F;
            default -> 1F;
        };
    }

    static void on(JsonObject object) {
        String type = TitleLook.str(object, "type");
        if (type.equals("near_done")) {
            String id = TitleLook.str(object, "id");
            if (cur != null && cur.id.equalsIgnoreCase(id)) {
                // Moves the start time back so at most 400 ms of life remain, which falls inside
                // the 450 ms fade, so the panel fades out at once; min never extends an older
                // panel.
                cur.at = Math.min(cur.at, System.currentTimeMillis() - life() + 400);
            }
            QUEUE.removeIf(entry -> entry.id.equalsIgnoreCase(id));
            return;
        }
        // Messages flagged as tests bypass the disabled setting.
        if (!MenuClient.settings.nearEnabled && !object.has("test")) {
            return;
        }

        Panel panel = new Panel();
        panel.id = TitleLook.str(object, "id");
        panel.name = TitleLook.str(object, "name");
        panel.stat = TitleLook.str(object, "stat");
        panel.icon = TitleLook.str(object, "icon");
        panel.rarity = Math.max(1, Math.min(6, TitleLook.num(object, "rarity")));
        panel.threshold = TitleLook.num(object, "threshold");
        panel.target = object.has("target") ? object.get("target").getAsLong() : 0;
        panel.value = object.has("value") ? object.get("value").getAsLong() : 0;
        panel.test = object.has("test");

        // Only the visible panel is refreshed, matched by exact id; capping its age at 1500 ms
        // renews its display window without replaying the 320 ms slide-in or 800 ms fill.
        if (type.equals("near_update")) {
            if (cur != null && cur.id.equals(panel.id)) {
                cur.value = panel.value;
                cur.at = Math.max(cur.at, System.currentTimeMillis() - 1500);
            }
            return;
        }

        // Non-test notices below the player's chosen first threshold are dropped.
        if (!panel.test && panel.threshold < MenuClient.settings.nearFirst) {
            return;
        }
        // Replaces any pending entry with the same id, orders by completion fraction highest first
        // and drops the lowest beyond three.
        QUEUE.removeIf(entry -> entry.id.equals(panel.id));
        QUEUE.add(panel);
        QUEUE.sort(Comparator.comparingDouble(Panel::pct).reversed());
        while (QUEUE.size() > 3) {
            QUEUE.remove(QUEUE.size() - 1);
        }
    }

    static void draw(GuiGraphicsExtractor g) {
        long now = System.currentTimeMillis();
        if (cur != null && now - cur.at > life()) {
            cur = null;
        }
        // A new panel is promoted only once nearGap seconds have passed since the previous
        // promotion.
        if (cur == null && !QUEUE.isEmpty() && now - lastShownAt >= MenuClient.settings.nearGap * 1000L) {
            cur = QUEUE.remove(0);
            cur.at = now;
            // Resetting shown makes the counter animate up from zero.
            cur.shown = 0;
            lastShownAt = now;
            if (MenuClient.settings.nearSound) {
                // Sound failures are swallowed so drawing continues.
                try {
                    Minecraft.getInstance().getSoundManager()
                        .play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.7F, 0.35F));
                } catch (Throwable ignored) {
                }
            }
        }
        if (cur == null) {
            return;
        }

        Panel panel = cur;
        Font font = Minecraft.getInstance().font;
        long age = now - panel.at;
        boolean lite = MenuClient.lowPerformance();
        // appear ramps 0 to 1 over 320 ms; alpha is the lesser of that and a fade over the last
        // 450 ms, e.g. life 5700 and age 5475 give 225 / 450 = 0.5.
        float appear = lite ? 1F : Math.min(1F, age / 320F);
        float alpha = Math.max(0F, Math.min(appear, Math.min(1F, (life() - age) / 450F)));
        // Cubic ease-out of the appear ramp, used for the slide.
        float ease = 1F - (1F - appear) * (1F - appear) * (1F - appear);
        // The displayed target ramps over 800 ms and shown closes 18% of the remaining gap per
        // frame, snapping once within 0.5; low-performance mode jumps straight to the final value.
        double fill = lite ? 1 : Math.min(1, age / 800.0);
        panel.shown += (panel.value * fill - panel.shown) * (lite ? 1 : 0.18);
        if (Math.abs(panel.shown - panel.value * fill) < 0.5) {
            panel.shown = panel.value * fill;
        }

        float zoom = scale();
        int width = 198;
        int height = 64;
        // Coordinates are in scaled space so the panel stays 8 px from the right edge; at ease 0
        // the extra offset of 214 puts it fully off screen.
        int x = (int) ((g.guiWidth() - 8) / zoom) - width + (int) ((1F - ease) * (width + 16));
        int y = (int) (8 / zoom);
        int color = BORDER[panel.rarity];
        // Alpha byte shifted into the top of each ARGB colour below.
        int ALPHA = (int) (alpha * 255);

        g.pose().pushMatrix();
        g.pose().scale(zoom, zoom);

        if (!lite) {
            // Three-pixel glow whose alpha falls outward, from 11·alpha at i=1 to 5·alpha at i=3.
            for (int i = 3; i >= 1; i--) {
                g.fill(x - i, y - i, x + width + i, y + height + i, ((int) (alpha * (14 - i * 3)) << 24) | color);
            }
        }
        g.fillGradient(x, y, x + width, y + height, ((int) (alpha * 230) << 24) | 0xC2025, ((int) (alpha * 240) << 24) | 0x50B0E);
        g.outline(x, y, width, height, ((int) (alpha * 170) << 24) | color);
        g.fill(x + 1, y + 1, x + width - 1, y + 2, (ALPHA << 24) | color);
        // Rarity 5 gets an extra bottom line and corner accents.
        if (panel.rarity == 5) {
            g.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, ((int) (alpha * 204) << 24) | 0xE8BB69);
            g.fill(x, y, x + 6, y + 1, (ALPHA << 24) | 0xF2C46B);
            g.fill(x + width - 6, y, x + width, y + 1, (ALPHA << 24) | 0xF2C46B);
        }

        // The icon swells to 1.22× at 210 ms and returns to 1 at 420 ms.
        float pulse = lite ? 1F : age < 420 ? 1F + 0.22F * (float) Math.sin(Math.PI * age / 420.0) : 1F;
        int ix = x + 8;
        int iy = y + 14;
        int size = 28;
        g.fill(ix - 2, iy - 2, ix + size + 2, iy + size + 2, ((int) (alpha * 60) << 24) | color);
        g.pose().pushMatrix();
        // Translate, scale and translate back so the pulse scales about the icon centre; the icon
        // is then drawn at local 0,0.
        g.pose().translate(ix + size / 2F, iy + size / 2F);
        g.pose().scale(pulse, pulse);
        g.pose().translate(-size / 2F, -size / 2F);
        // Falls back to a glyph when no texture is available.
        if (!icon(g, panel.icon, 0, 0, size)) {
            g.centeredText(font, "✦", size / 2, size / 2 - 4, (ALPHA << 24) | color);
        }
        g.pose().popMatrix();

        int left = ix + size + 8;
        int textWidth = x + width - 8 - left;
        g.text(font, "✦ ДОСТИЖЕНИЕ БЛИЗКО", left, y + 5, (ALPHA << 24) | 0x5EF0DC, false);
        g.text(font, cut(font, panel.name, textWidth), left, y + 16, (ALPHA << 24) | 0xE9FBF8, true);
        String rarity = RARITY[panel.rarity];
        g.text(font, rarity, x + width - 8 - font.width(rarity), y + 5, (ALPHA << 24) | color, false);
        // Uses the real value, not the animated one, and never goes below 0.
        long missing = Math.max(0, panel.target - Math.round(panel.value));
        g.text(font, cut(font, remaining(panel.stat, missing), textWidth), left, y + 27, (ALPHA << 24) | 0x8FAFB0, false);

        int barTop = y + 40;
        int barHeight = 5;
        // Uses the animated count; a non-positive target yields 0 instead of dividing by zero.
        double progress = panel.target <= 0 ? 0 : Math.min(1, panel.shown / panel.target);
        g.fill(left, barTop, left + textWidth, barTop + barHeight, ((int) (alpha * 85) << 24));
        int filled = (int) (textWidth * progress);
        g.fillGradient(left, barTop, left + filled, barTop + barHeight,
            ALPHA << 24 | TitleLook.mix(color, 0xFFFFFF, 0.25F), ALPHA << 24 | color);
        if (!lite && filled > 3) {
            // A 3 px highlight moves one pixel per 6 ms across the filled part and wraps at its
            // width.
            int shine = left + (int) ((age / 6) % Math.max(1, filled));
            g.fill(shine, barTop, Math.min(left + filled, shine + 3), barTop + barHeight, ((int) (alpha * 112) << 24) | 0xFFFFFF);
        }

        g.text(font, amount(panel.stat, Math.round(panel.shown), panel.target), left, barTop + 8, (ALPHA << 24) | 0xE9FBF8, false);
        // Floored, so 99.9% reads as 99%.
        String percent = (int) Math.floor(100 * progress) + "%";
        g.text(font, percent, left + textWidth - font.width(percent), barTop + 8, (ALPHA << 24) | color, false);
        g.pose().popMatrix();
    }

    /**
     * Returns false for an empty id, a missing resource or any exception, letting the caller draw
     * the fallback glyph.
     */
    private static boolean icon(GuiGraphicsExtractor g, String id, int x, int y, int size) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        Identifier path = Identifier.fromNamespaceAndPath("calrarel_sync", "textures/gui/achievements/" + id + ".png");
        try {
            if (Minecraft.getInstance().getResourceManager().getResource(path).isEmpty()) {
                return false;
            }
            g.blit(RenderPipelines.GUI_TEXTURED, path, x, y, 0, 0, size, size, 256, 256, 256, 256);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Trims one character at a time until text plus ellipsis fits; it keeps at least one
     * character, so very narrow widths can still overflow.
     */
    private static String cut(Font font, String text, int max) {
        if (font.width(text) <= max) {
            return text;
        }
        while (text.length() > 1 && font.width(text + "…") > max) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "…";
    }

    /**
     * Builds the Russian "remaining" line per stat; hours are rounded with +1799 (5401 s gives 2),
     * minutes rounded up with a minimum of 1 (61 s gives 2, 0 gives 1).
     */
    static String remaining(String stat, long missing) {
        return switch (stat) {
            case "blocks_mined" -> "Осталось добыть " + missing + " " + forms(missing, "блок", "блока", "блоков");
            case "blocks_placed" -> "Осталось поставить " + missing + " " + forms(missing, "блок", "блока", "блоков");
            case "hostile_kills" -> "Осталось убить " + missing + " " + forms(missing, "монстра", "монстра", "монстров");
            case "distance_m" -> "Осталось пройти " + missing + " " + forms(missing, "блок", "блока", "блоков");
            case "play_seconds" -> {
                if (missing >= 3600) {
                    long hours = (missing + 1799) / 3600;
                    yield "Осталось провести в игре " + hours + " " + forms(hours, "час", "часа", "часов");
                }
                long minutes = Math.max(1, (missing + 59) / 60);
                yield "Осталось провести в игре " + minutes + " " + forms(minutes, "минуту", "минуты", "минут");
            }
            default -> "Осталось: " + missing;
        };
    }

    /**
     * Picks the Russian plural form: 11..19 use many, last digit 1 uses one, 2..4 few, otherwise
     * many; 21 gives one, 12 many, 23 few.
     */
    static String forms(long value, String one, String few, String many) {
        long n = Math.abs(value) % 100;
        long r = n % 10;
        if (n > 10 && n < 20) {
            return many;
        }
        if (r == 1) {
            return one;
        }
        return r >= 2 && r <= 4 ? few : many;
    }

    /**
     * Play time is shown as hours with a comma decimal, 5400 of 36000 giving "1,5 / 10,0 ч"; other
     * stats are grouped with spaces, 1234567 giving "1 234 567".
     */
    static String amount(String stat, long value, long target) {
        if (stat.equals("play_seconds")) {
            return String.format(Locale.ROOT, "%.1f / %.1f ч", value / 3600.0, target / 3600.0).replace('.', ',');
        }
        return group(value) + " / " + group(target);
    }

    private static String group(long value) {
        return String.format(Locale.ROOT, "%,d", value).replace(',', ' ');
    }

    /**
     * at is the display start in milliseconds, shown is the animated count, and pct() is the 0..1
     * fraction used to order the queue.
     */
    private static final class Panel {
        String id;
        String name;
        String stat;
        String icon;
        int rarity;
        int threshold;
        long target;
        double value;
        double shown;
        long at;
        boolean test;

        double pct() {
            return target <= 0 ? 0 : Math.min(1, value / target);
        }
    }
}
