/*
 * Renders the CALRAREL in-game menu: a centred panel over the still-running world, with a section
 * sidebar, a sub-tab strip for sections that have several tabs, and a clipped content area that
 * scrolls separately for each tab. Content comes from JSON that MenuClient, PassClient and
 * FamiliarClient hold in static fields, and several tabs request a refresh themselves when that
 * data is absent or stale, throttled by timestamps. On every frame, draw() clears and refills the
 * hits list with the rectangle and action of each control it draws, and mouseClicked runs the
 * first rectangle under the cursor, so a control is clickable only if the latest frame drew it.
 * Player actions leave as JSON requests; pendingTitle disables the title buttons until
 * onTitleResult reports back. Static lastTab, SEC_LAST and pendingPassView carry navigation state
 * between menu instances, and openPass sets pendingPassView before init consumes it.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.model.Model;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/** Игровое меню CALRAREL с боковой колонкой вкладок. */
public final class MenuScreen extends Screen {
    // ── палитра и вкладки ────────────────────────────────────────────────
    static final int ACCENT  = 0xFFD8A36C;
    /**
     * Opaque ARGB palette colours with package access, so other screens can share them; most
     * drawing code below writes the same hex values inline instead of using these names.
     */
    static final int ACCENT2 = 0xFF8E493F;
    static final int TEXT    = 0xFFF4E4D5;
    static final int MUTED   = 0xFFC1ACA5;
    static final int DIM     = 0xFFA58B82;
    static final int RED     = 0xFFFF8A9A;
    static final int GOLD    = 0xFFF2C46B;
    /**
     * Tab ids are indices into this array: its length sizes the per-tab scroll array, and the same
     * ids drive the switch in draw, SUB_NAME and SEC_TABS.
     */
    private static final String[] TABS = {"Главная","Мой профиль","Титулы","Достижения",
            "Статистика","Настройки","Фамильяры","Пропуск","Администрирование","Кейсы","Способности","Обмен"};
    private static final int[]    ORDER = {0,1,2,3,4,5,6,9,7,8};
    private static final String[] ICONS = {"home","profile","titles","achievements","stats",
            "settings","familiars","pass","admin","cases"};

    /**
     * Static, so the chosen tab survives closing and reopening the menu; a new instance starts
     * from it, and removed() stores the tab that was current at close.
     */
    private static int lastTab = 0;   // запоминаем вкладку между открытиями меню
    /** Идёт ли сейчас отрисовка содержимого вкладки (а не оболочки меню). */
    private static boolean drawingContent;

    /** Кнопка: область, действие и флаг — нарисована ли она внутри содержимого вкладки. */
    private record Btn(int x, int y, int w, int h, Runnable run, boolean content) {
        /** Флаг содержимого берётся из текущего состояния отрисовки. */
        Btn(int x, int y, int w, int h, Runnable run) {
            // The content flag is captured when the button is built. Buttons made while draw has
            // drawingContent set are tagged as content, and mouseClicked then ignores them for
            // clicks that land outside the clipped content area, for example where a row has
            // scrolled under the header.
            this(x, y, w, h, run, MenuScreen.drawingContent);
        }

        /**
         * Half-open bounds: the right and bottom edges are excluded, so two buttons that share an
         * edge never both match one point.
         */
        boolean hit(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }
    /**
     * Rebuilt from scratch at the start of every draw; mouseClicked checks entries in insertion
     * order, and the first match wins.
     */
    private final java.util.List<Btn> hits = new java.util.ArrayList<>();
    /**
     * A new screen opens on the remembered tab; init may still override it for the admin check or
     * for a pass deep-link.
     */
    private int tab = lastTab;
    /**
     * Time of the last tab switch; draw eases the content in over 200 ms from this moment (a 14 px
     * slide plus a dark overlay that fades out).
     */
    private long tabAt = System.currentTimeMillis();
    /**
     * Start of the 260 ms open animation that fades the panel in and slides it up by 10 px.
     */
    private final long openedAt = System.currentTimeMillis();
    /** Прокрутка содержимого отдельно для каждой вкладки. */
    private final int[] scroll = new int[TABS.length];
    /** Нарисованная высота содержимого в пикселях. */
    private int contentH;
    // ── геометрия панели ──
    private int px, py, pw, ph, sw, cx, cy, cw, ch;
    /** Титул, который игрок только что выбрал, — ждём ответа сервера. */
    private String pendingTitle;
    private String achFilter = "all";
    private JsonObject detail;
    /** Поворот модели в «Моём профиле». */
    private float modelYaw;
    /**
     * Set when the left button goes down on the model area of the profile or familiar tab, and
     * cleared on any button release; while it is set, mouseDragged turns the model instead of
     * passing the drag on.
     */
    private boolean dragging;
    /** Область, где нарисована модель, — чтобы знать, ловится ли по ней перетаскивание. */
    private int modelX0, modelY0, modelX1, modelY1;
    /**
     * Guarantees the render failure is logged at most once per screen instance, while the error
     * line is still drawn on every failing frame.
     */
    private boolean failed;
    /** Кэш: есть ли текстура значка. */
    private final java.util.Map<String, Boolean> iconExists = new java.util.HashMap<>();

    /**
     * The title component is only the screen's name for the base class; the panel draws its own
     * header text.
     */
    MenuScreen() { super(Component.literal("CALRAREL")); }

    /** Раздел пропуска, в котором открыть меню; -1 — открыть на главной, -2 — без указания. */
    private static int pendingPassView = -2;
    /**
     * Swatches of the title style editor; the selected one is matched against editColor
     * case-insensitively, and clicking a swatch stores its hex string as the new editColor.
     */
    private static final String[] PALETTE = {"#6FFFE9", "#5EF0DC", "#62AAF3", "#9FC7FF", "#B08AFF", "#F28FC1",
            "#FF5A6A", "#FF9A4A", "#F2C46B", "#E8BB69", "#6FE07D", "#E9FBF8"};
    /**
     * Key of the customizable title whose style editor is open, or null when none is open; because
     * there is a single key, opening one editor closes any other.
     */
    private String editKey;
    /**
     * Working values of the style editor; opening the editor reloads both from the title's current
     * color and fx, and saveStyle sends them.
     */
    private String editColor = "#6FFFE9";
    private String editFx = "shine";
    /**
     * Cursor position of the latest click, recorded first thing in mouseClicked; the outside-click
     * catcher of the achievement detail window reads it, because a Runnable receives no
     * coordinates.
     */
    private double lastMx;
    private double lastMy;
    /**
     * Id of the familiar shown in detail; when it matches nothing in the list, familiarsTab
     * replaces it with a summoned or the first familiar.
     */
    private String famSel;
    /**
     * Lower familiar panel: 0 abilities, 1 behaviour, 2 progression; picking another familiar
     * resets it to 0.
     */
    private int famView;
    /**
     * Time of the last familiar list request, used to space requests at least 3 s apart.
     */
    private long famAsked;
    /**
     * Accumulated familiar model rotation from dragging; unlike modelYaw it has no limit.
     */
    private float famYaw;
    /**
     * The index into this array is the behaviour number exchanged with the server: familiarsTab
     * clamps the received value to 0..3 for the label, and the behaviour view sends the clicked
     * index back.
     */
    private static final String[] BEHAVIOR = {"Следовать", "Защищать", "Атаковать", "Пассивный"};
    private static final String[] BEHAVIOR_HINT = {
            "Идёт рядом, дерётся только если напали на него самого.",
            "Нападает на тех, кто атакует тебя.",
            "Помогает в бою: бьёт твои цели и враждебных мобов рядом.",
            "Не участвует в боях. Поддерживающие способности работают."};
    /**
     * Pass sub-view: 0 rewards, 1 quests, 2 cosmetics, 3 season info; the tab buttons set only 2
     * or 3 in place, but openPass can preset any value.
     */
    private int passView;
    /**
     * Reward page; -1 means no page chosen yet, so the first render jumps to the page that holds
     * the player's level.
     */
    private int passPage = -1;
    /**
     * Quest period index into daily, weekly and season.
     */
    private int passQuests;
    /**
     * Time of the last pass data request; the cases, familiar and pass tabs share it, so they
     * never ask more than once every 4 s between them.
     */
    private long passAsked;
    /**
     * Selected reward cell as level and track; -1 means nothing is selected, and the description
     * card appears only for a selection that exists in the data.
     */
    private int passSelL = -1;
    private String passSelT = "free";
    /**
     * Hides the test-season notice for this menu instance straight after "ПОНЯТНО" is pressed,
     * without waiting for the server to report notice_seen.
     */
    private boolean passNoticeHidden;
    private int passInfoScroll;

    /**
     * The view is stored statically before the screen is built because init, which runs when the
     * screen is set, reads and resets it.
     */
    static void openPass(int view) { pendingPassView = view; Minecraft.getInstance().gui.setScreen(new MenuScreen()); }
    /** Последним был открыт полный экран пропуска. */
    static boolean lastPassFull() { return PassScreen.lastOpen; }

    /**
     * Вкладка «Кейсы»: неоткрытые кейсы игрока и кейсы среди наград пропуска.
     * Возвращает высоту нарисованного содержимого.
     */
    private int casesTab(GuiGraphicsExtractor g, int mx, int my, int x, int y) {
        // Start position, kept so the method can return the total height it drew.
        int base = y;
        final long t = System.currentTimeMillis();
        // Данные пропуска запрашиваются, если их нет или они старше 20 с, но не чаще раза в 4 с.
        if ((PassClient.data == null || t - PassClient.dataAt > 20_000L) && t - passAsked > 4_000L) {
            // Example: with data 25 s old and the last request 5 s ago, a request goes out; if the
            // last request was 2 s ago, it waits, even though the data is stale.
            passAsked = t; PassClient.request("view", null, null, null, null);
        }
        // Until the first answer, the tab reports a fixed 20 px height, so the scroll limit stays
        // at zero.
        if (PassClient.data == null) {
            g.text(font, "Загружаю кейсы…", x, y + 4, MUTED, false);
            return 20;
        }
        // A missing key or a value of the wrong type becomes an empty array, so the loops below
        // simply draw nothing.
        JsonArray a = PassClient.data.has("cases") && PassClient.data.get("cases").isJsonArray()
                ? PassClient.data.getAsJsonArray("cases") : new JsonArray();
        JsonArray cosC = PassClient.data.has("cos_cases") && PassClient.data.get("cos_cases").isJsonArray()
                ? PassClient.data.getAsJsonArray("cos_cases") : new JsonArray();
        // The header count adds the familiar cases and the cosmetic cases together.
        g.text(font, "Мои кейсы · " + (a.size() + cosC.size()), x, y + 2, ACCENT, true);
        y += 14;
        // Кейсы с обликами и эффектами.
        for (JsonElement e : cosC) {
            JsonObject c = e.getAsJsonObject();
            int id = num(c, "id");
            boolean skins = "skins".equals(str(c, "kind"));
            // The kind string picks the colour, the glyph and the description line; any kind other
            // than "skins" is treated as an effect case.
            int tone = skins ? 0xFFEF6CD9 : 0xFF4CAEF7;
            int h2 = 34;
            // The background alpha swings between 0.08 and 0.24 of the tone colour; adding the
            // case id to the phase keeps neighbouring cards from pulsing in step.
            glass(g, x, y, cw, h2, a(tone, 0.16f + 0.08f * (float) Math.sin(t / 350.0 + id)), 0x10000000, a(tone, 0.8f));
            g.text(font, (skins ? "✦ " : "✺ ") + cut(str(c, "name"), cw - 150), x + 8, y + 6, TEXT, false);
            g.text(font, cut(skins ? "Облик брони или оружия, которого у тебя нет"
                            : "Эффект, которого у тебя нет", cw - 130), x + 8, y + 20, tone, false);
            // The button sits against the right edge and is vertically centred: (34 - 16) / 2 = 9
            // px from the card top.
            button(g, mx, my, x + cw - 112, y + (h2 - 16) / 2, 104, 16, "ОТКРЫТЬ КЕЙС", true, false,
                    () -> PassClient.requestItem("open_cos_case", id));
            y += h2 + 4;
        }
        // Пустой список — подсказка, откуда берутся кейсы.
        if (a.isEmpty() && cosC.isEmpty()) {
            // Shown only when both lists are empty, so the loop below then draws nothing.
            card(g, x, y, cw, 34);
            g.text(font, "Неоткрытых кейсов нет", x + 10, y + 7, TEXT, true);
            g.text(font, cut("Кейсы выдаются наградами боевого пропуска — список ниже.", cw - 20), x + 10, y + 20, MUTED, false);
            y += 40;
        }
        for (JsonElement e : a) {
            JsonObject c = e.getAsJsonObject();
            int id = num(c, "id");
            JsonObject odds = c.has("odds") && c.get("odds").isJsonObject() ? c.getAsJsonObject("odds") : new JsonObject();
            // Cards are 24 px tall, plus 10 px for the odds line when the server sent any odds.
            int h2 = 24 + (odds.isEmpty() ? 0 : 10);
            // Unlike the cosmetic cards, these pulse with no per-case offset, so they all brighten
            // together.
            glass(g, x, y, cw, h2, a(ACCENT, 0.18f + 0.08f * (float) Math.sin(t / 350.0)), 0x10000000, 0x88D8A36C);
            g.text(font, "✺ " + cut(str(c, "name"), cw - 150), x + 8, y + 7, TEXT, false);
            // Шансы по редкостям приходят с сервера; нечисловые ключи пропускаются.
            int px2 = x + 8;
            for (Map.Entry<String, JsonElement> r : odds.entrySet()) {
                int rar;
                try { rar = Integer.parseInt(r.getKey()); } catch (NumberFormatException ex) { continue; }
                // Rarity codes are turned into a name and colour by FamiliarDefs; the percentage
                // is printed as the server wrote it.
                String part = FamiliarDefs.rarityName(rar) + " " + r.getValue().getAsString() + "%";
                g.text(font, part, px2, y + 20, 0xFF000000 | FamiliarDefs.rarityColor(rar), false);
                // Odds entries run left to right with an 8 px gap and no wrapping.
                px2 += font.width(part) + 8;
            }
            button(g, mx, my, x + cw - 112, y + (h2 - 16) / 2, 104, 16, "ОТКРЫТЬ КЕЙС", true, false,
                    () -> PassClient.requestItem("open_case", id));
            y += h2 + 4;
        }
        y += 8;
        // Кейсы среди наград пропуска по уровням и дорожкам.
        g.text(font, "Кейсы в боевом пропуске", x, y + 2, ACCENT, true);
        y += 14;
        JsonObject sLv = PassClient.data.has("levels") && PassClient.data.get("levels").isJsonObject()
                ? PassClient.data.getAsJsonObject("levels") : new JsonObject();
        // Counts the case rewards listed below; zero switches to the "no cases this season" line.
        int froze = 0;
        java.util.List<String> ks = new java.util.ArrayList<>(sLv.keySet());
        // Level keys sort as numbers, so "2" comes before "10", which a plain string sort would
        // reverse; if either key is not a number, the pair is compared as text.
        ks.sort((p, q) -> {
            try { return Integer.compare(Integer.parseInt(p), Integer.parseInt(q)); }
            catch (NumberFormatException ex) { return p.compareTo(q); }
        });
        for (String lvKey : ks) {
            // Non-object level entries are skipped, not treated as errors.
            if (!sLv.get(lvKey).isJsonObject()) continue;
            // For each level, the tracks are checked in a fixed order (free, premium, plus), so a
            // level with cases on several tracks gets one row per track in that order.
            for (String tr : new String[]{"free", "premium", "plus"}) {
                JsonObject lv = sLv.getAsJsonObject(lvKey);
                if (!lv.has(tr) || !lv.get(tr).isJsonObject()) continue;
                JsonObject rw = lv.getAsJsonObject(tr);
                // Только награды-кейсы.
                if (!"fam_case".equals(str(rw, "type")) && !"cos_case".equals(str(rw, "type"))) continue;
                // Any track name outside the three listed cannot reach this point, so the final
                // branch always means "plus".
                String trLabel = tr.equals("free") ? "Бесплатный" : (tr.equals("premium") ? "Premium" : "Premium Plus");
                int trCol = tr.equals("free") ? MUTED : tr.equals("premium") ? ACCENT : GOLD;
                String st = str(rw, "state");
                // An "available" flag that is absent counts as true. Example: state "claimed"
                // gives "получен", state "available" gives "можно забрать", any other state gives
                // the level label, and available=false overrides all of them with "скоро".
                String badge = (!rw.has("available") || rw.get("available").getAsBoolean())
                        ? (st.equals("claimed") ? "получен" : st.equals("available") ? "можно забрать" : "ур. " + lvKey)
                        : "скоро";
                card(g, x, y, cw, 22);
                g.text(font, lvKey, x + 8, y + 7, TEXT, true);
                g.text(font, cut(str(rw, "name"), cw - 210), x + 30, y + 7, TEXT, false);
                g.text(font, trLabel, x + cw - 170, y + 7, trCol, false);
                // Only already-claimed rows use the muted colour for their badge.
                g.text(font, badge, x + cw - 80, y + 7, st.equals("claimed") ? MUTED : ACCENT, false);
                y += 24;
                froze++;
            }
        }
        if (froze == 0) { g.text(font, "В этом сезоне кейсов в пропуске нет.", x, y + 2, MUTED, false); y += 14; }
        y += 4;
        // Both the pass tab and this button leave the menu for the full-screen pass.
        button(g, mx, my, x, y, 150, 18, "ОТКРЫТЬ ПРОПУСК", true, false, MenuScreen::openFullPass);
        // The height runs from the first line to the bottom of the pass button, plus a 6 px
        // margin.
        return y + 24 - base;
    }

    static void openFullPass() {
        // The menu is replaced, not kept underneath, so closing PassScreen does not return here.
        Minecraft.getInstance().gui.setScreen(new PassScreen());
    }

    /**
     * The game keeps running while the menu is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0x88020608); // лёгкое затемнение — мир под меню остаётся виден
    }

    /**
     * Runs on open and again on every resize. Example with a 427×240 scaled window: pw = 411, ph =
     * 224, px = py = 8, sw = 116 (411 ≥ 380), cx = 138, cy = 42, cw = 273, ch = 184.
     */
    @Override protected void init() {
        // Панель не шире 500 и не выше 304; на узком экране колонка вкладок сужается
        pw = Math.min(width - 16, 500); ph = Math.min(height - 16, 304);
        // Centres the panel; the 16 px subtracted above leaves at least 8 px of margin on each
        // side.
        px = (width - pw) / 2; py = (height - ph) / 2;
        sw = pw < 380 ? 30 : 116; // ширина колонки вкладок
        // The content starts 14 px to the right of the sidebar and 34 px below the panel top; draw
        // resets cy and ch every frame and shrinks them further when a sub-tab strip is shown.
        cx = px + sw + 14; cy = py + 34; cw = pw - sw - 22; ch = ph - 40;
        // The admin tab falls back to Home when the admin flag is false, including while no menu
        // data has arrived yet.
        if (tab == 8 && !admin()) tab = 0;
        // Открытие через openPass ведёт прямо в нужный раздел пропуска или на главную.
        if (pendingPassView >= 0) { tab = 7; lastTab = 7; passView = pendingPassView; }
        else if (pendingPassView == -1) { tab = 0; lastTab = 0; }
        // Consumed once, so a later open through any other path does not repeat the deep-link.
        pendingPassView = -2;
        // Последним теперь открыто меню, а не полный экран пропуска.
        PassScreen.lastOpen = false;
    }

    void onData() { }

    /** Ответ сервера на смену титула: ожидание снимается. */
    void onTitleResult(boolean ok) { pendingTitle = null; }

    // ── данные меню с сервера ────────────────────────────────────────────
    private static JsonObject data() { return MenuClient.data; }
    /**
     * False until menu data arrives, and false when the flag is missing.
     */
    private static boolean admin() { JsonObject d=data(); return d!=null && d.has("admin") && d.get("admin").getAsBoolean(); }
    /**
     * Null both when there is no data and when "site" is not an object, so callers need a single
     * null check.
     */
    private static JsonObject site() { JsonObject d=data(); return d!=null && d.has("site") && d.get("site").isJsonObject() ? d.getAsJsonObject("site") : null; }
    /**
     * Returns an empty object instead of null, so callers test keys with has() and print "Нет
     * данных" for absent ones.
     */
    private static JsonObject stats() { JsonObject d=data(); return d!=null && d.has("stats") ? d.getAsJsonObject("stats") : new JsonObject(); }
    /**
     * Counts as loading when there is no data at all, or when the server marks loading and no site
     * block has arrived yet; once site data is present, the loading flag is ignored.
     */
    private static boolean loading() { JsonObject d=data(); return d==null || (d.has("loading") && d.get("loading").getAsBoolean() && site()==null); }





    /**
     * Returns null both while loading and when everything is fine; status() tells these apart
     * through loading(). It returns a message for a site error, for a missing account, or for an
     * account linked to another profile.
     */
    private static String siteProblem() {
        JsonObject site = site();
        if (site == null) return loading() ? null : "Нет данных с сайта.";
        if (site.has("error")) return site.get("error").getAsString();
        // Only an explicit linked=false counts; a missing "linked" key is treated as linked.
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

    /**
     * A fresh empty array stands in for an absent or non-array key, so loops over it run zero
     * times.
     */
    private static JsonArray arr(String key) {
        JsonObject s = site();
        return s != null && s.has(key) && s.get(key).isJsonArray() ? s.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * Gives "" for an absent key or JSON null, so callers can compare and measure the result
     * without null checks.
     */
    private static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /**
     * Any failure, such as a non-numeric string or a nested object, yields 0 instead of an
     * exception, so a malformed field cannot break a frame.
     */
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
        // Every '#' is removed and the alpha is forced to 0xFF, so "#6FFFE9" and "6FFFE9" both
        // give 0xFF6FFFE9; anything Integer.parseInt rejects, including eight-digit values above
        // 7FFFFFFF, returns the fallback.
        try {
            return 0xFF000000 | Integer.parseInt(hex.replace("#", ""), 16);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" (or ISO) -> "dd.MM.yyyy"
     */
    private static String date(String s) {
        // Empty or null input shows the "no data" text instead of an empty string.
        if (s == null || s.isEmpty()) return "Нет данных";
        try {
            // The space becomes 'T' so the text parses as ISO-8601, and only the first 19
            // characters are used, which drops fractions and zone suffixes; shorter input throws
            // and goes to the fallback.
            return LocalDateTime.parse(s.replace(' ', 'T').substring(0, 19)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        } catch (Exception e) {
            // The fallback shows the first ten characters unchanged, which for this date layout is
            // the year-month-day part.
            return s.length() >= 10 ? s.substring(0, 10) : s;
        }
    }

    /**
     * epoch millis -> local "dd.MM.yyyy HH:mm"
     */
    private static String dateMs(long ms) {
        // Zero or negative times show "Нет данных"; others are formatted in the system's default
        // time zone.
        return ms <= 0 ? "Нет данных"
                : LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
    }

    /**
     * game ticks -> "N мин" or "H ч M мин"
     */
    private static String hours(long ticks) {
        // At 20 ticks per second, 36000 ticks give 30 → "30 мин", and 72000 ticks give 60 → "1 ч 0
        // мин".
        long min = ticks / 20 / 60;
        return min < 60 ? min + " мин" : min / 60 + " ч " + min % 60 + " мин";
    }

    private static String roman(int n) {
        // Only 1..5 have numerals; any other level gives "", so callers that append it print
        // nothing extra.
        return n >= 1 && n <= 5 ? new String[]{"I", "II", "III", "IV", "V"}[n - 1] : "";
    }

    private static float ease(float t) {
        // Clamped to 0..1 first, so elapsed times past the end stay at 1. Example: t = 0.5 gives 1
        // - 0.125 = 0.875, so most of the motion happens early.
        float x = Math.max(0, Math.min(1, t));
        return 1 - (1 - x) * (1 - x) * (1 - x); // easeOutCubic
    }

    /**
     * scales the alpha channel of c by the given factor
     */
    private static int a(int c, float alpha) {
        // Scales only the existing alpha, with the factor clamped to 0..1. Example: 0xFFD8A36C at
        // 0.5 → 255 × 0.5 = 127 → 0x7FD8A36C; a colour that is already transparent stays
        // transparent.
        return ((int) (((c >>> 24) & 0xFF) * Math.max(0, Math.min(1, alpha))) << 24) | (c & 0xFFFFFF);
    }

    /**
     * frosted-glass panel: vertical fill gradient + polished top highlight + thin border
     */
    private void glass(GuiGraphicsExtractor g, int x, int y, int w, int h, int top, int bot, int border) {
        // The gradient is drawn first so the outline and the 1 px highlight sit on top of it.
        g.fillGradient(x, y, x + w, y + h, top, bot);
        g.outline(x, y, w, h, border);
        g.horizontalLine(x + 1, x + w - 2, y + 1, 0x1AFFFFFF); // glossy highlight
    }

    /**
     * Standard card: glass with fixed tinted colours used by most rows and tiles.
     */
    private void card(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        glass(g, x, y, w, h, 0x2A572530, 0x2223141D, 0x33D8A36C);
    }

    /**
     * A null run draws a disabled-looking button that never enters hits, so it cannot be clicked;
     * several callers pass null to block repeat requests.
     */
    private void button(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                        String label, boolean primary, boolean active, Runnable run) {
        // A button counts as hovered only inside the clipped content band, or when it lies above
        // that band (header buttons such as close and refresh), so parts scrolled out of view do
        // not light up.
        boolean hov = (mx >= x && mx < x + w && my >= y && my < y + h && my >= cy && my < cy + ch) || (hover0(mx, my, x, y, w, h) && y < cy);
        if (primary) {
            g.fillGradient(x, y, x + w, y + h, hov ? 0xFFF8DEC1 : 0xFFD8A36C, hov ? 0xFFE7B786 : 0xFF8E493F);
        } else if (active) {
            // selected: lit glass
            glass(g, x, y, w, h, hov ? 0x66FF7A8A : 0x33FF7A8A, hov ? 0x55A0303F : 0x2A6A1E28, hov ? 0xCCFF8A9A : 0x88FF8A9A);
        } else {
            glass(g, x, y, w, h, hov ? 0x3AD8A36C : 0x1EFFFFFF, hov ? 0x228E493F : 0x10FFFFFF, hov ? 0xAAD8A36C : 0x40FFFFFF);
        }
        // Vertically centred for an 8 px font: (h - 8) / 2.
        g.centeredText(font, label, x + w / 2, y + (h - 8) / 2, primary ? 0xFF25121A : (active ? 0xFFFF8A9A : 0xFFF4E4D5));
        if (run != null) hits.add(new Btn(x, y, w, h, run));
    }

    /**
     * Same half-open test as Btn.hit, used for hover effects that do not register a click target.
     */
    private static boolean hover0(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void bar(GuiGraphicsExtractor g, int x, int y, int w, int h, float pct, int color) {
        g.fill(x, y, x + w, y + h, 0x33FFFFFF); // frosted track
        // Example: w = 100 and pct = 0.37 give 37 filled pixels; pct outside 0..1 is clamped, so
        // the fill never overflows the track.
        int filled = (int) (w * Math.max(0, Math.min(1, pct)));
        if (filled > 0) {
            // gradient fill with faint top-highlight (glass)
            g.fillGradient(x, y, x + filled, y + h, color, a(color, 0.7f));
            // The highlight covers only the filled part, and only when at least one pixel is
            // filled.
            g.horizontalLine(x, x + filled - 1, y, 0x55FFFFFF);
        }
    }

    /**
     * status badge: colored outline box + text
     */
    private void pill(GuiGraphicsExtractor g, int x, int y, String s, int color) {
        // The badge is always 11 px high and 4 px wider than the text on each side; pillW gives
        // the same width for layout.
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
        // Splits on single spaces only. A word wider than the limit stays whole on its own line,
        // and null or empty text gives no lines.
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            // The length check keeps a line from ever being flushed empty, so the first word of a
            // line is always accepted.
            if (font.width(next) > width && line.length() > 0) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else line = new StringBuilder(next);
        }
        // Adds the last partial line, which the loop never flushes.
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    /**
     * truncates text with an ellipsis if wider than width
     */
    private String cut(String s, int w) {
        // Text that fits is returned unchanged, without an ellipsis.
        if (font.width(s) <= w) return s;
        while (s.length() > 1 && font.width(s + "…") > w) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    // ---- content card helpers ----

    /**
     * does resources/assets/calrarel_sync/textures/gui/achievements/<achId>.png exist? (cached)
     */
    private boolean hasIcon(String id) {
        // Each id is looked up in the resource manager once; the answer, including false after an
        // exception, stays cached in iconExists for this screen.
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
        // The id is lowercased and cut down to a-z, 0-9 and '_', so it forms a valid resource path
        // and matches the cache key used by hasIcon.
        String id = str(ach, "id").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        boolean owned = ach.has("owned") && ach.get("owned").getAsBoolean();
        boolean hidden = ach.has("hidden") && ach.get("hidden").getAsBoolean();
        // The rarity colour drives the border, the placeholder glyph and the glow; without one,
        // the accent colour is used.
        int rc = color(str(ach.getAsJsonObject("rarity"), "color"), 0xFFD8A36C);
        // A 1 px frame around the icon, strong for owned achievements and faint for locked ones.
        g.fill(x - 1, y - 1, x + sz + 1, y + sz + 1, a(rc, owned ? 0.9f : 0.3f)); // rarity border
        g.fill(x, y, x + sz, y + sz, 0xFF21131D); // glass panel
        // Hidden achievements always show "?" even when an icon exists; otherwise a missing PNG
        // falls back to a star glyph.
        if (hidden || !hasIcon(id)) {
            g.centeredText(font, hidden ? "?" : "✦", x + sz / 2, y + (sz - 8) / 2, owned ? rc : a(rc, 0.5f));
        } else {
            try { // per-achievement PNG; drawing failures are ignored
                g.blit(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath("calrarel_sync",
                                "textures/gui/achievements/" + id + ".png"),
                        x, y, 0, 0, sz, sz, 256, 256, 256, 256);
            } catch (Throwable t) {
            }
            // Locked achievements keep their icon but get a dark overlay drawn over it.
            if (!owned) g.fill(x, y, x + sz, y + sz, 0xAA1C1118); // dim locked
        }
    }

    // ---------------- render ----------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Everything the menu draws goes through draw, so one catch covers every tab.
        try {
            draw(g, mx, my);
        } catch (Throwable t) {
            // Logs only the first failure of this instance, so a broken tab cannot flood the log
            // once per frame.
            if (!failed) {
                failed = true;
                AdminServer.LOG.error("CALRAREL menu render failed", t);
            }
            g.centeredText(font, "Меню CALRAREL: ошибка отображения — " + t.getClass().getSimpleName(), width / 2, height / 2, 0xFFFF8A9A);
        }
        // Runs after the menu so that whatever the base screen draws ends up on top.
        super.extractRenderState(g, mx, my, pt);
    }

    // ---------------- navigation ----------------
    private static final String[] SEC_NAME = {
            "Главная", "Профиль", "Фамильяры", "Способности",
            "Кейсы", "Обмен", "Пропуск", "Настройки", "Админ"};
    /**
     * SEC_NAME, SEC_ICON, SEC_TABS and SEC_LAST are parallel arrays indexed by section 0..8; the
     * last section, admin, is hidden unless admin() is true.
     */
    private static final String[] SEC_ICON = {"home", "profile", "familiars",
            "abilities", "cases", "trade", "pass", "settings", "admin"};
    // tab ids (indices into SUB_NAME) belonging to each section
    private static final int[][] SEC_TABS = {
            {0}, {1, 2, 3, 4}, {6}, {10}, {9}, {11}, {7}, {5}, {8}};
    /**
     * Indexed by tab id, not by section; it gives the breadcrumb label and the labels of the
     * sub-tab strip.
     */
    private static final String[] SUB_NAME = {
            "Главная", "Обзор", "Титулы", "Достижения", "Статистика",
            "Настройки", "Фамильяры", "Пропуск", "Админ",
            "Кейсы", "Способности", "Обмен"};
    // last opened tab per section
    private static final int[] SEC_LAST = {0, 1, 6, 10, 9, 11, 7, 5, 8};

    /**
     * Linear search over SEC_TABS. Example: tab 3 is in {1, 2, 3, 4}, so it belongs to section 1;
     * an id found in no section returns 0 (Home).
     */
    static int secOf(int tab) {
        for (int s = 0; s < SEC_TABS.length; s++)
            for (int t : SEC_TABS[s]) if (t == tab) return s;
        return 0;
    }

    /**
     * Tab 7 never becomes current through this path, because it opens the full pass screen; a
     * later return to the menu keeps the previous tab.
     */
    private void switchTab(int t) {
        if (t == 7) {
            // the pass tab opens the full pass view instead
            openFullPass();
            return;
        }
        // Silently ignored for non-admins, the same gate as the hidden sidebar entry.
        if (t == 8 && !admin()) return; // admin tab only for admins
        // Re-selecting the current tab is a no-op, so it does not restart the fade or close the
        // detail window.
        if (tab == t) return;
        tab = t;
        lastTab = t;
        // SEC_LAST is static, so a section reopens on its last sub-tab even in a new menu
        // instance.
        SEC_LAST[secOf(t)] = t;
        tabAt = System.currentTimeMillis();
        // Switching tabs also closes any open achievement detail window.
        detail = null;
    }

    /**
     * Entering a section means returning to its remembered sub-tab, which switchTab then handles
     * like any other tab change.
     */
    private void openSection(int s) {
        switchTab(SEC_LAST[s]);
    }

    // ---- content ----

    /**
     * balance line for the page header, or null when there is nothing to show
     */
    static String balanceText() {
        // Locale.ROOT groups with commas, which are then replaced by spaces: 1234567 becomes "1
        // 234 567". It returns null when there is no profile or no balance, and the header then
        // draws no plate.
        JsonObject p = profile();
        return p != null && p.has("balance") && !p.get("balance").isJsonNull() ? String.format(Locale.ROOT, "%,d", lnum(p, "balance")).replace(',', ' ') : null;
    }

    /**
     * small 7px diamond-shaped currency marker with a light glint
     */
    static void shard(GuiGraphicsExtractor g, int x, int y, int col) {
        // Row widths 1, 3, 5, 7, 5, 3, 1 centred on x + 3 form a 7×7 diamond.
        int[] w = {1, 3, 5, 7, 5, 3, 1};
        for (int i = 0; i < 7; i++)
            g.fill(x + 3 - w[i] / 2, y + i, x + 3 - w[i] / 2 + w[i], y + i + 1, col);
        // The glint keeps the alpha of col, so it fades together with the marker.
        int hi = (col & 0xFF000000) | 0xF4E4D5;
        g.fill(x + 2, y + 2, x + 3, y + 3, hi); // top-left glint
        g.fill(x + 3, y + 1, x + 4, y + 2, hi);
    }

    /**
     * filled rect with 1px chamfered corners
     */
    static void rrect(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // Boxes smaller than 3 px are drawn as a plain rectangle, because cutting corners would
        // leave nothing.
        if (w < 3 || h < 3) {
            g.fill(x, y, x + w, y + h, color);
            return;
        }
        // A full-height middle strip plus two side columns that stop 1 px short at top and bottom
        // leave each corner pixel empty.
        g.fill(x + 1, y, x + w - 1, y + h, color);
        g.fill(x, y + 1, x + 1, y + h - 1, color);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }





    private void draw(GuiGraphicsExtractor g, int mx, int my) {
        // Cleared first, so only what this frame draws can be clicked.
        hits.clear();
        // Zeroing the model rectangle means only tabs that draw a model (profile and familiars)
        // give drag-to-rotate a target.
        modelX0 = modelY0 = modelX1 = modelY1 = 0;
        // open goes from 0 to 1 over 260 ms and fades every shell colour through a().
        float open = ease((System.currentTimeMillis() - openedAt) / 260.0F);
        // Example: 130 ms after opening, open = 0.875 and slide = round(1.25) = 1 px; at 260 ms it
        // reaches 0.
        int slide = Math.round((1.0F - open) * 10.0F);
        int x = this.px;
        int y = py + slide;
        // мягкая тень вокруг панели
        for (int r = 6; r >= 1; r--) {
            // Six nested rectangles around the panel, from 12 px out to 2 px out; inner layers get
            // more alpha ((7 - r) / 6 × open), and the overlapping layers build a soft edge.
            g.fill(x - r * 2, y - r * 2, x + pw + r * 2, y + ph + r * 2,
                    a(249078636, open * (7 - r) / 6.0F));
        }
        // Panel body colours are signed ARGB literals; each passes through a() so it fades in with
        // the panel.
        glass(g, x, y, pw, ph, a(-248572126, open), a(-216920812, open), a(1440260972, open));
        // уголки рамки
        g.fill(x + 2, y + 2, x + 12, y + 3, a(-3960222, open));
        g.fill(x + 2, y + 3, x + 3, y + 10, a(-3960222, open));
        g.fill(x + 4, y + 4, x + 6, y + 6, a(-3960222, open));
        g.fill(x + 2, y + ph - 3, x + 12, y + ph - 2, a(-3960222, open));
        g.fill(x + 2, y + ph - 10, x + 3, y + ph - 3, a(-3960222, open));
        g.fill(x + 4, y + ph - 6, x + 6, y + ph - 4, a(-3960222, open));
        g.fill(x + pw - 12, y + 2, x + pw - 2, y + 3, a(-3960222, open));
        g.fill(x + pw - 3, y + 3, x + pw - 2, y + 10, a(-3960222, open));
        g.fill(x + pw - 6, y + 4, x + pw - 4, y + 6, a(-3960222, open));
        g.fill(x + pw - 12, y + ph - 3, x + pw - 2, y + ph - 2, a(-3960222, open));
        g.fill(x + pw - 3, y + ph - 10, x + pw - 2, y + ph - 3, a(-3960222, open));
        g.fill(x + pw - 6, y + ph - 6, x + pw - 4, y + ph - 4, a(-3960222, open));
        // верхняя кромка, ярче всего посередине
        for (int i = 0; i < pw - 2; i++) {
            // The alpha follows a half sine across the width: 0 at both ends and 255 in the
            // middle, so the line glows toward its centre.
            g.fill(x + 1 + i, y, x + 2 + i, y + 1,
                    a((int) (255.0 * Math.sin((float) i / (pw - 2) * 3.141592653589793)) << 24 | 0xd8a36c, open));
        }
        g.fillGradient(x + 1, y + 1, x + pw - 1, y + 28, a(714488905, open), 0);
        // Darker strip behind the sidebar, from the header line down to the panel bottom.
        g.fill(x + 1, y + 28, x + this.sw + 9, y + ph - 1, a(855638016, open));
        g.text(font, "◆ CALRAREL", x + 10, y + 10, a(-2579604, open), true);
        // The breadcrumb adds the sub-tab name only for sections with more than one tab, and is
        // cut to fit about half the panel width.
        int sec = secOf(tab);
        String path = SEC_NAME[sec] + (SEC_TABS[sec].length > 1 ? "  ›  " + SUB_NAME[tab] : "");
        g.text(font, cut(path, pw / 2 - 40), x + 18 + font.width("◆ CALRAREL"), y + 10, a(-4084571, open),
                false);
        // Header buttons are created with drawingContent false, so they still react to clicks
        // above the content area.
        button(g, mx, my, x + pw - 24, y + 6, 17, 17, "✕", false, false, this::onClose);
        button(g, mx, my, x + pw - 45, y + 6, 17, 17, "⟳", false, false,
                () -> MenuClient.request("{\"action\":\"refresh\"}"));
        String balance = balanceText();
        // The right edge leaves room for the refresh and close buttons, and the balance plate
        // grows leftward from it.
        int right = x + pw - 52;
        if (balance != null) {
            // 26 px of padding holds the shard marker and the margins around the number.
            int bw = font.width(balance) + 26;
            int bx = right - bw;
            rrect(g, bx, y + 6, bw, 17, a(1435385158, open));
            rrect(g, bx + 1, y + 7, bw - 2, 15, a(-870247395, open));
            shard(g, bx + 7, y + 11, a(-2579604, open));
            g.text(font, balance, bx + 18, y + 11, a(-727851, open), false);
            hits.add(new Btn(bx, y + 6, bw, 17, () -> {})); // плашка баланса забирает клик себе
        } else if (loading()) {
            g.text(font, "загрузка…", right - font.width("загрузка…"), y + 11,
                    a(-5928062, open), false);
        }
        g.horizontalLine(x + 1, x + pw - 2, y + 28, a(869835628, open));
        int sy = y + 34;
        Minecraft mc = Minecraft.getInstance();
        // The player card is shown only with the wide sidebar (sw = 116) and in a world; with the
        // narrow 30 px sidebar the sections start straight below the header.
        if (this.sw > 40 && mc.player != null) {
            // карточка игрока над списком разделов
            rrect(g, x + 6, sy, this.sw, 26, a(587202559, open));
            try {
                // Skin lookup goes through the connection's player list; when no entry exists yet,
                // the card is drawn without a face.
                PlayerInfo info = mc.player.connection.getPlayerInfo(mc.player.getUUID());
                if (info != null) {
                    PlayerFaceExtractor.extractRenderState(g, info.getSkin(), x + 11, sy + 5, 16);
                }
            } catch (Throwable ignored) {
                // без лица карточка всё равно рисуется
            }
            // The name is cut to fit the sidebar minus the 16 px face and padding.
            String name = mc.player.getGameProfile().name();
            g.text(font, cut(name, this.sw - 34), x + 32, sy + 5, a(-727851, open), false);
            g.text(font, cut(admin() ? "администратор" : "игрок CALRAREL", this.sw - 34),
                    x + 32, sy + 15, a(-5928062, open), false);
            sy += 32;
        }
        // последний раздел (админ-панель) виден только администратору
        int count = admin() ? SEC_NAME.length : SEC_NAME.length - 1;
        // Row height is the free height divided among the sections, kept between 18 and 23.
        // Example: free 136 px for 8 sections gives 17, which is raised to 18.
        int step = Math.max(18, Math.min(23, (y + ph - 22 - sy) / count));
        for (int s = 0; s < count; s++) {
            int ix = x + 6;
            int iy = sy + s * step;
            int iw = this.sw;
            int ih = step - 2;
            // The highlighted section comes from secOf(tab), so sub-tabs of one section all light
            // the same row.
            boolean active = s == sec;
            boolean hot = hover0(mx, my, ix, iy, iw, ih);
            if (active) {
                rrect(g, ix, iy, iw, ih, a(1150172486, open));
                g.fill(ix, iy + 3, ix + 2, iy + ih - 3, a(-2579604, open));
            } else if (hot) {
                rrect(g, ix, iy, iw, ih, a(452984831, open));
            }
            MenuClient.icon(g, SEC_ICON[s], ix + 6, iy + (ih - 14) / 2, 14);
            if (this.sw > 40) {
                g.text(font, cut(SEC_NAME[s], this.sw - 40), ix + 26, iy + (ih - 8) / 2,
                        active ? -2579604 : s == SEC_NAME.length - 1 ? -867221 : -727851, false);
                // Each row shows the digit key that keyPressed maps to it: row s is opened by key
                // s + 1.
                String key = String.valueOf(s + 1);
                g.text(font, key, ix + iw - 6 - font.width(key), iy + (ih - 8) / 2,
                        a(active ? -1718731450 : 1442840575, open), false);
            }
            final int target = s;
            // target is copied to a final local so each lambda opens its own section.
            hits.add(new Btn(ix, iy, iw, ih, () -> openSection(target)));
        }
        // The hint's upper digit follows count, so it tells non-admins 1–8 and admins 1–9.
        if (MenuClient.settings.menuHint && this.sw > 40) {
            g.text(font, cut("Клавиши 1–" + count + ", Tab", this.sw),
                    x + 10, y + ph - 13, -5928062, false);
        }
        // Reset on every frame because the sub-tab strip below may shift it; mouseClicked and
        // mouseScrolled use the values from the latest frame.
        cy = py + 34;
        ch = ph - 40;
        int[] subs = SEC_TABS[sec];
        if (subs.length > 1) {
            // полоска вкладок внутри раздела
            int tx = this.cx;
            int ty = y + 34;
            // Equal widths with integer division. Example: cw = 273 over four tabs gives 68 px
            // each, and 1 px is left unused at the right.
            int tw = cw / subs.length;
            rrect(g, tx, ty, tw * subs.length, 18, a(587202559, open));
            for (int k = 0; k < subs.length; k++) {
                int sub = subs[k];
                boolean active = sub == tab;
                int kx = tx + k * tw;
                boolean hot = hover0(mx, my, kx, ty, tw, 18);
                if (active) {
                    rrect(g, kx + 1, ty + 1, tw - 2, 16, a(-7911862, open));
                } else if (hot) {
                    rrect(g, kx + 1, ty + 1, tw - 2, 16, a(587202559, open));
                }
                g.centeredText(font, cut(SUB_NAME[sub], tw - 6), kx + tw / 2, ty + 5, active ? -1 : -4084571);
                // Each strip button captures its own tab id; switchTab ignores a click on the tab
                // that is already active.
                hits.add(new Btn(kx, ty, tw, 18, () -> switchTab(sub)));
            }
            // The strip takes 18 px plus a 6 px gap off the top of the content area.
            cy += 24;
            ch -= 24;
        }
        // fade rises from 0 to 1 over 200 ms after a tab switch, driving the slide-in shift and
        // the overlay below.
        float fade = ease((System.currentTimeMillis() - tabAt) / 200.0F);
        int shift = Math.round((1.0F - fade) * 14.0F);
        // The clip band follows the panel's open slide, but hit tests in mouseClicked use cy
        // without it, so the two differ by a few pixels only during the first 260 ms.
        int top = cy + slide;
        // The clip is 2 px wider than the content on each side, so outlines and glows at the edges
        // are not cut off.
        g.enableScissor(this.cx - 2, top, this.cx + cw + 2, top + ch);
        // Content is drawn at its scrolled position; anything outside the clip is invisible, but
        // its buttons are still registered as content buttons.
        int oy = top - scroll[tab];
        // The new tab's content starts up to 14 px to the right and slides into place as fade
        // reaches 1.
        int bx = this.cx + shift;
        // Any Btn created until the finally block is tagged as content.
        drawingContent = true;
        int full;
        try {
            // Each case returns the full unscrolled height it drew; tab 8 and any unknown id fall
            // to the admin tab, which refuses non-admins itself.
            switch (tab) {
                case 0:
                    full = home(g, mx, my, bx, oy);
                    break;
                case 1:
                    full = profileTab(g, mx, my, bx, oy);
                    break;
                case 2:
                    full = titles(g, mx, my, bx, oy);
                    break;
                case 3:
                    full = achievements(g, mx, my, bx, oy);
                    break;
                case 4:
                    full = statistics(g, mx, my, bx, oy);
                    break;
                case 5:
                    full = settingsTab(g, mx, my, bx, oy);
                    break;
                case 6:
                    full = familiarsTab(g, mx, my, bx, oy);
                    break;
                case 7:
                    full = passTab(g, mx, my, bx, oy);
                    break;
                case 9:
                    full = casesTab(g, mx, my, bx, oy);
                    break;
                case 10:
                    // External tabs receive the font, geometry and a callback that adds their
                    // clickable areas to hits, so their buttons behave like the ones drawn here.
                    full = LegacyTab.draw(g, font, mx, my, bx, oy, cw,
                            (hx, hy, hw, hh, run) -> hits.add(new Btn(hx, hy, hw, hh, run)),
                            () -> LegacyEditorBridge.open(this));
                    break;
                case 11:
                    full = TradeTab.draw(g, font, mx, my, bx, oy, cw,
                            (hx, hy, hw, hh, run) -> hits.add(new Btn(hx, hy, hw, hh, run)), this);
                    break;
                default:
                    full = adminTab(g, mx, my, bx, oy);
                    break;
            }
        } finally {
            // Reset even when a tab throws, so later header or detail buttons are not tagged as
            // content.
            drawingContent = false;
        }
        // затемнение, пока новая вкладка проявляется
        if (fade < 1.0F) {
            g.fill(this.cx - 2, top, this.cx + cw + 2, top + ch, a(-15266025, (1.0F - fade) * 0.8F));
        }
        g.disableScissor();
        // The bottom overlay and the clip end here, so the scroll bar and the detail window draw
        // above the content.
        contentH = full;
        // How far this tab can scroll; zero when the content fits.
        int maxScroll = Math.max(0, full - ch);
        // Clamping happens after drawing, because only now is the height known; mouseScrolled
        // limits only the bottom end, and this line applies the top limit on the next frame.
        scroll[tab] = Math.max(0, Math.min(scroll[tab], maxScroll));
        if (maxScroll > 0) {
            // полоса прокрутки
            int thumb = Math.max(16, ch * ch / full);
            int thumbY = top + (ch - thumb) * scroll[tab] / maxScroll;
            g.fill(this.cx + cw + 3, thumbY, this.cx + cw + 5, thumbY + thumb, -1713855636);
        }
        // Drawn last and outside the clip; drawDetail first clears hits, so while it is open only
        // its own controls react.
        if (detail != null) {
            drawDetail(g, mx, my);
        }
    }

    /** Плашка «загрузка / проблема с сайтом»; возвращает занятую высоту (0 — если всё в порядке). */
    private int status(GuiGraphicsExtractor g, int x, int y) {
        // Shows a loading note when there is no problem yet but data is still loading, and the
        // problem text when there is one.
        String problem = siteProblem();
        if (problem == null && !loading()) {
            return 0;
        }
        List<String> lines = wrap(problem == null
                ? "Загружаю данные с сайта CALRAREL…"
                : problem, cw - 16);
        // 5 px of padding above and below, plus 10 px per wrapped line.
        int h = 10 + lines.size() * 10;
        glass(g, x, y, cw, h, problem == null ? 584622956 : 872381066, 285212672,
                problem == null ? 1440260972 : -1996518758);
        for (int i = 0; i < lines.size(); i++) {
            g.text(font, lines.get(i), x + 8, y + 6 + i * 10, problem == null ? -4084571 : -30054, false);
        }
        // The extra 6 px is the gap before whatever the caller draws next.
        return h + 6;
    }

    // ——— вкладка «Главная»: приветствие, текущий титул, плитки-метрики, быстрый доступ ———

    private int home(GuiGraphicsExtractor g, int mx, int my, int bx, int oy) {
        int y = oy;
        JsonObject p = profile();
        String name = data() != null ? str(data(), "name") : "";
        // The greeting is drawn at 1.5× in a pushed pose, so the scaling does not leak into later
        // drawing.
        g.pose().pushMatrix();
        g.pose().translate(bx, y + 2);
        g.pose().scale(1.5F, 1.5F);
        g.text(font, "Привет, " + name + "!", 0, 0, -727851, true);
        g.pose().popMatrix();
        y += 18;
        // Without a profile the title is skipped and the hint about the titles tab is shown.
        JsonObject title = p != null ? p.getAsJsonObject("title") : null;
        if (title != null && !str(title, "name").isEmpty()) {
            // The preview includes the player's name after the title prefix; the caption is placed
            // after the returned width.
            int tw = lookPreview(g, bx, y, title, name, meDonor());
            g.text(font, "твой титул сейчас", bx + tw + 6, y, -5928062, false);
        } else {
            g.text(font, "Титул не выбран — загляни в раздел «Титулы».", bx, y, -4084571, false);
        }
        y += 16;
        // The tiles start below the status plate, which is 0 px tall when everything is loaded.
        int row = y + status(g, bx, y);
        // Two tiles per row with a 6 px gap between them.
        int tw = (cw - 6) / 2;
        int th = 46;
        JsonObject ac = p != null ? p.getAsJsonObject("achievements") : null;
        int owned = num(ac, "owned");
        int total = num(ac, "total");
        tile(g, bx, row, tw, th, "achievements", "Достижения",
                p == null ? "Нет данных" : owned + " из " + total,
                p == null ? -1.0F : total == 0 ? 0.0F : (float) owned / total);
        tile(g, bx + tw + 6, row, tw, th, "titles", "Осколки эха",
                p != null && p.has("balance") && !p.get("balance").isJsonNull()
                ? String.format(Locale.ROOT, "%,d ◈", lnum(p, "balance")).replace(',', ' ')
                : "Нет данных", -1.0F);
        int row2 = row + (th + 6);
        tile(g, bx, row2, tw, th, "stats", "Время на сервере",
                stats().has("play_ticks") ? hours(lnum(stats(), "play_ticks")) : "Нет данных", -1.0F);
        JsonObject last = ac != null && ac.has("last") && ac.get("last").isJsonObject()
                ? ac.getAsJsonObject("last") : null;
        tile(g, bx + tw + 6, row2, tw, th, "achievements", "Последнее достижение",
                last == null ? "Нет данных" : str(last, "name"), -1.0F);
        // Quick-access tiles start 10 px below the second tile row.
        int qy = row2 + (th + 10);
        g.text(font, "БЫСТРЫЙ ДОСТУП", bx, qy, -5928062, false);
        qy += 12;
        // {иконка, подпись, номер вкладки}
        String[][] quick = { { "familiars", "Фамильяры", "6" },
                { "cases", "Кейсы", "9" },
                { "pass", "Пропуск", "7" },
                { "titles", "Титулы", "2" } };
        // Four equal tiles with three 6 px gaps; with cw = 273 each tile is 63 px wide.
        int qw = (cw - 18) / 4;
        for (int k = 0; k < quick.length; k++) {
            int qx = bx + k * (qw + 6);
            // Hover counts only inside the visible content band, like the buttons.
            boolean hot = hover0(mx, my, qx, qy, qw, 34) && my >= cy && my < cy + ch;
            rrect(g, qx, qy, qw, 34, hot ? 1150172486 : 536870911);
            if (hot) {
                g.outline(qx, qy, qw, 34, -1718731450);
            }
            MenuClient.icon(g, quick[k][0], qx + (qw - 14) / 2, qy + 4, 14);
            g.centeredText(font, cut(quick[k][1], qw - 4), qx + qw / 2, qy + 22, hot ? -2579604 : -727851);
            // The target tab id is kept as a string in the table above and parsed here; the pass
            // entry (7) opens the full pass screen through switchTab.
            int target = Integer.parseInt(quick[k][2]);
            hits.add(new Btn(qx, qy, qw, 34, () -> switchTab(target)));
        }
        qy += 42;
        // Height from the first line to below the quick-access row, plus 6 px.
        return qy - oy + 6;
    }



    private void tile(GuiGraphicsExtractor g, int x, int y, int w, int h,
                      String icon, String title, String sub, float groupKey) {
        card(g, x, y, w, h);
        MenuClient.icon(g, icon, x + 6, y + 6, 12);
        g.text(font, title, x + 22, y + 8, 0xFFC1ACA5, false);
        g.pose().pushMatrix();
        g.pose().translate(x + 8, y + 22);
        g.pose().scale(1.25f, 1.25f);
        // The text is drawn at 1.25× scale, so the cut width is divided by 1.25 to fit the
        // unscaled tile.
        g.text(font, cut(sub, (int) ((w - 16) / 1.25f)), 0, 0, 0xFFF4E4D5, true);
        g.pose().popMatrix();
        // The last argument is the bar fraction; negative values, such as -1 from home, draw no
        // bar.
        if (groupKey >= 0f)
            bar(g, x + 8, y + h - 8, w - 16, 3, groupKey, 0xFFD8A36C);
    }

    /**
     * Titles may carry their style under "look" or directly in their own fields; null gives
     * TitleLook.NONE.
     */
    private static TitleLook lookOf(JsonObject t) {
        return t == null ? TitleLook.NONE
                : TitleLook.of(t.has("look") && t.get("look").isJsonObject()
                ? t.getAsJsonObject("look") : t, false);
    }

    private static boolean meDonor() {
        JsonObject p = profile();
        return p != null && p.has("donor") && p.get("donor").getAsBoolean();
    }

    /**
     * Returns the pixel width of the whole line (prefix plus nick), so callers can place text
     * right after it.
     */
    private int lookPreview(GuiGraphicsExtractor g, int x, int y, JsonObject t,
                            String nick, boolean withCursor) {
        // The animation clock is milliseconds / 50, which is 20 steps per second, and the title
        // animation setting is passed through.
        MutableComponent c = Component.empty()
                .append(lookOf(t).prefix(withCursor, System.currentTimeMillis() / 50,
                        MenuClient.settings.titleAnim))
                .append(Component.literal(nick)
                        .withStyle(s -> s.withColor(0xF4E4D5)));
        g.text(font, c, x, y, 0xFFFFFFFF, true);
        return font.width(c);
    }

    /** Название в угловых скобках с бегущим по буквам бликом, затем подпись. */
    private void titlePreview(GuiGraphicsExtractor g, int x, int y, String name,
                              int color, String sub) {
        // A 4-second loop: phase goes from 0 to 1 and moves the highlight across the bracketed
        // name.
        double phase = (System.currentTimeMillis() % 4000) / 4000.0;
        int cx = x;
        int[] cps = ("⟨" + name + "⟩").codePoints().toArray();
        for (int i = 0; i < cps.length; i++) {
            String ch = new String(Character.toChars(cps[i]));
            // The highlight centre moves from 4 characters before the first to 6 after the last,
            // so it enters and leaves the text fully.
            double swarm = phase * (cps.length + 10) - 4.0;
            // Example: the character at the centre gets 0.8 white, one character away 0.5, two
            // away 0.2, and three or more away 0.
            float f = (float) Math.max(0, 0.8 - Math.abs(i - swarm) * 0.3);
            g.text(font, ch, cx, y, mix(color, 0xFFFFFF, f), true);
            cx += font.width(ch);
        }
        g.text(font, " " + sub, cx, y, 0xFFF4E4D5, true);
    }

    /**
     * Linear blend per RGB channel (f = 0 gives a, f = 1 gives b); the result is always opaque,
     * whatever the inputs' alpha.
     */
    private static int mix(int a, int b, float f) {
        return 0xFF000000
                | ((int) (((a >> 16) & 255) * (1 - f) + ((b >> 16) & 255) * f) << 16)
                | ((int) (((a >> 8) & 255) * (1 - f) + ((b >> 8) & 255) * f) << 8)
                | (int) ((a & 255) * (1 - f) + (b & 255) * f);
    }

    /**
     * Вкладка «Профиль»: слева 3D-модель игрока (поворот мышью), справа ник, титул
     * и сводка; ниже эксклюзивный титул, уникальные награды и анкета.
     */
    private int profileTab(GuiGraphicsExtractor g, int mx, int my, int x0, int y0) {
        // The height is measured from y0, which includes the status plate when there is one.
        int y = y0;
        JsonObject p = profile();
        String nick = data() != null ? str(data(), "name") : "";
        y += status(g, x0, y);

        // The model column is at most 110 px and a third of the content width; its height is fixed
        // at 132.
        int modelW = Math.min(110, cw / 3), modelH = 132;
        glass(g, x0, y, modelW, modelH, 0x33572530, 0x22140D15, 0x55D8A36C);
        g.fillGradient(x0 + 1, y + modelH - 40, x0 + modelW - 1,
                y + modelH - 1, 0x000000, 0x33D8A36C);
        // The model rectangle is saved in screen coordinates so mouseClicked can start a drag on
        // it.
        modelX0 = x0;
        modelY0 = y;
        modelX1 = x0 + modelW;
        modelY1 = y + modelH;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            float mx2 = x0 + modelW / 2f + modelYaw, my2 = y + 40;
            // While dragging, or with the cursor outside the box, the model looks at a point 40 px
            // down the box, moved sideways by modelYaw; otherwise it follows the real cursor with
            // the same offset.
            if (dragging || !hover0(mx, my, x0, y, modelW, modelH)) {
                mx2 = x0 + modelW / 2f + modelYaw;
                my2 = y + 40;
            } else {
                mx2 = mx + modelYaw;
                my2 = my;
            }
            try {
                // Rendering failures of the entity preview are swallowed, so the rest of the
                // profile still draws.
                InventoryScreen
                        .extractEntityInInventoryFollowsMouse(g, x0 + 4, y + 4,
                                x0 + modelW - 4, y + modelH - 4, 46, 0.0625f,
                                mx2, my2, mc.player);
            } catch (Throwable ignored) {
            }
        }
        g.centeredText(font, "тяни мышью — поворот", x0 + modelW / 2, y + modelH + 3,
                0xFFA58B82);

        // These locals shadow the panel geometry fields px and pw inside this method; here they
        // mean the right-hand info column.
        int px = x0 + modelW + 10, pw = cw - modelW - 10;
        g.pose().pushMatrix();
        g.pose().translate(px, y);
        g.pose().scale(1.5f, 1.5f);
        g.text(font, nick, 0, 0, 0xFFF4E4D5, true);
        g.pose().popMatrix();
        int ly = y + 16;
        JsonObject titleObj = p != null ? p.getAsJsonObject("title") : null;
        int nx = px;
        if (meDonor()) {
            Component dn = Component.empty()
                    .append(TitleLook.crystal(System.currentTimeMillis() / 50,
                            MenuClient.settings.titleAnim))
                    .append(Component.literal(" Донатер CALRAREL")
                            .withStyle(s -> s.withColor(0x9FE7FF)));
            // The nick was drawn at 1.5× scale, so the donor badge starts at 1.5 × the nick width
            // plus 8 px, and sits 13 px higher, on the nick's line.
            g.text(font, dn, nx + Math.round(font.width(nick) * 1.5f) + 8,
                    ly - 13, 0xFFFFFFFF, false);
        }

        if (titleObj != null && !str(titleObj, "name").isEmpty()) {
            // An empty nick makes the preview show only the title prefix.
            lookPreview(g, px, ly, titleObj, "", false);
        } else {
            g.text(font, "Без титула", px, ly, 0xFFC1ACA5, false);
        }
        ly += 16;

        JsonObject ach = p != null ? p.getAsJsonObject("achievements") : null;
        int epic = 0, legend = 0;
        ArrayList<String> uniq = new ArrayList<>();
        // Owned achievements are counted by rarity level, and the counts overlap: level ≥ 3 counts
        // as epic, ≥ 5 also as legendary, ≥ 6 also lists the achievement name as a unique reward.
        for (JsonElement e : arr("achievements")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("owned").getAsBoolean()) {
                int rl = num(a.getAsJsonObject("rarity"), "level");
                if (rl >= 3) epic++;
                if (rl >= 5) legend++;
                if (rl >= 6) uniq.add(str(a, "name"));
            }
        }
        // Each row is a label and a value; without a profile most values show "Нет данных", while
        // play time depends only on stats.
        String[][] facts = {
                {"Регистрация на сайте", p == null ? "Нет данных" : date(str(p, "registered"))},
                {"Время на сервере", stats().has("play_ticks")
                        ? hours(lnum(stats(), "play_ticks")) : "Нет данных"},
                {"Достижения", ach == null ? "Нет данных"
                        : num(ach, "owned") + " из " + num(ach, "total")},
                {"Эпические и выше", p == null ? "Нет данных" : String.valueOf(epic)},
                {"Легендарные и выше", p == null ? "Нет данных" : String.valueOf(legend)},
                {"Осколки эха",
                        p != null && p.has("balance") && !p.get("balance").isJsonNull()
                                ? String.format(Locale.ROOT, "%,d ◈",
                                lnum(p, "balance")).replace(',', ' ')
                                : "Нет данных"},
                {"Награды", p == null ? "Нет данных"
                        : "титулов " + num(p, "titles") + " · рамок " + num(p, "frames")
                        + " · фонов " + num(p, "covers")},
        };
        for (String[] fr : facts) {
            g.fill(px, ly, px + pw, ly + 14, 0x10FFFFFF);
            g.text(font, fr[0], px + 5, ly + 3, 0xFFC1ACA5, false);
            // The value is cut to the room left after the label and 16 px of padding, then
            // right-aligned by measuring the same cut string.
            g.text(font, cut(fr[1], pw - font.width(fr[0]) - 16),
                    px + pw - 5 - font.width(cut(fr[1], pw - font.width(fr[0]) - 16)),
                    ly + 3, 0xFFF4E4D5, false);
            ly += 16;
        }
        // The following blocks start below whichever is taller: the model box with its caption, or
        // the facts list.
        y = Math.max(y + modelH + 16, ly + 4);

        // Only the first title marked exclusive by the studio gets the shortcut button.
        JsonObject exclusive = null;
        for (JsonElement e : arr("titles")) {
            JsonObject t = e.getAsJsonObject();
            if (t.has("studio") && t.getAsJsonObject("studio").has("exclusive")
                    && t.getAsJsonObject("studio").get("exclusive").getAsBoolean()) {
                exclusive = t;
                break;
            }
        }
        // Copied to a final variable so the button lambda can capture it.
        final JsonObject exclusiveF = exclusive;
        if (exclusive != null) {
            button(g, mx, my, x0, y, Math.min(220, cw), 18,
                    "✦ Мой эксклюзивный титул", true, false,
                    () -> minecraft.gui.setScreen(new ExclusiveTitleScreen(this, exclusiveF)));
            y += 24;
        }
        if (!uniq.isEmpty()) {
            g.text(font, "Уникальные награды", x0, y, 0xFFF2C46B, false);
            y += 12;
            int wx = x0;
            for (String u : uniq) {
                // Pills wrap to a new 14 px row when the next one would pass the content's right
                // edge.
                if (wx + pillW("✦ " + u) > x0 + cw) {
                    wx = x0;
                    y += 14;
                }
                pill(g, wx, y, "✦ " + u, 0xFFF2C46B);
                wx += pillW("✦ " + u) + 4;
            }
            y += 16;
        }

        // Questionnaire answers; null when the profile has no "q" object.
        JsonObject q = p != null && p.has("q") && p.get("q").isJsonObject()
                ? p.getAsJsonObject("q") : null;
        // The questionnaire block and its buttons appear only with a profile; the site link below
        // is always shown.
        if (p != null) {
            card(g, x0, y, cw, 14);
            g.text(font, "АНКЕТА", x0 + 6, y + 3, 0xFFD8A36C, false);
            if (p.has("donor") && p.get("donor").getAsBoolean()) {
                pill(g, x0 + cw - pillW("◆ Донатер") - 4, y + 2, "◆ Донатер", 0xFF9FE7FF);
            }
            y += 18;

            if (q != null && q.has("completed") && q.get("completed").getAsBoolean()) {
                // Fields named in "hide" are still shown here, marked as hidden with a different
                // colour.
                JsonObject hide = q.has("hide") ? q.getAsJsonObject("hide") : new JsonObject();
                String[][] qf = {
                        {"Роль", q.has("role") ? str(q, "role") : "—", "role"},
                        {"Имя", q.has("real_name") ? str(q, "real_name") : "не указано", "real_name"},
                        {"Возраст", q.has("age") ? str(q, "age") : "не указан", "age"},
                };
                for (String[] f : qf) {
                    // Each row is label, value and the key used for its hide flag.
                    boolean hiddenF = hide.has(f[2]) && hide.get(f[2]).getAsBoolean();
                    g.fill(x0, y, x0 + cw, y + 14, 0x10FFFFFF);
                    g.text(font, f[0] + (hiddenF ? "  ⊘ скрыто" : ""), x0 + 5, y + 3,
                            hiddenF ? 0xFF6FB6FF : 0xFFC1ACA5, false);
                    // The value is limited to half the width and right-aligned.
                    g.text(font, cut(f[1], cw / 2),
                            x0 + cw - 5 - font.width(cut(f[1], cw / 2)), y + 3, 0xFFF4E4D5, false);
                    y += 16;
                }
                if (q.has("story")) {
                    boolean hiddenS = hide.has("story") && hide.get("story").getAsBoolean();
                    g.text(font, "Как познакомился с Minecraft" + (hiddenS ? "  ⊘ скрыто" : ""),
                            x0, y, hiddenS ? 0xFF6FB6FF : 0xFFC1ACA5, false);
                    y += 11;
                    // The story is wrapped to the full content width, so it may take any number of
                    // lines and makes the tab taller.
                    for (String ln : wrap(str(q, "story"), cw)) {
                        g.text(font, ln, x0, y, 0xFFF4E4D5, false);
                        y += 10;
                    }
                    y += 2;
                }
            } else {
                for (String ln : wrap("Анкета не заполнена. Расскажи немного о себе и "
                        + "выбери свою роль в нашем мире.", cw)) {
                    g.text(font, ln, x0, y, 0xFFC1ACA5, false);
                    y += 10;
                }
                y += 2;
            }
            // The label switches between edit and fill depending on whether the questionnaire is
            // marked completed.
            button(g, mx, my, x0, y, 118, 18,
                    q != null && q.has("completed") && q.get("completed").getAsBoolean()
                            ? "✎ Редактировать анкету" : "✎ Заполнить анкету",
                    true, false, () -> QuestionnaireScreen.open(this));
            button(g, mx, my, x0 + 122, y, 78, 18, "Приватность", false, false,
                    () -> QuestionnaireScreen.open(this));
            // The width is capped by the room left after the first two buttons.
            button(g, mx, my, x0 + 204, y, Math.min(110, cw - 204), 18,
                    "Профиль игрока…", false, false,
                    () -> Minecraft.getInstance().gui.setScreen(new PublicProfileScreen(this)));
            y += 24;
        }

        // Goes through the confirm-link screen, so the player agrees before the browser opens.
        button(g, mx, my, x0, y, 150, 18, "Открыть профиль на сайте",
                false, false, () -> ConfirmLinkScreen.confirmLinkNow(this,
                        "https://profile-site.example/profile.php"));
        y += 24;
        return y - y0;
    }





    private int titles(GuiGraphicsExtractor g, int mx, int my, int cx, int y0) {
        int y = y0;
        // The status plate, when present, pushes all title cards down.
        y += status(g, cx, y);

        JsonArray titles = arr("titles");
        String me = data() != null ? str(data(), "name") : "";

        // Активный титул (с превью, если donor)
        JsonObject profile = profile();
        // The active title is taken from the profile, not from the "active" flags in the titles
        // list.
        JsonObject activeT = profile != null ? profile.getAsJsonObject("title") : null;
        card(g, cx, y, cw, 26);
        g.text(font, "Активный титул:", cx + 8, y + 9, 0xFFC1ACA5, false);
        if (activeT != null && !str(activeT, "name").isEmpty()) {
            lookPreview(g, cx + 12 + font.width("Активный титул:"), y + 9, activeT, "", meDonor());
            // While any title request is pending, the button has no action; the label turns to "…"
            // only when the pending request is the removal itself (key "").
            button(g, mx, my, cx + cw - 70, y + 4, 64, 18,
                    Objects.equals(pendingTitle, "") ? "…" : "Снять", false, true,
                    pendingTitle == null ? () -> setTitle("") : null);
        } else {
            g.text(font, "нет", cx + 12 + font.width("Активный титул:"), y + 9, 0xFFA58B82, false);
        }
        y += 32;

        // Shown only once the profile is loaded; an empty list with no profile falls through to an
        // empty loop.
        if (titles.isEmpty() && profile() != null) {
            for (String s : wrap("У тебя пока нет титулов. Их дают достижения (уровень V путей, испытания) "
                    + "и магазин эха на сайте.", cw)) {
                g.text(font, s, cx, y, 0xFFC1ACA5, false);
                y += 10;
            }
            return y - y0 + 6;
        }

        for (JsonElement el : titles) {
            JsonObject t = el.getAsJsonObject();
            boolean isActive = t.has("active") && t.get("active").getAsBoolean();
            JsonObject r = t.getAsJsonObject("rarity");
            int rc = color(str(r, "color"), 0xFFD8A36C);
            List<String> desc = wrap(str(t, "description"), cw - 110);
            boolean cust = t.has("customizable") && t.get("customizable").getAsBoolean();
            // Only a customizable title whose key equals editKey shows the editor.
            boolean openStyle = cust && str(t, "key").equals(editKey);
            // Card height is 30 px plus up to two description lines, plus 62 px for the editor.
            // Example: two lines with the editor open give 30 + 20 + 62 = 112.
            int h = 30 + Math.min(2, desc.size()) * 10 + (openStyle ? 62 : 0);
            // стекло-карточка и акцент-полоса цвета редкости слева
            glass(g, cx, y, cw, h,
                    isActive ? 0x33D8A36C : 0x1A572530, 0x10140D15, isActive ? 0xAAD8A36C : 0x33FFFFFF);
            // A 2 px strip in the rarity colour along the card's left edge.
            g.fill(cx, y, cx + 2, y + h, rc);

            lookPreview(g, cx + 8, y + 6, t, me, false);

            // эксклюзивный титул студии
            JsonObject studio = t.has("studio") && t.get("studio").isJsonObject()
                    ? t.getAsJsonObject("studio") : null;
            // Exclusive titles get the gold source badge and the configure button.
            boolean excl = studio != null && studio.has("exclusive") && studio.get("exclusive").getAsBoolean();
            int px = cx + 8;
            pill(g, px, y + 17, str(r, "name"), rc);
            px += pillW(str(r, "name")) + 4;
            // The source badge is skipped when empty, so the lifetime badge moves left.
            if (!str(t, "source").isEmpty()) {
                pill(g, px, y + 17, str(t, "source"), excl ? 0xFFF2C46B : 0xFFC1ACA5);
                px += pillW(str(t, "source")) + 4;
            }
            if (studio != null) {
                // срок: «навсегда» или дата окончания
                String life = studio.has("permanent") && studio.get("permanent").getAsBoolean()
                        ? "навсегда"
                        : (str(studio, "expires").isEmpty() ? "" : "до " + date(str(studio, "expires")));
                // Nothing is shown when the title is neither permanent nor has an expiry date.
                if (!life.isEmpty()) pill(g, px, y + 17, life, 0xFFC1ACA5);
            }

            // At most two description lines, matching the height reserved above.
            for (int l = 0; l < Math.min(2, desc.size()); l++) {
                g.text(font, desc.get(l), cx + 8, y + 30 + l * 10, 0xFFA58B82, false);
            }

            String key = str(t, "key");
            // The active title gets a badge instead of a button, so it cannot be set again.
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
                            // The same button toggles the editor; opening loads the title's stored
                            // colour and effect into the working values.
                            if (openStyle) { editKey = null; }
                            else { editKey = fk; editColor = str(t, "color"); editFx = str(t, "fx"); }
                        });
            }

            if (openStyle) {
                // The editor occupies the bottom 60 px of the enlarged card.
                int ey = y + h - 60;
                g.fill(cx + 8, ey - 2, cx + cw - 8, ey - 1, 0x22FFFFFF);
                g.text(font, "Цвет:", cx + 8, ey + 4, 0xFFC1ACA5, false);
                int sx = cx + 8 + font.width("Цвет:") + 6;
                for (String hex : PALETTE) {
                    int c = color(hex, 0xFFD8A36C);
                    // The selected swatch gets a white 16 px frame behind its 12 px colour square.
                    if (hex.equalsIgnoreCase(editColor)) g.fill(sx - 2, ey, sx + 14, ey + 16, 0xFFFFFFFF);
                    g.fill(sx, ey + 2, sx + 12, ey + 14, c);
                    // Each swatch captures its own hex string; clicking only changes the local
                    // preview until "Сохранить".
                    hits.add(new Btn(sx - 2, ey, 16, 16, () -> editColor = hex));
                    sx += 16;
                }
                g.text(font, "Эффект:", cx + 8, ey + 24, 0xFFC1ACA5, false);
                int ex = cx + 8 + font.width("Эффект:") + 6;
                // Effect ids paired with their labels; the button whose id equals editFx is drawn
                // as selected.
                for (String[] f : new String[][]{{"none", "Нет"}, {"shine", "Блеск"}, {"pulse", "Пульс"}, {"rainbow", "Радуга"}}) {
                    int w = font.width(f[1]) + 12;
                    String fk2 = f[0];
                    button(g, mx, my, ex, ey + 20, w, 16, f[1], f[0].equals(editFx), false, () -> editFx = fk2);
                    ex += w + 4;
                }
                // The live preview uses the working colour with the running highlight and the
                // player's name after it.
                titlePreview(g, cx + 8, ey + 44, str(t, "name"), color(editColor, 0xFFD8A36C), me);
                // Saving marks this key as pending, which turns the label into "…" and removes the
                // actions of all title buttons until the answer arrives.
                button(g, mx, my, cx + cw - 92, ey + 40, 84, 16, key.equals(pendingTitle) ? "…" : "Сохранить",
                        true, false, pendingTitle == null ? () -> saveStyle(key) : null);
            }
            y += h + 4;
        }
        return y - y0 + 4;
    }

    /**
     * Null working values fall back to "" and "shine", so the request always carries both fields.
     */
    private void saveStyle(String key) {
        pendingTitle = key;
        JsonObject o = new JsonObject();
        o.addProperty("action", "set_title_style");
        o.addProperty("key", key);
        o.addProperty("color", editColor == null ? "" : editColor);
        o.addProperty("fx", editFx == null ? "shine" : editFx);
        MenuClient.request(o.toString());
    }

    /**
     * An empty key is the request to remove the active title.
     */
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

        // All achievements from the site block; filtering and grouping below work on this one
        // array.
        JsonArray all = arr("achievements");

        // фильтры: тип + ступени редкости, какие реально есть среди достижений
        LinkedHashMap<String, String> filters = new LinkedHashMap<>();
        filters.put("all", "Все");
        filters.put("owned", "Полученные");
        filters.put("missing", "Неполученные");
        // TreeMap orders rarity filters by level; putIfAbsent keeps the name and colour of the
        // first achievement seen at each level.
        TreeMap<Integer, String[]> rarities = new TreeMap<>();
        for (JsonElement el : all) {
            JsonObject r = el.getAsJsonObject().getAsJsonObject("rarity");
            rarities.putIfAbsent(num(r, "level"), new String[]{str(r, "name"), str(r, "color")});
        }
        for (var e : rarities.entrySet()) {
            // Only levels 2 and up get a filter button, keyed "r" plus the level.
            if (e.getKey() >= 2) filters.put("r" + e.getKey(), e.getValue()[0]);
        }
        // The "unique" filter appears only when at least one achievement is flagged unique.
        boolean hasUnique = false;
        for (JsonElement el : all) {
            if (el.getAsJsonObject().has("unique") && el.getAsJsonObject().get("unique").getAsBoolean()) hasUnique = true;
        }
        if (hasUnique) filters.put("unique", "Уникальные");

        int fx = cx;
        for (var e : filters.entrySet()) {
            int w = font.width(e.getValue()) + 12;
            // Filter buttons wrap to a new 18 px row when they would pass the right edge.
            if (fx + w > cx + cw) { fx = cx; y += 18; }
            boolean sel = achFilter.equals(e.getKey());
            String fk = e.getKey();
            // Changing the filter resets this tab's scroll to the top, because the list length
            // changes.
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
            // Unknown filter keys fall to the default branch, which matches only a rarity key such
            // as "r3".
            boolean match = switch (achFilter) {
                case "owned" -> owned;
                case "missing" -> !owned;
                case "unique" -> a.has("unique") && a.get("unique").getAsBoolean();
                case "all" -> true;
                default -> achFilter.equals("r" + level);
            };
            if (!match) continue;
            shown++;
            // Groups keep the order in which their categories first appear in the data.
            groups.computeIfAbsent(str(a, "category"), k -> new ArrayList<>()).add(a);
        }

        // The empty note appears only when filtering removed everything, not when there are no
        // achievements at all.
        if (shown == 0 && !all.isEmpty()) {
            g.text(font, "Здесь пока пусто.", cx, y, 0xFFC1ACA5, false);
            y += 14;
        }

        int cellPx = 26;
        int gap = 6;
        // Cells fit per row with the gap counted between them. Example: cw = 273 gives (273 + 6) /
        // 32 = 8 cells per row; at least one cell per row.
        int perRow = Math.max(1, (cw + gap) / (cellPx + gap));
        for (var entry : groups.entrySet()) {
            int got = 0;
            // The group header shows owned / total for the filtered members of that category.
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
                // Hover needs the cursor inside the visible content band, so cells scrolled under
                // the header get no outline.
                boolean hov = hover0(mx, my, x, yy, cellPx, cellPx) && my >= cy && my < cy + ch;
                if (hov) {
                    g.outline(x - 2, yy - 2, cellPx + 4, cellPx + 4, 0xFFFFFFFF);
                    // The tooltip is suppressed while the detail window is open.
                    if (detail == null) {
                        g.setTooltipForNextFrame(Component.literal(str(a, "name")
                                + (a.get("owned").getAsBoolean() ? "" : "  (не получено)")), mx, my);
                    }
                }
                // A click stores this achievement in detail, and the next frame draws the detail
                // window over the menu.
                hits.add(new Btn(x, yy, cellPx, cellPx, () -> detail = a));
                col++;
            }
            // Advances by the number of rows used: for 10 cells at 8 per row, (10 + 7) / 8 = 2
            // rows of 32 px each, plus 6 px.
            y += ((col + perRow - 1) / perRow) * (cellPx + gap) + 6;
        }
        return y - y0;
    }




    private void drawDetail(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Clearing hits drops every menu button for this frame, so only the window's controls and
        // the outside-click catcher can react.
        JsonObject achievement = this.detail; hits.clear(); graphics.fill(0, 0, width, height, 0x99000000);
        // The window is at most 280 px wide with 15 px margins on each side, has a fixed height of
        // 186 and is centred on the screen.
        int windowW = Math.min(280, width - 30), windowH = 186, windowX = (width - windowW) / 2, windowY = (height - windowH) / 2;
        JsonObject rarity = achievement.getAsJsonObject("rarity"); int accent = color(str(rarity, "color"), 0xFFD8A36C);
        // soft glow around the window in the rarity colour
        for (int layer = 4; layer >= 1; layer--)
            graphics.fill(windowX - layer * 2, windowY - layer * 2, windowX + windowW + layer * 2, windowY + windowH + layer * 2, a(accent, 0.05F * (5 - layer)));
        glass(graphics, windowX, windowY, windowW, windowH, 0xF5361924, 0xF8140D15, a(accent, 0.9F));
        achIcon(graphics, achievement, windowX + 12, windowY + 12, 52);
        int textX = windowX + 74, titleW = windowW - 84;
        List<String> title = wrap(str(achievement, "name"), titleW);
        for (int i = 0; i < Math.min(2, title.size()); i++)
            graphics.text(font, title.get(i), textX, windowY + 12 + i * 10, 0xFFF4E4D5, true);
        // The rarity pill goes under the title, which takes one or two lines.
        int rarityY = windowY + 14 + Math.min(2, title.size()) * 10;
        pill(graphics, textX, rarityY, str(rarity, "name"), accent);
        // Path achievements show their level as a Roman numeral; levels outside 1..5 add an empty
        // numeral.
        int level = num(achievement, "level");
        String category = str(achievement, "category") + (level > 0 ? " · уровень " + roman(level) : "");
        graphics.text(font, cut(category, titleW), textX, rarityY + 15, 0xFFC1ACA5, false);
        boolean owned = achievement.get("owned").getAsBoolean();
        graphics.text(font, owned ? "✔ Получено " + (str(achievement, "unlocked_at").isEmpty() ? "" : date(str(achievement, "unlocked_at"))) : "Ещё не получено", textX, rarityY + 27, owned ? 0xFFD8A36C : 0xFFA58B82, false);
        int y = windowY + 74;
        for (String line : wrap(str(achievement, "description"), windowW - 24)) {
            // Description lines stop 40 px above the window bottom, so the condition, rewards and
            // buttons keep their room.
            if (y > windowY + windowH - 40) break;
            graphics.text(font, line, windowX + 12, y, 0xFFF4E4D5, false); y += 10;
        }
        if (!str(achievement, "condition").isEmpty()) {
            y += 2;
            for (String line : wrap("Как получить: " + str(achievement, "condition"), windowW - 24)) {
                // Condition lines stop at 30 px from the bottom; long text is cut off without an
                // ellipsis.
                if (y > windowY + windowH - 30) break;
                graphics.text(font, line, windowX + 12, y, 0xFFC1ACA5, false); y += 10;
            }
        }
        if (achievement.has("rewards") && achievement.getAsJsonArray("rewards").size() > 0) {
            y += 2; int x = windowX + 12;
            for (JsonElement reward : achievement.getAsJsonArray("rewards")) {
                String text = "★ " + reward.getAsString();
                // Reward pills wrap inside the window, and the loop stops once the rewards would
                // reach the close button row.
                if (x + pillW(text) > windowX + windowW - 12) { x = windowX + 12; y += 13; }
                if (y > windowY + windowH - 26) break;
                pill(graphics, x, y, text, 0xFFF2C46B); x += pillW(text) + 4;
            }
            y += 14;
        }
        if (achievement.has("unique") && achievement.get("unique").getAsBoolean())
            pill(graphics, windowX + 12, windowY + windowH - 22, "✦ Уникальная награда VALDORIA", 0xFFF2C46B);
        // Added before the catcher below, so a click on this button closes the window before the
        // catcher is checked.
        button(graphics, mouseX, mouseY, windowX + windowW - 70, windowY + windowH - 24, 60, 18, "Закрыть", true, false, () -> this.detail = null);
        // a click outside the window closes it
        hits.add(new Btn(0, 0, width, height, () -> { if (!hover0((int) lastMx, (int) lastMy, windowX, windowY, windowW, windowH)) this.detail = null; }));
    }

    private int statistics(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y) {
        // Play statistics come from stats(), which is never null, so every has() check below is
        // direct.
        int start = y; JsonObject statistics = stats(); graphics.text(font, "ИГРОВАЯ СТАТИСТИКА СЕРВЕРА", x, y, 0xFFD8A36C, false); y += 13;
        if (statistics.has("error")) { graphics.text(font, "Не удалось загрузить статистику.", x, y, 0xFFFF8A9A, false); y += 14; }
        // Distance arrives in centimetres and is shown in kilometres with one decimal: 250000 cm
        // gives "2.5 км".
        String[][] cards = {
            {"Время в игре", statistics.has("play_ticks") ? hours(lnum(statistics, "play_ticks")) : "Нет данных"}, {"Игровых сессий", statistics.has("sessions") ? String.valueOf(num(statistics, "sessions")) : "Нет данных"},
            {"Смертей", statistics.has("deaths") ? String.valueOf(num(statistics, "deaths")) : "Нет данных"}, {"Убито мобов", statistics.has("mob_kills") ? String.valueOf(num(statistics, "mob_kills")) : "Нет данных"},
            {"Пройдено", statistics.has("distance_cm") ? String.format(Locale.ROOT, "%.1f км", lnum(statistics, "distance_cm") / 100000.0) : "Нет данных"},
            {"Убито игроков", statistics.has("player_kills") ? String.valueOf(num(statistics, "player_kills")) : "Нет данных"},
            {"Предыдущий вход", statistics.has("previous_login") ? dateMs(lnum(statistics, "previous_login")) : "Нет данных"},
            {"Регистрация на сайте", profile() == null ? "Нет данных" : date(str(profile(), "registered"))}};
        // Three columns when the content is at least 300 px wide, otherwise two; the 5 px gaps are
        // subtracted before dividing.
        int cols = cw >= 300 ? 3 : 2, gap = 5, cardW = (cw - gap * (cols - 1)) / cols; int index = 0;
        for (String[] card : cards) {
            // Cards fill row by row: with three columns, index 4 lands in column 1 of row 1.
            int cardX = x + (index % cols) * (cardW + gap), cardY = y + (index / cols) * 34;
            card(graphics, cardX, cardY, cardW, 30); graphics.text(font, card[0], cardX + 6, cardY + 5, 0xFFC1ACA5, false);
            graphics.text(font, cut(card[1], cardW - 12), cardX + 6, cardY + 17, 0xFFF4E4D5, true); index++;
        }
        // Advances by the number of 34 px rows used, rounded up.
        y += ((index + cols - 1) / cols) * 34 + 2;
        if (statistics.has("bosses")) {
            graphics.text(font, "Боссы", x, y, 0xFFC1ACA5, false); y += 11; int bx = x;
            for (Map.Entry<String, JsonElement> entry : statistics.getAsJsonObject("bosses").entrySet()) {
                String text = entry.getKey() + ": " + entry.getValue().getAsInt();
                if (bx + pillW(text) > x + cw) { bx = x; y += 14; }
                // Bosses with a positive count get the gold pill colour.
                pill(graphics, bx, y, text, entry.getValue().getAsInt() > 0 ? 0xFFF2C46B : 0xFFA58B82); bx += pillW(text) + 4;
            }
            y += 18;
        }
        for (String line : wrap("Вкладок «за месяц» и «за неделю» нет: сервер не хранит историю по дням, поэтому показано всё время. Даты входов мод записывает с момента своей установки.", cw)) {
            graphics.text(font, line, x, y, 0xFFA58B82, false); y += 10;
        }
        y += 8; graphics.text(font, "ДОСТИЖЕНИЯ", x, y, 0xFFD8A36C, false); y += 13;
        // Without a profile, the achievements section ends with the status plate, which explains
        // why.
        JsonObject user = profile(); if (user == null) return y + status(graphics, x, y) - start;
        JsonObject achievements = user.has("achievements") && user.get("achievements").isJsonObject() ? user.getAsJsonObject("achievements") : new JsonObject(); int done = num(achievements, "owned"), total = num(achievements, "total");
        // Zero total shows 0 % instead of dividing by zero.
        float progress = total == 0 ? 0F : (float) done / total; card(graphics, x, y, cw, 34);
        graphics.text(font, "Коллекция: " + done + " из " + total + "  ·  осталось " + (total - done), x + 8, y + 6, 0xFFF4E4D5, false);
        String percent = Math.round(progress * 100.0F) + "%"; graphics.text(font, percent, x + cw - 8 - font.width(percent), y + 6, 0xFFD8A36C, true);
        bar(graphics, x + 8, y + 20, cw - 16, 6, progress, 0xFFD8A36C); y += 40;
        for (JsonElement element : achievements.has("by_rarity") && achievements.get("by_rarity").isJsonArray() ? achievements.getAsJsonArray("by_rarity") : new JsonArray()) {
            JsonObject rarity = element.getAsJsonObject(); int accent = color(str(rarity, "color"), 0xFFD8A36C); int ok = num(rarity, "owned"), all = num(rarity, "total");
            // The bar starts 82 px in, leaving room for the rarity name, and ends 48 px before the
            // right edge for the count.
            graphics.text(font, str(rarity, "name"), x, y + 1, accent, false); bar(graphics, x + 82, y + 2, cw - 130, 5, all == 0 ? 0F : (float) ok / all, accent);
            graphics.text(font, ok + "/" + all, x + cw - font.width(ok + "/" + all), y + 1, 0xFFC1ACA5, false); y += 12;
        }
        // Index 0 is unused; slots 1..5 count owned achievements at each path level.
        int[] paths = new int[6];
        for (JsonElement element : arr("achievements")) {
            JsonObject achievement = element.getAsJsonObject(); int level = num(achievement, "level");
            if (level >= 1 && level <= 5 && achievement.get("owned").getAsBoolean()) paths[level]++;
        }
        y += 4; StringBuilder pathLine = new StringBuilder("По уровням путей:");
        for (int level = 1; level <= 5; level++) pathLine.append("  ").append(roman(level)).append(" — ").append(paths[level]);
        graphics.text(font, cut(pathLine.toString(), cw), x, y, 0xFFC1ACA5, false); y += 12;
        JsonObject last = achievements.has("last") && achievements.get("last").isJsonObject() ? achievements.getAsJsonObject("last") : null;
        JsonObject rare = achievements.has("rarest") && achievements.get("rarest").isJsonObject() ? achievements.getAsJsonObject("rarest") : null;
        graphics.text(font, cut("Последнее: " + (last == null ? "Нет данных" : str(last, "name") + " (" + date(str(last, "at")) + ")"), cw), x, y, 0xFFF4E4D5, false); y += 11;
        graphics.text(font, cut("Самое редкое: " + (rare == null ? "Нет данных" : str(rare, "name") + " — " + str(rare.getAsJsonObject("rarity"), "name")), cw), x, y, 0xFFF4E4D5, false); y += 16;
        if (user.has("paths")) {
            graphics.text(font, "ПУТИ", x, y, 0xFFD8A36C, false); y += 12;
            for (JsonElement element : user.getAsJsonArray("paths")) {
                // A missing or null "next" counts as 0, which means the path is at its maximum.
                JsonObject item = element.getAsJsonObject(); int level = num(item, "level"); long value = lnum(item, "value"); long next = item.has("next") && !item.get("next").isJsonNull() ? item.get("next").getAsLong() : 0L;
                graphics.text(font, cut(str(item, "name") + (level > 0 ? " " + roman(level) : ""), 120), x, y, 0xFFF4E4D5, false);
                // A path at its maximum shows a full bar.
                bar(graphics, x + 124, y + 2, cw - 124 - 90, 5, next > 0L ? (float) value / next : 1.0F, 0xFFF2C46B);
                // The unit string is appended only in the progress form; at the maximum the text
                // is "максимум".
                String right = next > 0L ? value + " / " + next + " " + str(item, "unit") : "максимум";
                graphics.text(font, cut(right, 86), x + cw - font.width(cut(right, 86)), y, 0xFFC1ACA5, false); y += 12;
            }
        }
        return y - start + 6;
    }


    /** Вкладка настроек: переключатели идут столбиком, каждый возвращает y для следующего. Возвращает высоту содержимого. */
    private int settingsTab(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int left, int top) {
        // Each toggle flips a field of the shared MenuClient.settings and saves it immediately, so
        // changes persist even if the menu closes without further action.
        MenuClient.Settings settings = MenuClient.settings;
        // toggle returns the y of the next row, and each call feeds it into the next one.
        int y = toggle(extractor, mouseX, mouseY, left, top,
                "\u041a\u0440\u0430\u0441\u0438\u0432\u044b\u0439 \u0441\u043f\u0438\u0441\u043e\u043a \u0438\u0433\u0440\u043e\u043a\u043e\u0432 (TAB)",
                "\u041f\u0430\u043d\u0435\u043b\u044c CALRAREL \u0441 \u0433\u043e\u043b\u043e\u0432\u0430\u043c\u0438, \u0442\u0438\u0442\u0443\u043b\u0430\u043c\u0438 \u0438 \u043f\u0438\u043d\u0433\u043e\u043c.",
                settings.fancyTab, () -> {
            settings.fancyTab = !settings.fancyTab;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0413\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e CALRAREL",
                "\u041d\u043e\u0432\u043e\u0435 \u043c\u0435\u043d\u044e \u043f\u0440\u0438 \u0437\u0430\u043f\u0443\u0441\u043a\u0435 \u0438\u0433\u0440\u044b \u0432\u043c\u0435\u0441\u0442\u043e \u043e\u0431\u044b\u0447\u043d\u043e\u0433\u043e.",
                settings.newTitle, () -> {
            settings.newTitle = !settings.newTitle;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0411\u0430\u043b\u0430\u043d\u0441 \u041e\u0441\u043a\u043e\u043b\u043a\u043e\u0432 \u043d\u0430 \u044d\u043a\u0440\u0430\u043d\u0435",
                "\u0421\u043f\u0440\u0430\u0432\u0430 \u0441\u043d\u0438\u0437\u0443 \u0432\u043e \u0432\u0440\u0435\u043c\u044f \u0438\u0433\u0440\u044b.",
                settings.balanceHud, () -> {
            settings.balanceHud = !settings.balanceHud;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0417\u0432\u0443\u043a\u0438 \u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441\u0430",
                "\u0422\u0438\u0445\u0438\u0435 \u0437\u0432\u0443\u043a\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0439 \u043c\u0435\u043d\u044e.",
                settings.uiSounds, () -> {
            settings.uiSounds = !settings.uiSounds;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f",
                "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u0432 \u0443\u0433\u043b\u0443 \u044d\u043a\u0440\u0430\u043d\u0430 (\u043e\u0448\u0438\u0431\u043a\u0438 \u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u044e\u0442\u0441\u044f \u0432\u0441\u0435\u0433\u0434\u0430).",
                settings.toasts, () -> {
            settings.toasts = !settings.toasts;
            MenuClient.saveSettings();
        });
        // режим слабого ПК может быть включён лаунчером, а не только этим переключателем
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u26a1 \u0423\u043f\u0440\u043e\u0449\u0451\u043d\u043d\u044b\u0439 \u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441 (\u0441\u043b\u0430\u0431\u044b\u0439 \u041f\u041a)",
                MenuClient.lowPerformance() && !settings.lowPerf
                ? "\u0412\u043a\u043b\u044e\u0447\u0451\u043d \u043b\u0430\u0443\u043d\u0447\u0435\u0440\u043e\u043c CALRAREL (\u0440\u0435\u0436\u0438\u043c \u0441\u043b\u0430\u0431\u043e\u0433\u043e \u041f\u041a)."
                : "\u041c\u0435\u043d\u044c\u0448\u0435 \u0430\u043d\u0438\u043c\u0430\u0446\u0438\u0439 \u0438 \u044d\u0444\u0444\u0435\u043a\u0442\u043e\u0432 \u0432 \u043c\u0435\u043d\u044e \u0438 HUD. \u0412\u0441\u0451 \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442 \u043a\u0430\u043a \u0440\u0430\u043d\u044c\u0448\u0435.",
                MenuClient.lowPerformance(), () -> {
            // Pressing flips only the stored setting; the switch shows
            // MenuClient.lowPerformance(), so it can show as on while the stored value is off.
            settings.lowPerf = !settings.lowPerf;
            MenuClient.saveSettings();
        });

        extractor.text(font,
                "\u0414\u041e\u0421\u0422\u0418\u0416\u0415\u041d\u0418\u0415 \u0411\u041b\u0418\u0417\u041a\u041e", left,
                y + 2, -5928062, false);
        // Section headings add 14 px before the next toggle.
        y = toggle(extractor, mouseX, mouseY, left, y + 14,
                "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f \u00ab\u0414\u043e\u0441\u0442\u0438\u0436\u0435\u043d\u0438\u0435 \u0431\u043b\u0438\u0437\u043a\u043e\u00bb",
                "\u041f\u0430\u043d\u0435\u043b\u044c \u0441\u043f\u0440\u0430\u0432\u0430 \u0441\u0432\u0435\u0440\u0445\u0443, \u043a\u043e\u0433\u0434\u0430 \u0434\u043e \u0434\u043e\u0441\u0442\u0438\u0436\u0435\u043d\u0438\u044f \u043e\u0441\u0442\u0430\u043b\u043e\u0441\u044c \u043d\u0435\u043c\u043d\u043e\u0433\u043e.",
                settings.nearEnabled, () -> {
            settings.nearEnabled = !settings.nearEnabled;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0417\u0432\u0443\u043a \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f",
                "\u0422\u0438\u0445\u0438\u0439 \u0437\u0432\u043e\u043d \u043f\u0440\u0438 \u043f\u043e\u044f\u0432\u043b\u0435\u043d\u0438\u0438 \u043f\u0430\u043d\u0435\u043b\u0438.",
                settings.nearSound, () -> {
            settings.nearSound = !settings.nearSound;
            MenuClient.saveSettings();
        });
        // Value selectors reuse toggle with the switch always shown as on; a click moves to the
        // next value.
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0414\u043b\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c: " + settings.nearSeconds
                + " \u0441",
                "\u041d\u0430\u0436\u043c\u0438, \u0447\u0442\u043e\u0431\u044b \u0441\u043c\u0435\u043d\u0438\u0442\u044c: 3 / 5 / 8 / 12 \u0441\u0435\u043a\u0443\u043d\u0434.",
                true, () -> {
            // Cycles 3 → 5 → 8 → 12 → 3; any stored value of 12 or more goes to 3, and values
            // below 5 go to 5.
            settings.nearSeconds = settings.nearSeconds < 5 ? 5
                    : settings.nearSeconds < 8 ? 8 : settings.nearSeconds < 12 ? 12 : 3;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0420\u0430\u0437\u043c\u0435\u0440 \u043f\u0430\u043d\u0435\u043b\u0438: "
                + (new String[]{"\u043c\u0430\u043b\u0435\u043d\u044c\u043a\u0438\u0439",
                "\u043e\u0431\u044b\u0447\u043d\u044b\u0439", "\u043a\u0440\u0443\u043f\u043d\u044b\u0439"})[Math.max(0,
                Math.min(2, settings.nearSize))],
                "\u041d\u0430\u0436\u043c\u0438, \u0447\u0442\u043e\u0431\u044b \u0441\u043c\u0435\u043d\u0438\u0442\u044c.",
                true, () -> {
            // Cycles 0 → 1 → 2 → 0; the label clamps the stored value into 0..2 before indexing
            // its names.
            settings.nearSize = (settings.nearSize + 1) % 3;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0427\u0430\u0441\u0442\u043e\u0442\u0430: " + (settings.nearGap == 0 ? "\u0441\u0440\u0430\u0437\u0443"
                : "\u043d\u0435 \u0447\u0430\u0449\u0435 \u0440\u0430\u0437\u0430 \u0432 " + (settings.nearGap >= 60
                ? settings.nearGap / 60 + " \u043c\u0438\u043d" : settings.nearGap + " \u0441")),
                "\u041f\u0430\u0443\u0437\u0430 \u043c\u0435\u0436\u0434\u0443 \u043f\u0430\u043d\u0435\u043b\u044f\u043c\u0438: \u0441\u0440\u0430\u0437\u0443 / 30 \u0441 / 2 \u043c\u0438\u043d / 5 \u043c\u0438\u043d.",
                true, () -> {
            // Cycles 0 → 30 → 120 → 300 → 0; any other stored value goes back to 0.
            settings.nearGap = settings.nearGap == 0 ? 30
                    : settings.nearGap == 30 ? 120 : settings.nearGap == 120 ? 300 : 0;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u041f\u0435\u0440\u0432\u043e\u0435 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435 \u0441 "
                + settings.nearFirst + "%",
                "\u041d\u0430\u0436\u043c\u0438, \u0447\u0442\u043e\u0431\u044b \u0441\u043c\u0435\u043d\u0438\u0442\u044c: 50 / 75 / 90 / 95 %.",
                true, () -> {
            // Cycles 50 → 75 → 90 → 95 → 50 by thresholds, so an odd stored value snaps to the
            // next step.
            settings.nearFirst = settings.nearFirst < 75 ? 75
                    : settings.nearFirst < 90 ? 90 : settings.nearFirst < 95 ? 95 : 50;
            MenuClient.saveSettings();
        });

        extractor.text(font,
                "\u042d\u0424\u0424\u0415\u041a\u0422\u042b \u0414\u041e\u0421\u0422\u0418\u0416\u0415\u041d\u0418\u0419",
                left, y + 2, -5928062, false);
        y = toggle(extractor, mouseX, mouseY, left, y + 14,
                "\u041a\u0430\u0447\u0435\u0441\u0442\u0432\u043e: "
                + (new String[]{"\u043d\u0438\u0437\u043a\u043e\u0435", "\u0441\u0440\u0435\u0434\u043d\u0435\u0435",
                "\u0432\u044b\u0441\u043e\u043a\u043e\u0435", "\u0443\u043b\u044c\u0442\u0440\u0430"})[Math.max(0,
                Math.min(3, settings.fxQuality))] + (MenuClient.lowPerformance()
                ? " (\u0441\u043b\u0430\u0431\u044b\u0439 \u041f\u041a \u2192 \u043d\u0438\u0437\u043a\u043e\u0435)"
                : ""),
                "\u041b\u0443\u0447\u0438, \u043a\u043e\u043b\u044c\u0446\u0430, \u0440\u0443\u043d\u044b \u0438 \u0438\u0441\u043a\u0440\u044b \u0446\u0435\u0440\u0435\u043c\u043e\u043d\u0438\u0439. \u041d\u0430\u0436\u043c\u0438, \u0447\u0442\u043e\u0431\u044b \u0441\u043c\u0435\u043d\u0438\u0442\u044c.",
                true, () -> {
            // Four quality steps, 0..3, wrapping to 0; the label clamps before indexing.
            settings.fxQuality = (settings.fxQuality + 1) % 4;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0414\u0438\u0441\u0442\u0430\u043d\u0446\u0438\u044f \u0446\u0435\u0440\u0435\u043c\u043e\u043d\u0438\u0439: "
                + settings.fxDistance + " \u0431\u043b\u043e\u043a\u043e\u0432",
                "\u041a\u0430\u043a \u0434\u0430\u043b\u0435\u043a\u043e \u0432\u0438\u0434\u043d\u044b \u0447\u0443\u0436\u0438\u0435 \u0446\u0435\u0440\u0435\u043c\u043e\u043d\u0438\u0438: 32 / 64 / 96 / 128.",
                true, () -> {
            // Cycles 32 → 64 → 96 → 128 → 32; values from 128 up go back to 32.
            settings.fxDistance = settings.fxDistance < 64 ? 64
                    : settings.fxDistance < 96 ? 96 : settings.fxDistance < 128 ? 128 : 32;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0413\u0440\u043e\u043c\u043a\u043e\u0441\u0442\u044c \u0437\u0432\u0443\u043a\u043e\u0432: "
                + settings.fxVolume + "%",
                "\u0417\u0432\u0443\u043a\u0438 \u0446\u0435\u0440\u0435\u043c\u043e\u043d\u0438\u0439: 0 / 25 / 50 / 75 / 100 %.",
                settings.fxVolume > 0, () -> {
            // Steps by 25 and wraps from 100 or more to 0; the switch shows as on for any volume
            // above 0.
            settings.fxVolume = settings.fxVolume >= 100 ? 0 : settings.fxVolume + 25;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u0422\u0440\u044f\u0441\u043a\u0430 \u043a\u0430\u043c\u0435\u0440\u044b",
                "\u041b\u0451\u0433\u043a\u0430\u044f \u0432\u0438\u0431\u0440\u0430\u0446\u0438\u044f \u043d\u0430 \u044d\u043f\u0438\u0447\u0435\u0441\u043a\u0438\u0445 \u0438 \u0432\u044b\u0448\u0435.",
                settings.fxShake, () -> {
            settings.fxShake = !settings.fxShake;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u042d\u043a\u0440\u0430\u043d\u043d\u044b\u0435 \u044d\u0444\u0444\u0435\u043a\u0442\u044b",
                "\u0417\u0430\u0442\u0435\u043c\u043d\u0435\u043d\u0438\u0435, \u0440\u0443\u043d\u044b \u0438 \u0432\u0441\u043f\u044b\u0448\u043a\u0438 \u043d\u0430 \u0442\u0432\u043e\u0451\u043c \u044d\u043a\u0440\u0430\u043d\u0435.",
                settings.fxScreen, () -> {
            settings.fxScreen = !settings.fxScreen;
            MenuClient.saveSettings();
        });
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u041f\u0440\u043e\u043f\u0443\u0441\u043a\u0430\u0442\u044c \u0441\u0432\u043e\u044e \u0430\u043d\u0438\u043c\u0430\u0446\u0438\u044e",
                "\u0421\u0440\u0430\u0437\u0443 \u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0442\u044c \u043c\u0430\u043b\u0435\u043d\u044c\u043a\u0438\u0439 \u0431\u0430\u043d\u043d\u0435\u0440 (Backspace \u2014 \u043f\u0440\u043e\u043f\u0443\u0441\u043a \u0432\u0440\u0443\u0447\u043d\u0443\u044e).",
                settings.fxSkipSelf, () -> {
            settings.fxSkipSelf = !settings.fxSkipSelf;
            MenuClient.saveSettings();
        });

        extractor.text(font, "\u0418\u041d\u0422\u0415\u0420\u0424\u0415\u0419\u0421", left, y + 2, -5928062, false);
        y = toggle(extractor, mouseX, mouseY, left, y + 14,
                "\u0410\u043d\u0438\u043c\u0430\u0446\u0438\u0438 \u0442\u0438\u0442\u0443\u043b\u043e\u0432",
                "\u0412\u044b\u043a\u043b\u044e\u0447\u0438 \u043d\u0430 \u0441\u043b\u0430\u0431\u043e\u043c \u041f\u041a: \u0442\u0438\u0442\u0443\u043b\u044b \u0432 TAB \u0438 \u043c\u0435\u043d\u044e \u0441\u0442\u0430\u043d\u0443\u0442 \u0441\u0442\u0430\u0442\u0438\u0447\u043d\u044b\u043c\u0438.",
                settings.titleAnim, () -> {
            settings.titleAnim = !settings.titleAnim;
            MenuClient.saveSettings();
        });
        // The 4 px added to the returned y separates the toggles from the button row below.
        y = toggle(extractor, mouseX, mouseY, left, y,
                "\u041f\u043e\u0434\u0441\u043a\u0430\u0437\u043a\u0430 \u043a\u043b\u0430\u0432\u0438\u0448\u0438 \u0432 \u043c\u0435\u043d\u044e",
                "\u041d\u0430\u0434\u043f\u0438\u0441\u044c \u00abR \u2014 \u043c\u0435\u043d\u044e\u00bb \u0432\u043d\u0438\u0437\u0443 \u043f\u0430\u043d\u0435\u043b\u0438.",
                settings.menuHint, () -> {
            settings.menuHint = !settings.menuHint;
            MenuClient.saveSettings();
        }) + 4;

        // две кнопки в ряд, каждая на половину ширины содержимого
        button(extractor, mouseX, mouseY, left, y, (cw - 6) / 2, 18,
                "\u0421\u043c\u0435\u043d\u0438\u0442\u044c \u043a\u043b\u0430\u0432\u0438\u0448\u0443 \u043c\u0435\u043d\u044e",
                false, false, () -> {
            // If building the key-binding screen throws, a toast shows a text hint instead.
            try {
                minecraft.gui.setScreen(new KeyBindsScreen(this, minecraft.options));
            } catch (Throwable e) {
                MenuClient.toast("info",
                        "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u2192 \u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u2192 \u00ab\u041c\u0435\u043d\u044e CALRAREL\u00bb");
            }
        });
        // The second button starts after the first half plus a 6 px gap.
        button(extractor, mouseX, mouseY, left + (cw - 6) / 2 + 6, y, (cw - 6) / 2, 18, "\u0421\u0430\u0439\u0442 CALRAREL", false,
                false, () -> ConfirmLinkScreen.confirmLinkNow(this, "https://mod-site.example"));
        int footer = y + 26;
        extractor.text(font,
                "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0445\u0440\u0430\u043d\u044f\u0442\u0441\u044f \u0443 \u0442\u0435\u0431\u044f: config/calrarel-client.json",
                left, footer, -5928062, false);
        // The height runs from top to 12 px below the footer line.
        return footer + 12 - top;
    }



    // Переключатель: карточка с подписью и ползунком; возвращает y следующей строки.
    private int toggle(GuiGraphicsExtractor g, int mx, int my, int x, int y, String title, String desc, boolean on, Runnable run) {
        // Each toggle row is a 30 px card with the title, and a description cut to leave 60 px for
        // the switch.
        card(g, x, y, cw, 30); g.text(font, title, x + 8, y + 6, 0xFFF4E4D5, false);
        g.text(font, cut(desc, cw - 60), x + 8, y + 18, 0xFFA58B82, false);
        int sx = x + cw - 40, sy = y + 9;
        g.fill(sx, sy, sx + 28, sy + 12, on ? 0xAA8E493F : 0x44FFFFFF);
        g.outline(sx, sy, 28, 12, on ? 0xFFD8A36C : 0x66FFFFFF);
        // The knob sits 2 px from the left when off and 16 px from the left when on.
        int kx = on ? sx + 16 : sx + 2; g.fill(kx, sy + 2, kx + 10, sy + 10, on ? 0xFFD8A36C : 0xFFD6C0B6);
        // The whole card is the click area, not just the switch.
        hits.add(new Btn(x, y, cw, 30, run));
        return y + 34;
    }

    private int adminTab(GuiGraphicsExtractor g, int mx, int my, int x, int y) {
        // Repeats the client-side admin gate; the panel text notes that the server checks rights
        // on every action.
        if (!admin()) { g.text(font, "Недостаточно прав.", x, y, 0xFFFF8A9A, false); return 20; }
        int start = y;
        for (String l : wrap("Инструменты администратора CALRAREL: игроки (режим, телепорт, лечение, предметы, выдача админки), достижения сайта и мир (время, погода, церемония). Права проверяет сервер при каждом действии.", cw)) { g.text(font, l, x, y, 0xFFC1ACA5, false); y += 10; }
        y += 8;
        // This only asks the server to open the admin panel; what opens is decided by the server's
        // answer.
        button(g, mx, my, x, y, (cw - 6) / 2, 22, "Открыть панель управления", true, false, () -> MenuClient.request("{\"action\":\"admin\"}"));
        button(g, mx, my, x + (cw - 6) / 2 + 6, y, (cw - 6) / 2, 22, "✦ Студия титулов", false, false, () -> TitleStudioScreen.open(this));
        y += 30;
        g.text(font, "Быстрые действия", x, y, 0xFFF2C46B, false); y += 12;
        // Each entry is action, value and label; the invite entry sends an empty value.
        String[][] quick = {{"world", "day", "☀ День"}, {"world", "night", "☾ Ночь"}, {"world", "clear", "Ясно"}, {"world", "rain", "Дождь"}, {"invite", "", "✦ Пригласить на церемонию"}};
        int qx = x;
        for (String[] a : quick) {
            int w = font.width(a[2]) + 16;
            if (qx + w > x + cw) { qx = x; y += 22; }
            // Each button sends action and value from its own entry with an empty target, through
            // AdminClient rather than MenuClient.
            button(g, mx, my, qx, y, w, 18, a[2], false, false, () -> { JsonObject p = new JsonObject(); p.addProperty("action", a[0]); p.addProperty("value", a[1]); p.addProperty("target", ""); AdminClient.request(p.toString()); });
            qx += w + 4;
        }
        y += 26;
        return y - start;
    }






    private int familiarsTab(GuiGraphicsExtractor g, int mx, int my, int x, int y0) {
        int y = y0;
        long now = System.currentTimeMillis();
        // Asks for the list when none has arrived, or when both the last request and the last
        // received list are over 15 s old; in every case no sooner than 3 s after the previous
        // request.
        if ((FamiliarClient.collection == null
                || (now - famAsked > 15000L && now - FamiliarClient.collectionAt > 15000L))
                && now - famAsked > 3000L) {
            famAsked = now;
            FamiliarClient.request("list", null, null);
        }
        JsonObject c = FamiliarClient.collection;
        if (c == null) { g.text(font, "Загружаю коллекцию…", x, y + 4, 0xFFC1ACA5, false); return 20; }

        // Pass data is refreshed here only after 60 s, while the cases tab refreshes after 20 s;
        // both share passAsked.
        if ((PassClient.data == null || now - PassClient.dataAt > 60_000L)
                && now - passAsked > 4000L) {
            passAsked = now;
            PassClient.request("view", null, null, null, null);
        }
        JsonArray cases = PassClient.data != null && PassClient.data.has("cases")
                && PassClient.data.get("cases").isJsonArray()
                ? PassClient.data.getAsJsonArray("cases") : new JsonArray();
        // Familiar cases are listed above the collection, so they can be opened from this tab too.
        if (!cases.isEmpty()) {
            g.text(font, "Кейсы фамильяров · " + cases.size(), x, y + 2, 0xFFD8A36C, true);
            y += 14;
            for (JsonElement ce : cases) {
                JsonObject co = ce.getAsJsonObject();
                int cid = num(co, "id");
                JsonObject odds = co.has("odds") && co.get("odds").isJsonObject()
                        ? co.getAsJsonObject("odds") : new JsonObject();
                // This local ch shadows the content-height field inside the loop; it is the card
                // height, 22 px plus 10 px when odds are present.
                int ch = 22 + (odds.isEmpty() ? 0 : 10);
                glass(g, x, y, cw, ch, a(0xFFD8A36C, 0.18f + 0.08f * (float) Math.sin(now / 350.0)), 0x10000000, 0x88D8A36C);
                g.text(font, "✺ " + cut(str(co, "name"), cw - 150), x + 8, y + 6, 0xFFF4E4D5, false);
                int ox = x + 8;
                for (Map.Entry<String, JsonElement> oe : odds.entrySet()) {
                    // Odds keys are integer rarity codes; non-numeric keys are skipped.
                    int rr;
                    try { rr = Integer.parseInt(oe.getKey()); } catch (NumberFormatException ex) { continue; }
                    String part = FamiliarDefs.rarityName(rr) + " " + oe.getValue().getAsString() + "%";
                    g.text(font, part, ox, y + 18, 0xFF000000 | FamiliarDefs.rarityColor(rr), false);
                    ox += font.width(part) + 8;
                }
                button(g, mx, my, x + cw - 112, y + (ch - 16) / 2, 104, 16,
                        "ОТКРЫТЬ КЕЙС", true, false, () -> PassClient.requestItem("open_case", cid));
                y += ch + 4;
            }
            y += 4;
        }
        JsonArray list = FamiliarClient.list();
        if (list.isEmpty()) {
            card(g, x, y, cw, 64);
            g.text(font, "У тебя пока нет фамильяров", x + 10, y + 10, 0xFFF4E4D5, true);
            int ty = y + 24;
            for (String ln : wrap("Фамильяры выдаются только в боевом пропуске CALRAREL PASS: "
                    + "забери кейс фамильяра на нужном уровне (R → Пропуск) и открой его здесь. "
                    + "Полученный фамильяр сам появится в коллекции.", cw - 20)) {
                g.text(font, ln, x + 10, ty, 0xFFC1ACA5, false);
                ty += 10;
            }
            // The empty-collection card is 64 px tall; the returned height includes any case cards
            // drawn above it.
            return y - y0 + 70;
        }
        // Milliseconds since the collection arrived, subtracted from the server's respawn timers
        // so they count down between refreshes.
        long age = now - FamiliarClient.collectionAt;
        JsonObject sel = null;
        // Finds the familiar with the stored id; if none matches, the fallback below chooses one.
        for (JsonElement e : list)
            if (str(e.getAsJsonObject(), "id").equals(famSel)) sel = e.getAsJsonObject();
        if (sel == null) {
            // Without a break, the last summoned familiar in the list wins when there are several;
            // with none summoned, the first entry is used.
            for (JsonElement e : list)
                if (e.getAsJsonObject().get("summoned").getAsBoolean()) sel = e.getAsJsonObject();
            if (sel == null) sel = list.get(0).getAsJsonObject();
            famSel = str(sel, "id");
        }

        // Chips are laid out on a grid of 82×26 cells with 4 px gaps; these cx and cy locals
        // shadow the content fields.
        int cx = x, cy = y, cbw = 82, cbh = 26;
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            int col = 0xFF000000 | FamiliarDefs.rarityColor(num(o, "rarity") * 0 + num(o, "rarity"));
            // Wraps to a new chip row when the next chip would pass the right edge.
            if (cx + cbw > x + cw) { cx = x; cy += cbh + 4; }
            boolean on = str(o, "id").equals(famSel);
            boolean hov = hover0(mx, my, cx, cy, cbw, cbh);
            glass(g, cx, cy, cbw, cbh, on ? a(col, 0.28f) : hov ? 0x2AFFFFFF : 0x18FFFFFF,
                    0x10000000, on ? col : a(col, 0.55f));
            g.fill(cx, cy, cx + 2, cy + cbh, col);
            g.text(font, cut(str(o, "name"), cbw - 10), cx + 6, cy + 4, on ? 0xFFF4E4D5 : 0xFFC1ACA5, false);
            // A positive remainder means the familiar is still respawning; it shows a red
            // countdown instead of its level.
            long rem = lnum(o, "respawnIn") - age;
            String st = o.get("summoned").getAsBoolean() ? "● призван"
                    : rem > 0 ? "✖ " + FamiliarServerless.mmss(rem) : "ур. " + num(o, "level");
            g.text(font, st, cx + 6, cy + 15,
                    o.get("summoned").getAsBoolean() ? 0xFF7CFFB0 : rem > 0 ? 0xFFFF8A9A : 0xFFA58B82, false);
            if (o.get("summoned").getAsBoolean() || rem > 0)
                g.text(font, "" + num(o, "level"),
                        cx + cbw - 6 - font.width("" + num(o, "level")), cy + 15, 0xFFA58B82, false);
            String sid = str(o, "id");
            // Picking a chip resets the lower panel to the abilities view.
            hits.add(new Btn(cx, cy, cbw, cbh, () -> { famSel = sid; famView = 0; }));
            cx += cbw + 4;
        }
        // The detail block starts 8 px below the last chip row.
        y = cy + cbh + 8;
        int rarity = num(sel, "rarity");
        int col = 0xFF000000 | FamiliarDefs.rarityColor(rarity);
        int stage = num(sel, "stage");
        // The model box is at most 118 px wide and a third of the content width, and 120 px tall.
        int pcw = Math.min(118, cw / 3), ph = 120;
        glass(g, x, y, pcw, ph, 0x33572530, 0x22140D15, a(col, 0.6f));
        g.fillGradient(x + 1, y + ph - 36, x + pcw - 1, y + ph - 1, 0, a(col, 0.18f));
        // Sets the drag target to the familiar model, so mouseClicked starts rotating when pressed
        // here.
        modelX0 = x; modelY0 = y; modelX1 = x + pcw; modelY1 = y + ph;
        try {
            Set<String> parts = new HashSet<>();
            if (sel.has("parts")) for (JsonElement pe : sel.getAsJsonArray("parts"))
                parts.add(pe.getAsString());
            // Animation time in 20-per-second steps, wrapped every 100 s.
            float t = (now % 100_000L) / 50f;
            Model.Simple mdl = FamiliarRender.preview(str(sel, "id"), parts, stage, t, str(sel, "texture"));
            // The automatic spin is frozen while dragging, so only the drag rotates the model.
            float spin = dragging ? 0f : (now % 36_000L) / 100f * 0.25f;
            g.skin(mdl, FamiliarRender.tex(str(sel, "texture")), ph * 0.62f, 12f, 150f + famYaw + spin, -0.6f,
                    x + 2, y + 2, x + pcw - 2, y + ph - 2);
        } catch (Throwable ignore) {}
        g.centeredText(font, "тяни — поворот", x + pcw / 2, y + ph + 3, 0xFFA58B82);

        int rx = x + pcw + 10, rw = cw - pcw - 10, yy = y;
        g.pose().pushMatrix();
        g.pose().translate(rx, yy); g.pose().scale(1.4f, 1.4f);
        g.text(font, cut(str(sel, "name"), (int) (rw / 1.4f)), 0, 0, col, true);
        g.pose().popMatrix();
        yy += 15;
        String rname = FamiliarDefs.rarityName(rarity);
        pill(g, rx, yy, rname, col);
        String stageName = stage == 2 ? "✦ Финальная форма" : stage == 1 ? "Пробуждение I" : "Начальная форма";
        pill(g, rx + pillW(rname) + 4, yy, stageName, stage > 0 ? 0xFFF2C46B : 0xFFC1ACA5);
        yy += 15;

        int lvl = num(sel, "level"), need = num(sel, "need"), xp = num(sel, "xp");
        // The level cap defaults to 30 and is replaced by cfg.max when the collection provides it.
        int cap = 30; try { cap = c.getAsJsonObject("cfg").get("max").getAsInt(); } catch (Exception ignore) {}
        g.text(font, "Уровень " + lvl + " / " + cap, rx, yy, 0xFFF4E4D5, false);
        // At the cap the XP text becomes "максимум" and the bar below is full; a need of 0 or less
        // shows an empty bar.
        String xpr = lvl >= cap ? "максимум" : xp + " / " + need + " XP";
        g.text(font, xpr, rx + rw - font.width(xpr), yy, 0xFFC1ACA5, false);
        yy += 10;
        bar(g, rx, yy, rw, 4, lvl >= cap ? 1f : need <= 0 ? 0f : (float) xp / need, 0xFFD8A36C);
        yy += 8;

        // maxHp is at least 1, so the health fraction never divides by zero.
        int hp = num(sel, "hp"), hpMax = Math.max(1, num(sel, "maxHp"));
        long rem = lnum(sel, "respawnIn") - age;
        g.text(font, "Здоровье", rx, yy, 0xFFF4E4D5, false);
        // While respawning, health shows 0 whatever hp says.
        String hps = rem > 0 ? "0 / " + hpMax : hp + " / " + hpMax;
        g.text(font, hps, rx + rw - font.width(hps), yy, 0xFFC1ACA5, false);
        yy += 10;
        bar(g, rx, yy, rw, 4, rem > 0 ? 0f : (float) hp / hpMax, 0xFFFF6B7A);
        yy += 8;

        g.text(font, "Урон " + str(sel, "damage") + "  ·  побед " + lnum(sel, "kills"), rx, yy, 0xFFC1ACA5, false);
        yy += 11;
        // Cost lines appear only below the cap.
        if (lvl < cap) {
            String nx = "Повышение: " + FamiliarServerless.money(lnum(sel, "cost"))
                    + "  ·  до " + cap + " ур.: " + FamiliarServerless.money(lnum(sel, "costToMax"));
            g.text(font, cut(nx, rw), rx, yy, 0xFFF2C46B, false);
            yy += 12;
        }

        boolean summoned = sel.get("summoned").getAsBoolean();
        // The behaviour index is clamped into 0..3 before indexing BEHAVIOR.
        String line = summoned ? "● Призван · " + BEHAVIOR[Math.max(0, Math.min(3, num(sel, "behavior")))]
                : rem > 0 ? ("Восстанавливается: " + FamiliarServerless.mmss(rem)) : "Готов к призыву";
        g.text(font, line, rx, yy, summoned ? 0xFF7CFFB0 : rem > 0 ? 0xFFFF8A9A : 0xFFF4E4D5, false);
        yy += 12;
        String sid = str(sel, "id");
        // Exactly one action button: recall when summoned, an inactive countdown while respawning,
        // summon otherwise.
        if (summoned)
            button(g, mx, my, rx, yy, rw, 18, "ОТОЗВАТЬ", false, true, () -> FamiliarClient.request("recall", sid, null));
        else if (rem > 0)
            button(g, mx, my, rx, yy, rw, 18, "Восстановление " + FamiliarServerless.mmss(rem), false, false, null);
        else
            button(g, mx, my, rx, yy, rw, 18, "ПРИЗВАТЬ", true, false, () -> FamiliarClient.request("summon", sid, null));
        yy += 22;
        // The level-up button appears only when the server marks the familiar ready; while
        // "leveling" is set, it shows a payment label with no action, so payment is not requested
        // twice.
        if (lvl < cap && sel.has("ready") && sel.get("ready").getAsBoolean()) {
            boolean busy = sel.has("leveling") && sel.get("leveling").getAsBoolean();
            button(g, mx, my, rx, yy, rw, 18, busy ? "Оплата…"
                    : "ПОВЫСИТЬ ДО " + (lvl + 1) + " УР. · " + FamiliarServerless.money(lnum(sel, "cost")),
                    !busy, false, busy ? null : () -> FamiliarClient.request("levelup", sid, null));
            yy += 22;
        } else if (lvl < cap) {
            g.text(font, cut("Повышение откроется, когда наберётся " + need + " XP", rw), rx, yy, 0xFFA58B82, false);
            yy += 12;
        }

        // The tabs start below whichever is taller: the model box with its caption, or the
        // right-hand column.
        y = Math.max(y + ph + 14, yy) + 2;
        String[] tabs = {"СПОСОБНОСТИ", "ПОВЕДЕНИЕ", "ПРОГРЕСС"};
        // Three equal tab buttons with 4 px gaps.
        int tw = (cw - 8) / 3;
        for (int i = 0; i < 3; i++) {
            final int ti = i;
            button(g, mx, my, x + i * (tw + 4), y, tw, 16, tabs[i], famView == i, false, () -> famView = ti);
        }
        y += 22;

        // The abilities view draws one card per ability, 16 px plus 10 px per wrapped description
        // line.
        if (famView == 0) {
            for (JsonElement ae : sel.getAsJsonArray("abilities")) {
                JsonObject ab = ae.getAsJsonObject();
                boolean open = ab.get("open").getAsBoolean();
                String kind = str(ab, "kind");
                int k = 0xFF000000 | FamiliarClient.kindColor(str(ab, "id"));
                List<String> body = wrap(str(ab, "desc"), cw - 16);
                int bh = 16 + body.size() * 10;
                glass(g, x, y, cw, bh, open ? a(k, 0.14f) : 0x10FFFFFF, 0x10000000,
                        open ? a(k, 0.6f) : 0x30FFFFFF);
                g.text(font, str(ab, "name"), x + 6, y + 4, open ? k : 0xFFA58B82, false);
                // The right-hand summary is slot, kind and cooldown; a locked ability shows its
                // unlock level instead, and an ability on cooldown shows the seconds remaining.
                String right = (ab.has("slot") ? (str(ab, "slot").equals("passive") ? "пассивная"
                        : str(ab, "slot").equals("ult") ? "ульта" : "активная") + " · " : "")
                        + (kind.equals("attack") ? "атака" : kind.equals("defense") ? "защита" : "поддержка")
                        + " · " + num(ab, "cooldown") + " с";
                if (!open) right = "откроется на " + num(ab, "unlock") + " ур.";
                else if (num(ab, "cd") > 0) right = "перезарядка " + num(ab, "cd") + " с";
                g.text(font, right, x + cw - 6 - font.width(right), y + 4,
                        open ? 0xFFC1ACA5 : 0xFFA58B82, false);
                for (int i = 0; i < body.size(); i++)
                    g.text(font, body.get(i), x + 6, y + 15 + i * 10, open ? 0xFFF4E4D5 : 0xFFA58B82, false);
                y += bh + 4;
            }
            // The explanatory note is shown only for rarities below 5.
            if (rarity < 5)
                for (String ln : wrap("Чем выше редкость, тем больше разных способностей. Урон у всех редкостей одинаковый — редкость даёт разнообразие, а не силу.", cw)) {
                    g.text(font, ln, x, y, 0xFFA58B82, false);
                    y += 10;
                }
        } else if (famView == 1) {
            // The highlighted behaviour is the server's current value; a click sends the chosen
            // index and waits for new data instead of changing anything locally.
            int beh = num(sel, "behavior");
            for (int i = 0; i < 4; i++) {
                int idx = i;
                boolean on = beh == i;
                List<String> body = wrap(BEHAVIOR_HINT[i], cw - 16);
                int bh = 16 + body.size() * 10;
                boolean hov = hover0(mx, my, x, y, cw, bh);
                glass(g, x, y, cw, bh, on ? 0x33D8A36C : hov ? 0x22FFFFFF : 0x10FFFFFF, 0x10000000,
                        on ? 0xFFD8A36C : 0x30FFFFFF);
                g.text(font, (on ? "● " : "○ ") + BEHAVIOR[i], x + 6, y + 4,
                        on ? 0xFFD8A36C : 0xFFF4E4D5, false);
                for (int l = 0; l < body.size(); l++)
                    g.text(font, body.get(l), x + 6, y + 15 + l * 10, 0xFFC1ACA5, false);
                hits.add(new Btn(x, y, cw, bh, () -> FamiliarClient.request("behavior", sid, idx)));
                y += bh + 4;
            }
        } else {
            // Default progression levels, replaced entry by entry from cfg when it is present and
            // complete.
            int[] unlock = {1, 10, 20, 25, 30};
            int bonus = 5, e1 = 15, e2 = 30;
            try {
                JsonObject cfg = c.getAsJsonObject("cfg");
                JsonArray arr = cfg.getAsJsonArray("unlock");
                // Any error while reading cfg keeps all defaults from that point, because the
                // catch leaves the remaining variables untouched.
                for (int i = 0; i < 5; i++) unlock[i] = arr.get(i).getAsInt();
                bonus = cfg.get("hpBonus").getAsInt();
                e1 = cfg.get("evo1").getAsInt();
                e2 = cfg.get("evo2").getAsInt();
            } catch (Exception ignore) {}
            TreeMap<Integer, String> evo = new TreeMap<>();
            JsonArray abs = sel.getAsJsonArray("abilities");
            // Ability i is unlocked at unlock[i]; entries that share a level are joined with " · "
            // into one row.
            for (int i = 0; i < abs.size(); i++)
                evo.merge(unlock[i], "Способность «" + str(abs.get(i).getAsJsonObject(), "name") + "»", (p, q) -> p + " · " + q);
            // With the defaults, the rows are 1, 5, 10, 15, 20, 25 and 30, and level 30 joins the
            // last ability with the final evolution.
            evo.merge(bonus, "Здоровье +15 %", (p, q) -> p + " · " + q);
            evo.merge(e1, "Пробуждение I: новый облик, способности сильнее на 25 %", (p, q) -> p + " · " + q);
            evo.merge(e2, "Финальная эволюция: финальная форма и знак максимального уровня", (p, q) -> p + " · " + q);
            for (Map.Entry<Integer, String> e : evo.entrySet()) {
                // A milestone is marked reached once the familiar's level is at least the row's
                // level.
                boolean got = lvl >= e.getKey();
                List<String> body = wrap(e.getValue(), cw - 44);
                int bh = 6 + body.size() * 10;
                g.fill(x, y, x + cw, y + bh, got ? 0x1AD8A36C : 0x0EFFFFFF);
                g.text(font, (got ? "✓ " : "") + e.getKey(), x + 4, y + 3, got ? 0xFFD8A36C : 0xFFA58B82, false);
                for (int l = 0; l < body.size(); l++)
                    g.text(font, body.get(l), x + 36, y + 3 + l * 10, got ? 0xFFF4E4D5 : 0xFFC1ACA5, false);
                y += bh + 2;
            }
            y += 4;
            for (String ln : wrap("Сначала фамильяр набирает опыт в боях (только там, где сражался сам; за однообразный фарм опыт снижается), затем повышение уровня оплачивается Осколками Эха. Эволюции на 15 и 30 уровнях бесплатны.", cw)) {
                g.text(font, ln, x, y, 0xFFA58B82, false);
                y += 10;
            }
        }
        return y - y0 + 6;
    }

    /** Symbol shown for a reward type. */
    private static String glyph(String type) {
        // Unknown types, and "" from a missing field, get the generic star.
        return switch (type) {
            case "shards"       -> "◈";
            case "title"        -> "✦";
            case "achievement"  -> "★";
            case "shop_item"    -> "▣";
            case "fam_case", "familiar" -> "✺";
            case "item"         -> "⛏";
            default             -> "✧";
        };
    }

    /** A short icon without a slash wins; everything else falls back to the type glyph. */
    private static String glyph(JsonObject it) {
        String ic = str(it, "icon");
        // Counting code points lets an emoji made of two chars pass; icons with '/' look like
        // resource paths and fall back to the type glyph.
        if (!ic.isEmpty() && ic.codePointCount(0, ic.length()) <= 2 && !ic.contains("/")) return ic;
        return glyph(str(it, "type"));
    }


    // ── Calrarel Pass ──



    private int passTab(GuiGraphicsExtractor g, int mx, int my, int ox, int y) {
        int top = y;
        long now = System.currentTimeMillis();
        JsonObject d = PassClient.data;
        // данные старше минуты перезапрашиваем, но не чаще раза в 4 секунды
        if ((d == null || now - PassClient.dataAt > 60_000) && now - passAsked > 4_000) {
            passAsked = now;
            PassClient.request("view", null, null, null, null);
        }
        // Before the first answer, a request error is shown in red when there is one.
        if (d == null) {
            g.text(font, PassClient.error != null ? PassClient.error : "Загружаю CALRAREL PASS…",
                    ox, y + 4, PassClient.error != null ? 0xFFFF8A9A : 0xFFC1ACA5, false);
            return 20;
        }

        // A "none" answer means no active season: a card shows the upcoming season name or a hint.
        if (d.has("none")) {
            card(g, ox, y, cw, 46);
            g.text(font, "Сезон CALRAREL PASS сейчас не идёт", ox + 10, y + 10, 0xFFF4E4D5, true);
            JsonObject up = d.has("upcoming") && d.get("upcoming").isJsonObject()
                    ? d.getAsJsonObject("upcoming") : null;
            g.text(font, up == null ? "Следи за новостями на сайте."
                            : cut("Скоро: " + str(up, "name"), cw - 20),
                    ox + 10, y + 26, 0xFFC1ACA5, false);
            return 52;
        }
        JsonObject s = d.getAsJsonObject("season");
        // level and levels come from different objects, the player data and the season.
        int level = num(d, "level"), levels = num(s, "levels");
        boolean prem = d.get("premium").getAsBoolean();
        // --- шапка: название сезона, тип пропуска, обратный отсчёт, бар XP ---
        glass(g, ox, y, cw, 54, 0x33572530, 0x22140D15, prem ? 0x99F2C46B : 0x66D8A36C);
        g.text(font, cut(str(s, "name"), cw - 110), ox + 8, y + 6, 0xFFF4E4D5, true);
        boolean test = s.has("test") && s.get("test").getAsBoolean();
        String sub = cut(str(s, "subtitle"), cw - 110 - (test ? 96 : 0));
        g.text(font, sub, ox + 8, y + 17, 0xFFC1ACA5, false);
        if (test) pill(g, ox + 12 + font.width(sub), y + 16, "ТЕСТОВЫЙ СЕЗОН", 0xFFFFCF7A);
        // Time left is the season end minus the server time when the data was sent, minus the
        // seconds since it arrived. Example: 200000 s minus 100 s elapsed gives 199900 s, shown as
        // "2 д 7 ч".
        long left = Math.max(0, lnum(s, "ends") - lnum(d, "now") - (now - PassClient.dataAt) / 1000);
        // Under one day, hours and minutes are shown instead: 5000 s gives "1 ч 23 мин".
        String lt = left > 86400 ? (left / 86400 + " д " + left % 86400 / 3600 + " ч")
                : (left / 3600 + " ч " + left % 3600 / 60 + " мин");
        g.text(font, "осталось " + lt, ox + cw - 8 - font.width("осталось " + lt), y + 6, 0xFFC1ACA5, false);
        // метка купленного пропуска
        String plTag = d.has("plus") && d.get("plus").getAsBoolean() ? "✦✦ PREMIUM PLUS"
                     : prem ? "✦ ПРЕМИУМ" : "БЕСПЛАТНЫЙ";
        // The plus flag is checked first, so a plus holder sees the plus tag even though prem is
        // also true.
        pill(g, ox + cw - 8 - pillW(plTag), y + 17, plTag, prem ? 0xFFF2C46B : 0xFFC1ACA5);
        int need = num(d, "need"), into = num(d, "into");
        g.text(font, "Уровень " + level + " / " + levels, ox + 8, y + 31, 0xFFD8A36C, false);
        // need 0 means the last level is reached: the text says "максимум!" and the bar is full.
        String xp = need > 0 ? into + " / " + need + " XP · ещё " + (need - into) : "максимум!";
        g.text(font, xp, ox + cw - 8 - font.width(xp), y + 31, 0xFFC1ACA5, false);
        bar(g, ox + 8, y + 43, cw - 16, 5, need > 0 ? (float) into / need : 1f, 0xFFD8A36C);
        y += 60;

        // --- разовое пояснение к тестовому сезону (пока не нажмёшь «понятно») ---
        if (test && !(d.has("notice_seen") && d.get("notice_seen").getAsBoolean())
                && !passNoticeHidden && !str(s, "notice").isBlank()) {
            // Notice lines are wrapped one by one; a blank line becomes a single empty spacer,
            // never at the start and never twice in a row.
            List<String> nl = new ArrayList<>();
            for (String ln : str(s, "notice").split("\n")) {
                if (ln.isBlank()) { if (!nl.isEmpty() && !nl.get(nl.size() - 1).isEmpty()) nl.add(""); }
                else nl.addAll(wrap(ln, cw - 20));
            }
            // Height is 12 px of padding, 10 px per line and 26 px for the button row.
            int nh = 12 + nl.size() * 10 + 26;
            glass(g, ox, y, cw, nh, 0x30FFCF7A, 0x22140E04, 0xAAFFCF7A);
            int ny = y + 8;
            for (String ln : nl) {
                if (!ln.isEmpty()) g.text(font, ln, ox + 10, ny,
                        ln.startsWith("💎") || ln.startsWith("⚠") ? 0xFFFFCF7A : 0xFFF4E4D5, false);
                ny += 10;
            }
            // Hides the notice at once and tells the server, which then reports notice_seen so it
            // stays hidden later.
            button(g, mx, my, ox + 10, y + nh - 22, 120, 16, "ПОНЯТНО", true, false,
                    () -> { passNoticeHidden = true; PassClient.request("notice_seen", null, null, null, null); });
            g.text(font, "Ошибка? game-server.example → CALRAREL PASS → «Сообщить об ошибке»",
                    ox + 138, y + nh - 18, 0xFFC1ACA5, false);
            y += nh + 6;
        }

        // --- вкладки ---
        String[] views = {"НАГРАДЫ", "ЗАДАНИЯ", "КОСМЕТИКА", "О СЕЗОНЕ"};
        // Four view buttons share the width left after the 86 px full-screen button and the gaps.
        int vw = (cw - 12 - 90) / 4;
        for (int i = 0; i < views.length; i++) {
            final int vi = i;
            // награды и задания открываются только в полноэкранном пропуске
            button(g, mx, my, ox + i * (vw + 4), y, vw, 16, views[i], passView == i, false,
                    i < 2 ? MenuScreen::openFullPass : () -> passView = vi);
        }
        // разворот на весь экран
        button(g, mx, my, ox + cw - 86, y, 86, 16, "⛶ Весь экран", true, false, MenuScreen::openFullPass);
        y += 22;

        // Level objects are keyed by the level number as a string.
        JsonObject levelsObj = d.getAsJsonObject("levels");
        if (passView == 0) {
            // ===== уровни: стрелки перелистывают страницу рядов =====
            int perPage = Math.max(3, (cw - 40) / 64);
            int pages = (levels + perPage - 1) / perPage;
            // Runs once per instance. Example: level 7 with 3 per page gives page 2, which shows
            // levels 7–9; the value is clamped to the existing pages.
            if (passPage < 0) passPage = Math.max(0, Math.min(pages - 1, level / perPage));
            // The arrows lose their actions at the first and last page, so they cannot step past
            // the ends.
            button(g, mx, my, ox, y + 30, 16, 40, "◀", false, false,
                    passPage > 0 ? () -> passPage-- : null);
            button(g, mx, my, ox + cw - 16, y + 30, 16, 40, "▶", false, false,
                    passPage < pages - 1 ? () -> passPage++ : null);
            int gx = ox + 20, colW = (cw - 40) / perPage;
            for (int i = 0; i < perPage; i++) {
                // Levels are numbered from 1, and the last page may be partly filled.
                int lv = passPage * perPage + i + 1;
                if (lv > levels) break;
                int cx = gx + i * colW;
                // номер уровня над колонкой
                g.centeredText(font, String.valueOf(lv), cx + colW / 2, y,
                        lv <= level ? 0xFFD8A36C : lv == level + 1 ? 0xFFF4E4D5 : 0xFFA58B82);
                // Levels absent from the data still draw three empty slots.
                JsonObject cell = levelsObj.has(String.valueOf(lv)) ? levelsObj.getAsJsonObject(String.valueOf(lv)) : new JsonObject();
                String[] tiers = {"free", "premium", "plus"};
                for (int t = 0; t < 3; t++) {
                    // Three reward rows per column, 54 px apart and 50 px tall.
                    int cy = y + 11 + t * 54, ch = 50;
                    if (!cell.has(tiers[t])) {
                        g.fill(cx + 2, cy, cx + 2 + colW - 4, cy + ch, 0x0AFFFFFF); // пустой слот
                        continue;
                    }
                    JsonObject r = cell.getAsJsonObject(tiers[t]);
                    String st = str(r, "state");
                    // available=false means the reward is not released yet, which overrides the
                    // state for the bottom label.
                    boolean avail = r.get("available").getAsBoolean();
                    int tint = t == 2 ? 0xFFE8BB69 : t == 1 ? 0xFFF2C46B : 0xFFD8A36C;
                    // цвет рамки по состоянию награды
                    int rowCol = st.equals("available") ? tint
                            : st.equals("claimed") ? 0x667CFFB0
                            : a(tint, 0.35f);
                    // пульсация — только на клетке, которую можно забрать (state=available)
                    boolean sel = passSelL == lv && passSelT.equals(tiers[t]);
                    // Only claimable cells pulse; a selected cell gets a light border over the
                    // state colour.
                    glass(g, cx + 2, cy, colW - 4, ch,
                            st.equals("available") ? a(tint, 0.22f + 0.10f * (float) Math.sin(now / 300.0)) : 0x18FFFFFF,
                            0x10000000, sel ? 0xFFF4E4D5 : rowCol);
                    // значок награды
                    g.centeredText(font, glyph(r), cx + 2 + (colW - 4) / 2, cy + 5,
                            st.equals("locked") ? a(tint, 0.4f) : tint);
                    // название — не больше двух строк
                    List<String> nl = wrap(str(r, "name"), colW - 4 - 4);
                    for (int k = 0; k < Math.min(2, nl.size()); k++)
                        g.centeredText(font, cut(nl.get(k), colW - 4 - 4), cx + 2 + (colW - 4) / 2, cy + 16 + k * 9,
                                st.equals("locked") ? 0xFFA58B82 : 0xFFF4E4D5);
                    // Unreleased rewards show "скоро"; otherwise the label follows the state, with
                    // a lock for any unlisted state.
                    String fate = !avail ? "скоро" : switch (st) {
                        case "claimed" -> "✓";
                        case "available" -> "ЗАБРАТЬ";
                        case "premium" -> "премиум";
                        case "plus" -> "plus";
                        default -> "🔒";
                    };
                    g.centeredText(font, fate, cx + 2 + (colW - 4) / 2, cy + ch - 10,
                            st.equals("available") ? tint : st.equals("claimed") ? 0xFF7CFFB0 : 0xFFA58B82);
                    int lf = lv; String tf = tiers[t];
                    // A click only selects the cell; claiming happens through the button in the
                    // description card below.
                    hits.add(new Btn(cx + 2, cy, colW - 4, ch, () -> { passSelL = lf; passSelT = tf; }));
                }
            }
            // Skips past the three rows: 11 + 3 × 54 gives the top of the last gap, plus 6 px.
            y += 179;
            g.text(font, "Ряды: бесплатно · премиум · Premium Plus", ox, y, 0xFFA58B82, false);
            y += 12;
            // --- описание выбранной клетки ---
            if (passSelL > 0 && levelsObj.has(String.valueOf(passSelL))
                    && levelsObj.getAsJsonObject(String.valueOf(passSelL)).has(passSelT)) {
                // The description appears only when the selected level and track exist in the
                // current data.
                JsonObject r = levelsObj.getAsJsonObject(String.valueOf(passSelL)).getAsJsonObject(passSelT);
                List<String> dl = wrap(str(r, "desc"), cw - 16);
                int odds = r.has("odds") && r.get("odds").isJsonObject() ? r.getAsJsonObject("odds").size() : 0;
                // Height is 34 px of header, 10 px per description line, 10 px per odds entry and
                // 22 px for the action row.
                int ph = 34 + dl.size() * 10 + odds * 10 + 22;
                boolean pl = !passSelT.equals("free");
                glass(g, ox, y, cw, ph, 0x2A572530, 0x2223141D, pl ? 0x88F2C46B : 0x88D8A36C);
                g.text(font, cut(str(r, "name"), cw - 16), ox + 8, y + 6,
                        pl ? 0xFFF2C46B : 0xFFD8A36C, true);
                g.text(font, "Уровень " + passSelL + " · " + (passSelT.equals("plus") ? "Premium Plus"
                        : pl ? "премиум" : "бесплатно"), ox + 8, y + 18, 0xFFC1ACA5, false);
                int dy = y + 30;
                for (String ln : dl) { g.text(font, ln, ox + 8, dy, 0xFFF4E4D5, false); dy += 10; }
                if (odds > 0) for (var o : r.getAsJsonObject("odds").entrySet()) {
                    // Odds keys are integer rarity codes; non-numeric keys are skipped.
                    int rar;
                    try { rar = Integer.parseInt(o.getKey()); } catch (NumberFormatException ex) { continue; }
                    g.text(font, FamiliarDefs.rarityName(rar) + " — " + o.getValue().getAsString() + " %",
                            ox + 8, dy, 0xFF000000 | FamiliarDefs.rarityColor(rar), false);
                    dy += 10;
                }
                String st = str(r, "state");
                // Copied to final locals so the claim lambda keeps this selection even if it
                // changes before the click.
                int selL = passSelL; String selT = passSelT;
                // Reward not released yet: text only, no button.
                if (!r.get("available").getAsBoolean())
                    g.text(font, "Эта награда появится позже.", ox + 8, dy + 4, 0xFFA58B82, false);
                else if (st.equals("available"))
                    button(g, mx, my, ox + 8, dy + 2, 120, 16, "ЗАБРАТЬ", true, false,
                            () -> PassClient.request("claim", selL, selT, null, null));
                else g.text(font, switch (st) {
                    case "claimed" -> "Получено ✓ " + str(r, "result");
                    case "premium" -> "Нужен Premium (15 000 ◈) или Premium Plus — R → CALRAREL PASS → Купить пропуск.";
                    case "plus" -> "Нужен Premium Plus — R → CALRAREL PASS → Купить пропуск.";
                    default -> "Откроется на " + selL + " уровне.";
                }, ox + 8, dy + 4, st.equals("claimed") ? 0xFF7CFFB0 : 0xFFC1ACA5, false);
                y += ph + 4;
            }
        } else if (passView == 1) {
            // ===== задания с прогрессом =====
            String[] path = {"daily", "weekly", "season"};
            // The three period buttons filter the quests below by their "period" field.
            String[] pn = {"Ежедневные", "Еженедельные", "Сезонные"};
            int tw = (cw - 8) / 3;
            for (int i = 0; i < 3; i++) {
                final int pi = i;
                button(g, mx, my, ox + i * (tw + 4), y, tw, 14, pn[i], passQuests == i, false,
                        () -> passQuests = pi);
            }
            y += 20;
            // Quests of the other periods are skipped; the full list is still walked on every
            // frame.
            for (var qe : d.getAsJsonArray("quests")) {
                JsonObject q = qe.getAsJsonObject();
                if (!str(q, "period").equals(path[passQuests])) continue;
                boolean done = q.get("done").getAsBoolean();
                // amount is at least 1, so the progress fraction never divides by zero.
                int p = num(q, "progress"), am = Math.max(1, num(q, "amount"));
                glass(g, ox, y, cw, 36, done ? 0x2A7CFFB0 : 0x18FFFFFF, 0x10000000,
                        done ? 0x887CFFB0 : 0x30FFFFFF);
                g.text(font, cut(str(q, "title"), cw - 70), ox + 6, y + 4,
                        done ? 0xFF7CFFB0 : 0xFFF4E4D5, false);
                String reward = "+" + num(q, "xp") + " XP";
                g.text(font, reward, ox + cw - 6 - font.width(reward), y + 4, 0xFFD8A36C, false);
                g.text(font, cut(str(q, "desc"), cw - 12), ox + 6, y + 14, 0xFFC1ACA5, false);
                // bar clamps the fraction, so progress above the amount still draws a full bar.
                bar(g, ox + 6, y + 26, cw - 70, 4, (float) p / am, done ? 0xFF7CFFB0 : 0xFFD8A36C);
                String pr = done ? "✓" : p + " / " + am;
                g.text(font, pr, ox + cw - 6 - font.width(pr), y + 24, 0xFFC1ACA5, false);
                y += 40;
            }
            g.text(font, "Прогресс засчитывает сервер, обновление ~30 с.", ox, y, 0xFFA58B82, false);
            y += 12;
        } else if (passView == 3) {
            // ===== о сезоне =====
            String[] info = {
                    str(s, "name") + " · " + str(s, "subtitle"),
                    "Уровней: " + levels + " · " + num(s, "xp_per_level") + " сезонного XP за уровень",
                    "Premium: " + num(s, "premium_shards") + " ◈ — вторая дорожка · Premium Plus: "
                    + num(s, "price") + " ₽ — все три, опыт не ускоряется",
                    "Сезонный XP отдельный: не тратит опыт Minecraft и не связан с опытом фамильяров.",
                    "Задания засчитывает только сервер; еженедельные не сгорают до конца сезона.",
                    "Нашёл ошибку? game-server.example → CALRAREL PASS → «Сообщить об ошибке» или Discord / Telegram CALRAREL."
            };
            // The first line, name and subtitle, is drawn in the accent colour; it is identified
            // by reference.
            for (String line : info) {
                for (String ln : wrap(line, cw)) {
                    g.text(font, ln, ox, y, line == info[0] ? 0xFFD8A36C : 0xFFF4E4D5, false); y += 10;
                }
                y += 3;
            }
            // The full test notice is repeated here even after it was hidden above.
            if (test && !str(s, "notice").isBlank()) {
                y += 4;
                pill(g, ox, y, "ТЕСТОВЫЙ СЕЗОН", 0xFFFFCF7A);
                y += 16;
                for (String ln : str(s, "notice").split("\n")) {
                    if (ln.isBlank()) { y += 4; continue; }
                    for (String l : wrap(ln, cw)) { g.text(font, l, ox, y, 0xFFC1ACA5, false); y += 10; }
                }
            }
            y += 6;
        } else {
            // ===== косметика: по слотам, у каждого слота — «выкл» + свои экземпляры =====
            JsonObject cos = d.getAsJsonObject("cosmetics");
            // A missing equipped map means nothing is equipped, so every slot's "выкл" shows as
            // selected.
            JsonObject eq = cos.has("equipped") && cos.get("equipped").isJsonObject()
                    ? cos.getAsJsonObject("equipped") : new JsonObject();
            JsonObject slots = cos.getAsJsonObject("slots");
            JsonArray owned = cos.getAsJsonArray("owned");
            // The explanatory text appears only when nothing is owned; the slot loop then skips
            // every slot.
            if (owned.isEmpty())
                for (String ln : wrap("Косметические эффекты открываются наградами пропуска. Их видят все игроки, на характеристики они не влияют.", cw)) {
                    g.text(font, ln, ox, y, 0xFFC1ACA5, false); y += 10;
                }
            // Slots come from the server's slot-to-label map in its order; slots without owned
            // effects are skipped.
            for (var se : slots.entrySet()) {
                // полученные эффекты этого слота
                List<JsonObject> list = new ArrayList<>();
                for (var e : owned) {
                    JsonObject o = e.getAsJsonObject();
                    if (str(o, "slot").equals(se.getKey())) list.add(o);
                }
                if (list.isEmpty()) continue;
                g.text(font, se.getValue().getAsString(), ox, y + 2, 0xFFC1ACA5, false);
                y += 12;
                String sk = se.getKey();
                // «выкл» снимает эффект именно с этого слота
                button(g, mx, my, ox, y, 40, 14, "выкл", !eq.has(sk), false,
                        () -> PassClient.request("equip", null, null, sk, ""));
                // Effect buttons start after the 40 px "выкл" button and wrap back to the left
                // edge.
                int cx = ox + 44;
                for (JsonObject o : list) {
                    String name = str(o, "name");
                    int bw = Math.min(cw, font.width(name) + 12);
                    if (cx + bw > ox + cw) { cx = ox; y += 18; }
                    // The equipped id for this slot is compared with each owned effect to mark the
                    // selected button.
                    boolean sel = str(eq, sk).equals(str(o, "id"));
                    String oid = str(o, "id");
                    // Effects with works=false are shown but have no action.
                    button(g, mx, my, cx, y, bw, 14, name, sel, false,
                            o.get("works").getAsBoolean() ? () -> PassClient.request("equip", null, null, sk, oid) : null);
                    cx += bw + 4;
                }
                y += 20;
            }
        }
        // высота вкладки = текущее место минус точка старта
        return y - top + 4;
    }


    /**
     * Starts a drag only on the profile or familiar tab, with no detail window, inside the visible
     * band and on the model rectangle stored by the last frame.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean dbl) {
        lastMx = event.x(); lastMy = event.y();
        if (event.button() == 0 && detail == null && (tab == 1 || tab == 6)
                && event.y() >= cy && event.y() < cy + ch
                && hover0((int) event.x(), (int) event.y(), modelX0, modelY0, modelX1 - modelX0, modelY1 - modelY0)) {
            dragging = true; return true;
        }
        // The base screen gets the click first; only clicks it does not consume reach the menu's
        // own buttons.
        if (super.mouseClicked(event, dbl)) return true;
        if (event.button() == 0) {
            // The same band as the scissor area, but without the open slide.
            boolean inPanel = event.x() >= cx - 2 && event.x() < cx + cw + 2
                    && event.y() >= cy && event.y() < cy + ch;
            // Iterates over a copy, so an action that changes hits cannot disturb the loop.
            for (Btn b : new ArrayList<>(hits)) {
                // Content buttons are skipped for clicks outside the content band; while the
                // detail window is open, its buttons are the only entries in hits.
                if (b.content() && !inPanel && detail == null) continue;
                if (b.hit(event.x(), event.y())) {
                    b.run().run();
                    // The click sound respects the interface sounds setting, and sound failures
                    // never cancel the click.
                    if (MenuClient.settings.uiSounds) {
                        try {
                            minecraft.getSoundManager().play(SimpleSoundInstance
                                    .forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                        } catch (Throwable ignored) { }
                    }
                    // Only the first matching button runs, so overlapping areas resolve by drawing
                    // order.
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Any button release ends a drag, even one that began outside the model.
     */
    @Override public boolean mouseReleased(MouseButtonEvent event) { dragging = false; return super.mouseReleased(event); }
    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Rotation is 2 degrees per pixel of horizontal drag; the familiar yaw has no limit, while
        // the player model stays within ±160.
        if (dragging) {
            if (tab == 6) {
                famYaw += (float) dx * 2f;
            } else {
                modelYaw = (float) Math.max(-160, Math.min(160, modelYaw + dx * 2.0));
            }
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }
    /**
     * While the detail window is open, wheel events are consumed and ignored.
     */
    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (detail != null) return true;
        // The area includes the 6 px scroll bar strip. Each notch moves 18 px; only the top end is
        // limited here, and draw clamps the bottom end.
        if (mx >= cx && mx < cx + cw + 6 && my >= cy && my < cy + ch) { scroll[tab] = Math.max(0, scroll[tab] - (int) (sy * 18)); return true; }
        return super.mouseScrolled(mx, my, sx, sy);
    }
    @Override public boolean keyPressed(KeyEvent event) {
        // 256 = Escape: close the detail view
        if (detail != null && event.key() == 256) { detail = null; return true; }
        // Pressing the menu key again closes the menu.
        if (MenuClient.OPEN != null && MenuClient.OPEN.matches(event)) { onClose(); return true; }
        // digit keys 1..9 open sections
        if (detail == null && event.key() >= 49 && event.key() <= 57) {
            // Key codes 49..57 are the digit keys 1..9, mapped to sections 0..8; the admin
            // section's key is ignored for non-admins but still consumed.
            int s = event.key() - 49;
            if (s < (admin() ? SEC_NAME.length : SEC_NAME.length - 1)) openSection(s);
            return true;
        }
        // 258 = Tab: cycle tabs within the current section, Shift goes backwards
        if (detail == null && event.key() == 258) {
            // Tab does nothing in single-tab sections but is still consumed.
            int[] group = SEC_TABS[secOf(tab)];
            if (group.length > 1) {
                int i = 0;
                for (int k = 0; k < group.length; k++) if (group[k] == tab) i = k;
                // Bit 1 of the modifiers is Shift.
                boolean back = (event.modifiers() & 1) != 0;
                // Example in section {1, 2, 3, 4} on tab 3 (position 2): forward gives position 3,
                // tab 4; backward gives (2 + 3) % 4 = 1, tab 2; both directions wrap around.
                switchTab(group[(i + (back ? group.length - 1 : 1)) % group.length]);
            }
            return true;
        }
        return super.keyPressed(event);
    }
    /**
     * Saves the current tab as the menu goes away, so the next menu opens on it.
     */
    @Override public void removed() { lastTab = tab; }
}
