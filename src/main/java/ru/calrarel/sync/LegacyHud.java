/*
 * Holds the settings of an ability HUD, stores them as pretty-printed JSON in the Fabric config
 * directory, and draws the HUD each frame. load reads and sanitizes the settings, and save writes
 * them back through a temporary file. layout turns a Cfg into screen rectangles for the panel, the
 * slots and an optional detached energy bar. draw calls layout, paints the panel, slots and bar,
 * and returns that Layout so callers can hit-test with Rect.hit. size, layout and draw share the
 * constants S, GAP and PAD, and all work in unscaled units that pose transforms multiply by scale,
 * so a change to one must be matched in the others.
 */
package ru.calrarel.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class LegacyHud {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * These are the live settings; load replaces the whole object, so any reference kept from
     * before a load points at the old values.
     */
    static Cfg cfg = new Cfg();
    /**
     * Set only by load; until then save returns without writing.
     */
    private static Path file;

    /**
     * Gson fills this through its no-arg constructor, so keys missing from the JSON keep the
     * defaults written here.
     */
    static final class Cfg {
        boolean visible = true; boolean custom = false;
        /**
         * fx and fy are fractions (0..1) of the free screen space left beside the panel, and
         * sanitize clamps scale to 0.5..1.5 and both alphas to 0.1..1.
         */
        float fx = 1, fy = 1, scale = 1, bgAlpha = 0.78f, iconAlpha = 1f;
        /**
         * Colours are 0xRRGGBB with no alpha; al adds the alpha when drawing.
         */
        int main = 0x5EF0DC, border = 0x5EF0DC, glow = 0x5EF0DC, energy = 0x4FC3F7;
        String theme = "teal";
        boolean vertical = false, extended = true, names = true, numbers = true, anim = true;
        boolean energySeparate = false, readyAlerts = true, energyCustom = false;
        float efx = 1, efy = 1;
        int ceremonyQuality = -1; // допустимо от -1 до 2

        /**
         * Round-trips through JSON, so the result shares no instance with this one and can be
         * edited on its own.
         */
        Cfg copy() { return GSON.fromJson(GSON.toJson(this), Cfg.class); }
    }

    /**
     * The colour columns are hex strings without a prefix, in the same order as the main, border,
     * glow and energy fields of Cfg.
     */
    static final String[][] THEMES = { // id, имя, main, border, glow, energy
        {"teal", "CALRAREL", "5EF0DC", "5EF0DC", "5EF0DC", "4FC3F7"},
        {"crimson", "Багровая", "FF4D5E", "C0392B", "FF6B6B", "FF8A65"},
        {"violet", "Аметист", "B57BFF", "7E4BD8", "C9A2FF", "8E7CFF"},
        {"emerald", "Изумруд", "3FE08A", "2E9E5B", "6CFFAF", "2EC4B6"},
        {"gold", "Золото", "F5C542", "D4A017", "FFE08A", "F0A830"},
        {"ice", "Лёд", "9AD8FF", "5BC0EB", "D6F1FF", "7FDBFF"},
        {"mono", "Графит", "E6E6E6", "8A8A8A", "FFFFFF", "BDBDBD"},
    };

    /**
     * Unscaled layout units: S is the square slot side, GAP the space between slots and PAD the
     * inner margin of the panel.
     */
    static final int S = 22, GAP = 5, PAD = 6;

    /**
     * A missing file leaves the current cfg, a file that parses to null also keeps it, and any
     * read or parse exception is logged while the defaults stay.
     */
    static void load() {
        file = FabricLoader.getInstance().getConfigDir().resolve("calrarel-legacy-hud.json");
        try {
            if (Files.isRegularFile(file)) { Cfg c = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Cfg.class); if (c != null) cfg = c; }
        } catch (Exception e) { AdminServer.LOG.warn("legacy HUD settings unreadable, defaults used: {}", e.toString()); }
        // Runs in every case, so even default or freshly loaded values pass through the same
        // ranges.
        sanitize(cfg);
    }

    /**
     * Only numeric ranges and a null theme are repaired, and colours and booleans pass unchanged;
     * for example a scale of 3 becomes 1.5 and fx of -0.2 becomes 0.
     */
    static void sanitize(Cfg c) {
        c.scale = clamp(c.scale, 0.5f, 1.5f); c.bgAlpha = clamp(c.bgAlpha, 0.1f, 1f);
        c.iconAlpha = clamp(c.iconAlpha, 0.1f, 1f);
        c.fx = clamp(c.fx, 0f, 1f); c.fy = clamp(c.fy, 0f, 1f);
        c.efx = clamp(c.efx, 0f, 1f); c.efy = clamp(c.efy, 0f, 1f);
        if (c.theme == null) c.theme = "custom";
        // A ceremonyQuality of 5 becomes 2, and -4 becomes -1.
        c.ceremonyQuality = Math.max(-1, Math.min(2, c.ceremonyQuality));
    }

    /**
     * Writing to a sibling .tmp file and then moving it over the target means a failed write
     * leaves the previous file in place; failures are only logged.
     */
    static void save() {
        if (file == null) return;
        try { Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(cfg), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); }
        catch (Exception e) { AdminServer.LOG.warn("legacy HUD settings not saved: {}", e.toString()); }
    }

    static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

    /**
     * Alpha a is scaled to 0..255, clamped, and put in the top byte while any high byte of rgb is
     * dropped; for example al(0x5EF0DC, 0.78f) gives (int)198.9 = 0xC6, so 0xC65EF0DC.
     */
    static int al(int rgb, float a) { return (Math.max(0, Math.min(255, (int) (a * 255))) << 24) | (rgb & 0xFFFFFF); }

    /**
     * Half-open test: the right and bottom edges lie outside the rectangle.
     */
    record Rect(int x, int y, int w, int h) { boolean hit(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; } }
    /**
     * energy is null unless the energy bar is detached and the Niks mode is off.
     */
    record Layout(Rect panel, Rect energy, Rect[] slots) {}

    // === компоновка ===
    static final String[] NIKS_ORDER = {"z", "x", "c", "v", "g"}; // клавиши Ника, [G] — ульта

    static boolean niksMode() { return NiksClient.isNiks(); }

    /**
     * The Niks mode has one slot per entry of NIKS_ORDER, which is five, and every other case has
     * four.
     */
    static int slotCount() { return niksMode() ? NIKS_ORDER.length : 4; }

    /**
     * Returns the unscaled {width, height}; horizontal, extended, with names and the bar built in,
     * four slots give width 12 + 88 + 15 + 4 = 119 and height 6 + 28 + 11 + 10 + 12 = 67.
     */
    static int[] size(Cfg c) {
        int n = slotCount(); boolean ext = c.extended;
        // Room for the built-in energy bar, zero when the bar is detached or in the Niks mode,
        // where no bar is drawn in the panel.
        int eh = (c.energySeparate || niksMode()) ? 0 : (ext ? 12 : 5);
        if (!c.vertical) { int w = PAD * 2 + n * S + (n - 1) * GAP + 4; int h = 6 + 28 + (ext ? 11 : 0); return new int[] { w, h + (ext && c.names ? 10 : 0) + eh }; }
        // Vertical with the same options gives width 34 + 74 = 108 and height 12 + 88 + 15 + 4 +
        // 11 + 12 = 142; when extended without names the width is raised to at least 64.
        int w = 6 + 28 + (ext && c.names ? 74 : 0); int h = PAD * 2 + n * S + (n - 1) * GAP + 4 + (ext ? 11 : 0) + eh; return new int[] { Math.max(w, ext ? 64 : w), h };
    }

    static int[] energySize(Cfg c) { return new int[] { c.vertical ? 12 : 96, c.vertical ? 80 : 12 }; }

    static Layout layout(Cfg c, int screenW, int screenH) {
        int[] base = size(c); int w = Math.round(base[0] * c.scale), h = Math.round(base[1] * c.scale);
        // A custom position places the panel at a fraction of the free space: screen width 480 and
        // w 119 leave 361, so fx 0.5 gives round(180.5) = 181. Without it the panel is anchored
        // bottom-right with margins of 8 and 36.
        int px = c.custom ? Math.round(c.fx * Math.max(0, screenW - w)) : screenW - w - 8;
        int py = c.custom ? Math.round(c.fy * Math.max(0, screenH - h)) : screenH - h - 36;
        // If the panel is wider than the screen, screenW - w is negative and the max pins it to 0.
        px = Math.max(0, Math.min(screenW - w, px)); py = Math.max(0, Math.min(screenH - h, py));
        Rect energy = null;
        if (c.energySeparate && !niksMode()) {
            int[] be = energySize(c); int ew = Math.round(be[0] * c.scale), eh = Math.round(be[1] * c.scale);
            // The default detached bar sits 4 units left of a vertical panel, bottom-aligned, or 4
            // units above a horizontal one, right-aligned.
            int ex = c.energyCustom ? Math.round(c.efx * Math.max(0, screenW - ew)) : (c.vertical ? px - ew - 4 : px + w - ew);
            int ey = c.energyCustom ? Math.round(c.efy * Math.max(0, screenH - eh)) : (c.vertical ? py + h - eh : py - eh - 4);
            ex = Math.max(0, Math.min(screenW - ew, ex)); ey = Math.max(0, Math.min(screenH - eh, ey));
            energy = new Rect(ex, ey, ew, eh);
        }
        // The first slot row starts below the 11-unit title line when extended.
        int n = slotCount(); Rect[] slots = new Rect[n]; int top = PAD + (c.extended ? 11 : 0);
        for (int i = 0; i < n; i++) {
            int rx, ry;
            // The last slot is pushed 4 units further along, matching the extra 4 that size adds.
            if (!c.vertical) { rx = PAD + i * (S + GAP) + (i == n - 1 ? 4 : 0); ry = top; }
            else { rx = PAD; ry = top + i * (S + GAP) + (i == n - 1 ? 4 : 0); }
            // Offsets are scaled and rounded here, so these rectangles are in screen pixels for
            // hit tests while the drawing itself scales through the pose.
            slots[i] = new Rect(px + Math.round(rx * c.scale), py + Math.round(ry * c.scale),
                    Math.round(S * c.scale), Math.round(S * c.scale));
        }
        return new Layout(new Rect(px, py, w, h), energy, slots);
    }

    // === отрисовка ===
    static final Identifier LOCK = Identifier.fromNamespaceAndPath("calrarel_sync", "textures/legacy/lock.png");

    static Identifier icon(String id) { return Identifier.fromNamespaceAndPath("calrarel_sync", "textures/legacy/icons/" + id + ".png"); }

    /**
     * Tries the tinted blit carrying alpha first; if that throws, it draws without the tint, and
     * any further failure is swallowed so the frame goes on.
     */
    static void blit(GuiGraphicsExtractor g, Identifier tex, int x, int y, int px, float alpha) {
        try { g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0f, 0f, px, px, 64, 64, 64, 64, al(0xFFFFFF, alpha)); }
        catch (Throwable t) { try { g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0f, 0f, px, px, 64, 64, 64, 64); } catch (Throwable ignored) {} }
    }

    /**
     * The character comes from the Niks definition, then from the server state when it reports
     * has, then from the preview character; if none resolves, nothing is drawn and null is
     * returned.
     */
    static Layout draw(GuiGraphicsExtractor g, Cfg c, boolean preview, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance(); Font font = mc.font;
        int sw = g.guiWidth(), sh = g.guiHeight();
        JsonObject st = LegacyClient.state;
        // True only when the state object exists and its "has" key is true.
        boolean has = st != null && st.has("has") && st.get("has").getAsBoolean();
        boolean niks = niksMode();
        LegacyDefs.Char ch = niks ? LegacyDefs.NIKS : (has ? LegacyDefs.get(st.get("char").getAsString()) : null);
        if (ch == null) ch = LegacyDefs.get(LegacyClient.previewChar());
        if (ch == null) return null;
        if (niks) has = true; // у Ника свои правила «выученности»
        Layout lay = layout(c, sw, sh);
        long now = System.currentTimeMillis(); float sc = c.scale;
        List<LegacyDefs.Ab> castables = niks ? List.of() : ch.castables();
        // Without live state the bar shows placeholder values of 72 out of 100.
        double energy = niks ? 100 : (has ? LegacyClient.energy() : 72);
        double emax = !niks && has && st.has("emax") ? st.get("emax").getAsDouble() : 100;
        // Varies between 0 and 1 over about 2π·900 ≈ 5655 ms, and stays at 0.5 when animation is
        // off.
        float pulse = c.anim ? (float) (0.5 + 0.5 * Math.sin(now / 900.0)) : 0.5f;

        // --- основная панель ---
        g.pose().pushMatrix(); g.pose().translate(lay.panel().x(), lay.panel().y()); g.pose().scale(sc, sc);
        // Unscaled size, because the pose below already applies the scale.
        int[] size = size(c); int pw = size[0], ph = size[1];
        // A faint halo one unit beyond the panel that breathes with pulse.
        g.fill(-1, -1, pw + 1, ph + 1, al(c.glow, c.bgAlpha * 0.12f * (0.6f + 0.4f * pulse)));
        g.fillGradient(0, 0, pw, ph, al(0x0E1418, c.bgAlpha * 0.92f), al(0x05080A, c.bgAlpha * 0.95f));
        g.outline(0, 0, pw, ph, al(c.border, Math.min(1f, 0.35f + c.bgAlpha * 0.5f)));
        g.fill(1, 1, pw - 1, 2, al(c.main, c.bgAlpha * 0.45f));

        if (c.extended) {
            g.text(font, ch.name.toUpperCase(), PAD, 5, al(c.main, Math.max(0.6f, c.iconAlpha)), false);
            long ultLeft = niks ? NiksClient.left("ult_left") : (has ? LegacyClient.left("ult_left") : 0L);
            if (ultLeft > 0) {
                String u = "✦ " + NiksClient.fmt(ultLeft);
                g.text(font, u, pw - PAD - font.width(u), 5, al(0xF5C542, 1f), false);
            }
        }

        g.pose().popMatrix();

        // At most four castables are shown, and fewer when the character has fewer, which leaves
        // the extra slot rectangles empty.
        int n = niks ? NIKS_ORDER.length : Math.min(4, castables.size());
        for (int i = 0; i < n; i++) {
            LegacyDefs.Ab a = niks ? null : castables.get(i);
            String nk = niks ? NIKS_ORDER[i] : null;
            int kIdx = niks ? Arrays.asList(NiksClient.KEYS).indexOf(nk) : i;
            Rect sr = lay.slots()[i];
            // In the Niks mode a slot is locked only when the state says awakened is false; a
            // missing key counts as unlocked.
            int rank = niks ? (NiksClient.state != null && NiksClient.state.has("awakened")
                && !NiksClient.state.get("awakened").getAsBoolean() ? 0 : 1) : (has ? LegacyClient.rank(a.id) : 0);
            boolean locked = rank <= 0;
            // In preview the second slot shows a 4200 ms cooldown so the cooldown look can be
            // seen.
            long cdLeft = niks ? NiksClient.cooldownLeft(nk) : (has ? LegacyClient.cooldownLeft(a.id) : (i == 1 ? 4200L : 0L));
            double cdTotal = niks ? NiksClient.cooldownTotal(nk) : (has ? LegacyClient.cooldownTotal(a.id) : a.v("cd", 1));
            double cost = niks ? 0 : a.v("cost", Math.max(1, rank));
            // The 1e-6 tolerance keeps energy that lands a rounding error below the cost from
            // counting as too low.
            boolean noEnergy = !locked && cdLeft == 0 && energy + 1e-6 < cost;
            boolean ready = !locked && cdLeft == 0 && !noEnergy;
            boolean ult = niks ? nk.equals("g") : a.kind == 'U';
            String iconId = niks ? "niks_" + nk : a.id;
            String nm = niks ? NiksClient.NAMES[kIdx] : a.name;
            int ready2 = ult ? 0xF5C542 : c.glow;

            g.pose().pushMatrix(); g.pose().translate(sr.x(), sr.y()); g.pose().scale(sc, sc);
            g.fillGradient(0, 0, S, S, al(ready ? 0x2B1320 : 0x10070C, c.bgAlpha), al(0x050A0C, c.bgAlpha));
            blit(g, icon(iconId), 2, 2, 18, c.iconAlpha * (locked ? 0.25f : (cdLeft > 0 ? 0.55f : 1f)));
            if (locked) {
                g.fill(0, 0, S, S, al(0x000000, 0.45f));
                blit(g, LOCK, 6, 6, 10, Math.max(0.5f, c.iconAlpha));
            }
            if (noEnergy) g.fill(1, 1, S - 1, S - 1, al(0x1E3A8A, 0.38f));
            if (!locked && cdLeft > 0 && cdTotal > 0) {
                // cdLeft is in milliseconds and cdTotal in seconds; 4200 ms of a 6 s cooldown
                // gives frac 0.7 and a dark cover round(20 × 0.7) = 14 units tall.
                float frac = (float) Math.min(1.0, cdLeft / (cdTotal * 1000.0));
                g.fill(1, 1, S - 1, 1 + Math.round((S - 2) * frac), al(0x000000, 0.5f));
                int segs = 28; // кольцевой таймер
                for (int s = 0; s < segs; s++) {
                    // Segments start at the top and go clockwise on a y-down screen, and a segment
                    // is bright once s/28 ≥ frac; at frac 0.7 segments 20 to 27 are lit, so the
                    // ring fills as the cooldown runs out.
                    double ang = -Math.PI / 2 + s * Math.PI * 2 / segs;
                    // Radius 12.5 around the centre 11 puts the ring slightly outside the 22-unit
                    // slot, and the -1 centres each 2×2 dot.
                    int rx = Math.round(11 + (float) Math.cos(ang) * 12.5f) - 1;
                    int ry = Math.round(11 + (float) Math.sin(ang) * 12.5f) - 1;
                    g.fill(rx, ry, rx + 2, ry + 2, (s / (float) segs >= frac) ? al(ready2, 0.95f) : al(0x301523, 0.8f));
                }
                if (c.numbers) {
                    String num = NiksClient.fmt(cdLeft);
                    g.pose().pushMatrix(); g.pose().translate(11, 8);
                    // Numbers longer than two characters are shrunk so they fit the slot.
                    if (num.length() > 2) g.pose().scale(0.8f, 0.8f);
                    g.centeredText(font, num, 0, 0, al(0xFFFFFF, 1f)); g.pose().popMatrix();
                }
                g.outline(0, 0, S, S, al(0x361828, 0.9f));
            } else if (ready) {
                // The phase offset i keeps slots from pulsing in step; one cycle lasts about 2.4
                // s.
                float rp = c.anim ? (float) (0.55 + 0.45 * Math.sin(now / 380.0 + i)) : 0.8f;
                g.fill(-2, -2, S + 2, S + 2, al(ready2, 0.12f * rp));
                g.outline(-1, -1, S + 2, S + 2, al(ready2, 0.35f * rp));
                g.outline(0, 0, S, S, al(ready2, 0.6f + 0.4f * rp));
            } else {
                g.outline(0, 0, S, S, al(noEnergy ? 0x4F7DD8 : 0x361828, 0.9f));
            }
            if (noEnergy) { g.pose().pushMatrix(); g.pose().translate(2, 2); g.pose().scale(0.7f, 0.7f); g.text(font, "⚡", 0, 0, al(0x7FB2FF, 1f), true); g.pose().popMatrix(); }
            if (ult) g.fill(0, 0, S, 1, al(0xF5C542, 0.9f));

            // вспышка бинда + чип клавиши в углу
            long pressAge = now - (niks ? NiksClient.pressedAt[kIdx] : LegacyClient.pressedAt[i]);
            // The press flash lasts 280 ms and fades linearly; at 140 ms fa is 0.5.
            if (pressAge < 280 && c.anim) {
                float fa = 1f - pressAge / 280f;
                g.fill(0, 0, S, S, al(ready2, 0.55f * fa));
                g.outline(-2, -2, S + 4, S + 4, al(ready2, 0.8f * fa));
            }
            String key = niks ? NiksClient.keyName(kIdx) : LegacyClient.keyName(i);
            // Key labels are cut to three characters so the chip stays inside the corner.
            if (key.length() > 3) key = key.substring(0, 3);
            int kw = font.width(key);
            // The chip is anchored at the bottom-right corner and drawn leftward with negative x,
            // so its width follows the label.
            g.pose().pushMatrix(); g.pose().translate(S - 1, S - 4); g.pose().scale(0.7f, 0.7f);
            g.fill(-kw - 3, -1, 2, 8, al(0x05080A, 0.9f));
            g.outline(-kw - 3, -1, kw + 5, 9, al(ready2, 0.6f));
            g.text(font, key, -kw - 1, 0, al(0xF4E4D5, 1f), false); g.pose().popMatrix();

            if (c.extended && c.names) {
                String nmNote = nm;
                if (!c.vertical) {
                    g.pose().pushMatrix(); g.pose().translate(S / 2f, S + 3); g.pose().scale(0.55f, 0.55f);
                    // The limit of 49 is measured before the 0.55 scale, about 27 units on the
                    // panel.
                    g.centeredText(font, cut(font, nmNote, 49), 0, 0, al(locked ? 0x98725B : 0xF4E4D5, Math.max(0.6f, c.iconAlpha)));
                    g.pose().popMatrix();
                } else {
                    g.pose().pushMatrix(); g.pose().translate(S + 5, 3); g.pose().scale(0.7f, 0.7f);
                    g.text(font, cut(font, nmNote, 98), 0, 0, al(locked ? 0x98725B : 0xF4E4D5, 1f), false);
                    // Status is chosen in order: locked, then cooldown, then too little energy,
                    // then ready.
                    g.text(font, locked ? (niks ? "после церемонии" : ("откроется на ур. " + a.unlock))
                        : (cdLeft > 0 ? ("перезарядка " + NiksClient.fmt(cdLeft)) : (noEnergy ? "мало энергии" : "готово")), 0, 11,
                        al(locked ? 0x98725B : (cdLeft > 0 ? 0xD8A36C : (noEnergy ? 0x7FB2FF : ready2)), 1f), false);
                    g.pose().popMatrix();
                }
            }
            g.pose().popMatrix();
        }

        // --- полоска энергии и её подпись (у Ника скрыта) ---
        if (!niks) {
            if (c.energySeparate && lay.energy() != null) {
                drawEnergy(g, c, lay.energy(), energy, emax, true);
            } else {
                // The built-in bar sits near the bottom; for a horizontal extended panel of height
                // 67, by = 67 - 14 = 53, with a 4-unit bar and its label at 58.
                int by = size(c)[1] - (PAD + (c.extended ? 8 : 3)), bx = PAD, bw = size(c)[0] - PAD * 2;
                g.pose().pushMatrix(); g.pose().translate(lay.panel().x(), lay.panel().y()); g.pose().scale(sc, sc);
                bar(g, c, bx, by, bw, c.extended ? 4 : 3, energy / emax);
                if (c.extended) {
                    // Energy and maximum are cut to whole numbers for the label.
                    String en = "⚡ " + (int) energy + " / " + (int) emax;
                    g.pose().pushMatrix(); g.pose().translate(bx, by + 5); g.pose().scale(0.55f, 0.55f);
                    g.text(font, en, 0, 0, al(c.energy, 1f), false); g.pose().popMatrix();
                }
                g.pose().popMatrix();
            }
        }
        return lay;
    }

    /**
     * bg adds the bar's own background and outline for the detached case.
     */
    static void drawEnergy(GuiGraphicsExtractor g, Cfg c, Rect r, double energy, double emax, boolean bg) {
        float sc = c.scale; int[] size = energySize(c);
        g.pose().pushMatrix(); g.pose().translate(r.x(), r.y()); g.pose().scale(sc, sc);
        if (bg) { g.fillGradient(0, 0, size[0], size[1], al(0x0E1418, c.bgAlpha * 0.9f), al(0x05080A, c.bgAlpha * 0.9f)); g.outline(0, 0, size[0], size[1], al(c.border, 0.6f)); }
        if (!c.vertical) bar(g, c, 3, 4, size[0] - 6, 4, energy / emax);
        else {
            // The vertical bar fills bottom-up; at half energy with bh 74, fh is 37.
            double f = Math.max(0, Math.min(1, energy / emax)); int bh = size[1] - 6, fh = (int) Math.round(bh * f);
            g.fill(4, 3, size[0] - 4, 3 + bh, al(0x12080D, 0.95f));
            g.fillGradient(4, 3 + bh - fh, size[0] - 4, 3 + bh, al(Fx3.mix(c.energy, 0xFFFFFF, 0.35f), 1f), al(c.energy, 1f));
        }
        g.pose().popMatrix();
    }

    /**
     * The fraction is clamped, so energy above the maximum fills the bar and negative energy
     * leaves it empty.
     */
    static void bar(GuiGraphicsExtractor g, Cfg c, int x, int y, int w, int h, double f) {
        f = Math.max(0, Math.min(1, f));
        g.fill(x, y, x + w, y + h, al(0x12080D, 0.95f));
        int fill = (int) Math.round(w * f);
        g.fillGradient(x, y, x + fill, y + h, al(Fx3.mix(c.energy, 0xFFFFFF, 0.35f), 1f), al(c.energy, 1f));
        // A 3-unit highlight moves one unit every 12 ms and wraps by modulo over the filled width,
        // which the max keeps from being zero.
        if (c.anim && fill > 2) { int sx = x + (int) ((System.currentTimeMillis() / 12) % Math.max(1, fill)); g.fill(sx, y, Math.min(x + fill, sx + 3), y + h, al(0xFFFFFF, 0.35f)); }
        g.outline(x - 1, y - 1, w + 2, h + 2, al(c.energy, 0.35f));
    }

    /**
     * Returns s when it fits, otherwise drops trailing characters until s plus an ellipsis fits or
     * only two characters remain, so very narrow limits can still overflow.
     */
    static String cut(Font font, String s, int maxPx) {
        if (font.width(s) <= maxPx) return s;
        while (s.length() > 2 && font.width(s + "…") > maxPx) s = s.substring(0, s.length() - 1);
        return s + "…";
    }
}
