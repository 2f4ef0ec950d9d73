/*
 * Builds an admin screen for managing titles, donor marks and a log, with every read and change
 * going through the server. `request` sends an op, and the static `onData` receives the reply.
 * `onData` refreshes the static caches and hands the reply to the open screen, which reloads its
 * form. Each frame, `draw` shows one of three tabs. Each tab lays itself out inside the panel
 * computed in `init`, sets `clipTop`/`clipBottom` around its scrolling part, and reports a content
 * height that bounds the shared scroll offset. Form state lives in instance fields and in `look`,
 * which the editors replace with updated copies.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Студия титулов: список слева, конструктор справа, владельцы и выдача одной кнопкой.
 */
final class TitleStudioScreen extends ArcUi {

    private static final String[] TABS = {"Титулы", "Донаторы", "Журнал"};
    /**
     * Static, so the chosen tab survives closing and reopening the screen. `draw` treats any value
     * other than 0 or 1 as the log tab.
     */
    private static int tab = 0;

    /** Кэш данных, присланных сервером. */
    static JsonArray titles = new JsonArray();
    static JsonArray donors = new JsonArray();
    static JsonArray log = new JsonArray();
    /**
     * `owners` wraps the owners array under "list". `ownersOf` is the id of the title that list
     * came with, so `owners()` shows the list only while that title is selected.
     */
    static JsonObject owners = null;
    static int ownersOf = 0;
    /**
     * Every `request` raises this flag and any reply clears it. It drives the ellipsis beside the
     * tabs and the empty-log text.
     */
    static boolean loading = false;

    /**
     * `load` sets it from a server title and the new-title button and delete reply reset it to 0,
     * so a positive value always comes from a title the server sent.
     */
    private int selected = 0; // 0 = новый, иначе id открытого титула
    private boolean section; // false — конструктор, true — владельцы
    /**
     * Each editor reassigns `look` from a with-method call on the current value. The name box and
     * the hex boxes feed it through their responders.
     */
    private TitleLook look = new TitleLook("Новый титул", 0xD8A36C, -1, "angle", "", "shine", 0);
    private int rarity = 3;
    private boolean exclusive;
    private boolean unique;
    private String status = "active";
    private boolean crystalPreview = true;
    /**
     * Counts clicks on the delete button: 0 shows the first label and any higher value means the
     * next click sends the delete. `load` and `resetNew` set it back to 0.
     */
    private int confirmDelete;

    /**
     * Shared by all tabs. `mouseScrolled` bounds it only from below; the upper bound is applied
     * after each tab measures `contentH` while drawing.
     */
    private int scroll;
    private int contentH;

    // выдача
    private int grantDays = 0;
    /**
     * `grantDays` 0 with `grantPermanent` false is the no-expiry chip. Picking any days chip
     * clears `grantPermanent`, and only the last chip sets it.
     */
    private boolean grantPermanent;
    // права экскюзива
    private boolean pName = true;
    private boolean pColor = true;
    private boolean pGrad = true;
    private boolean pSym = true;
    private boolean pAnim = true;
    private boolean pReedit = true;
    /**
     * Sent as `max_len` and `cooldown_min`, and only when the title is exclusive. They change only
     * through the fixed chip sets in `owners()`.
     */
    private int pMax = 24;
    private int pCool = 10;

    private EditBox name;
    private EditBox code;
    private EditBox desc;
    private EditBox hex1;
    private EditBox hex2;
    private EditBox grantNick;
    private EditBox donorNick;
    private EditBox search;

    /**
     * Panel bounds, computed in `init` and used as the origin for every tab's layout.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;

    TitleStudioScreen(Screen parent) {
        super("Студия титулов", parent);
    }

    static void open(Screen parent) {
        Minecraft.getInstance().gui.setScreen(new TitleStudioScreen(parent));
        // The list reply arrives later through `onData`, which fills `titles`, so the screen first
        // draws with whatever is cached.
        request("list", null);
    }

    static void request(String op, JsonObject body) {
        // Works on a deep copy so adding `action` and `op` leaves the caller's object unchanged. A
        // null body gives a request holding only those two properties.
        JsonObject req = body == null ? new JsonObject() : body.deepCopy();
        req.addProperty("action", "ts_admin");
        req.addProperty("op", op);
        loading = true;
        MenuClient.request(req.toString());
    }

    /** Пришёл ответ — складываем во вкладки, а открытый экран обновляет вид. */
    static void onData(JsonObject j) {
        // Static, so the caches update even when no studio screen is open. The reply reaches
        // `onReply` only when the current screen is a `TitleStudioScreen`.
        loading = false;
        // A cache is replaced only when the reply carries that key as an array, so replies to
        // other ops keep the cached lists.
        if (j.has("titles") && j.get("titles").isJsonArray()) titles = j.getAsJsonArray("titles");
        if (j.has("donors") && j.get("donors").isJsonArray()) donors = j.getAsJsonArray("donors");
        if (j.has("log") && j.get("log").isJsonArray()) log = j.getAsJsonArray("log");
        if (j.has("owners") && j.get("owners").isJsonArray()) {
            owners = new JsonObject();
            owners.add("list", j.getAsJsonArray("owners"));
            // If a reply has owners but no title, the list is stored while `ownersOf` keeps its
            // previous id.
            if (j.has("title")) ownersOf = j.getAsJsonObject("title").get("id").getAsInt();
        }
        String op = TitleLook.str(j, "op");
        // A successful `donor_set` triggers a fresh `donor_list` request so the donor grid
        // reflects the change.
        if (op.equals("donor_set") && j.has("ok") && j.get("ok").getAsBoolean()) {
            request("donor_list", null);
        }
        if (Minecraft.getInstance().gui.screen() instanceof TitleStudioScreen st) st.onReply(op, j);
    }

    private void onReply(String op, JsonObject j) {
        // A reply counts as successful only when `ok` is present and true.
        boolean ok = j.has("ok") && j.get("ok").getAsBoolean();
        // For a newly created title, loading the saved copy sets `selected` to the new id, which
        // switches the form into edit mode.
        if (op.equals("save") && ok && j.has("title")) load(j.getAsJsonObject("title"));
        if (op.equals("delete") && ok) { selected = 0; resetNew(); }
        if (op.equals("get") && ok && j.has("title")) load(j.getAsJsonObject("title"));
    }

    @Override
    protected void init() {
        // Example: in a 400×300 window, `pw` = 388, `ph` = 288, `px` = 6 and `py` = 6. From
        // 552×332 upward the panel stays 540×320 and centred.
        pw = Math.min(width - 12, 540);
        ph = Math.min(height - 12, 320);
        px = (width - pw) / 2;
        py = (height - ph) / 2;

        // `look` holds no copy of the code or description, so their text is read from the old
        // boxes before new ones replace them. On the first call the boxes are null and both start
        // empty.
        String oldCode = code == null ? "" : code.getValue();
        String oldDesc = desc == null ? "" : desc.getValue();
        name = field(150, "Название титула", 32);
        code = field(110, "id_латиницей", 32);
        desc = field(200, "Описание (видно в профиле)", 240);
        hex1 = field(58, "#5EF0DC", 7);
        hex2 = field(58, "#6FB6FF", 7);
        grantNick = field(110, "Ник игрока", 16);
        donorNick = field(120, "Ник игрока", 16);
        search = field(100, "Поиск…", 32);

        // init runs again on every resize and recreates the fields, so their text is restored from
        // look or from the previous fields. The second hex field is filled only when a gradient is set.
        name.setValue(look.name());
        code.setValue(oldCode);
        desc.setValue(oldDesc);
        hex1.setValue(TitleLook.hex(look.color()));
        if (look.color2() >= 0) hex2.setValue(TitleLook.hex(look.color2()));

        // Responders are attached after the initial values are set, so restoring the text does not
        // feed back into `look`. Typing a name stores the cleaned text, capped at 32.
        name.setResponder(v -> look = look.withName(TitleLook.clean(v, true, 32)));
        hex1.setResponder(v -> {
            // `parse` falls back to -1, so text that is not a valid colour leaves `look` unchanged
            // and a half-typed hex keeps the last good colour.
            int c = TitleLook.parse(v, -1);
            if (c >= 0) look = look.withColor(c);
        });
        hex2.setResponder(v -> {
            int c = TitleLook.parse(v, -1);
            if (c >= 0) look = look.withColor2(c);
        });
    }

    private void resetNew() {
        // Restores the same defaults as the field initializers. The boxes are touched only once
        // `init` has created them, which is why `name` is checked for null.
        look = new TitleLook("Новый титул", 0xD8A36C, -1, "angle", "", "shine", 0);
        rarity = 3;
        exclusive = false;
        unique = false;
        status = "active";
        section = false;
        confirmDelete = 0;
        if (name != null) {
            name.setValue(look.name());
            code.setValue("");
            desc.setValue("");
            hex1.setValue("#5EF0DC");
            hex2.setValue("");
        }
    }

    /** Сервер прислал полный титул — целиком разворачиваем его в форму. */
    private void load(JsonObject t) {
        // Overwrites every piece of form state from the server object. The code box is filled too,
        // though `design` shows it only for new titles.
        selected = t.get("id").getAsInt();
        look = TitleLook.of(t, false);
        rarity = TitleLook.num(t, "rarity");
        exclusive = "exclusive".equals(TitleLook.str(t, "kind"));
        // A missing `is_unique` reads as false.
        unique = t.has("is_unique") && t.get("is_unique").getAsBoolean();
        status = TitleLook.str(t, "status");
        confirmDelete = 0;
        name.setValue(look.name());
        code.setValue(TitleLook.str(t, "code"));
        desc.setValue(TitleLook.str(t, "description"));
        hex1.setValue(TitleLook.hex(look.color()));
        hex2.setValue(look.color2() >= 0 ? TitleLook.hex(look.color2()) : "");
    }

    /** То, что уйдёт серверу при сохранении. */
    private JsonObject titleJson() {
        // Starts from the appearance JSON, then sets `name` from the box text, so the raw box
        // value is what goes out under that key.
        JsonObject o = look.toJson();
        o.addProperty("name", name.getValue());
        // Existing titles are identified by id alone. The code is sent only on creation, trimmed
        // and lowercased: " My_Title " becomes "my_title".
        if (selected > 0) o.addProperty("id", selected);
        else o.addProperty("code", code.getValue().trim().toLowerCase(java.util.Locale.ROOT));
        o.addProperty("description", desc.getValue());
        o.addProperty("rarity", rarity);
        o.addProperty("kind", exclusive ? "exclusive" : "regular");
        // Exclusive titles are always sent as unique, whatever the unique toggle says.
        o.addProperty("is_unique", unique || exclusive);
        return o;
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mx, int my) {
        // Every edit box is hidden at the start of each frame, so a box from another tab or
        // section does not linger. The tab drawn below decides which boxes show again.
        for (var child : children()) {
            if (child instanceof EditBox box) box.setVisible(false);
        }
        panel(g, px, py, pw, ph, null);

        g.text(font,
                Component.empty().append(TitleLook.crystal(now(), MenuClient.settings.titleAnim))
                        .append(Component.literal("  СТУДИЯ ТИТУЛОВ")
                                .withStyle(s -> s.withColor(0xD8A36C).withBold(true))),
                px + 12, py + 10, 0xFFFFFFFF, false);

        int cx = px + 150;
        // Each chip's returned width plus a 4px gap advances `cx`. Switching tab resets scroll.
        // The donor and log tabs re-fetch on every click, while the titles tab uses the cache.
        for (int i = 0; i < TABS.length; i++) {
            int tb = i;
            cx += chip(g, mx, my, cx, py + 7, TABS[i], tab == i, () -> {
                tab = tb;
                scroll = 0;
                if (tb == 2) request("log", null);
                if (tb == 1) request("donor_list", null);
            }) + 4;
        }
        if (loading) g.text(font, "…", cx + 4, py + 10, 0xFFD8A36C, false);
        button(g, mx, my, px + pw - 22, py + 6, 16, 16, "✕", 0, this::onClose);

        int by = py + 30;
        switch (tab) {
            case 0 -> titlesTab(g, mx, my, by);
            case 1 -> donorsTab(g, mx, my, by);
            default -> logTab(g, mx, my, by);
        }
    }

    // --- Вкладка: список + конструктор ---

    private void titlesTab(GuiGraphicsExtractor g, int mx, int my, int by) {
        int lx = px + 8;
        int lw = 150;
        // Height from the content top down to 8px above the panel's bottom edge; both columns use
        // it.
        int lh = py + ph - 8 - by;

        // список слева
        place(search, lx, by, lw - 46);
        button(g, mx, my, lx + lw - 42, by, 42, 14, "+ Новый", 1, () -> {
            selected = 0;
            resetNew();
        });

        // The query is lowercased, and each name is lowercased before matching. Codes are matched
        // as stored.
        String q = search.getValue().trim().toLowerCase(java.util.Locale.ROOT);
        int ry = by + 18;
        // The clip band is set around the list and reset to `MIN`/`MAX` right after, so it does
        // not affect later drawing. Every scrolling area here follows the same pattern.
        clipTop = ry;
        clipBottom = by + lh;
        int rows = 0;
        for (var el : titles) {
            JsonObject t = el.getAsJsonObject();
            if (!q.isEmpty() && !TitleLook.str(t, "name").toLowerCase(java.util.Locale.ROOT).contains(q)
                    && !TitleLook.str(t, "code").contains(q)) continue;
            // The list itself does not scroll. It stops at the first row that would start below
            // the clip bottom.
            if (ry > clipBottom) break;
            int tid = t.get("id").getAsInt();
            boolean on = tid == selected;
            boolean blocked = "blocked".equals(TitleLook.str(t, "status"));
            glass(g, lx, ry, lw, 26, on ? 0x33D8A36C : 0x162D1421, 0x10050C10, on ? 0xAAD8A36C : 0x22FFFFFF);
            // Rarity is clamped into 1..6 before indexing `RARITY_COLOR`. A missing or 0 rarity
            // uses index 1, and 9 uses index 6.
            g.fill(lx, ry, lx + 2, ry + 26, 0xFF000000 | TitleLook.RARITY_COLOR[Math.max(1, Math.min(6, TitleLook.num(t, "rarity")))]);
            g.text(font, TitleLook.of(t, false).title(now(), MenuClient.settings.titleAnim), lx + 6, ry + 4, 0xFFFFFFFF, false);
            String meta = ("exclusive".equals(TitleLook.str(t, "kind")) ? "эксклюзив · " : "")
                    + TitleLook.num(t, "owners") + " вл."
                    + (blocked ? " · блок" : "");
            g.text(font, cut(meta, lw - 10), lx + 6, ry + 15, blocked ? 0xFFFF8A9A : 0xFF98725B, false);
            // A click selects the row at once and asks for the full title. The form fills only
            // when the `get` reply reaches `load`.
            hit(lx, ry, lw, 26, () -> {
                JsonObject b = idJson(tid);
                request("get", b);
                selected = tid;
                section = false;
            });
            ry += 28;
            rows++;
        }
        // With no rows drawn, the message tells an empty cache apart from a filter with no match.
        if (rows == 0) {
            g.text(font, titles.isEmpty() ? "Пока нет титулов" : "Ничего не найдено", lx + 4, ry + 2, 0xFF98725B, false);
        }
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;

        // правая часть — конструктор или владельцы
        int rx = lx + lw + 10;
        int rw = px + pw - 8 - rx;
        g.fill(rx - 5, by, rx - 4, by + lh, 0x22D8A36C);

        // The owners section is offered only for saved titles. Opening it re-fetches the title so
        // the owners list comes back with the reply.
        int tx = rx + chip(g, mx, my, rx, by, "Оформление", !section, () -> section = false) + 4;
        if (selected > 0) {
            chip(g, mx, my, tx, by, "Владельцы и выдача", section, () -> {
                section = true;
                request("get", idJson(selected));
            });
        } else {
            g.text(font, "новый титул", tx + 4, by + 3, 0xFF98725B, false);
        }

        int cy = by + 20;
        clipTop = cy;
        clipBottom = by + lh;
        // Content is drawn shifted up by `scroll`. `design` and `owners` return their full height,
        // not just the visible part.
        int drawY = cy - scroll;
        int used = section ? owners(g, mx, my, rx, drawY, rw) : design(g, mx, my, rx, drawY, rw);
        contentH = used;
        // The largest scroll is content height minus visible height, floored at 0. Clamping here
        // catches wheel input that overshot.
        int max = Math.max(0, contentH - (clipBottom - clipTop));
        scroll = Math.max(0, Math.min(scroll, max));
        if (max > 0) {
            int trackH = clipBottom - clipTop;
            // Example: `trackH` 200, `contentH` 400 and `scroll` 100 give `max` 200, `thumb` =
            // max(14, 100) = 100, and `ty` = `clipTop` + 100·100/200 = `clipTop` + 50.
            int thumb = Math.max(14, trackH * trackH / contentH);
            int ty = clipTop + (trackH - thumb) * scroll / max;
            g.fill(px + pw - 6, ty, px + pw - 4, ty + thumb, 0x99D8A36C);
        }
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    /** Живой конструктор. Возвращает высоту содержимого — от неё считается скролл. */
    private int design(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w) {
        int start = y;

        // The preview uses the local player's name and the crystal toggle, and takes the first
        // 50px of the column.
        preview(g, x, y, w, look, crystalPreview, Minecraft.getInstance().getUser().getName());
        y += 50;
        toggle(g, mx, my, x, y, Math.min(w, 200),
                "Показать с кристаллом донатера", crystalPreview, () -> crystalPreview = !crystalPreview);
        y += 18;

        // название + код
        label(g, x, y + 3, "Название");
        place(name, x + 70, y, Math.min(170, w - 70));
        // The ID box appears only while creating, since `titleJson` sends the id instead of the
        // code for saved titles.
        if (selected == 0) {
            label(g, x + 250, y + 3, "ID");
            place(code, x + 266, y, Math.max(60, w - 266));
        }
        y += 18;

        label(g, x, y + 3, "Описание");
        place(desc, x + 70, y, w - 70);
        y += 20;

        // цвет
        label(g, x, y + 2, "Цвет");
        int sx = x + 70;
        for (String hex : PALETTE) {
            // Palette entries are parsed with default 0. Clicking a swatch also writes its hex
            // into `hex1` so the box matches `look`.
            int c = TitleLook.parse(hex, 0);
            swatch(g, mx, my, sx, y, c, c == look.color(), () -> {
                look = look.withColor(c);
                hex1.setValue(TitleLook.hex(c));
            });
            sx += 16;
        }
        // The hex box follows the swatches but is pulled left so it never starts past `x + w -
        // 60`.
        place(hex1, Math.min(sx + 4, x + w - 60), y - 1, 58);
        y += 18;

        // градиент
        label(g, x, y + 2, "Градиент");
        int gx = x + 70;
        gx += chip(g, mx, my, gx, y - 1, "нет", look.color2() < 0, () -> {
            look = look.withColor2(-1);
            hex2.setValue("");
        }) + 4;
        for (String hex : PALETTE) {
            int c = TitleLook.parse(hex, 0);
            // Stops adding gradient swatches past `x + w - 76`, leaving room for the `hex2` box
            // after the "none" chip.
            if (gx > x + w - 76) break;
            swatch(g, mx, my, gx, y, c, c == look.color2(), () -> {
                look = look.withColor2(c);
                hex2.setValue(TitleLook.hex(c));
            });
            gx += 16;
        }
        place(hex2, Math.min(gx + 4, x + w - 60), y - 1, 58);
        y += 18;

        // рамка
        y = chips(g, mx, my, x, y, w, "Рамка", TitleLook.FRAME_NAMES,
                List.copyOf(TitleLook.FRAMES.keySet()), look.frame(),
                v -> look = look.withFrame(v));

        // символ
        label(g, x, y + 3, "Символ");
        int cx2 = x + 70;
        // The first chip clears the icon. Symbol chips wrap to a new 16px line when the next one
        // would cross the right edge, using 16px as the width estimate.
        cx2 += chip(g, mx, my, cx2, y, "нет", look.icon().isEmpty(), () -> look = look.withIcon("")) + 3;
        for (String sym : TitleLook.SYMBOLS) {
            if (cx2 + 16 > x + w) {
                cx2 = x + 70;
                y += 16;
            }
            cx2 += chip(g, mx, my, cx2, y, sym, sym.equals(look.icon()), () -> look = look.withIcon(sym)) + 3;
        }
        y += 18;

        // анимация, яркость, редкость — тремя рядами
        y = chips(g, mx, my, x, y, w, "Анимация", TitleLook.FX_NAMES, TitleLook.FX,
                look.fx(), v -> look = look.withFx(v));
        // Chip values are strings, so brightness and rarity are stored as strings for matching and
        // parsed back to ints in the `pick` callbacks.
        y = chips(g, mx, my, x, y, w, "Яркость", List.of("Приглушённый", "Обычный", "Яркий"),
                List.of("-1", "0", "1"), String.valueOf(look.bright()),
                v -> look = look.withBright(Integer.parseInt(v)));
        y = chips(g, mx, my, x, y, w, "Редкость",
                List.of(TitleLook.RARITY).subList(1, 7), List.of("1", "2", "3", "4", "5", "6"),
                String.valueOf(rarity), v -> rarity = Integer.parseInt(v));

        // тип
        label(g, x, y + 3, "Тип");
        int tx = x + 70;
        tx += chip(g, mx, my, tx, y, "Обычный", !exclusive, () -> exclusive = false) + 4;
        tx += chip(g, mx, my, tx, y, "✦ Эксклюзивный (игрок настраивает сам)", exclusive, () -> exclusive = true) + 4;
        y += 18;
        // Only regular titles get the unique toggle; exclusive titles are sent as unique by
        // `titleJson` anyway.
        if (!exclusive) {
            toggle(g, mx, my, x, y, Math.min(w, 260),
                    "Уникальный — только у одного игрока", unique, () -> unique = !unique);
            y += 18;
        } else {
            for (String line : wrap("Эксклюзивный титул всегда уникален. Права игрока (что он может "
                    + "менять) задаются при выдаче — вкладка «Владельцы и выдача».", w)) {
                g.text(font, line, x, y, 0xFF98725B, false);
                y += 10;
            }
            y += 4;
        }

        if ("blocked".equals(status)) {
            pill(g, x, y, "Заблокирован — титул нигде не показывается", 0xFFFF8A9A);
            y += 16;
        }

        // действия
        button(g, mx, my, x, y, 96, 18, selected == 0 ? "Создать титул" : "Сохранить", 1, () -> {
            // Sends the whole form under `title`. `onReply` loads the server's saved copy when it
            // arrives.
            JsonObject req = new JsonObject();
            req.add("title", titleJson());
            request("save", req);
        });
        if (selected > 0) {
            button(g, mx, my, x + 100, y, 96, 18,
                    "blocked".equals(status) ? "Разблокировать" : "Заблокировать", 0, () -> {
                        JsonObject b = idJson(selected);
                        b.addProperty("status", "blocked".equals(status) ? "active" : "blocked");
                        request("status", b);
                        // The status flips locally right after the request, without waiting for a
                        // reply, so the button label and the blocked pill change at once.
                        status = "blocked".equals(status) ? "active" : "blocked";
                    });
            button(g, mx, my, x + 200, y, 96, 18,
                    confirmDelete == 0 ? "Удалить" : "Точно удалить?", 2, () -> {
                        // Post-increment check: the first click compares 0, leaves the count at 1
                        // and changes the label; the second compares 1, sends the delete and
                        // resets to 0.
                        if (confirmDelete++ > 0) {
                            request("delete", idJson(selected));
                            confirmDelete = 0;
                        }
                    });
        }
        y += 24;
        // The returned height includes the 24px under the buttons and any extra lines from wrapped
        // chip rows.
        return y - start;
    }

    /**
     * Receives the value string of the chip that was clicked.
     */
    private interface Pick {
        void set(String value);
    }

    /** Ряд однотипных чипов; переносится, если не влезает. Возвращает новый y. */
    private int chips(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, String name,
                      List<String> labels, List<String> values, String current, Pick pick) {
        label(g, x, y + 3, name);
        int cx = x + 70;
        // Labels and values pair by index, so `values` needs at least as many entries as `labels`.
        // A chip that would cross `x + w` starts a new 16px line at `x + 70`.
        for (int i = 0; i < labels.size(); i++) {
            int cw = font.width(labels.get(i)) + 10;
            if (cx + cw > x + w) {
                cx = x + 70;
                y += 16;
            }
            String code = values.get(i);
            cx += chip(g, mx, my, cx, y, labels.get(i), code.equals(current), () -> pick.set(code)) + 3;
        }
        // Returns the top of the next row, 18px below the last line used.
        return y + 18;
    }

    /** Вкладка «Владельцы и выдача»: выдача и список владельцев. */
    private int owners(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w) {
        int start = y;
        g.text(font, Component.literal("Титул: ").withStyle(s -> s.withColor(0xD8A36C))
                .append(look.title(now(), MenuClient.settings.titleAnim)), x, y, 0xFFFFFFFF, false);
        y += 14;

        // блок выдачи
        card(g, x, y, w, exclusive ? 128 : 58);
        int by = y + 6;
        label(g, x + 6, by + 3, "Выдать");
        place(grantNick, x + 52, by, 110);
        button(g, mx, my, x + 168, by, 70, 14, "Выдать", 1, () -> {
            // Sends the trimmed nick, the chosen days and the permanent flag. The perms object is
            // added only for exclusive titles.
            JsonObject b = idJson(selected);
            b.addProperty("target", grantNick.getValue().trim());
            b.addProperty("days", grantDays);
            b.addProperty("permanent", grantPermanent);
            if (exclusive) {
                JsonObject perms = new JsonObject();
                perms.addProperty("name", pName);
                perms.addProperty("color", pColor);
                perms.addProperty("gradient", pGrad);
                perms.addProperty("symbols", pSym);
                perms.addProperty("anim", pAnim);
                perms.addProperty("reedit", pReedit);
                perms.addProperty("max_len", pMax);
                perms.addProperty("cooldown_min", pCool);
                b.add("perms", perms);
            }
            request("grant", b);
        });
        by += 18;
        int rx = x + 52;
        label(g, x + 6, by + 3, "Срок");
        int[] days = {0, 7, 30, 90};
        String[] names = {"Бессрочно", "7 дней", "30 дней", "90 дней"};
        for (int i = 0; i < days.length; i++) {
            int d = days[i];
            // A days chip is highlighted only when the grant is not permanent and its day count
            // matches.
            rx += chip(g, mx, my, rx, by, names[i], !grantPermanent && grantDays == d, () -> {
                grantDays = d;
                grantPermanent = false;
            }) + 3;
        }
        rx += chip(g, mx, my, rx, by, "Закрепить навсегда", grantPermanent, () -> grantPermanent = true) + 3;
        by += 18;

        if (exclusive) {
            label(g, x + 6, by, "Что может менять игрок");
            by += 11;
            // Splits the width into two toggle columns with 6px margins and a 6px gap. For
            // example, `w` = 362 gives `hw` = 172.
            int hw = (w - 18) / 2;
            toggle(g, mx, my, x + 6, by, hw, "Название", pName, () -> pName = !pName);
            toggle(g, mx, my, x + 12 + hw, by, hw, "Цвет и яркость", pColor, () -> pColor = !pColor);
            by += 15;
            toggle(g, mx, my, x + 6, by, hw, "Градиент", pGrad, () -> pGrad = !pGrad);
            toggle(g, mx, my, x + 12 + hw, by, hw, "Символы и рамка", pSym, () -> pSym = !pSym);
            by += 15;
            toggle(g, mx, my, x + 6, by, hw, "Анимация", pAnim, () -> pAnim = !pAnim);
            toggle(g, mx, my, x + 12 + hw, by, hw, "Повторное редактирование", pReedit, () -> pReedit = !pReedit);
            by += 17;
            int ccx = x + 70;
            label(g, x + 6, by + 3, "Длина");
            for (int n : new int[]{12, 16, 24, 32}) {
                ccx += chip(g, mx, my, ccx, by, "до " + n, pMax == n, () -> pMax = n) + 3;
            }
            by += 16;
            ccx = x + 70;
            label(g, x + 6, by + 3, "Частота");
            int[] cools = {0, 10, 60, 1440};
            String[] coolNames = {"без ограничений", "раз в 10 мин", "раз в час", "раз в сутки"};
            for (int i = 0; i < cools.length; i++) {
                int c = cools[i];
                ccx += chip(g, mx, my, ccx, by, coolNames[i], pCool == c, () -> pCool = c) + 3;
            }
        }
        y += (exclusive ? 128 : 58) + 6;

        // список владельцев
        var list = (owners != null && ownersOf == selected && owners.has("list"))
                ? owners.getAsJsonArray("list") : new JsonArray();
        label(g, x, y, "Владельцы (" + list.size() + ")");
        y += 12;
        if (list.isEmpty()) {
            g.text(font, "Титул ещё никому не выдан.", x, y, 0xFF98725B, false);
            y += 12;
        }
        for (var el : list) {
            JsonObject o = el.getAsJsonObject();
            String nick = TitleLook.str(o, "name");
            boolean expired = o.has("expired") && o.get("expired").getAsBoolean();
            boolean perm = o.has("permanent") && o.get("permanent").getAsBoolean();
            card(g, x, y, w, 22);
            g.text(font, nick, x + 6, y + 7, expired ? 0xFF98725B : 0xFFF4E4D5, false);
            // Permanent wins. Otherwise an empty `expires_at` shows the no-expiry text, and
            // anything else shows its first 10 characters after an expired or active prefix.
            String when = perm ? "закреплён навсегда"
                    : TitleLook.str(o, "expires_at").isEmpty() ? "бессрочно"
                    : (expired ? "истёк " : "до ") + TitleLook.str(o, "expires_at").substring(0, 10);
            g.text(font, when + " · выдал " + TitleLook.str(o, "granted_by"), x + 100, y + 7,
                    perm ? 0xFFF2C46B : expired ? 0xFFFF8A9A : 0xFFD8A36C, false);
            button(g, mx, my, x + w - 62, y + 3, 56, 16, "Забрать", 2, () -> {
                JsonObject b = idJson(selected);
                // The nick is captured per row, so each button revokes its own owner.
                b.addProperty("target", nick);
                request("revoke", b);
            });
            y += 24;
        }
        return y - start + 4;
    }

    // --- Вкладка: донаторы ---

    private void donorsTab(GuiGraphicsExtractor g, int mx, int my, int by) {
        int x = px + 12;
        int w = pw - 24;
        int y = by + 2;
        card(g, x, y, w, 52);
        g.text(font,
                Component.empty().append(TitleLook.crystal(now(), MenuClient.settings.titleAnim))
                        .append(Component.literal("  Кристалл донатера — знак поддержки CALRAREL. Он не даёт прав и привилегий.")
                                .withStyle(s -> s.withColor(0xD8A36C))),
                x + 8, y + 7, 0xFFFFFFFF, false);
        place(donorNick, x + 8, y + 26, 130);
        button(g, mx, my, x + 144, y + 26, 110, 15, "Выдать кристалл", 1,
                () -> donor(donorNick.getValue().trim(), true));
        button(g, mx, my, x + 258, y + 26, 70, 15, "Забрать", 2,
                () -> donor(donorNick.getValue().trim(), false));
        g.text(font, "/calrarel donor give|remove|list", x + 336, y + 30, 0xFF98725B, false);
        y += 60;

        label(g, x, y, "Донаторы (" + donors.size() + ")");
        y += 12;
        clipTop = y;
        clipBottom = py + ph - 8;
        int drawY = y - scroll;
        // Example: `pw` 540 gives `w` = 516 and 3 columns of 170px. Seven donors fill rows 0–2,
        // and `contentH` = (7 + 2) / 3 · 24 = 72.
        int cols = Math.max(1, w / 170);
        int i = 0;
        for (var el : donors) {
            String nick = TitleLook.str(el.getAsJsonObject(), "name");
            int cxp = x + (i % cols) * 170;
            int r = i / cols;
            int cyp = drawY + r * 24;
            // Cards outside the visible band are skipped, but `i` still counts them so the grid
            // positions and height stay right.
            if (cyp + 22 >= clipTop && cyp < clipBottom) {
                card(g, cxp, cyp, 164, 22);
                g.text(font,
                        Component.empty().append(TitleLook.crystalStatic())
                                .append(Component.literal(" " + nick).withStyle(s -> s.withColor(0xF4E4D5))),
                        cxp + 6, cyp + 7, 0xFFFFFFFF, false);
                button(g, mx, my, cxp + 112, cyp + 3, 48, 16, "Забрать", 2,
                        () -> donor(nick, false));
            }
            i++;
        }
        if (donors.isEmpty()) g.text(font, "Пока никого.", x, drawY, 0xFF98725B, false);
        contentH = (i + cols - 1) / cols * 24;
        // Scroll is clamped after the grid height is known, as in the titles tab.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - (clipBottom - clipTop))));
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    private void donor(String nick, boolean on) {
        // A nick must be 3–16 ASCII letters, digits or underscores. Anything else shows an error
        // toast and sends nothing.
        if (!nick.matches("[A-Za-z0-9_]{3,16}")) {
            MenuClient.toast("error", "Ник: 3–16 латинских букв, цифр или _.");
            return;
        }
        JsonObject b = new JsonObject();
        b.addProperty("target", nick);
        b.addProperty("on", on);
        request("donor_set", b);
    }

    // --- Вкладка: журнал ---

    private void logTab(GuiGraphicsExtractor g, int mx, int my, int by) {
        int x = px + 12;
        int w = pw - 24;
        clipTop = by + 2;
        clipBottom = py + ph - 8;
        int y = clipTop - scroll;
        int start = y;
        if (log.isEmpty()) g.text(font, loading ? "Загрузка…" : "Журнал пуст.", x, y, 0xFF98725B, false);
        for (var el : log) {
            JsonObject e = el.getAsJsonObject();
            String at = TitleLook.str(e, "at");
            // Each entry advances 13px whether drawn or not, and only entries overlapping the clip
            // band are drawn.
            if (y + 12 > clipTop && y < clipBottom) {
                // A timestamp of 16 or more characters is rebuilt from characters 8–9, a dot, 5–6,
                // a space and 11–15. Shorter values are shown unchanged.
                g.text(font, at.length() >= 16 ? at.substring(8, 10) + "." + at.substring(5, 7)
                        + " " + at.substring(11, 16) : at, x, y, 0xFF98725B, false);
                g.text(font, cut(TitleLook.str(e, "text"), w - 80), x + 72, y, 0xFFF4E4D5, false);
            }
            y += 13;
        }
        contentH = y - start;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - (clipBottom - clipTop))));
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    /**
     * Builds a body holding only the title id, and callers add their own fields to it.
     */
    private static JsonObject idJson(int id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return o;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The wheel area starts below the tabs. On the titles tab the left 160px, the
        // non-scrolling list, is excluded.
        if (mx > px + (tab == 0 ? 160 : 0) && mx < px + pw && my > py + 30 && my < py + ph) {
            // One wheel notch moves 18px. Only the lower bound of 0 is applied here; the tab's
            // next draw caps the upper end.
            scroll = Math.max(0, scroll - (int) (sy * 18));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }
}
