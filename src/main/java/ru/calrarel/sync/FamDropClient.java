/*
 * Shows familiar drops as a HUD animation: on parses a JSON message into a Drop and queues it, and
 * drawHud, called each frame, takes one queued drop at a time and renders it. A drop with a reel
 * first scrolls a strip of weighted random cells that eases to a stop on the winner, then reveals
 * a card with rays, sparks, sound and text. A drop without a reel goes straight to the reveal. All
 * timing is wall-clock milliseconds measured from the drop's start, and per-drop progress (tick
 * sound, reveal flag, sparks) lives in the current Drop.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** Анимация выпадения фамильяра: рулетка и раскрытие. */
final class FamDropClient {
    private FamDropClient() {}

    /**
     * Texture names that have a bundled portrait image; portrait falls back to a glyph for any
     * other name.
     */
    private static final Set<String> PORTRAITS = Set.of(
        "sculk_mite", "whisperer", "resonator", "echo_hunter", "deep_warden",
        "bastion", "tavraks", "aurelion", "ekhorn", "salarion", "fenaris", "morgul", "brambleback",
        "the_entity", "fire_dragon", "dead_traveler", "peridot_scout",
        "skeleton_lord", "irritator", "sculken_raven", "abyssal_warden",
        "lantern_wraith", "elderbark_treant", "stormfeather_griffin", "moss_golem");

    private record Cell(String name, int rarity, String texture) {}
    /**
     * Per-drop animation state: win, reel, header, sub, withReel, winIndex and jitter are filled
     * by on, while start, lite and lastFrame are set when drawHud makes the drop current.
     */
    private static final class Drop {
        Cell win;
        List<Cell> reel = new ArrayList<>();
        String header, sub;
        boolean withReel;
        int winIndex;
        float jitter;
        long start;
        int lastTick = -1;
        long lastTickAt;
        boolean revealed;
        boolean lite;
        List<float[]> sparks = new ArrayList<>();
        long lastFrame;
    }

    /**
     * Pending drops, capped at 8 by on; cur is the drop being drawn, or null between drops.
     */
    private static final Deque<Drop> QUEUE = new ArrayDeque<>();
    private static Drop cur;
    private static final Random RND = new Random();
    /**
     * CELL is a cell's width in pixels and STEP the distance between cell origins, which leaves a
     * 4-pixel gap.
     */
    private static final int CELL = 44;
    private static final int STEP = 48;
    /**
     * Length of the reveal phase after the spin, followed by FADE_MS of fade-out before the drop
     * is cleared.
     */
    private static final int REVEAL_MS = 4600;
    private static final int FADE_MS = 500;

    /**
     * Builds a drop from a message; rarity is clamped to 1..5 for the winner and for every pool
     * entry so pick can index its weight table.
     */
    static void on(JsonObject j) {
        Drop d = new Drop();
        d.win = new Cell(TitleLook.str(j, "name"), clampR(TitleLook.num(j, "rarity")), TitleLook.str(j, "texture"));
        d.withReel = j.has("reel") && j.get("reel").getAsBoolean();
        d.header = TitleLook.str(j, "header");
        d.sub = TitleLook.str(j, "sub");
        if (d.withReel) {
            List<Cell> pool = new ArrayList<>();
            if (j.has("pool") && j.get("pool").isJsonArray()) {
                JsonArray arr = j.getAsJsonArray("pool");
                for (JsonElement e : arr) {
                    JsonObject o = e.getAsJsonObject();
                    pool.add(new Cell(TitleLook.str(o, "name"), clampR(TitleLook.num(o, "rarity")), TitleLook.str(o, "texture")));
                }
            }
            // A missing or empty pool yields a reel made entirely of the winner.
            if (pool.isEmpty()) pool.add(d.win);
            int total = 46;
            // The winner sits at index 40 of 46, so cells still follow it to the right when the
            // reel stops.
            d.winIndex = 40;
            for (int i = 0; i < total; i++) d.reel.add(i == d.winIndex ? d.win : pick(pool));
            // jitter in [-15, 15) pixels moves the stopping point inside the winning cell; the
            // cell is 44 wide, so the indicator still lands on it.
            d.jitter = (RND.nextFloat() - 0.5f) * 30;
        }
        // A drop that arrives while eight are already waiting is discarded.
        if (QUEUE.size() < 8) QUEUE.add(d);
    }

    private static int clampR(int r) { return Math.max(1, Math.min(5, r)); }

    /**
     * Weighted pick where rarities 1..5 weigh 50, 28, 14, 6 and 2. With one rarity-1 and one
     * rarity-5 cell, total is 52; r = 51 gives 51 − 50 = 1, then 1 − 2 = −1, so the rarity-5 cell
     * is chosen, with chance 2/52.
     */
    private static Cell pick(List<Cell> pool) {
        int[] w = {0, 50, 28, 14, 6, 2};
        int total = 0;
        for (Cell c : pool) total += w[c.rarity];
        int r = RND.nextInt(Math.max(1, total));
        for (Cell c : pool) { r -= w[c.rarity]; if (r < 0) return c; }
        return pool.get(RND.nextInt(pool.size()));
    }

    /**
     * Spin duration; lite mode halves it, and a drop without a reel has no spin, so its reveal
     * starts at elapsed 0.
     */
    private static int spinMs(Drop d) {
        if (!d.withReel) return 0;
        return d.lite ? 2800 : 5600;
    }

    /**
     * A new drop starts only when one is queued, a player exists and no screen is open; it begins
     * 250 ms later. lite is read once here, so it stays fixed for the whole drop.
     */
    static void drawHud(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        if (cur == null) {
            if (QUEUE.isEmpty() || mc.player == null || mc.gui.screen() != null) return;
            cur = QUEUE.poll();
            cur.start = now + 250;
            cur.lite = MenuClient.lowPerformance();
            cur.lastFrame = now;
        }
        Drop d = cur;
        long elapsed = now - d.start;
        // Nothing is drawn during the 250 ms start delay.
        if (elapsed < 0) return;
        int spin = spinMs(d);
        int total = spin + REVEAL_MS;
        // With a full reel, spin 5600 plus reveal 4600 gives total 10200, so the drop is cleared
        // after 10700 ms; at elapsed 10450 fade is 1 − 250/500 = 0.5. Before that, fade ramps up
        // over the first 250 ms.
        if (elapsed > total + FADE_MS) { cur = null; return; }
        float fade = elapsed > total ? 1f - (elapsed - total) / (float) FADE_MS : Math.min(1f, elapsed / 250f);
        Font font = mc.font;
        int sw = g.guiWidth(), sh = g.guiHeight();
        int col = FamiliarDefs.rarityColor(d.win.rarity);
        int panelW = Math.min(sw - 16, 330);
        int px = (sw - panelW) / 2;
        int py = Math.max(6, (int)(sh * 0.14));
        // Frame time in seconds for the spark physics, capped at 0.05 so a long stall does not
        // fling sparks far in one step.
        float dt = Math.min(0.05f, (now - d.lastFrame) / 1000f);
        d.lastFrame = now;

        int panelH = 132;
        g.fillGradient(px - 6, py - 6, px + panelW + 6, py + panelH, argb(0x0A1A1F, 0.9f * fade), argb(0x04090B, 0.94f * fade));
        g.outline(px - 6, py - 6, panelW + 12, panelH + 6, argb(0x5EF0DC, 0.55f * fade));
        g.fill(px - 5, py - 5, px + panelW + 5, py - 4, argb(0x5EF0DC, 0.9f * fade));
        String header = d.header != null && !d.header.isEmpty() ? d.header
            : (d.withReel ? "CALRAREL · КЕЙС ФАМИЛЬЯРА" : "CALRAREL · НОВЫЙ ФАМИЛЬЯР");
        g.centeredText(font, header, sw / 2, py, argb(0x8FAFB0, fade));

        int reelY = py + 14, reelH = 52;
        if (d.withReel) {
            // t runs 0..1 over the spin, and the quartic ease-out makes eased slow sharply near
            // the end.
            float t = Math.min(1f, elapsed / (float) spin);
            float eased = 1f - (float) Math.pow(1f - t, 4);
            // Scroll that puts the winner's centre, shifted by jitter, under the panel centre;
            // with panelW 330 and jitter 0 it is 40·48 + 22 − 165 = 1777.
            float winTravel = d.winIndex * STEP + CELL / 2f + d.jitter - panelW / 2f;
            g.enableScissor(px, reelY, px + panelW, reelY + reelH);
            g.fill(px, reelY, px + panelW, reelY + reelH, argb(0x020507, 0.85f * fade));
            float scroll = eased * winTravel;
            // Only cells overlapping the panel, plus one on each side, are drawn; the scissor
            // clips the partial ones.
            int first = Math.max(0, (int) (scroll / STEP) - 1);
            int last = Math.min(d.reel.size() - 1, (int) ((scroll + panelW) / STEP) + 1);
            for (int i = first; i <= last; i++) {
                int cx = px + Math.round(i * STEP - scroll) + 2;
                // After the spin, losing cells dim to 30% over 300 ms while the winner's glow
                // ramps up over 200 ms.
                boolean isWin = i == d.winIndex && elapsed >= spin;
                float settle = (elapsed >= spin && !isWin) ? Math.max(0.3f, 1f - (elapsed - spin) / 300f) : 1f;
                cell(g, d.reel.get(i), cx, reelY + 4, fade * settle, isWin ? Math.min(1f, (elapsed - spin) / 200f) : 0f);
            }
            g.disableScissor();
            // A darkening gradient 24 pixels wide at both reel edges, strongest at the border.
            for (int i = 0; i < 24; i++) {
                float a = (1f - i / 24f) * 0.75f * fade;
                g.fill(px + i, reelY, px + i + 1, reelY + reelH, argb(0x04090B, a));
                g.fill(px + panelW - i - 1, reelY, px + panelW - i, reelY + reelH, argb(0x04090B, a));
            }
            int ix = px + panelW / 2;
            // The indicator glow pulses during the spin and stays full once the reel stops.
            float pulse = elapsed < spin ? 0.6f + 0.4f * (float) Math.sin(elapsed / 60.0) : 1f;
            g.fill(ix - 1, reelY - 3, ix + 1, reelY + reelH + 3, argb(0xFFFFFF, 0.9f * fade));
            g.fill(ix - 2, reelY - 3, ix + 2, reelY + reelH + 3, argb(0x5EF0DC, 0.25f * pulse * fade));
            // Two small four-row triangles mark the indicator above and below the reel.
            for (int i = 0; i < 4; i++) {
                g.fill(ix - 4 + i, reelY - 6 + i, ix + 4 - i, reelY - 6 + i + 1, argb(0x5EF0DC, fade));
                g.fill(ix - 4 + i, reelY + reelH + 5 - i, ix + 4 - i, reelY + reelH + 6 - i, argb(0x5EF0DC, fade));
            }
            if (elapsed < spin) {
                // A tick plays when the cell under the indicator changes, at most once per 40 ms;
                // lastTick starting at −1 makes the first cell tick too. The first float passed to
                // play rises from 1.5 to 1.9 as the spin progresses.
                int curIdx = (int) ((scroll + panelW / 2f) / STEP);
                if (curIdx != d.lastTick && now - d.lastTickAt > 40) {
                    d.lastTick = curIdx; d.lastTickAt = now;
                    if (MenuClient.settings.uiSounds) play(SoundEvents.NOTE_BLOCK_HAT.value(), 1.5f + 0.4f * t, 0.35f);
                }
            }
        }

        if (elapsed >= spin) {
            long t2 = elapsed - spin;
            // revealed makes the reveal sound and the spark burst happen once per drop, on the
            // first frame after the spin.
            if (!d.revealed) {
                d.revealed = true;
                revealSound(d.win.rarity);
                burst(d, sw / 2f, d.withReel ? reelY + reelH + 30 : py + 50);
            }
            int cx = sw / 2;
            int cardY = d.withReel ? reelY + reelH + 30 : py + 50;
            // rv goes from 0 to 1 over 450 ms, overshooting to about 1.1 partway so the card pops
            // in.
            float rv = easeBack(Math.min(1f, t2 / 450f));
            // For rarity 4 and 5 outside lite mode, a white screen flash fades out over the first
            // 380 ms.
            if (d.win.rarity >= 4 && t2 < 380 && !d.lite) g.fill(0, 0, sw, sh, argb(0xFFFFFF, (1f - t2 / 380f) * 0.45f * fade));
            rays(g, cx, cardY, t2, col, d.win.rarity, rv * fade, d.lite);
            int cw = 72, ch = 60;
            g.pose().pushMatrix();
            g.pose().translate(cx, cardY);
            // Scale is kept at least 0.01 because rv is 0 on the first reveal frame.
            g.pose().scale(Math.max(0.01f, rv), Math.max(0.01f, rv));
            g.fill(-cw / 2 - 4, -ch / 2 - 4, cw / 2 + 4, ch / 2 + 4, argb(0x06141A, 0.92f * fade));
            g.outline(-cw / 2 - 4, -ch / 2 - 4, cw + 8, ch + 8, argb(col, fade));
            g.outline(-cw / 2 - 6, -ch / 2 - 6, cw + 12, ch + 12, argb(col, (0.25f + 0.2f * (float) Math.sin(t2 / 160.0)) * fade));
            portrait(g, d.win, -cw / 2, -ch / 2, cw, ch, fade);
            g.pose().popMatrix();
            // The rarity label, name and subtitle fade in between 250 and 550 ms into the reveal.
            float ta = Math.max(0f, Math.min(1f, (t2 - 250) / 300f)) * fade;
            if (ta > 0.02f) {
                g.centeredText(font, FamiliarDefs.rarityName(d.win.rarity).toUpperCase(Locale.ROOT), cx, cardY + ch / 2 + 10, argb(col, ta));
                g.pose().pushMatrix();
                g.pose().translate(cx, cardY + ch / 2 + 22);
                g.pose().scale(1.5f, 1.5f);
                g.centeredText(font, d.win.name, 0, 0, argb(0xFFFFFF, ta));
                g.pose().popMatrix();
                if (d.sub != null && !d.sub.isEmpty())
                    g.centeredText(font, d.sub, cx, cardY + ch / 2 + 40, argb(0xAAAAAA, ta));
            }
            sparks(g, d, dt, fade);
        }
    }

    /**
     * Draws one reel cell at (x, y); glow 0..1 adds an outer outline and a white overlay that
     * fades as glow reaches 1, so the winner flashes and then settles.
     */
    private static void cell(GuiGraphicsExtractor g, Cell c, int x, int y, float fade, float glow) {
        int rcol = FamiliarDefs.rarityColor(c.rarity);
        g.fillGradient(x, y, x + CELL, y + CELL, argb(0x0E1B20, 0.95f * fade), argb(rcol, (0.18f + 0.25f * glow) * fade));
        portrait(g, c, x + 2, y + 4, CELL - 4, CELL - 10, fade);
        g.fill(x, y + CELL - 3, x + CELL, y + CELL, argb(rcol, 0.9f * fade));
        g.outline(x, y, CELL, CELL, argb(rcol, (0.55f + 0.45f * glow) * fade));
        if (glow > 0.0f) {
            g.outline(x - 2, y - 2, CELL + 4, CELL + 4, argb(rcol, glow * fade));
            g.fill(x, y, x + CELL, y + CELL, argb(0xFFFFFF, (1f - glow) * 0.5f * fade));
        }
    }

    /**
     * Draws the named portrait texture stretched into w×h; if the name is not in PORTRAITS or the
     * draw throws, it draws a glyph in the rarity colour at 2x scale instead.
     */
    private static void portrait(GuiGraphicsExtractor g, Cell c, int x, int y, int w, int h, float fade) {
        if (c.texture != null && PORTRAITS.contains(c.texture)) {
            Identifier tex = Identifier.fromNamespaceAndPath("calrarel_sync", "textures/gui/familiar/" + c.texture + "_0.png");
            try {
                g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0.0f, 0.0f, w, h, 240, 200, 240, 200, argb(0xFFFFFF, fade));
                return;
            } catch (Throwable ignored) {}
        }
        Font font = Minecraft.getInstance().font;
        int col = FamiliarDefs.rarityColor(c.rarity);
        g.pose().pushMatrix();
        g.pose().translate(x + w / 2f, y + h / 2f - 6);
        g.pose().scale(2, 2);
        g.centeredText(font, "✺", 0, 0, argb(col, fade));
        g.pose().popMatrix();
    }

    /**
     * Rarity sets the ray count (10 + 2r, or 8 in lite), length (46 + 10r) and rotation speed
     * (0.35 + 0.1r radians per second); rarity 5 outside lite gives 20 rays of length 96.
     */
    private static void rays(GuiGraphicsExtractor g, int cx, int cy, long t, int col, int rarity, float alpha, boolean lite) {
        if (alpha < 0.02f) return;
        int rays = lite ? 8 : 10 + rarity * 2;
        float len = 46 + rarity * 10;
        float spin = t / 1000f * (0.35f + 0.1f * rarity);
        // Rarity 4 and above outside lite adds a second layer at 75% length and lower alpha,
        // turning the other way 1.4 times as fast.
        for (int layer = 0; layer < (rarity >= 4 && !lite ? 2 : 1); layer++) {
            float spinDir = layer == 0 ? 1f : -1.4f;
            float la = layer == 0 ? 0.22f : 0.12f;
            for (int i = 0; i < rays; i++) {
                g.pose().pushMatrix();
                g.pose().translate(cx, cy);
                g.pose().rotate((float) (i * Math.PI * 2.0 / rays + spin * spinDir));
                float l = len * (layer == 0 ? 1.0f : 0.75f) * (0.85f + 0.15f * (float) Math.sin(t / 300.0 + i));
                // Each ray is four segments starting 10 pixels from the centre, with
                // half-thickness 2, 2, 1, 1 and alpha dropping by a quarter per segment.
                for (int seg = 0; seg < 4; seg++) {
                    int x0 = 10 + (int) (seg * l / 4), x1 = 10 + (int) ((seg + 1) * l / 4);
                    int w = 2 - seg / 2;
                    g.fill(x0, -w, x1, w, argb(col, la * alpha * (1f - seg / 4f)));
                }
                g.pose().popMatrix();
            }
        }
    }

    /**
     * Spawns 14 + 14r sparks at (cx, cy), or 6 + 4r in lite, so rarity 5 gives 84 or 26.
     */
    private static void burst(Drop d, float cx, float cy) {
        int n = d.lite ? 6 + d.win.rarity * 4 : 14 + d.win.rarity * 14;
        int col = FamiliarDefs.rarityColor(d.win.rarity);
        for (int i = 0; i < n; i++) {
            double ang = RND.nextDouble() * Math.PI * 2;
            double sp = 40 + RND.nextDouble() * (60 + d.win.rarity * 25);
            // Array layout: x, y, x velocity, y velocity biased 30 px/s upward, colour (every
            // fourth spark white), and life in seconds between 1.0 and 1.8.
            d.sparks.add(new float[]{cx, cy, (float) (Math.cos(ang) * sp), (float) (Math.sin(ang) * sp) - 30, i % 4 == 0 ? 0xFFFFFF : col, 1.0f + RND.nextFloat() * 0.8f});
        }
    }

    /**
     * Iterating backwards lets expired sparks be removed by index without skipping the next one.
     */
    private static void sparks(GuiGraphicsExtractor g, Drop d, float dt, float fade) {
        for (int i = d.sparks.size() - 1; i >= 0; i--) {
            float[] p = d.sparks.get(i);
            // Gravity adds 70 px/s² downward, and horizontal speed is damped each frame by a
            // factor of 1 − 0.8·dt.
            p[0] += p[2] * dt; p[1] += p[3] * dt; p[3] += 70 * dt; p[2] *= (1f - 0.8f * dt);
            p[5] -= dt;
            if (p[5] <= 0) { d.sparks.remove(i); continue; }
            int x = (int) p[0], y = (int) p[1];
            // Because alpha is min(1, life), each spark fades out over its last second.
            float a = Math.min(1f, p[5]) * fade;
            g.fill(x - 1, y - 1, x + 1, y + 1, argb((int) p[4], a));
            g.fill(x - 2, y, x + 2, y + 1, argb((int) p[4], a * 0.3f));
        }
    }

    /**
     * Layered UI sounds by rarity; any value outside 1..4 plays the rarity-5 set.
     */
    private static void revealSound(int r) {
        switch (r) {
            case 1 -> { play(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.8f, 0.7f); play(SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 1.0f); }
            case 2 -> play(SoundEvents.PLAYER_LEVELUP, 1.3f, 0.6f);
            case 3 -> { play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.15f, 0.7f); play(SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0f, 0.8f); }
            case 4 -> { play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.8f); play(SoundEvents.BEACON_ACTIVATE, 1.3f, 0.6f); }
            default -> { play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.9f, 0.9f); play(SoundEvents.TOTEM_USE, 0.8f, 0.45f); play(SoundEvents.BEACON_ACTIVATE, 1.0f, 0.6f); }
        }
    }

    /**
     * Errors from the sound manager are swallowed, so a failed sound never interrupts drawing.
     */
    private static void play(SoundEvent sound, float vol, float pitch) {
        try { Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, vol, pitch)); } catch (Throwable ignored) {}
    }

    /**
     * Back-style ease: 0 at t = 0 and 1 at t = 1, peaking at about 1.1 near t = 0.6.
     */
    private static float easeBack(float t) {
        float c1 = 1.70158f, c3 = c1 + 1f;
        return 1f + c3 * (float) Math.pow(t - 1f, 3) + c1 * (float) Math.pow(t - 1f, 2);
    }

    /**
     * Puts the alpha, clamped to 0..255, in the top byte above the low 24 bits of rgb; a = 0.5
     * gives 127, that is 0x7F.
     */
    private static int argb(int rgb, float a) {
        return (Math.max(0, Math.min(255, (int) (a * 255))) << 24) | (rgb & 0xFFFFFF);
    }
}
