package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Игровое меню CALRAREL с боковой колонкой вкладок. */
public final class MenuScreen extends Screen {

    // ── палитра и вкладки ────────────────────────────────────────────────
    static final int ACCENT  = 0xFFD8A36C;
    static final int ACCENT2 = 0xFF8E493F;
    static final int TEXT    = 0xFFF4E4D5;
    static final int MUTED   = 0xFFC1ACA5;
    static final int DIM     = 0xFFA58B82;
    static final int RED     = 0xFFFF8A9A;
    static final int GOLD    = 0xFFF2C46B;
    private static final String[] TABS = {"Главная","Мой профиль","Титулы","Достижения",
            "Статистика","Настройки","Фамильяры","Пропуск","Администрирование","Кейсы","Способности","Обмен"};
    /**
     * Tab indices into TABS, in sidebar order; "Кейсы" (9) sits before "Пропуск" (7), and indices
     * 10 and 11 do not appear here.
     */
    private static final int[]    ORDER = {0,1,2,3,4,5,6,9,7,8};
    private static final String[] ICONS = {"home","profile","titles","achievements","stats",
            "settings","familiars","pass","admin","cases"};

    private static int lastTab = 0;   // запоминаем вкладку между открытиями меню
    /** Идёт ли сейчас отрисовка содержимого вкладки (а не оболочки меню). */
    private static boolean drawingContent;

    /** Кнопка: область, действие и флаг — нарисована ли она внутри содержимого вкладки. */
    private record Btn(int x, int y, int w, int h, Runnable run, boolean content) {
        /** Флаг содержимого берётся из текущего состояния отрисовки. */
        Btn(int x, int y, int w, int h, Runnable run) {
            // The flag is captured at construction, so a button created while drawingContent is
            // true stays marked as content even after drawing moves back to the shell.
            this(x, y, w, h, run, MenuScreen.drawingContent);
        }

        /**
         * Half-open bounds: with x = 10 and w = 20, columns 10 to 29 hit and 30 does not.
         */
        boolean hit(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }
    private final java.util.List<Btn> hits = new java.util.ArrayList<>();
    /**
     * lastTab is static, so a new menu instance starts on the tab saved from the previous one.
     */
    private int tab = lastTab;
    private long tabAt = System.currentTimeMillis();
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
    private boolean dragging;
    /** Область, где нарисована модель, — чтобы знать, ловится ли по ней перетаскивание. */
    private int modelX0, modelY0, modelX1, modelY1;
    private boolean failed;
    /** Кэш: есть ли текстура значка. */
    private final java.util.Map<String, Boolean> iconExists = new java.util.HashMap<>();

    MenuScreen() { super(Component.literal("CALRAREL")); }

    /** Раздел пропуска, в котором открыть меню; -1 — открыть на главной, -2 — без указания. */
    private static int pendingPassView = -2;
    private static final String[] PALETTE = {"#6FFFE9", "#5EF0DC", "#62AAF3", "#9FC7FF", "#B08AFF", "#F28FC1",
            "#FF5A6A", "#FF9A4A", "#F2C46B", "#E8BB69", "#6FE07D", "#E9FBF8"};
    private String editKey;
    private String editColor = "#6FFFE9";
    private String editFx = "shine";
    private double lastMx;
    private double lastMy;
    private String famSel;
    private int famView;
    private long famAsked;
    private float famYaw;
    private static final String[] BEHAVIOR = {"Следовать", "Защищать", "Атаковать", "Пассивный"};
    private static final String[] BEHAVIOR_HINT = {
            "Идёт рядом, дерётся только если напали на него самого.",
            "Нападает на тех, кто атакует тебя.",
            "Помогает в бою: бьёт твои цели и враждебных мобов рядом.",
            "Не участвует в боях. Поддерживающие способности работают."};
    private int passView;
    private int passPage = -1;
    private int passQuests;
    private long passAsked;
    private int passSelL = -1;
    private String passSelT = "free";
    private boolean passNoticeHidden;
    private int passInfoScroll;

    /**
     * The requested view is stored before the screen is created; init reads it and then resets it.
     */
    static void openPass(int view) { pendingPassView = view; Minecraft.getInstance().gui.setScreen(new MenuScreen()); }
    /** Последним был открыт полный экран пропуска. */
    static boolean lastPassFull() { return PassScreen.lastOpen; }

    /**
     * Вкладка «Кейсы»: неоткрытые кейсы игрока и кейсы среди наград пропуска.
     * Возвращает высоту нарисованного содержимого.
     */
    private int casesTab(GuiGraphicsExtractor g, int mx, int my, int x, int y) {
        int base = y;
        final long t = System.currentTimeMillis();
        // Данные пропуска запрашиваются, если их нет или они старше 20 с, но не чаще раза в 4 с.
        if ((PassClient.data == null || t - PassClient.dataAt > 20_000L) && t - passAsked > 4_000L) {
            passAsked = t; PassClient.request("view", null, null, null, null);
        }
        if (PassClient.data == null) {
            g.text(font, "Загружаю кейсы…", x, y + 4, MUTED, false);
            // While data is missing, only the loading line is drawn and its fixed height of 20 is
            // reported.
            return 20;
        }
        JsonArray a = PassClient.data.has("cases") && PassClient.data.get("cases").isJsonArray()
                ? PassClient.data.getAsJsonArray("cases") : new JsonArray();
        JsonArray cosC = PassClient.data.has("cos_cases") && PassClient.data.get("cos_cases").isJsonArray()
                ? PassClient.data.getAsJsonArray("cos_cases") : new JsonArray();
        g.text(font, "Мои кейсы · " + (a.size() + cosC.size()), x, y + 2, ACCENT, true);
        y += 14;
        // Кейсы с обликами и эффектами.
        for (JsonElement e : cosC) {
            JsonObject c = e.getAsJsonObject();
            int id = num(c, "id");
            boolean skins = "skins".equals(str(c, "kind"));
            int tone = skins ? 0xFFEF6CD9 : 0xFF4CAEF7;
            int h2 = 34;
            // The alpha term swings between 0.08 and 0.24; adding id to the phase keeps
            // neighbouring cases from pulsing in step.
            glass(g, x, y, cw, h2, a(tone, 0.16f + 0.08f * (float) Math.sin(t / 350.0 + id)), 0x10000000, a(tone, 0.8f));
            g.text(font, (skins ? "✦ " : "✺ ") + cut(str(c, "name"), cw - 150), x + 8, y + 6, TEXT, false);
            g.text(font, cut(skins ? "Облик брони или оружия, которого у тебя нет"
                            : "Эффект, которого у тебя нет", cw - 130), x + 8, y + 20, tone, false);
            // Centres the 16-pixel button in the row: (34 - 16) / 2 = 9.
            button(g, mx, my, x + cw - 112, y + (h2 - 16) / 2, 104, 16, "ОТКРЫТЬ КЕЙС", true, false,
                    () -> PassClient.requestItem("open_cos_case", id));
            y += h2 + 4;
        }
        // Пустой список — подсказка, откуда берутся кейсы.
        if (a.isEmpty() && cosC.isEmpty()) {
            card(g, x, y, cw, 34);
            g.text(font, "Неоткрытых кейсов нет", x + 10, y + 7, TEXT, true);
            g.text(font, cut("Кейсы выдаются наградами боевого пропуска — список ниже.", cw - 20), x + 10, y + 20, MUTED, false);
            y += 40;
        }
        for (JsonElement e : a) {
            JsonObject c = e.getAsJsonObject();
            int id = num(c, "id");
            JsonObject odds = c.has("odds") && c.get("odds").isJsonObject() ? c.getAsJsonObject("odds") : new JsonObject();
            // Rows are 24 pixels high, or 34 when an odds line is drawn under the name.
            int h2 = 24 + (odds.isEmpty() ? 0 : 10);
            glass(g, x, y, cw, h2, a(ACCENT, 0.18f + 0.08f * (float) Math.sin(t / 350.0)), 0x10000000, 0x88D8A36C);
            g.text(font, "✺ " + cut(str(c, "name"), cw - 150), x + 8, y + 7, TEXT, false);
            // Шансы по редкостям приходят с сервера; нечисловые ключи пропускаются.
            int px2 = x + 8;
            for (Map.Entry<String, JsonElement> r : odds.entrySet()) {
                int rar;
                try { rar = Integer.parseInt(r.getKey()); } catch (NumberFormatException ex) { continue; }
                String part = FamiliarDefs.rarityName(rar) + " " + r.getValue().getAsString() + "%";
                g.text(font, part, px2, y + 20, 0xFF000000 | FamiliarDefs.rarityColor(rar), false);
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
        int froze = 0;
        java.util.List<String> ks = new java.util.ArrayList<>(sLv.keySet());
        // Numeric keys sort by value, so "9" comes before "10"; if either key is not a number, the
        // two are compared as strings.
        ks.sort((p, q) -> {
            try { return Integer.compare(Integer.parseInt(p), Integer.parseInt(q)); }
            catch (NumberFormatException ex) { return p.compareTo(q); }
        });
        for (String lvKey : ks) {
            if (!sLv.get(lvKey).isJsonObject()) continue;
            for (String tr : new String[]{"free", "premium", "plus"}) {
                JsonObject lv = sLv.getAsJsonObject(lvKey);
                if (!lv.has(tr) || !lv.get(tr).isJsonObject()) continue;
                JsonObject rw = lv.getAsJsonObject(tr);
                // Только награды-кейсы.
                if (!"fam_case".equals(str(rw, "type")) && !"cos_case".equals(str(rw, "type"))) continue;
                String trLabel = tr.equals("free") ? "Бесплатный" : (tr.equals("premium") ? "Premium" : "Premium Plus");
                int trCol = tr.equals("free") ? MUTED : tr.equals("premium") ? ACCENT : GOLD;
                String st = str(rw, "state");
                // A reward with no "available" field counts as available; only an explicit false
                // shows "скоро".
                String badge = (!rw.has("available") || rw.get("available").getAsBoolean())
                        ? (st.equals("claimed") ? "получен" : st.equals("available") ? "можно забрать" : "ур. " + lvKey)
                        : "скоро";
                card(g, x, y, cw, 22);
                g.text(font, lvKey, x + 8, y + 7, TEXT, true);
                g.text(font, cut(str(rw, "name"), cw - 210), x + 30, y + 7, TEXT, false);
                g.text(font, trLabel, x + cw - 170, y + 7, trCol, false);
                g.text(font, badge, x + cw - 80, y + 7, st.equals("claimed") ? MUTED : ACCENT, false);
                y += 24;
                // Counts only case rows actually drawn, so a season without case rewards gets the
                // message below.
                froze++;
            }
        }
        if (froze == 0) { g.text(font, "В этом сезоне кейсов в пропуске нет.", x, y + 2, MUTED, false); y += 14; }
        y += 4;
        button(g, mx, my, x, y, 150, 18, "ОТКРЫТЬ ПРОПУСК", true, false, MenuScreen::openFullPass);
        // Height is measured from the starting y and includes the final button with its margin.
        return y + 24 - base;
    }

    static void openFullPass() {
        Minecraft.getInstance().gui.setScreen(new PassScreen());
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0x88020608); // лёгкое затемнение — мир под меню остаётся виден
    }

    @Override protected void init() {
        // Панель не шире 500 и не выше 304; на узком экране колонка вкладок сужается
        pw = Math.min(width - 16, 500); ph = Math.min(height - 16, 304);
        px = (width - pw) / 2; py = (height - ph) / 2;
        sw = pw < 380 ? 30 : 116; // ширина колонки вкладок
        cx = px + sw + 14; cy = py + 34; cw = pw - sw - 22; ch = ph - 40;
        // The admin tab falls back to the main tab when the server data lacks the admin flag or no
        // data has arrived yet.
        if (tab == 8 && !admin()) tab = 0;
        // Открытие через openPass ведёт прямо в нужный раздел пропуска или на главную.
        if (pendingPassView >= 0) { tab = 7; lastTab = 7; passView = pendingPassView; }
        else if (pendingPassView == -1) { tab = 0; lastTab = 0; }
        // Reset so that a later init, for example after a window resize, keeps the tab the player
        // is on.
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
     * Missing data or a missing "admin" field means not an admin.
     */
    private static boolean admin() { JsonObject d=data(); return d!=null && d.has("admin") && d.get("admin").getAsBoolean(); }
    private static JsonObject site() { JsonObject d=data(); return d!=null && d.has("site") && d.get("site").isJsonObject() ? d.getAsJsonObject("site") : null; }
    /**
     * Returns an empty object instead of null when no data has arrived.
     */
    private static JsonObject stats() { JsonObject d=data(); return d!=null && d.has("stats") ? d.getAsJsonObject("stats") : new JsonObject(); }
    /**
     * Loading while there is no data at all, or while the server marks it as loading and "site"
     * has not arrived yet.
     */
    private static boolean loading() { JsonObject d=data(); return d==null || (d.has("loading") && d.get("loading").getAsBoolean() && site()==null); }

}
