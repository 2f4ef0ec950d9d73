/*
 * A client-side Minecraft screen that shows the server's online players in a searchable left list
 * and, on the right, tabbed controls for the selected player or for the world; every action
 * becomes a small JSON object handed to AdminClient.request. Server state comes in through
 * update(), which replaces the player list, the familiar, cosmetic and case catalogues, world time
 * and weather, and the advancement list, while tick() asks for a refresh every 40 player ticks.
 * Each frame, draw() clears and rebuilds the hits list as it paints buttons, and mouseClicked runs
 * the first hit under the cursor, so a control is clickable only if the last frame drew it.
 * Destructive or rare actions park a question in the footer, and confirming sends it for the
 * player who was selected when it was asked. The wheel changes scroll offsets without bounds, and
 * the next draw clamps them.
 */
package ru.calrarel.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * CALRAREL admin panel: glass morphism, two panes. Left lists every online
 * player; the right side gives gamemode, teleport, give, etc. to whoever is
 * selected. An OP can also grant or revoke admin rights.
 */
public final class AdminScreen extends Screen {

    /**
     * Packed ARGB colours; the leading FF byte makes them fully opaque when passed to text and
     * fill calls.
     */
    private static final int CYAN = 0xFF8FFBEE, CYAN2 = 0xFF41D8C8, TEXT = 0xFFE9FBF8,
            MUTED = 0xFF8FAFB0, DIM = 0xFF5E7A7C, GOLD = 0xFFE8BB69, RED = 0xFFFF8A9A, GREEN = 0xFF8DFFC6;

    /**
     * A clickable rectangle recorded while drawing, together with the callback to run when it is
     * clicked.
     */
    private record Btn(int x, int y, int w, int h, Runnable run) {
        boolean hit(double px, double py) {
            // Bounds are half-open: with x = 10 and w = 20, px 10 through 29.99 hits and 30
            // misses, so two buttons that touch never both claim a pixel.
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    /**
     * One row of the server's player snapshot, built field by field in update(); name is the
     * selection key and the request target, and uuid is used only to look up the face.
     */
    private record P(String uuid, String name, String mode, int hp, int maxhp, int food,
            String dim, int x, int y, int z, boolean op, boolean admin) { }

    /**
     * Advancement entry from the site. {@code rarity} is the site's tier;
     * {@code rarityName} its label; {@code color} the line tint.
     */
    private record A(String id, String name, String group, int rarity, String rarityName, int color,
            boolean owned) { }

    /**
     * Refilled on every frame by button() and the row and cell loops, in draw order; clicks search
     * it from the front.
     */
    private final List<Btn> hits = new ArrayList<>();
    private final List<P> players = new ArrayList<>();
    /**
     * Built once in the constructor from the item registry; found below is the subset matching the
     * item search, refilled by filterItems().
     */
    private final List<ItemEntry> allItems = new ArrayList<>();
    private final List<ItemEntry> found = new ArrayList<>();
    private boolean iAmOp;
    /**
     * Exact name of the selected player, or "" when nobody is online; act() resolves it back to a
     * player through sel().
     */
    private String selected = "";
    private String message = "";
    /**
     * Arrival time of message, which the footer uses to show it for six seconds and fade it out.
     */
    private long messageAt;
    private ItemEntry chosen; // item picked for giving

    /**
     * Index of the first visible list row; the wheel may push it out of range, and draw() clamps
     * it before use.
     */
    private int listScroll;
    private int gridScroll;
    /**
     * Captured at construction; draw() measures the 260 ms fade-in of the panel from here.
     */
    private final long openedAt = System.currentTimeMillis();
    private EditBox search;
    private EditBox itemSearch;
    private EditBox count;
    private EditBox achSearch;

    private int tab; // 0 — игрок, 1 — достижения, 2 — мир, 3 — выдача, (4 — наследие, 5 — машины: отдельные экраны)

    /** Advancements of the SELECTED player, fetched live from the site. */
    private final List<A> ach = new ArrayList<>();
    /** Whose {@code ach} belongs to ("" = the fetch hasn't happened yet). */
    private String achTarget = "";
    /** Why the last fetch failed ("" = it hasn't). */
    private String achError = "";
    /** Player we last asked about — drives re-fetch when the selection changes. */
    private String achWanted = "";
    /** A fetch is in flight. */
    private boolean achLoading;
    /**
     * Time of the last advancement request, read by the 3-second retry and the 15-second timeout
     * in drawAch().
     */
    private long achAskedAt;
    private int achScroll;
    private int achFilter; // 0 — все, 1 — выданные, 2 — не выданные

    // world state from the server (daytime -1 = not received yet)
    private long dayTime = -1;
    /**
     * Stays "" until the server sends weather; drawWorld shows any unknown value as a dash and
     * lights no weather button.
     */
    private String weather = "";

    /**
     * Layout computed by init() from the screen size and read both by the drawing code and by the
     * wheel hit tests in mouseScrolled.
     */
    private int px, py, pw, ph, listX, listY, listW, listH, rx, rw;
    private int gridX, gridY, gridCols, gridRows;
    /**
     * Set after the first render failure so the stack trace is logged once, not on every frame.
     */
    private boolean failed;

    public AdminScreen() {
        super(Component.literal("CALRAREL · Админ-панель"));
        // The static item catalogue only — the player list and selection
        // arrive separately with each menu payload.
        try {
            // Walks the whole item registry once per screen instance; players and selection are
            // not touched here.
            for (Item item : BuiltInRegistries.ITEM) {
                ItemStack stack = new ItemStack(item);
                // Items whose default stack is empty are left out, so the grid never shows a blank
                // cell.
                if (stack.isEmpty()) continue;
                String id = BuiltInRegistries.ITEM.getKey(item).toString();
                // The search key joins the display name and the registry id in lower case, e.g.
                // "diamond minecraft:diamond", so either language or the id matches.
                allItems.add(new ItemEntry(item, stack, id,
                        (stack.getHoverName().getString() + " " + id).toLowerCase(Locale.ROOT)));
            }
        } catch (Exception ex) {
            // On failure the catalogue stays partial or empty; the grid then shows its "nothing
            // found" text instead of breaking the screen.
            AdminServer.LOG.warn("Item list failed: {}", ex.toString());
        }
    }

    /** Fresh player snapshot from the server. */
    void update(JsonObject doc) {
        // A payload without "op" counts as not OP, which hides the grant and revoke button.
        iAmOp = doc.has("op") && doc.get("op").getAsBoolean();
        // The list is rebuilt from scratch; the "players" array and every field read for each
        // entry must be present, because a missing one makes Gson return null and the read throws.
        players.clear();
        for (JsonElement el : doc.getAsJsonArray("players")) {
            JsonObject p = el.getAsJsonObject();
            players.add(new P(p.get("uuid").getAsString(), p.get("name").getAsString(),
                    p.get("mode").getAsString(), p.get("hp").getAsInt(), p.get("maxhp").getAsInt(),
                    p.get("food").getAsInt(), p.get("dim").getAsString(),
                    p.get("x").getAsInt(), p.get("y").getAsInt(), p.get("z").getAsInt(),
                    p.get("op").getAsBoolean(), p.get("admin").getAsBoolean()));
        }
        // Case-insensitive name order, so "alex" and "Bob" sort as alex, Bob.
        players.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        // The selection survives a refresh while that name is still online; otherwise it falls to
        // the first player in sorted order, or "" when the list is empty.
        if (selected.isEmpty() || players.stream().noneMatch(p -> p.name().equals(selected)))
            selected = players.isEmpty() ? "" : players.get(0).name();

        // Each catalogue is cleared unconditionally, so a payload that omits a section empties
        // that list until a later payload brings it back.
        famSpecies.clear();
        if (doc.has("species") && doc.get("species").isJsonArray())
            for (JsonElement el : doc.getAsJsonArray("species")) {
                JsonObject s = el.getAsJsonObject();
                // Rarity is kept as its decimal string; the sort below parses it back, so 12 ranks
                // above 5, which a plain string comparison would reverse.
                famSpecies.add(new String[] {
                        s.get("id").getAsString(), s.get("name").getAsString(),
                        String.valueOf(s.get("rarity").getAsInt()) });
            }
        // Сначала редкие, внутри одной редкости — по имени.
        famSpecies.sort((a, b) -> a[2].equals(b[2])
                ? a[1].compareToIgnoreCase(b[1])
                : Integer.compare(Integer.parseInt(b[2]), Integer.parseInt(a[2])));
        // Cosmetics keep the server's order; drawFam() adds a slot heading each time the slot
        // changes, so one heading per slot relies on that order.
        famCos.clear();
        if (doc.has("cosmetics") && doc.get("cosmetics").isJsonArray())
            for (JsonElement el : doc.getAsJsonArray("cosmetics")) {
                JsonObject c = el.getAsJsonObject();
                famCos.add(new String[] {
                        c.get("id").getAsString(), c.get("name").getAsString(),
                        c.get("slot").getAsString() });
            }
        // Each case becomes [code, name]; the code is the value sent with case_give.
        famCases.clear();
        if (doc.has("cases") && doc.get("cases").isJsonArray())
            for (JsonElement el : doc.getAsJsonArray("cases")) {
                JsonObject c = el.getAsJsonObject();
                famCases.add(new String[] { c.get("code").getAsString(), c.get("name").getAsString() });
            }

        // Unlike the catalogues, time and weather are overwritten only when present, so a payload
        // without them keeps the last known values.
        if (doc.has("daytime")) dayTime = doc.get("daytime").getAsLong();
        if (doc.has("weather")) weather = doc.get("weather").getAsString();

        // An advancement block ends the loading state whatever player it is for; achTarget records
        // whose list is now held.
        if (doc.has("ach")) {
            JsonObject a = doc.getAsJsonObject("ach");
            achTarget = a.get("target").getAsString();
            achLoading = false;
            achError = a.has("error") ? a.get("error").getAsString() : "";
            ach.clear();
            for (JsonElement el : a.getAsJsonArray("list")) {
                JsonObject o = el.getAsJsonObject();
                // Default tint, used when the color field is missing or does not parse as hex.
                int rgb = 0xD8A36C;
                try {
                    // "#FFAA00" loses the hash and parses base 16 to 0xFFAA00.
                    rgb = Integer.parseInt(o.get("color").getAsString().replace("#", ""), 16);
                } catch (Exception ignore) { }
                // Setting the top byte to 0xFF makes the parsed RGB opaque for fill and text.
                ach.add(new A(o.get("id").getAsString(), o.get("name").getAsString(),
                        o.get("group").getAsString(), o.get("rarity").getAsInt(),
                        o.get("rarity_name").getAsString(), 0xFF000000 | rgb,
                        o.get("owned").getAsBoolean()));
            }
        }

        // Only a non-empty message replaces the current one, so routine refreshes leave feedback
        // on screen for its full six seconds.
        String msg = doc.has("message") ? doc.get("message").getAsString() : "";
        if (!msg.isEmpty()) {
            message = msg;
            messageAt = System.currentTimeMillis();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the panel is open.
        return false;
    }

    @Override
    protected void init() {
        // Example: on an 854×480 screen, pw = min(834, 600) = 600 and ph = min(460, 340) = 340, so
        // px = 127 and py = 70.
        pw = Math.min(width - 20, 600);
        ph = Math.min(height - 20, 340);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        listX = px + 12;
        listW = Math.min(170, pw / 3);
        listY = py + 60;
        // The list leaves 60 px above it for the header and search box and 30 px below it for the
        // footer.
        listH = ph - 60 - 30;
        rx = listX + listW + 14;
        // With the numbers above, rx = 139 + 170 + 14 = 323 and rw = 715 − 323 = 392, so the right
        // pane ends 12 px inside the panel.
        rw = (px + pw - 12) - rx;

        search = field(listX + 18, py + 38, listW - 22, "Поиск игрока", 16);
        // Typing a new query jumps the player list back to its top so the matches are visible.
        search.setResponder(text -> listScroll = 0);
        int giveY = giveY();
        // The width never drops below 80 px, leaving room for the count box and the give button to
        // its right.
        itemSearch = field(rx + 18, giveY + 16, Math.max(80, rw - 150),
                "Предмет: алмаз, diamond…", 60);
        // Each keystroke resets the grid to its first row and refilters the catalogue.
        itemSearch.setResponder(text -> {
            gridScroll = 0;
            filterItems();
        });
        // Four characters cap the typed amount at 9999; the give button clamps it further.
        count = field(rx + rw - 122, giveY + 16, 32, "", 4);
        count.setValue("1");

        // Advancement search sits in the right pane, under the header.
        achSearch = field(rx + 18, py + 98, Math.max(60, rw - 200), "Поиск достижения", 40);
        achSearch.setResponder(text -> achScroll = 0);

        gridX = rx;
        gridY = giveY + 38;
        // Cells are 20 px wide: rw = 392 gives 19 columns, and the count never falls below 1.
        gridCols = Math.max(1, rw / 20);
        // Between 1 and 3 rows fit above the footer; with py = 70, gridY = 304 leaves 76 px, so 3
        // rows.
        gridRows = Math.max(1, Math.min(3, (py + ph - 30 - gridY) / 20));
        // Fills found before any typing, so the grid is populated when the screen first shows.
        filterItems();
    }

    /**
     * The boxes are borderless because the draw code paints a glass frame behind each one;
     * registering them as widgets lets Screen handle focus, typing and drawing.
     */
    private EditBox field(int x, int y, int w, String hint, int max) {
        EditBox box = new EditBox(font, x, y, w, 12, Component.literal(hint));
        box.setBordered(false);
        box.setMaxLength(max);
        box.setTextColor(0xFFF4E4D5);
        box.setHint(Component.literal(hint));
        return addRenderableWidget(box);
    }

    /**
     * Used by both init() and draw(), so the item search box and the painted give section line up.
     */
    private int giveY() {
        return py + 196;
    }

    /**
     * Rebuilds found as a case-insensitive substring match over each entry's search key; an empty
     * query keeps every item.
     */
    private void filterItems() {
        found.clear();
        // A field that has not been created yet counts as an empty query.
        String q = itemSearch == null ? "" : itemSearch.getValue().trim().toLowerCase(Locale.ROOT);
        for (ItemEntry e : allItems) {
            if (!q.isEmpty() && !e.search().contains(q)) continue;
            found.add(e);
        }
        // A first item is picked only when nothing is chosen; an earlier pick stays chosen even
        // when the new query hides it.
        if (chosen == null && !found.isEmpty()) chosen = found.get(0);
    }

    /**
     * Filters players by a case-insensitive substring of the name, keeping sorted order; the
     * selection is not changed by filtering.
     */
    private List<P> visiblePlayers() {
        String q = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
        ArrayList<P> out = new ArrayList<>();
        for (P p : players)
            if (q.isEmpty() || p.name().toLowerCase(Locale.ROOT).contains(q)) out.add(p);
        return out;
    }

    /**
     * Returns null when the selected name is not in the latest snapshot, which callers treat as
     * nobody to act on.
     */
    private P sel() {
        for (P p : players) if (p.name().equals(selected)) return p;
        return null;
    }

    // --- Render ----------------------------------------------------------

    private static int withAlpha(int rgb, float f) {
        // Scales only the alpha byte and clamps f to 0..1: 0xFFD8A36C with f = 0.5 gives alpha
        // 127, i.e. 0x7FD8A36C.
        return ((int) (((rgb >>> 24) & 0xFF) * Math.max(0F, Math.min(1F, f))) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Draws a vertical gradient, an outline and a faint highlight one pixel under the top edge.
     */
    private void glass(GuiGraphicsExtractor g, int x, int y, int w, int h, int top, int bottom,
            int border) {
        g.fillGradient(x, y, x + w, y + h, top, bottom);
        g.outline(x, y, w, h, border);
        g.horizontalLine(x + 1, x + w - 2, y + 1, 0x22FFFFFF);
    }

    /**
     * Paints a button and, as a side effect, registers its click area, so a button exists only on
     * frames that draw it. accent or on gives the filled look, danger the red glass, otherwise
     * plain glass.
     */
    private void button(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h, String label, boolean on,
            boolean accent, boolean danger, Runnable run) {
        boolean over = mx >= x && mx < x + w && my >= y && my < y + h;
        if (accent || on) {
            g.fillGradient(x, y, x + w, y + h, over ? 0xFFF4E4D5 : 0xFFD8A36C, over ? 0xFFD8A36C : 0xFFD8A36C);
            g.horizontalLine(x, x + w - 1, y, 0xFFF4E4D5);
        } else if (danger) {
            glass(g, x, y, w, h, over ? 0x66FF7A8A : 0x33FF7A8A, over ? 0x55A0303F : 0x2A6A1E28,
                    over ? 0xCCFF8A9A : 0x88FF8A9A);
        } else {
            glass(g, x, y, w, h, over ? 0x3AD8A36C : 0x1EFFFFFF, over ? 0x22D8A36C : 0x10FFFFFF,
                    over ? 0xAAD8A36C : 0x40FFFFFF);
        }
        // Dark text on filled buttons, red on danger buttons, and a light tone otherwise.
        int color = accent || on ? 0xFF03201F : (danger ? RED : 0xFFF4E4D5);
        g.centeredText(font, label, x + w / 2, y + (h - 8) / 2, color);
        // Appended after everything drawn earlier, so a button drawn earlier wins where click
        // areas overlap.
        hits.add(new Btn(x, y, w, h, run));
    }

    /**
     * Draws the skin face from the connection's player info; with no connection, no info, or a
     * uuid that UUID.fromString rejects, a plain square is drawn instead.
     */
    private void face(GuiGraphicsExtractor g, String uuid, int x, int y, int s) {
        try {
            var conn = minecraft.getConnection();
            PlayerInfo info = conn == null ? null
                    : conn.getPlayerInfo(UUID.fromString(uuid));
            if (info != null) {
                PlayerFaceExtractor.extractRenderState(g, info.getSkin(), x, y, s);
                return;
            }
        } catch (Exception ignored) { }
        g.fill(x, y, x + s, y + s, 0xFF98725B);
    }

    /**
     * Any unrecognised mode, including survival, is shown with the survival label.
     */
    private String modeRu(String mode) {
        return switch (mode) {
            case "creative" -> "Творческий";
            case "adventure" -> "Приключение";
            case "spectator" -> "Наблюдатель";
            default -> "Выживание";
        };
    }

    /**
     * Rendering errors are caught so a failure shows one line of text instead of closing the
     * screen or crashing the client.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        try {
            draw(g, mx, my, partial);
        } catch (Throwable t) {
            if (!failed) {
                failed = true;
                AdminServer.LOG.error("Admin menu render failed", t);
            }
            g.centeredText(font,
                    "Админ-меню: ошибка отображения — " + t.getClass().getSimpleName(),
                    width / 2, height / 2, RED);
        }
        // Called after the panel so the registered edit boxes are drawn on top of the glass behind
        // them.
        super.extractRenderState(g, mx, my, partial);
    }

    private void draw(GuiGraphicsExtractor g, int mx, int my, float partial) {
        // Click areas from the previous frame are dropped before any button registers again.
        hits.clear();
        // The fade-in reaches full strength after 260 ms; 130 ms after opening, alpha is 0.5.
        float alpha = Math.min(1F, (System.currentTimeMillis() - openedAt) / 260F);

        // Six expanding halo rings, outermost first; ring i gets (7 − i) / 6 of alpha, so i = 6 is
        // faintest and i = 1 uses the full 0x0F alpha.
        for (int i = 6; i >= 1; i--) {
            int o = py - i * 2;
            g.fill(px - i * 2, o, px + pw + i * 2, py + ph + i * 2,
                    withAlpha(0x0FD8A36C, alpha * (7 - i) / 6F));
        }
        glass(g, px, py, pw, ph, withAlpha(0xF224101B, alpha), withAlpha(0xF50F060B, alpha),
                withAlpha(0x7AD8A36C, alpha));
        g.fillGradient(px + 1, py + 1, px + pw - 1, py + 28, 0x33D8A36C, 0);
        g.text(font, "◆ CALRAREL", px + 12, py + 10, 0xFFD8A36C, true);
        g.text(font, "АДМИН-ПАНЕЛЬ", px + 12 + font.width("◆ CALRAREL") + 8, py + 10, 0xFFF4E4D5, false);
        // Counts every online player, not only those matching the search.
        String status = "в сети: " + players.size();
        int sw = font.width(status) + 12;
        glass(g, px + pw - sw - 40, py + 7, sw, 14, 0x22D8A36C, 0x11D8A36C, 0x55D8A36C);
        g.text(font, status, px + pw - sw - 34, py + 10, 0xFFD8A36C, false);
        // Registered before anything else, so the close button wins any overlapping click.
        button(g, mx, my, px + pw - 26, py + 6, 16, 16, "✕", false, false, false, this::onClose);
        g.horizontalLine(px + 10, px + pw - 11, py + 28, 0x33D8A36C);

        // Секции меню. «Наследие» и «Машины» открывают отдельные экраны,
        // а не вкладки этого.
        String[] tabNames = { "Игрок", "Достижения", "Мир", "Выдача", "✦ Наследие", "🚗 Машины" };
        // Tabs start after the title text, measured with the same font so they never overlap it.
        int tx = px + 12 + font.width("◆ CALRAREL АДМИН-ПАНЕЛЬ") + 18;
        for (int i = 0; i < tabNames.length; i++) {
            int id = i;
            int w = font.width(tabNames[i]) + 16;
            // Tabs 4 and 5 swap to separate screens, passing this one; the others only change tab.
            button(g, mx, my, tx, py + 6, w, 16, tabNames[i], tab == i, false, false, () -> {
                if (id == 4) {
                    minecraft.gui.setScreen(new LegacyAdminScreen(this));
                    return;
                }
                if (id == 5) {
                    minecraft.gui.setScreen(new CarAdminScreen(this));
                    return;
                }
                // Switching tabs resets the advancement scroll, so a list reopened for another
                // player starts at its top.
                tab = id;
                achScroll = 0;
            });
            tx += w + 4;
        }

        // Hidden boxes are not drawn and do not take input, so each field belongs to its tab.
        itemSearch.setVisible(tab == 0);
        count.setVisible(tab == 0);
        achSearch.setVisible(tab == 1);

        // Player search + list.
        glass(g, listX, py + 34, listW, 18, 0x40000000, 0x40000000,
                search.isFocused() ? 0xCCD8A36C : 0x40FFFFFF);
        g.text(font, "⌕", listX + 6, py + 39, 0xFFD8A36C, false);

        List<P> list = visiblePlayers();
        int row = 22;
        int max = Math.max(1, listH / row);
        // Clamp example: 12 matches and 6 visible rows allow listScroll from 0 to 6.
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, list.size() - max)));
        g.enableScissor(listX, listY, listX + listW, listY + listH);
        // One row past max is drawn so a partly visible last row appears, cut off by the scissor.
        for (int i = 0; i < max + 1 && i + listScroll < list.size(); i++) {
            P p = list.get(i + listScroll);
            int ry = listY + i * row;
            boolean active = p.name().equals(selected);
            boolean hover = mx >= listX && mx < listX + listW && my >= ry && my < ry + row - 2;
            if (active) {
                g.fillGradient(listX, ry, listX + listW, ry + row - 2, 0x55D8A36C, 0x22D8A36C);
                g.outline(listX, ry, listW, row - 2, 0x99D8A36C);
            } else if (hover) {
                g.fill(listX, ry, listX + listW, ry + row - 2, 0x18FFFFFF);
            }
            face(g, p.uuid(), listX + 4, ry + 3, 14);
            String name = p.name();
            // Trailing characters are dropped until the name fits, keeping at least 3 characters.
            while (font.width(name) > listW - 44 && name.length() > 3)
                name = name.substring(0, name.length() - 1);
            g.text(font, name, listX + 23, ry + 3, active ? 0xFFFFFFFF : 0xFFF4E4D5, false);
            g.text(font, modeRu(p.mode()), listX + 23, ry + 12, 0xFF98725B, false);
            if (p.op()) g.text(font, "OP", listX + listW - 16, ry + 7, GOLD, false);
            else if (p.admin()) g.text(font, "★", listX + listW - 12, ry + 7, 0xFFD8A36C, false);
            String chosenName = p.name();
            // The name is copied per row so each callback selects its own player, not the loop's
            // last one.
            hits.add(new Btn(listX, ry, listW, row - 2, () -> selected = chosenName));
        }
        if (list.isEmpty())
            g.centeredText(font, "Никого не найдено", listX + listW / 2, listY + 10, 0xFFD8A36C);
        g.disableScissor();
        // The thumb height is proportional to the visible share, at least 16 px; its offset scales
        // listScroll over the scroll range.
        if (list.size() > max) {
            int barH = Math.max(16, listH * max / list.size());
            int barY = listY + (listH - barH) * listScroll / Math.max(1, list.size() - max);
            g.fill(listX + listW - 2, barY, listX + listW, barY + barH, 0x99D8A36C);
        }

        // Right pane.
        g.verticalLine(rx - 8, py + 34, py + ph - 30, 0x22FFFFFF);
        // p is null when nobody is online; the world tab does not need a player, so it is drawn
        // either way.
        P p = sel();
        if (tab == 2) {
            drawWorld(g, mx, my);
        } else if (tab == 3) {
            if (p == null)
                g.centeredText(font, "На сервере сейчас никого нет", rx + rw / 2, py + ph / 2 - 4, 0xFFD8A36C);
            else
                drawFam(g, mx, my, p);
        } else if (tab == 1) {
            if (p == null)
                g.centeredText(font, "На сервере сейчас никого нет", rx + rw / 2, py + ph / 2 - 4, 0xFFD8A36C);
            else
                drawAch(g, mx, my, p);
        } else if (p == null) {
            g.centeredText(font, "На сервере сейчас никого нет", rx + rw / 2, py + ph / 2 - 4, 0xFFD8A36C);
        } else {
            // Selected player header.
            int y = py + 36;
            glass(g, rx, y, rw, 52, 0x28D8A36C, 0x0AD8A36C, 0x44D8A36C);
            face(g, p.uuid(), rx + 8, y + 8, 36);
            g.outline(rx + 7, y + 7, 38, 38, 0x88D8A36C);
            g.text(font, p.name(), rx + 52, y + 9, 0xFFFFFFFF, true);
            // badge() returns the x just past itself, so the admin badge follows the OP badge when
            // both apply.
            int bx = rx + 52 + font.width(p.name()) + 6;
            if (p.op()) bx = badge(g, bx, y + 8, "ОП", GOLD);
            if (p.admin()) badge(g, bx, y + 8, "АДМИН", 0xFFD8A36C);
            g.text(font, "♥ " + p.hp() + "/" + p.maxhp() + "    Голод " + p.food() + "/20"
                    + "    " + modeRu(p.mode()), rx + 52, y + 23, 0xFFD8A36C, false);
            g.text(font, "Мир: " + p.dim() + "   " + p.x() + " " + p.y() + " " + p.z(),
                    rx + 52, y + 35, 0xFF98725B, false);

            // Gamemode.
            y += 60;
            g.text(font, "РЕЖИМ ИГРЫ", rx, y, 0xFFD8A36C, false);
            y += 11;
            String[][] modes = {
                    {"survival", "Выживание"}, {"creative", "Творческий"},
                    {"adventure", "Приключение"}, {"spectator", "Наблюдатель"} };
            // Four buttons with three 3-px gaps: rw = 392 gives bw = 95.
            int bw = (rw - 9) / 4;
            for (int i = 0; i < 4; i++) {
                String value = modes[i][0];
                // The button for the player's current mode is drawn as active.
                button(g, mx, my, rx + i * (bw + 3), y, bw, 18, modes[i][1],
                        p.mode().equals(value), false, false, () -> act("gamemode", value, 0));
            }
            y += 26;

            // Actions.
            g.text(font, "ДЕЙСТВИЯ", rx, y, 0xFFD8A36C, false);
            y += 11;
            // Three buttons per row with two 3-px gaps: rw = 392 gives aw = 128.
            int aw = (rw - 6) / 3;
            button(g, mx, my, rx, y, aw, 18, "Телепорт к нему", false, false, false,
                    () -> act("tp_to", "", 0));
            button(g, mx, my, rx + aw + 3, y, aw, 18, "Позвать к себе", false, false, false,
                    () -> act("tp_here", "", 0));
            button(g, mx, my, rx + 2 * (aw + 3), y, aw, 18, "Вылечить", false, false, false,
                    () -> act("heal", "", 0));
            y += 21;
            button(g, mx, my, rx, y, aw, 18, "Накормить", false, false, false,
                    () -> act("feed", "", 0));
            // Clearing and kicking only set up a footer question; nothing is sent until the player
            // answers yes.
            button(g, mx, my, rx + aw + 3, y, aw, 18, "Очистить инвентарь", false, false, true,
                    () -> confirm("clear", "Очистить инвентарь " + p.name() + "?"));
            button(g, mx, my, rx + 2 * (aw + 3), y, aw, 18, "Кикнуть", false, false, true,
                    () -> confirm("kick", "Отключить " + p.name() + " от сервера?"));
            // Jumps to the fixed give row so the painted section lines up with the item search box
            // placed in init().
            y = giveY();

            // Give item picker.
            g.text(font, "ВЫДАТЬ ПРЕДМЕТ", rx, y + 4, 0xFFD8A36C, false);
            if (chosen != null)
                g.text(font, chosen.stack().getHoverName().getString(),
                        rx + font.width("ВЫДАТЬ ПРЕДМЕТ") + 10, y + 4, 0xFFF4E4D5, false);
            glass(g, rx, y + 13, rw - 128, 16, 0x40000000, 0x40000000,
                    itemSearch.isFocused() ? 0xCCD8A36C : 0x40FFFFFF);
            if (chosen != null) {
                g.item(chosen.stack(), rx + 1, y + 13);
            }
            glass(g, rx + rw - 124, y + 13, 40, 16, 0x40000000, 0x40000000,
                    count.isFocused() ? 0xCCD8A36C : 0x40FFFFFF);
            g.text(font, "×", rx + rw - 120, y + 17, 0xFFD8A36C, false);
            // Sends give with the chosen item's registry id; with nothing chosen the click does
            // nothing.
            button(g, mx, my, rx + rw - 80, y + 12, 80, 18, "Выдать", false, true, false, () -> {
                int amount;
                try {
                    amount = Integer.parseInt(count.getValue().trim());
                } catch (Exception ignore) {
                    amount = 1;
                }
                // Unparsable input falls back to 1, then the amount is clamped: "abc" or "0" give
                // 1 and "9999" gives 6400.
                if (chosen != null) act("give", chosen.id(), Math.max(1, Math.min(6400, amount)));
            });

            // Item grid.
            int cellsPerPage = gridCols * gridRows;
            // rowsTotal is a ceiling division: 45 items in 19 columns need 3 rows, and 3 visible
            // rows leave maxScroll 0.
            int total = found.size();
            int rowsTotal = (total + gridCols - 1) / gridCols;
            int maxScroll = Math.max(0, rowsTotal - gridRows);
            gridScroll = Math.max(0, Math.min(gridScroll, maxScroll));
            glass(g, gridX, gridY, gridCols * 20 + 2, gridRows * 20 + 2,
                    0x30000000, 0x40000000, 0x26FFFFFF);
            ItemEntry hovered = null;
            for (int cell = 0; cell < cellsPerPage; cell++) {
                // The scroll moves whole rows, so the first cell index is gridScroll × gridCols.
                int index = gridScroll * gridCols + cell;
                if (index >= total) break;
                ItemEntry entry = found.get(index);
                // Cells fill left to right, then top to bottom, 1 px inside the glass frame.
                int cx = gridX + 1 + (cell % gridCols) * 20;
                int cy = gridY + 1 + (cell / gridCols) * 20;
                boolean over = mx >= cx && mx < cx + 20 && my >= cy && my < cy + 20;
                if (entry == chosen) {
                    g.fill(cx, cy, cx + 20, cy + 20, 0x55D8A36C);
                    g.outline(cx, cy, 20, 20, 0xFFD8A36C);
                } else if (over) {
                    g.fill(cx, cy, cx + 20, cy + 20, 0x22FFFFFF);
                }
                g.item(entry.stack(), cx + 2, cy + 2);
                if (over) hovered = entry;
                // Clicking a cell only makes it the chosen item; the give button sends it.
                hits.add(new Btn(cx, cy, 20, 20, () -> chosen = entry));
            }
            if (total == 0)
                g.centeredText(font, "Ничего не найдено", gridX + (gridCols * 10), gridY + gridRows * 10 - 4, 0xFFD8A36C);
            if (hovered != null)
                g.setTooltipForNextFrame(font, hovered.stack(), mx, my);

            // OP grants admin rights — only offered when the viewer is OP.
            if (iAmOp && !p.op()) {
                // Shown only to an OP viewing a non-OP player; it grants when the player is not an
                // admin and revokes otherwise, both through a footer question.
                boolean grant = !p.admin();
                button(g, mx, my, rx + rw - 150, py + 40, 142, 16,
                        grant ? "★ Выдать админку" : "Снять админку", false, grant, !grant,
                        () -> confirm(grant ? "admin_grant" : "admin_revoke",
                                grant ? "Выдать " + p.name() + " права администратора?"
                                        + " Он получит команды (gamemode, give, tp…) без опки."
                                        : "Снять права администратора с " + p.name() + "?"));
            }
        }

        // Footer: confirm prompt, feedback message, or hint.
        int fy = py + ph - 24;
        // The footer shows a pending question, else a recent message, else the hint line.
        g.horizontalLine(px + 10, px + pw - 11, fy - 2, 0x22FFFFFF);
        // While a question is pending, its yes and cancel buttons replace the message and hint.
        if (pending != null) {
            g.text(font, pendingText, px + 12, fy + 6, GOLD, false);
            button(g, mx, my, px + pw - 172, fy + 2, 76, 16, "Да", false, true, false, () -> {
                // act() always targets selected, so the selection is swapped to the player the
                // question was asked about and restored afterwards; if that player has left, sel()
                // finds nobody and nothing is sent.
                String was = selected;
                selected = pendingTarget;
                act(pending, pendingValue, 0);
                selected = was;
                // После выдачи или снятия достижения ждём от сервера обновлённый список.
                if (pending.startsWith("ach_")) {
                    // Marks a reload so drawAch shows loading and waits up to 15 s for the updated
                    // list.
                    achLoading = true;
                    achAskedAt = System.currentTimeMillis();
                }
                // Clearing pending removes the question and restores the footer on the next frame.
                pending = null;
                pendingValue = "";
            });
            button(g, mx, my, px + pw - 92, fy + 2, 80, 16, "Отмена", false, false, false,
                    () -> pending = null);
        } else if (!message.isEmpty() && System.currentTimeMillis() - messageAt < 6000) {
            // Fades over the last 600 ms: after 5700 ms, a = 300 / 600 = 0.5.
            float a = Math.min(1F, (6000 - (System.currentTimeMillis() - messageAt)) / 600F);
            g.text(font, "✔ " + message, px + 12, fy + 6, withAlpha(0xFFD8A36C, a), false);
        } else {
            g.text(font, "F6 или /admin — открыть   ·   R — меню CALRAREL", px + 12, fy + 6,
                    0xFF98725B, false);
        }
        // The menu button would cover the cancel button's spot, so it appears only when no
        // question is pending.
        if (pending == null)
            button(g, mx, my, px + pw - 84, fy + 2, 72, 16, "← Меню", false, false, false,
                    MenuClient::open);
    }

    /**
     * Вкладка «Мир»: время суток и погода. Кнопки шлют серверу действие world.
     */
    private void drawWorld(GuiGraphicsExtractor g, int mx, int my) {
        // Needs no selected player; every button here goes through world(), which sends an empty
        // target.
        int y = py + 36;
        glass(g, rx, y, rw, 40, 0x28D8A36C, 0x0AD8A36C, 0x44D8A36C);
        String time = "—";
        if (dayTime >= 0) {
            // The clock treats 1000 ticks as one hour with tick 0 at 06:00: 1500 gives 07:30,
            // 13000 gives 19:00, and 30000 wraps to 12:00 through the modulo.
            long t = (dayTime / 1000L + 6L) % 24L;
            long m = (dayTime % 1000L) * 60L / 1000L;
            time = String.format(Locale.ROOT, "%02d:%02d", t, m);
        }
        // Maps the last reported weather to a label; anything else, including "", shows a dash.
        String wx = switch (weather) {
            case "clear" -> "☀ Ясно";
            case "rain" -> "☂ Дождь";
            case "thunder" -> "⚡ Гроза";
            default -> "—";
        };
        g.text(font, "МИР CALRAREL", rx + 10, y + 8, 0xFFD8A36C, false);
        g.text(font, "Время в мире: " + time + "     Погода: " + wx, rx + 10, y + 22,
                0xFFF4E4D5, false);

        y += 50;
        g.text(font, "ВРЕМЯ СУТОК", rx, y, 0xFFD8A36C, false);
        y += 11;
        String[][] times = {
                {"morning", "Рассвет"}, {"day", "День"}, {"noon", "Полдень"},
                {"sunset", "Закат"}, {"night", "Ночь"}, {"midnight", "Полночь"} };
        // Three buttons per row: rw = 392 gives bw = 128, shared by the time and weather grids.
        int bw = (rw - 6) / 3;
        for (int i = 0; i < 6; i++) {
            String value = times[i][0];
            // Six time presets in two rows of three; i % 3 picks the column and i / 3 the row.
            button(g, mx, my, rx + (i % 3) * (bw + 3), y + (i / 3) * 21, bw, 18, times[i][1],
                    false, false, false, () -> world(value));
        }
        y += 46;
        button(g, mx, my, rx, y, (rw - 3) / 2, 18, "⏸ Остановить время", false, false, false,
                () -> world("freeze"));
        button(g, mx, my, rx + (rw - 3) / 2 + 3, y, (rw - 3) / 2, 18, "▶ Запустить время",
                false, false, false, () -> world("unfreeze"));

        y += 28;
        g.text(font, "ПОГОДА", rx, y, 0xFFD8A36C, false);
        y += 11;
        String[][] weathers = { {"clear", "☀ Ясно"}, {"rain", "☂ Дождь"}, {"thunder", "⚡ Гроза"} };
        for (int i = 0; i < 3; i++) {
            String value = weathers[i][0];
            // The button matching the reported weather is drawn as active.
            button(g, mx, my, rx + i * (bw + 3), y, bw, 18, weathers[i][1],
                    weather.equals(value), false, false, () -> world(value));
        }
        y += 21;
        button(g, mx, my, rx, y, (rw - 3) / 2, 18, "Закрепить погоду", false, false, false,
                () -> world("weather_lock"));
        button(g, mx, my, rx + (rw - 3) / 2 + 3, y, (rw - 3) / 2, 18,
                "Вернуть смену погоды", false, false, false, () -> world("weather_unlock"));
    }

    /** Шлёт серверу действие {@code world} без цели. */
    private void world(String value) {
        // Unlike act(), this builds a request with an empty target, so it works when no player is
        // online or selected.
        JsonObject doc = new JsonObject();
        doc.addProperty("action", "world");
        doc.addProperty("value", value);
        doc.addProperty("target", "");
        AdminClient.request(doc.toString());
    }

    /**
     * Вкладка «Достижения»: живой список с сайта для выбранного игрока,
     * поиск, фильтр, выдача и снятие.
     */
    private void drawAch(GuiGraphicsExtractor g, int mx, int my, P selectedPlayer) {
        // Меню докачивает данные само: выбрал игрока — список сразу запрашивается.
        if (!selectedPlayer.name().equals(achWanted)
                || (!achLoading && !selectedPlayer.name().equals(achTarget)
                && System.currentTimeMillis() - achAskedAt > 3000)) {
            // Reached when the selection differs from the last player asked about, or, as a retry,
            // when no request is outstanding, the held list belongs to someone else and 3 s have
            // passed since the last ask.
            achWanted = selectedPlayer.name();
            achLoading = true;
            achAskedAt = System.currentTimeMillis();
            achScroll = 0;
            // A list for the same player is kept while it reloads, so the rows don't blink empty.
            if (!selectedPlayer.name().equals(achTarget)) ach.clear();
            act("ach_list", "", 0);
        }
        // 15 с без ответа — считаем, что сайт не ответил.
        if (achLoading && System.currentTimeMillis() - achAskedAt > 15000) {
            // After 15 s the loading state ends and a timeout error replaces the count line.
            achLoading = false;
            achError = "Сайт не ответил";
        }

        int y = py + 36;
        glass(g, rx, y, rw, 52, 0x28D8A36C, 0x0AD8A36C, 0x44D8A36C);
        face(g, selectedPlayer.uuid(), rx + 8, y + 8, 36);
        g.text(font, selectedPlayer.name(), rx + 52, y + 9, 0xFFFFFFFF, true);
        // The count covers the whole list, not only the entries the current filter shows.
        long owned = ach.stream().filter(A::owned).count();
        g.text(font, achLoading ? "Загружаю достижения с сайта…"
                        : achError.isEmpty() ? "Достижений: " + owned + " из " + ach.size() : achError,
                rx + 52, y + 23, achError.isEmpty() ? 0xFFD8A36C : RED, false);
        g.text(font, "Выдача и снятие сразу сохраняются на сайте; выданное покажется игроку в игре.",
                rx + 52, y + 35, 0xFF98725B, false);

        // Поиск + фильтр.
        int sy = py + 94;
        // The search frame stops 186 px short of the edge, leaving room for the three filter
        // buttons.
        glass(g, rx, sy, rw - 186, 18, 0x40000000, 0x40000000,
                achSearch.isFocused() ? 0xCCD8A36C : 0x40FFFFFF);
        g.text(font, "⌕", rx + 6, sy + 5, 0xFFD8A36C, false);
        String[] fNames = { "Все", "Есть", "Нет" };
        for (int i = 0; i < 3; i++) {
            int id = i;
            // Each filter button is 58 px wide at a 61-px step; choosing one resets the scroll.
            button(g, mx, my, rx + rw - 180 + i * 61, sy + 1, 58, 16, fNames[i],
                    achFilter == i, false, false, () -> {
                        achFilter = id;
                        achScroll = 0;
                    });
        }

        // Фильтрация.
        String query = achSearch.getValue().trim().toLowerCase(Locale.ROOT);
        // Keeps entries that pass the owned filter and whose name, group and rarity label, in
        // lower case, contain the query.
        ArrayList<A> shown = new ArrayList<>();
        for (A a : ach) {
            if (achFilter == 1 && !a.owned()) continue;
            if (achFilter == 2 && a.owned()) continue;
            if (!query.isEmpty()
                    && !(a.name() + " " + a.group() + " " + a.rarityName()).toLowerCase(Locale.ROOT)
                    .contains(query)) continue;
            shown.add(a);
        }

        int lt = sy + 24;
        // The list runs from under the search row down to 30 px above the panel bottom.
        int lh = (py + ph - 30) - lt;
        int row = 22;
        int max = Math.max(1, lh / row);
        // The offset is clamped to 0 .. shown.size() − max, so a shrinking result list pulls the
        // scroll back.
        achScroll = Math.max(0, Math.min(achScroll, Math.max(0, shown.size() - max)));
        g.enableScissor(rx, lt, rx + rw, lt + lh);
        // Exactly max rows are drawn here, so no partial row is shown.
        for (int i = 0; i < max && i + achScroll < shown.size(); i++) {
            A a = shown.get(i + achScroll);
            int ry = lt + i * row;
            g.fill(rx, ry, rx + rw, ry + row - 2, a.owned() ? 0x1AD8A36C : 0x10FFFFFF);
            // A 3-px strip in the entry's rarity colour marks the left edge of each row.
            g.fill(rx, ry, rx + 3, ry + row - 2, a.color());
            String name = a.name();
            int nw = rw - 110;
            while (font.width(name) > nw && name.length() > 3) name = name.substring(0, name.length() - 1);
            g.text(font, name, rx + 8, ry + 2, a.owned() ? 0xFFFFFFFF : 0xFFF4E4D5, false);
            g.text(font, a.group() + " · " + a.rarityName(), rx + 8, ry + 11, a.color(), false);
            if (a.owned()) {
                g.text(font, "✔", rx + rw - 98, ry + 6, 0xFFD8A36C, false);
                button(g, mx, my, rx + rw - 84, ry + 2, 80, 16, "Забрать", false, false, true,
                        () -> confirmAch("ach_revoke", a.id(), "Забрать «" + a.name() + "» у " + selectedPlayer.name() + "?"));
            } else {
                // Редкие (от 6) выдаются только через подтверждение.
                boolean rare = a.rarity() >= 6;
                button(g, mx, my, rx + rw - 84, ry + 2, 80, 16, "Выдать", false, true, false,
                        () -> {
                            // Rarities of 6 and up go through the footer question; lower ones are
                            // sent at once and marked as loading so the refreshed list replaces
                            // the row state.
                            if (rare) {
                                confirmAch("ach_grant", a.id(), "Выдать «" + a.name() + "»? Церемония начнётся там, где "
                                        + selectedPlayer.name() + " стоит сейчас.");
                            } else {
                                act("ach_grant", a.id(), 0);
                                achLoading = true;
                                achAskedAt = System.currentTimeMillis();
                            }
                        });
            }
        }
        // "Nothing found" shows only when the list is settled and error-free, so it never competes
        // with the loading or error line.
        if (!achLoading && shown.isEmpty() && achError.isEmpty())
            g.centeredText(font, "Ничего не найдено", rx + rw / 2, lt + 10, 0xFFD8A36C);
        g.disableScissor();
        if (shown.size() > max) {
            int barH = Math.max(16, lh * max / shown.size());
            int barY = lt + (lh - barH) * achScroll / Math.max(1, shown.size() - max);
            g.fill(rx + rw - 1, barY, rx + rw + 1, barY + barH, 0x99D8A36C);
        }
        // Bounds recorded for mouseScrolled; before the first draw of this tab both are 0, and no
        // y value satisfies that range.
        achListY = lt;
        achListH = lh;
    }

    /** Hit-area of the advancement list, kept for wheel routing. */
    private int achListY, achListH;

    // --- Вкладка «Выдача» ------------------------------------------------

    private String pendingValue = "";

    /** Виды фамильяров: [id, название, редкость]. */
    private final List<String[]> famSpecies = new ArrayList<>();
    /** Косметика: [id, название, слот]. */
    private final List<String[]> famCos = new ArrayList<>();
    /** Кейсы: [код, название]. */
    private final List<String[]> famCases = new ArrayList<>();
    /** Прокрутка нижней половины. */
    private int famScroll;
    /** Границы прокрутки (для колеса). */
    private int famTop, famBottom;

    /** Заявка на подтверждение: действие, значение, текст вопроса. */
    private String pending = null;
    /**
     * Text shown in the footer while pending is set.
     */
    private String pendingText;
    /** Игрок, о котором задан вопрос подтверждения. */
    private String pendingTarget = "";

    /** Вкладка «Выдача»: кейсы, фамильяры и косметика для выбранного игрока. */
    private void drawFam(GuiGraphicsExtractor g, int mx, int my, P p) {
        // The case buttons are laid out first; their row count decides where the scrollable
        // familiar and cosmetic list starts.
        int y = py + 36;
        face(g, p.uuid(), rx, y, 16);
        g.text(font, p.name(), rx + 22, y + 4, 0xFFFFFFFF, true);
        y += 22;
        g.text(font, "ВЫДАТЬ КЕЙС  (появится у игрока в R → Кейсы)", rx, y, 0xFFD8A36C, false);
        y += 11;
        int caseCols = 2;
        // Two columns with one 3-px gap: rw = 392 gives cw = 194.
        int cw = (rw - 3 * (caseCols - 1)) / caseCols;
        int n = 0;
        for (String[] c : famCases) {
            String code = c[0];
            String name = c[1];
            button(g, mx, my, rx + (n % caseCols) * (cw + 3), y + (n / caseCols) * 20, cw, 18, name,
                    false, false, false,
                    () -> confirmAch("case_give", code, "Выдать «" + name + "» игроку " + p.name() + "?"));
            n++;
        }
        if (famCases.isEmpty())
            g.text(font, "Список кейсов загружается…", rx, y + 4, 0xFFD8A36C, false);

        // The case rows are a ceiling division with at least one row: 5 cases take 3 rows, so top
        // = y + 68.
        int top = y + ((Math.max(1, n) + caseCols - 1) / caseCols * 20 + 8);
        int bottom = py + ph - 30;
        famTop = top;
        famBottom = bottom;
        int cols = 3;
        int bw = (rw - 3 * (cols - 1)) / cols;

        // Плоский список: "h" — заголовок, "s" — слот, "t" — текст,
        // "b" — кнопка {"b", подпись, цвет, действие, значение, вопрос}.
        List<Object[]> items = new ArrayList<>();
        // Headings, slot titles, notes and buttons go into one flat list, so the scroll code
        // handles them all as rows.
        items.add(new Object[] {"h", "ВЫДАТЬ ФАМИЛЬЯРА  (сразу в коллекцию)"});
        for (String[] s : famSpecies) {
            // Species buttons take their text colour from the rarity number parsed back from the
            // stored string.
            items.add(new Object[] {"b", s[1],
                    0xFF000000 | FamiliarDefs.rarityColor(Integer.parseInt(s[2])), "fam_give", s[0],
                    "Выдать фамильяра «" + s[1] + "» игроку " + p.name() + "?"});
        }
        if (famSpecies.isEmpty())
            items.add(new Object[] {"t", "Фамильяры ещё не загружены с сайта."});
        items.add(new Object[] {"h", "ВЫДАТЬ КОСМЕТИКУ  (включается в R → Пропуск)"});
        // A slot title is inserted whenever the slot differs from the previous cosmetic, so a slot
        // split across the list gets its title again.
        String slot = null;
        for (String[] c : famCos) {
            if (!c[2].equals(slot)) {
                slot = c[2];
                items.add(new Object[] {"s", slotName(c[2])});
            }
            // A leading "Облик <word> " is cut from the label; ids starting with weapon_, trident_
            // or armor_ are tinted differently.
            items.add(new Object[] {"b", c[1].replaceFirst("^Облик [а-яё]+ ", ""),
                    !c[0].startsWith("weapon_") && !c[0].startsWith("trident_") && !c[0].startsWith("armor_")
                            ? 0xFFF4E4D5 : 0xFFD8A36C,
                    "cos_give", c[0], "Выдать «" + c[1] + "» игроку " + p.name() + "?"});
        }
        if (famCos.isEmpty())
            items.add(new Object[] {"t", "Список косметики загружается с сайта…"});

        // Кнопки идут по три в ряд; всё остальное занимает ряд целиком.
        List<List<Object[]>> rows = new ArrayList<>();
        List<Object[]> current = null;
        // Grouping example: h, b, b, b, b, s, b becomes rows [h], [b, b, b], [b], [s], [b]; any
        // non-button closes the current button row.
        for (Object[] it : items) {
            if (!"b".equals(it[0])) {
                List<Object[]> single = new ArrayList<>();
                single.add(it);
                rows.add(single);
                current = null;
                continue;
            }
            if (current == null || current.size() >= cols) {
                current = new ArrayList<>();
                rows.add(current);
            }
            current.add(it);
        }

        // The count of whole 20-px rows that fit between top and bottom, never less than 1.
        int visible = Math.max(1, (bottom - top) / 20);
        famScroll = Math.max(0, Math.min(famScroll, Math.max(0, rows.size() - visible)));
        g.enableScissor(rx, top, rx + rw, bottom);
        // Only rows from famScroll onward that fit are drawn; the scissor clips anything past
        // bottom.
        for (int r = famScroll; r < rows.size() && r - famScroll < visible; r++) {
            int ry = top + (r - famScroll) * 20;
            List<Object[]> rowItems = rows.get(r);
            Object[] first = rowItems.get(0);
            if ("h".equals(first[0])) {
                g.text(font, (String) first[1], rx, ry + 8, 0xFFD8A36C, false);
            } else if ("s".equals(first[0])) {
                g.text(font, "· " + first[1], rx + 2, ry + 8, 0xFFD8A36C, false);
            } else if ("t".equals(first[0])) {
                g.text(font, (String) first[1], rx, ry + 6, 0xFFD8A36C, false);
            } else {
                for (int k = 0; k < rowItems.size(); k++) {
                    Object[] b = rowItems.get(k);
                    int bx = rx + k * (bw + 3);
                    String action = (String) b[3];
                    String value = (String) b[4];
                    String question = (String) b[5];
                    // The button gets an empty label, and the truncated text is drawn over it in
                    // the item's own colour.
                    button(g, mx, my, bx, ry, bw, 18, "", false, false, false,
                            () -> confirmAch(action, value, question));
                    String label = (String) b[1];
                    while (font.width(label) > bw - 8 && label.length() > 3)
                        label = label.substring(0, label.length() - 1);
                    g.centeredText(font, label, bx + bw / 2, ry + 5, (Integer) b[2]);
                }
            }
        }
        g.disableScissor();
        if (rows.size() > visible) {
            // Thumb at least 12 px, scaled like the other scroll bars, drawn just right of the
            // pane.
            int barH = Math.max(12, (bottom - top) * visible / rows.size());
            int barY = top + (bottom - top - barH) * famScroll / Math.max(1, rows.size() - visible);
            g.fill(rx + rw + 2, barY, rx + rw + 4, barY + barH, 0x99D8A36C);
        }
    }

    /**
     * Unknown slot ids are shown unchanged.
     */
    private static String slotName(String slot) {
        return switch (slot) {
            case "skin_sword" -> "Облик меча";
            case "skin_trident" -> "Облик трезубца";
            case "skin_armor" -> "Облик брони";
            case "skin_shield" -> "Облик щита";
            case "trail" -> "След";
            case "aura" -> "Аура";
            case "join" -> "Появление";
            case "kill" -> "Убийство моба";
            case "killsound" -> "Звук победы";
            case "teleport" -> "Телепортация";
            case "fam_summon" -> "Призыв фамильяра";
            case "fam_anim" -> "Анимация фамильяра";
            case "fam_skin" -> "Облик фамильяра";
            default -> slot;
        };
    }

    /**
     * Parks a question with its value; the selected player at this moment is the one the answer
     * will act on.
     */
    private void confirmAch(String action, String value, String question) {
        pending = action;
        pendingTarget = selected;
        pendingValue = value;
        pendingText = question;
    }

    /**
     * Draws a tinted pill and returns the x where the next badge may start, 4 px past it.
     */
    private int badge(GuiGraphicsExtractor g, int x, int y, String text, int color) {
        int w = font.width(text) + 8;
        g.fill(x, y, x + w, y + 11, withAlpha(color, 0.18F));
        g.outline(x, y, w, 11, withAlpha(color, 0.7F));
        g.text(font, text, x + 4, y + 2, color, false);
        return x + w + 4;
    }

    /** Заявка на подтверждение без значения. */
    private void confirm(String action, String text) {
        // Same as confirmAch but clears any value left from an earlier question.
        pending = action;
        pendingTarget = selected;
        pendingValue = "";
        pendingText = text;
    }

    /**
     * Sends an action for the selected player by name; with nobody selected it returns without
     * sending. count is 0 for every action except give.
     */
    private void act(String action, String value, int count) {
        P p = sel();
        if (p == null) return;
        JsonObject doc = new JsonObject();
        doc.addProperty("action", action);
        doc.addProperty("target", p.name());
        doc.addProperty("value", value);
        doc.addProperty("count", count);
        AdminClient.request(doc.toString());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so clicks in an edit box focus it rather than reaching the
        // buttons.
        if (super.mouseClicked(event, doubleClick)) return true;
        // Only the left button triggers painted buttons.
        if (event.button() != 0) return false;
        // Iterates over a copy, so a callback that changes hits cannot break the loop; the first
        // matching area wins.
        for (Btn h : new ArrayList<>(hits)) {
            if (h.hit(event.x(), event.y())) {
                // The sound is played after the action, and any failure to play it is ignored.
                h.run().run();
                try {
                    minecraft.getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                } catch (Throwable ignored) { }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double h, double v) {
        // Wheel up scrolls toward the top by one row and wheel down by one.
        int dir = v > 0 ? -1 : 1;
        if (mx >= listX && mx < listX + listW && my >= listY && my < listY + listH) {
            listScroll += dir;
            return true;
        }
        // Each region is checked only on its own tab, and offsets change without bounds because
        // the next draw clamps them.
        if (tab == 3 && mx >= rx && mx < rx + rw && my >= famTop && my < famBottom) {
            famScroll += dir;
            return true;
        }
        if (tab == 1 && mx >= rx && mx < rx + rw && my >= achListY && my < achListY + achListH) {
            achScroll += dir;
            return true;
        }
        // The grid region matches its painted cells, gridCols × 20 by gridRows × 20.
        if (tab == 0 && mx >= gridX && mx < gridX + gridCols * 20
                && my >= gridY && my < gridY + gridRows * 20) {
            gridScroll += dir;
            return true;
        }
        // Outside every list, the event goes to the default handling.
        return super.mouseScrolled(mx, my, h, v);
    }

    @Override
    public void tick() {
        // tickCount counts the local player's ticks, so at the usual 20 ticks per second this asks
        // for a refresh about every two seconds.
        super.tick();
        // Poll the server so the list keeps up with joins, leaves and
        // gamemode changes while the panel stays open.
        if (minecraft != null && minecraft.player != null && minecraft.player.tickCount % 40 == 0)
            AdminClient.request("{\"action\":\"refresh\"}");
    }

    /** Sends an invite action with no target. */
    private static void invite() {
        // Builds an invite request with an empty target, like world().
        JsonObject doc = new JsonObject();
        doc.addProperty("action", "invite");
        doc.addProperty("target", "");
        AdminClient.request(doc.toString());
    }

    /**
     * Catalogue entry: the item, a display stack for the grid, its registry id for give requests,
     * and the lower-case search key.
     */
    private record ItemEntry(net.minecraft.world.item.Item item, ItemStack stack, String id,
            String search) { }
}
