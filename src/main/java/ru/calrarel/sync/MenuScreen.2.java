package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class MenuScreen extends Screen {

    private static int lastTab; // remember the opened tab while the client lives

    private final List<Btn> hits = new ArrayList<>();
    /**
     * A new screen reopens the tab that was last shown, because lastTab is static and outlives
     * each screen instance.
     */
    private int tab = lastTab;
    private long tabAt = System.currentTimeMillis();
    private int cy, ch;   // content scroll region

    private JsonObject detail;
    private boolean failed;
    private final Map<String, Boolean> iconExists = new HashMap<>();

    private record Btn(int x, int y, int w, int h, Runnable run, boolean content) {
        /**
         * content = whether the button was created while drawing the scrollable content region
         */
        Btn(int x, int y, int w, int h, Runnable run) {
            // The flag is read from drawingContent at construction, so each button records which
            // region was being drawn when it was created.
            this(x, y, w, h, run, drawingContent);
        }


        boolean hit(double mx, double my) {
            // Half-open bounds: the right and bottom edges are outside, so buttons placed edge to
            // edge never both match one point.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private static String siteProblem() {
        JsonObject site = site();
        // While loading, there is no error to show; only a finished load with no data counts as a
        // problem.
        if (site == null) return loading() ? null : "Нет данных с сайта.";
        if (site.has("error")) return site.get("error").getAsString();
        if (site.has("linked") && !site.get("linked").getAsBoolean()) {
            String reason = site.has("reason") ? site.get("reason").getAsString() : "";
            return reason.equals("no_account") ? "На сайте site.example нет аккаунта с твоим ником — зарегистрируйся, чтобы видеть профиль." : "Аккаунт сайта привязан к другому Minecraft-профилю.";
        }
        return null;
    }

    private static JsonObject profile() {
        JsonObject s = site();
        return s != null && s.has("profile") ? s.getAsJsonObject("profile") : null;
    }

    private static JsonArray arr(String key) {
        JsonObject s = site();
        return s != null && s.has(key) && s.get(key).isJsonArray() ? s.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static int num(JsonObject o, String k) {
        try {
            return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static long lnum(JsonObject o, String k) {
        try {
            return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * parses an "RRGGBB" / "#RRGGBB" hex color as opaque ARGB, or returns the fallback
     */
    private static int color(String hex, int fallback) {
        try {
            // The alpha is always forced opaque, e.g. "#D8A36C" gives 0xFFD8A36C. A null or
            // non-hex string throws and yields the fallback, as does an 8-digit value, which
            // overflows int.
            return 0xFF000000 | Integer.parseInt(hex.replace("#", ""), 16);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" (or ISO) -> "dd.MM.yyyy"
     */
    private static String date(String s) {
        if (s == null || s.isEmpty()) return "Нет данных";
        try {
            // The space becomes 'T' so SQL-style and ISO strings both parse; anything past 19
            // chars (fractions, zone) is dropped. Shorter or odd input throws and falls back to
            // its first 10 chars.
            return LocalDateTime.parse(s.replace(' ', 'T').substring(0, 19)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        } catch (Exception e) {
            return s.length() >= 10 ? s.substring(0, 10) : s;
        }
    }

    /**
     * epoch millis -> local "dd.MM.yyyy HH:mm"
     */
    private static String dateMs(long ms) {
        return ms <= 0 ? "Нет данных"
                : LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
    }

    /**
     * game ticks -> "N мин" or "H ч M мин"
     */
    private static String hours(long ticks) {
        // At 20 ticks per second, 90000 ticks is 75 min, shown as "1 ч 15 мин".
        long min = ticks / 20 / 60;
        return min < 60 ? min + " мин" : min / 60 + " ч " + min % 60 + " мин";
    }

    private static String roman(int n) {
        return n >= 1 && n <= 5 ? new String[]{"I", "II", "III", "IV", "V"}[n - 1] : "";
    }

    private static float ease(float t) {
        float x = Math.max(0, Math.min(1, t));
        return 1 - (1 - x) * (1 - x) * (1 - x); // easeOutCubic
    }

    /**
     * scales the alpha channel of c by the given factor
     */
    private static int a(int c, float alpha) {
        // The alpha is truncated, e.g. 0xFF at 0.5f becomes 0x7F; the factor is clamped to 0..1.
        return ((int) (((c >>> 24) & 0xFF) * Math.max(0, Math.min(1, alpha))) << 24) | (c & 0xFFFFFF);
    }

    /**
     * frosted-glass panel: vertical fill gradient + polished top highlight + thin border
     */
    private void glass(GuiGraphicsExtractor g, int x, int y, int w, int h, int top, int bot, int border) {
        g.fillGradient(x, y, x + w, y + h, top, bot);
        g.outline(x, y, w, h, border);
        g.horizontalLine(x + 1, x + w - 2, y + 1, 0x1AFFFFFF); // glossy highlight
    }

    private void card(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        glass(g, x, y, w, h, 0x2A572530, 0x2223141D, 0x33D8A36C);
    }

    private void button(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                        String label, boolean primary, boolean active, Runnable run) {
        // Content buttons light up only while the pointer is inside the scroll region cy..cy+ch,
        // so parts scrolled out of view stay unlit. Buttons above the region (y < cy) use plain
        // bounds.
        boolean hov = (mx >= x && mx < x + w && my >= y && my < y + h && my >= cy && my < cy + ch) || (hover0(mx, my, x, y, w, h) && y < cy);
        if (primary) {
            g.fillGradient(x, y, x + w, y + h, hov ? 0xFFF8DEC1 : 0xFFD8A36C, hov ? 0xFFE7B786 : 0xFF8E493F);
        } else if (active) {
            // selected: lit glass
            glass(g, x, y, w, h, hov ? 0x66FF7A8A : 0x33FF7A8A, hov ? 0x55A0303F : 0x2A6A1E28, hov ? 0xCCFF8A9A : 0x88FF8A9A);
        } else {
            glass(g, x, y, w, h, hov ? 0x3AD8A36C : 0x1EFFFFFF, hov ? 0x228E493F : 0x10FFFFFF, hov ? 0xAAD8A36C : 0x40FFFFFF);
        }
        g.centeredText(font, label, x + w / 2, y + (h - 8) / 2, primary ? 0xFF25121A : (active ? 0xFFFF8A9A : 0xFFF4E4D5));
        if (run != null) hits.add(new Btn(x, y, w, h, run));
    }

    private static boolean hover0(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void bar(GuiGraphicsExtractor g, int x, int y, int w, int h, float pct, int color) {
        g.fill(x, y, x + w, y + h, 0x33FFFFFF); // frosted track
        int filled = (int) (w * Math.max(0, Math.min(1, pct)));
        if (filled > 0) {
            // gradient fill with faint top-highlight (glass)
            g.fillGradient(x, y, x + filled, y + h, color, a(color, 0.7f));
            g.horizontalLine(x, x + filled - 1, y, 0x55FFFFFF);
        }
    }

    /**
     * status badge: colored outline box + text
     */
    private void pill(GuiGraphicsExtractor g, int x, int y, String s, int color) {
        int w = font.width(s) + 8;
        g.fill(x, y, x + w, y + 11, a(color, 0.18f)); // glass tint
        g.outline(x, y, w, 11, a(color, 0.8f));      // crisp border
        g.text(font, s, x + 4, y + 2, color, false);
    }

    private int pillW(String s) {
        return font.width(s) + 8;
    }

    /**
     * wraps text into lines that fit the width
     */
    private List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            // A single word wider than width still gets its own line and is never split, so lines
            // may overflow.
            if (font.width(next) > width && line.length() > 0) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else line = new StringBuilder(next);
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    /**
     * truncates text with an ellipsis if wider than width
     */
    private String cut(String s, int w) {
        if (font.width(s) <= w) return s;
        while (s.length() > 1 && font.width(s + "…") > w) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    // ---- content card helpers ----

    /**
     * does resources/assets/calrarel_sync/textures/gui/achievements/<achId>.png exist? (cached)
     */
    private boolean hasIcon(String id) {
        // Misses and lookup failures are cached as false too, so each id is checked once per
        // screen instance.
        return iconExists.computeIfAbsent(id, k -> {
            try {
                return Minecraft.getInstance().getResourceManager()
                        .getResource(Identifier.fromNamespaceAndPath("calrarel_sync",
                                "textures/gui/achievements/" + k + ".png")).isPresent();
            } catch (Exception e) {
                return false;
            }
        });
    }

    private void achIcon(GuiGraphicsExtractor g, JsonObject ach, int x, int y, int sz) {
        // Only lowercase letters, digits and '_' are kept, so the id is always usable as a
        // resource path segment.
        String id = str(ach, "id").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        boolean owned = ach.has("owned") && ach.get("owned").getAsBoolean();
        boolean hidden = ach.has("hidden") && ach.get("hidden").getAsBoolean();
        // A missing rarity gives a null object; str then returns "" and the color falls back.
        int rc = color(str(ach.getAsJsonObject("rarity"), "color"), 0xFFD8A36C);
        g.fill(x - 1, y - 1, x + sz + 1, y + sz + 1, a(rc, owned ? 0.9f : 0.3f)); // rarity border
        g.fill(x, y, x + sz, y + sz, 0xFF21131D); // glass panel
        if (hidden || !hasIcon(id)) {
            g.centeredText(font, hidden ? "?" : "✦", x + sz / 2, y + (sz - 8) / 2, owned ? rc : a(rc, 0.5f));
        } else {
            try { // per-achievement PNG; drawing failures are ignored
                g.blit(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath("calrarel_sync",
                                "textures/gui/achievements/" + id + ".png"),
                        x, y, 0, 0, sz, sz, 256, 256, 256, 256);
            } catch (Throwable t) {
            }
            if (!owned) g.fill(x, y, x + sz, y + sz, 0xAA1C1118); // dim locked
        }
    }

    // ---------------- render ----------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        try {
            draw(g, mx, my);
        } catch (Throwable t) {
            // Only the first failure is logged, so a render error repeating every frame does not
            // flood the log. The message below still shows each frame.
            if (!failed) {
                failed = true;
                AdminServer.LOG.error("CALRAREL menu render failed", t);
            }
            g.centeredText(font, "Меню CALRAREL: ошибка отображения — " + t.getClass().getSimpleName(), width / 2, height / 2, 0xFFFF8A9A);
        }
        // This is called even after a failure, so the base screen content still renders.
        super.extractRenderState(g, mx, my, pt);
    }

    // ---------------- navigation ----------------
    private static final String[] SEC_NAME = {
            "Главная", "Профиль", "Фамильяры", "Способности",
            "Кейсы", "Обмен", "Пропуск", "Настройки", "Админ"};
    private static final String[] SEC_ICON = {"home", "profile", "familiars",
            "abilities", "cases", "trade", "pass", "settings", "admin"};
    // tab ids (indices into SUB_NAME) belonging to each section
    private static final int[][] SEC_TABS = {
            {0}, {1, 2, 3, 4}, {6}, {10}, {9}, {11}, {7}, {5}, {8}};
    private static final String[] SUB_NAME = {
            "Главная", "Обзор", "Титулы", "Достижения", "Статистика",
            "Настройки", "Фамильяры", "Пропуск", "Админ",
            "Кейсы", "Способности", "Обмен"};
    // last opened tab per section
    private static final int[] SEC_LAST = {0, 1, 6, 10, 9, 11, 7, 5, 8};

    static int secOf(int tab) {
        for (int s = 0; s < SEC_TABS.length; s++)
            for (int t : SEC_TABS[s]) if (t == tab) return s;
        // An unknown tab maps to the first section.
        return 0;
    }

    private void switchTab(int t) {
        // Tab 7 never becomes the current tab, so tab, lastTab and SEC_LAST are left as they were.
        if (t == 7) {
            // the pass tab opens the full pass view instead
            openFullPass();
            return;
        }
        if (t == 8 && !admin()) return; // admin tab only for admins
        if (tab == t) return;
        tab = t;
        lastTab = t;
        // SEC_LAST is static, so the per-section choice persists across screen instances.
        SEC_LAST[secOf(t)] = t;
        tabAt = System.currentTimeMillis();
        // This drops the previous tab's selection so it is not shown on the new tab.
        detail = null;
    }

    private void openSection(int s) {
        switchTab(SEC_LAST[s]);
    }

    // ---- content ----

    /**
     * balance line for the page header, or null when there is nothing to show
     */
    static String balanceText() {
        JsonObject p = profile();
        // In ROOT locale the grouping separator is ',', replaced by spaces: 1234567 becomes "1 234
        // 567".
        return p != null && p.has("balance") && !p.get("balance").isJsonNull() ? String.format(Locale.ROOT, "%,d", lnum(p, "balance")).replace(',', ' ') : null;
    }

    /**
     * small 7px diamond-shaped currency marker with a light glint
     */
    static void shard(GuiGraphicsExtractor g, int x, int y, int col) {
        // The row widths 1..7..1 are centred on column x+3, which gives a 7x7 diamond.
        int[] w = {1, 3, 5, 7, 5, 3, 1};
        for (int i = 0; i < 7; i++)
            g.fill(x + 3 - w[i] / 2, y + i, x + 3 - w[i] / 2 + w[i], y + i + 1, col);
        // This keeps col's alpha so the glint fades with the marker.
        int hi = (col & 0xFF000000) | 0xF4E4D5;
        g.fill(x + 2, y + 2, x + 3, y + 3, hi); // top-left glint
        g.fill(x + 3, y + 1, x + 4, y + 2, hi);
    }

    /**
     * filled rect with 1px chamfered corners
     */
    static void rrect(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // Below 3px there is no room to cut corners, so a plain rect is drawn.
        if (w < 3 || h < 3) {
            g.fill(x, y, x + w, y + h, color);
            return;
        }
        // The full-height middle plus two side columns one pixel short at each end leaves the four
        // corner pixels empty.
        g.fill(x + 1, y, x + w - 1, y + h, color);
        g.fill(x, y + 1, x + 1, y + h - 1, color);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

}
