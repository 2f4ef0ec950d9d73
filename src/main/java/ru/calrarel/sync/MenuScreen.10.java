package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class MenuScreen extends Screen {

    private final List<Btn> hits = new ArrayList<>();
    private int cw;

    // ── Calrarel Pass ──
    private int passView;             // 0 награды · 1 задания · 2 косметика · 3 о сезоне
    private int passPage = -1;        // страница рядов (-1 — «по текущему уровню»)
    private int passQuests;           // 0 ежедневные · 1 еженедельные · 2 сезонные
    private long passAsked;
    private int passSelL = -1;        // выбранный уровень и ряд — их описание показываем внизу
    private String passSelT = "free";
    private boolean passNoticeHidden;

    private record Btn(int x, int y, int w, int h, Runnable run, boolean content) {
        /**
         * The short form takes the content flag from drawingContent as it is at the moment the
         * button is created.
         */
        Btn(int x, int y, int w, int h, Runnable run) { this(x, y, w, h, run, drawingContent); }
        /**
         * The box is half-open: the right and bottom edges don't count, so buttons that touch
         * never both hit.
         */
        boolean hit(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }


    private int passTab(GuiGraphicsExtractor g, int mx, int my, int ox, int y) {
        int top = y;
        long now = System.currentTimeMillis();
        JsonObject d = PassClient.data;
        // данные старше минуты перезапрашиваем, но не чаще раза в 4 секунды
        if ((d == null || now - PassClient.dataAt > 60_000) && now - passAsked > 4_000) {
            passAsked = now;
            PassClient.request("view", null, null, null, null);
        }
        if (d == null) {
            g.text(font, PassClient.error != null ? PassClient.error : "Загружаю CALRAREL PASS…",
                    ox, y + 4, PassClient.error != null ? 0xFFFF8A9A : 0xFFC1ACA5, false);
            // The return value is the height this tab used. It is a fixed line while loading or on
            // error.
            return 20;
        }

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
        int level = num(d, "level"), levels = num(s, "levels");
        boolean prem = d.get("premium").getAsBoolean();
        // --- шапка: название сезона, тип пропуска, обратный отсчёт, бар XP ---
        glass(g, ox, y, cw, 54, 0x33572530, 0x22140D15, prem ? 0x99F2C46B : 0x66D8A36C);
        g.text(font, cut(str(s, "name"), cw - 110), ox + 8, y + 6, 0xFFF4E4D5, true);
        boolean test = s.has("test") && s.get("test").getAsBoolean();
        String sub = cut(str(s, "subtitle"), cw - 110 - (test ? 96 : 0));
        g.text(font, sub, ox + 8, y + 17, 0xFFC1ACA5, false);
        if (test) pill(g, ox + 12 + font.width(sub), y + 16, "ТЕСТОВЫЙ СЕЗОН", 0xFFFFCF7A);
        // Remaining seconds are the server's end minus the server's "now", minus the seconds since
        // the data arrived, floored at 0. For example, ends−now = 7200 fetched 30 s ago gives 7170
        // s, shown as "1 ч 59 мин".
        long left = Math.max(0, lnum(s, "ends") - lnum(d, "now") - (now - PassClient.dataAt) / 1000);
        // Days are shown only above a full day. 90000 s gives "1 д 1 ч", while exactly 86400 s
        // gives "24 ч 0 мин".
        String lt = left > 86400 ? (left / 86400 + " д " + left % 86400 / 3600 + " ч")
                : (left / 3600 + " ч " + left % 3600 / 60 + " мин");
        g.text(font, "осталось " + lt, ox + cw - 8 - font.width("осталось " + lt), y + 6, 0xFFC1ACA5, false);
        // метка купленного пропуска
        String plTag = d.has("plus") && d.get("plus").getAsBoolean() ? "✦✦ PREMIUM PLUS"
                     : prem ? "✦ ПРЕМИУМ" : "БЕСПЛАТНЫЙ";
        pill(g, ox + cw - 8 - pillW(plTag), y + 17, plTag, prem ? 0xFFF2C46B : 0xFFC1ACA5);
        int need = num(d, "need"), into = num(d, "into");
        g.text(font, "Уровень " + level + " / " + levels, ox + 8, y + 31, 0xFFD8A36C, false);
        // need = 0 means the top level is reached. The bar is drawn full instead of dividing by
        // zero.
        String xp = need > 0 ? into + " / " + need + " XP · ещё " + (need - into) : "максимум!";
        g.text(font, xp, ox + cw - 8 - font.width(xp), y + 31, 0xFFC1ACA5, false);
        bar(g, ox + 8, y + 43, cw - 16, 5, need > 0 ? (float) into / need : 1f, 0xFFD8A36C);
        y += 60;

        // --- разовое пояснение к тестовому сезону (пока не нажмёшь «понятно») ---
        if (test && !(d.has("notice_seen") && d.get("notice_seen").getAsBoolean())
                && !passNoticeHidden && !str(s, "notice").isBlank()) {
            List<String> nl = new ArrayList<>();
            for (String ln : str(s, "notice").split("\n")) {
                // A run of blank lines becomes one empty entry, and leading blanks are dropped.
                // Empty entries keep their 10 px but draw nothing.
                if (ln.isBlank()) { if (!nl.isEmpty() && !nl.get(nl.size() - 1).isEmpty()) nl.add(""); }
                else nl.addAll(wrap(ln, cw - 20));
            }
            // 8 px of top padding plus 10 px per line, with room below for the 16 px button placed
            // 22 px above the bottom.
            int nh = 12 + nl.size() * 10 + 26;
            glass(g, ox, y, cw, nh, 0x30FFCF7A, 0x22140E04, 0xAAFFCF7A);
            int ny = y + 8;
            for (String ln : nl) {
                if (!ln.isEmpty()) g.text(font, ln, ox + 10, ny,
                        ln.startsWith("💎") || ln.startsWith("⚠") ? 0xFFFFCF7A : 0xFFF4E4D5, false);
                ny += 10;
            }
            button(g, mx, my, ox + 10, y + nh - 22, 120, 16, "ПОНЯТНО", true, false,
                    () -> { passNoticeHidden = true; PassClient.request("notice_seen", null, null, null, null); });
            g.text(font, "Ошибка? game-server.example → CALRAREL PASS → «Сообщить об ошибке»",
                    ox + 138, y + nh - 18, 0xFFC1ACA5, false);
            y += nh + 6;
        }

        // --- вкладки ---
        String[] views = {"НАГРАДЫ", "ЗАДАНИЯ", "КОСМЕТИКА", "О СЕЗОНЕ"};
        // 90 px go to the full-screen button (86 + 4 gap) and 12 px to three 4 px gaps. With cw =
        // 400, each tab is (400−102)/4 = 74 px.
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

        JsonObject levelsObj = d.getAsJsonObject("levels");
        if (passView == 0) {
            // ===== уровни: стрелки перелистывают страницу рядов =====
            int perPage = Math.max(3, (cw - 40) / 64);
            // Ceiling division: 50 levels at 6 per page gives 9 pages.
            int pages = (levels + perPage - 1) / perPage;
            // -1 jumps once to the page holding level+1 (level 7 at 6 per page gives page 1,
            // levels 7–12). It is clamped to the last page, and to 0 when there are no levels.
            if (passPage < 0) passPage = Math.max(0, Math.min(pages - 1, level / perPage));
            button(g, mx, my, ox, y + 30, 16, 40, "◀", false, false,
                    passPage > 0 ? () -> passPage-- : null);
            button(g, mx, my, ox + cw - 16, y + 30, 16, 40, "▶", false, false,
                    passPage < pages - 1 ? () -> passPage++ : null);
            int gx = ox + 20, colW = (cw - 40) / perPage;
            for (int i = 0; i < perPage; i++) {
                // Levels are 1-based. The last page may be partly filled.
                int lv = passPage * perPage + i + 1;
                if (lv > levels) break;
                int cx = gx + i * colW;
                // номер уровня над колонкой
                g.centeredText(font, String.valueOf(lv), cx + colW / 2, y,
                        lv <= level ? 0xFFD8A36C : lv == level + 1 ? 0xFFF4E4D5 : 0xFFA58B82);
                // A level missing from the data draws three empty slots.
                JsonObject cell = levelsObj.has(String.valueOf(lv)) ? levelsObj.getAsJsonObject(String.valueOf(lv)) : new JsonObject();
                String[] tiers = {"free", "premium", "plus"};
                for (int t = 0; t < 3; t++) {
                    // Rows are 54 px apart and 50 px tall. The grid ends 169 px below y, inside
                    // the 179 px added after the loop.
                    int cy = y + 11 + t * 54, ch = 50;
                    if (!cell.has(tiers[t])) {
                        g.fill(cx + 2, cy, cx + 2 + colW - 4, cy + ch, 0x0AFFFFFF); // пустой слот
                        continue;
                    }
                    JsonObject r = cell.getAsJsonObject(tiers[t]);
                    String st = str(r, "state");
                    boolean avail = r.get("available").getAsBoolean();
                    int tint = t == 2 ? 0xFFE8BB69 : t == 1 ? 0xFFF2C46B : 0xFFD8A36C;
                    // цвет рамки по состоянию награды
                    int rowCol = st.equals("available") ? tint
                            : st.equals("claimed") ? 0x667CFFB0
                            : a(tint, 0.35f);
                    // пульсация — только на клетке, которую можно забрать (state=available)
                    boolean sel = passSelL == lv && passSelT.equals(tiers[t]);
                    // Only a claimable cell pulses. Alpha swings between 0.12 and 0.32 with a
                    // period of about 1.9 s.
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
                    // available=false overrides every state and shows "скоро".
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
                    // Every filled cell is selectable whatever its state. Selecting it only
                    // chooses what the panel below describes.
                    hits.add(new Btn(cx + 2, cy, colW - 4, ch, () -> { passSelL = lf; passSelT = tf; }));
                }
            }
            y += 179;
            g.text(font, "Ряды: бесплатно · премиум · Premium Plus", ox, y, 0xFFA58B82, false);
            y += 12;
            // --- описание выбранной клетки ---
            if (passSelL > 0 && levelsObj.has(String.valueOf(passSelL))
                    && levelsObj.getAsJsonObject(String.valueOf(passSelL)).has(passSelT)) {
                JsonObject r = levelsObj.getAsJsonObject(String.valueOf(passSelL)).getAsJsonObject(passSelT);
                List<String> dl = wrap(str(r, "desc"), cw - 16);
                int odds = r.has("odds") && r.get("odds").isJsonObject() ? r.getAsJsonObject("odds").size() : 0;
                // 30 px of header, a line per description row and per odds entry, and room for the
                // button or status text.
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
                    // Odds keys are parsed as integers; a non-numeric key throws here.
                    int rar = Integer.parseInt(o.getKey());
                    g.text(font, FamiliarDefs.rarityName(rar) + " — " + o.getValue().getAsString() + " %",
                            ox + 8, dy, 0xFF000000 | FamiliarDefs.rarityColor(rar), false);
                    dy += 10;
                }
                String st = str(r, "state");
                // Copies fixed at draw time, so the claim sends the cell that was shown.
                int selL = passSelL; String selT = passSelT;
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
            String[] pn = {"Ежедневные", "Еженедельные", "Сезонные"};
            int tw = (cw - 8) / 3;
            for (int i = 0; i < 3; i++) {
                final int pi = i;
                button(g, mx, my, ox + i * (tw + 4), y, tw, 14, pn[i], passQuests == i, false,
                        () -> passQuests = pi);
            }
            y += 20;
            for (var qe : d.getAsJsonArray("quests")) {
                JsonObject q = qe.getAsJsonObject();
                // Only quests whose period matches the chosen sub-tab are listed.
                if (!str(q, "period").equals(path[passQuests])) continue;
                boolean done = q.get("done").getAsBoolean();
                // amount is floored at 1 so the progress ratio never divides by zero.
                int p = num(q, "progress"), am = Math.max(1, num(q, "amount"));
                glass(g, ox, y, cw, 36, done ? 0x2A7CFFB0 : 0x18FFFFFF, 0x10000000,
                        done ? 0x887CFFB0 : 0x30FFFFFF);
                g.text(font, cut(str(q, "title"), cw - 70), ox + 6, y + 4,
                        done ? 0xFF7CFFB0 : 0xFFF4E4D5, false);
                String reward = "+" + num(q, "xp") + " XP";
                g.text(font, reward, ox + cw - 6 - font.width(reward), y + 4, 0xFFD8A36C, false);
                g.text(font, cut(str(q, "desc"), cw - 12), ox + 6, y + 14, 0xFFC1ACA5, false);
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
            for (String line : info) {
                for (String ln : wrap(line, cw)) {
                    // This is a reference comparison, so only the array's first element gets the
                    // accent colour.
                    g.text(font, ln, ox, y, line == info[0] ? 0xFFD8A36C : 0xFFF4E4D5, false); y += 10;
                }
                y += 3;
            }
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
            JsonObject eq = cos.has("equipped") && cos.get("equipped").isJsonObject()
                    ? cos.getAsJsonObject("equipped") : new JsonObject();
            JsonObject slots = cos.getAsJsonObject("slots");
            JsonArray owned = cos.getAsJsonArray("owned");
            if (owned.isEmpty())
                for (String ln : wrap("Косметические эффекты открываются наградами пропуска. Их видят все игроки, на характеристики они не влияют.", cw)) {
                    g.text(font, ln, ox, y, 0xFFC1ACA5, false); y += 10;
                }
            for (var se : slots.entrySet()) {
                // полученные эффекты этого слота
                List<JsonObject> list = new ArrayList<>();
                for (var e : owned) {
                    JsonObject o = e.getAsJsonObject();
                    if (str(o, "slot").equals(se.getKey())) list.add(o);
                }
                // Slots with nothing owned are skipped entirely, including their "выкл" button.
                if (list.isEmpty()) continue;
                g.text(font, se.getValue().getAsString(), ox, y + 2, 0xFFC1ACA5, false);
                y += 12;
                String sk = se.getKey();
                // «выкл» снимает эффект именно с этого слота
                button(g, mx, my, ox, y, 40, 14, "выкл", !eq.has(sk), false,
                        () -> PassClient.request("equip", null, null, sk, ""));
                int cx = ox + 44;
                for (JsonObject o : list) {
                    String name = str(o, "name");
                    // Width is capped at the tab width. On overflow the row wraps to the left
                    // edge, not past the "выкл" button.
                    int bw = Math.min(cw, font.width(name) + 12);
                    if (cx + bw > ox + cw) { cx = ox; y += 18; }
                    boolean sel = str(eq, sk).equals(str(o, "id"));
                    String oid = str(o, "id");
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
}
