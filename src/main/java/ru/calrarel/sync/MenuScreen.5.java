package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Меню Calrarel — клиентская часть: своё полноэкранное окно. */
public final class MenuScreen extends Screen {
    private final List<Btn> hits = new ArrayList<>();
    private final int[] scroll = new int[TABS.length];

    private int cy;
    /** ширина центральной колонки (окна) */
    private int cw;
    /** высота окна */
    private int ch;

    private String pendingTitle;
    private String achFilter = "all";
    private JsonObject detail;
    private static final String[] PALETTE = {"#6FFFE9", "#5EF0DC", "#62AAF3", "#9FC7FF", "#B08AFF", "#F28FC1",
            "#FF5A6A", "#FF9A4A", "#F2C46B", "#E8BB69", "#6FE07D", "#E9FBF8"};
    private String editKey;
    private String editColor = "#6FFFE9";
    private String editFx = "shine";

    private record Btn(int x, int y, int w, int h, Runnable run, boolean content) {
        /**
         * The content flag is copied from drawingContent at the moment the button is built, so
         * later changes to that value do not affect buttons already created.
         */
        Btn(int x, int y, int w, int h, Runnable run) { this(x, y, w, h, run, drawingContent); }
        /**
         * The right and bottom edges are exclusive, so adjacent buttons never both claim a point.
         */
        boolean hit(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    private int titles(GuiGraphicsExtractor g, int mx, int my, int cx, int y0) {
        int y = y0;
        y += status(g, cx, y);

        JsonArray titles = arr("titles");
        String me = data() != null ? str(data(), "name") : "";

        // Активный титул (с превью, если donor)
        JsonObject profile = profile();
        JsonObject activeT = profile != null ? profile.getAsJsonObject("title") : null;
        card(g, cx, y, cw, 26);
        g.text(font, "Активный титул:", cx + 8, y + 9, 0xFFC1ACA5, false);
        if (activeT != null && !str(activeT, "name").isEmpty()) {
            lookPreview(g, cx + 12 + font.width("Активный титул:"), y + 9, activeT, "", meDonor());
            button(g, mx, my, cx + cw - 70, y + 4, 64, 18,
                    Objects.equals(pendingTitle, "") ? "…" : "Снять", false, true,
                    pendingTitle == null ? () -> setTitle("") : null);
        } else {
            g.text(font, "нет", cx + 12 + font.width("Активный титул:"), y + 9, 0xFFA58B82, false);
        }
        y += 32;

        // The hint is shown only once the profile is loaded; without a profile, the empty list
        // simply draws nothing.
        if (titles.isEmpty() && profile() != null) {
            for (String s : wrap("У тебя пока нет титулов. Их дают достижения (уровень V путей, испытания) "
                    + "и магазин эха на сайте.", cw)) {
                g.text(font, s, cx, y, 0xFFC1ACA5, false);
                y += 10;
            }
            // Returns the vertical space used, including 6 px of bottom margin.
            return y - y0 + 6;
        }

        for (JsonElement el : titles) {
            JsonObject t = el.getAsJsonObject();
            boolean isActive = t.has("active") && t.get("active").getAsBoolean();
            JsonObject r = t.getAsJsonObject("rarity");
            int rc = color(str(r, "color"), 0xFFD8A36C);
            List<String> desc = wrap(str(t, "description"), cw - 110);
            boolean cust = t.has("customizable") && t.get("customizable").getAsBoolean();
            boolean openStyle = cust && str(t, "key").equals(editKey);
            // Card height is 30 px plus at most two description lines of 10 px, plus 62 px while
            // the style editor is open. For example, three wrapped lines with the editor open give
            // 30 + 20 + 62 = 112.
            int h = 30 + Math.min(2, desc.size()) * 10 + (openStyle ? 62 : 0);
            // стекло-карточка и акцент-полоса цвета редкости слева
            glass(g, cx, y, cw, h,
                    isActive ? 0x33D8A36C : 0x1A572530, 0x10140D15, isActive ? 0xAAD8A36C : 0x33FFFFFF);
            g.fill(cx, y, cx + 2, y + h, rc);

            lookPreview(g, cx + 8, y + 6, t, me, false);

            // эксклюзивный титул студии
            JsonObject studio = t.has("studio") && t.get("studio").isJsonObject()
                    ? t.getAsJsonObject("studio") : null;
            boolean excl = studio != null && studio.has("exclusive") && studio.get("exclusive").getAsBoolean();
            int px = cx + 8;
            pill(g, px, y + 17, str(r, "name"), rc);
            px += pillW(str(r, "name")) + 4;
            if (!str(t, "source").isEmpty()) {
                pill(g, px, y + 17, str(t, "source"), excl ? 0xFFF2C46B : 0xFFC1ACA5);
                px += pillW(str(t, "source")) + 4;
            }
            if (studio != null) {
                // срок: «навсегда» или дата окончания
                String life = studio.has("permanent") && studio.get("permanent").getAsBoolean()
                        ? "навсегда"
                        : (str(studio, "expires").isEmpty() ? "" : "до " + date(str(studio, "expires")));
                if (!life.isEmpty()) pill(g, px, y + 17, life, 0xFFC1ACA5);
            }

            for (int l = 0; l < Math.min(2, desc.size()); l++) {
                g.text(font, desc.get(l), cx + 8, y + 30 + l * 10, 0xFFA58B82, false);
            }

            String key = str(t, "key");
            if (isActive) {
                pill(g, cx + cw - 64, y + 7, "✔ Активен", 0xFFD8A36C);
            } else {
                button(g, mx, my, cx + cw - 82, y + 6, 76, 18,
                        key.equals(pendingTitle) ? "…" : "Установить", true, false,
                        pendingTitle == null ? () -> setTitle(key) : null);
            }
            if (excl) {
                button(g, mx, my, cx + cw - 82, y + 27, 76, 16, "✎ Настроить", false, false,
                        () -> minecraft.gui.setScreen(new ExclusiveTitleScreen(this, t)));
            }

            if (cust) {
                final String fk = key;
                button(g, mx, my, cx + cw - 82, y + 27, 76, 16,
                        openStyle ? "Закрыть" : "✎ Стиль", false, false, () -> {
                            // Opening the editor loads this title's current color and effect,
                            // replacing any unsaved edit of another title.
                            if (openStyle) { editKey = null; }
                            else { editKey = fk; editColor = str(t, "color"); editFx = str(t, "fx"); }
                        });
            }

            if (openStyle) {
                // The editor occupies the last 60 px of the card, and the separator is drawn in
                // the 2 px above it.
                int ey = y + h - 60;
                g.fill(cx + 8, ey - 2, cx + cw - 8, ey - 1, 0x22FFFFFF);
                g.text(font, "Цвет:", cx + 8, ey + 4, 0xFFC1ACA5, false);
                int sx = cx + 8 + font.width("Цвет:") + 6;
                for (String hex : PALETTE) {
                    int c = color(hex, 0xFFD8A36C);
                    // The comparison ignores case, so a lowercase hex from the server still
                    // highlights its swatch.
                    if (hex.equalsIgnoreCase(editColor)) g.fill(sx - 2, ey, sx + 14, ey + 16, 0xFFFFFFFF);
                    g.fill(sx, ey + 2, sx + 12, ey + 14, c);
                    hits.add(new Btn(sx - 2, ey, 16, 16, () -> editColor = hex));
                    sx += 16;
                }
                g.text(font, "Эффект:", cx + 8, ey + 24, 0xFFC1ACA5, false);
                int ex = cx + 8 + font.width("Эффект:") + 6;
                for (String[] f : new String[][]{{"none", "Нет"}, {"shine", "Блеск"}, {"pulse", "Пульс"}, {"rainbow", "Радуга"}}) {
                    int w = font.width(f[1]) + 12;
                    String fk2 = f[0];
                    button(g, mx, my, ex, ey + 20, w, 16, f[1], f[0].equals(editFx), false, () -> editFx = fk2);
                    ex += w + 4;
                }
                titlePreview(g, cx + 8, ey + 44, str(t, "name"), color(editColor, 0xFFD8A36C), me);
                button(g, mx, my, cx + cw - 92, ey + 40, 84, 16, key.equals(pendingTitle) ? "…" : "Сохранить",
                        true, false, pendingTitle == null ? () -> saveStyle(key) : null);
            }
            y += h + 4;
        }
        return y - y0 + 4;
    }

    private void saveStyle(String key) {
        // While pendingTitle is non-null, every install, remove and save button on this tab gets a
        // null action, so only one request is in flight at a time.
        pendingTitle = key;
        JsonObject o = new JsonObject();
        o.addProperty("action", "set_title_style");
        o.addProperty("key", key);
        // A null color is sent as "" and a null effect as "shine".
        o.addProperty("color", editColor == null ? "" : editColor);
        o.addProperty("fx", editFx == null ? "shine" : editFx);
        MenuClient.request(o.toString());
    }

    private void setTitle(String key) {
        pendingTitle = key;
        JsonObject o = new JsonObject();
        o.addProperty("action", "set_title");
        o.addProperty("key", key);
        MenuClient.request(o.toString());
    }

    /** Вкладка «Достижения»: фильтры, группы по категориям, сетка иконок; наведение — обводка и подсказка, клик — детали. */
    private int achievements(GuiGraphicsExtractor g, int mx, int my, int cx, int y0) {
        int y = y0;
        y += status(g, cx, y);

        JsonArray all = arr("achievements");

        // фильтры: тип + ступени редкости, какие реально есть среди достижений
        LinkedHashMap<String, String> filters = new LinkedHashMap<>();
        filters.put("all", "Все");
        filters.put("owned", "Полученные");
        filters.put("missing", "Неполученные");
        TreeMap<Integer, String[]> rarities = new TreeMap<>();
        for (JsonElement el : all) {
            JsonObject r = el.getAsJsonObject().getAsJsonObject("rarity");
            // The first name and color seen for a level win, and the TreeMap orders the filter
            // buttons by ascending level.
            rarities.putIfAbsent(num(r, "level"), new String[]{str(r, "name"), str(r, "color")});
        }
        for (var e : rarities.entrySet()) {
            // Levels below 2 get no filter button of their own.
            if (e.getKey() >= 2) filters.put("r" + e.getKey(), e.getValue()[0]);
        }
        boolean hasUnique = false;
        for (JsonElement el : all) {
            if (el.getAsJsonObject().has("unique") && el.getAsJsonObject().get("unique").getAsBoolean()) hasUnique = true;
        }
        if (hasUnique) filters.put("unique", "Уникальные");

        int fx = cx;
        for (var e : filters.entrySet()) {
            int w = font.width(e.getValue()) + 12;
            // A button that would overflow the column moves to a new row 18 px lower.
            if (fx + w > cx + cw) { fx = cx; y += 18; }
            boolean sel = achFilter.equals(e.getKey());
            String fk = e.getKey();
            // Changing the filter returns scroll slot 3 to the top.
            button(g, mx, my, fx, y, w, 15, e.getValue(), sel, false, () -> { achFilter = fk; scroll[3] = 0; });
            fx += w + 4;
        }
        y += 22;

        // отобранные достижения, сгруппированные по категориям
        LinkedHashMap<String, List<JsonObject>> groups = new LinkedHashMap<>();
        int shown = 0;
        for (JsonElement el : all) {
            JsonObject a = el.getAsJsonObject();
            boolean owned = a.get("owned").getAsBoolean();
            int level = num(a.getAsJsonObject("rarity"), "level");
            boolean match = switch (achFilter) {
                case "owned" -> owned;
                case "missing" -> !owned;
                case "unique" -> a.has("unique") && a.get("unique").getAsBoolean();
                case "all" -> true;
                // Rarity filters use keys of the form "r" + level; any other unknown key matches
                // nothing.
                default -> achFilter.equals("r" + level);
            };
            if (!match) continue;
            shown++;
            groups.computeIfAbsent(str(a, "category"), k -> new ArrayList<>()).add(a);
        }

        // The empty-state hint appears only when the filter hides every achievement, not when the
        // list itself is empty.
        if (shown == 0 && !all.isEmpty()) {
            g.text(font, "Здесь пока пусто.", cx, y, 0xFFC1ACA5, false);
            y += 14;
        }

        int cellPx = 26;
        int gap = 6;
        // The last cell needs no trailing gap, hence cw + gap. For example, cw = 320 gives 326 /
        // 32 = 10 icons per row; narrow widths still get one.
        int perRow = Math.max(1, (cw + gap) / (cellPx + gap));
        for (var entry : groups.entrySet()) {
            int got = 0;
            for (JsonObject a : entry.getValue()) if (a.get("owned").getAsBoolean()) got++;
            g.text(font, entry.getKey(), cx, y, 0xFFD8A36C, false);
            g.text(font, got + "/" + entry.getValue().size(),
                    cx + cw - font.width(got + "/" + entry.getValue().size()), y, 0xFFA58B82, false);
            g.horizontalLine(cx, cx + cw, y + 10, 0x22D8A36C);
            y += 14;

            int col = 0;
            for (JsonObject a : entry.getValue()) {
                int x = cx + col % perRow * (cellPx + gap);
                int yy = y + col / perRow * (cellPx + gap);
                achIcon(g, a, x, yy, cellPx);
                // Hover also requires the cursor to be inside the window band from cy to cy + ch,
                // so icons scrolled out of view get no outline or tooltip.
                boolean hov = hover0(mx, my, x, yy, cellPx, cellPx) && my >= cy && my < cy + ch;
                if (hov) {
                    g.outline(x - 2, yy - 2, cellPx + 4, cellPx + 4, 0xFFFFFFFF);
                    // No tooltip is shown while a detail panel is open.
                    if (detail == null) {
                        g.setTooltipForNextFrame(Component.literal(str(a, "name")
                                + (a.get("owned").getAsBoolean() ? "" : "  (не получено)")), mx, my);
                    }
                }
                hits.add(new Btn(x, yy, cellPx, cellPx, () -> detail = a));
                col++;
            }
            // This is ceiling division for the number of rows. For example, 11 icons at 10 per row
            // take 2 rows, so 64 + 6 px.
            y += ((col + perRow - 1) / perRow) * (cellPx + gap) + 6;
        }
        return y - y0;
    }

}
