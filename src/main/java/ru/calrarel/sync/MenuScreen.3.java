package ru.calrarel.sync;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;

public final class MenuScreen extends Screen {

    /** Пока рисуется содержимое вкладки — новые кнопки помечаются как кнопки области контента. */
    private static boolean drawingContent;

    /** Кликабельные области текущего кадра: {x, y, w, h, действие, из области контента?}. */
    private final List<Btn> hits = new ArrayList<>();
    private int tab = MenuScreen.lastTab;
    private long tabAt = System.currentTimeMillis();
    private final long openedAt = System.currentTimeMillis();
    private final int[] scroll = new int[MenuScreen.TABS.length];
    private int contentH, px, py, pw, ph, sw, cx, cy, cw, ch;
    private JsonObject detail; // открытое окошко с описанием — см. drawDetail

    // иконки разделов sidebar'а, в том же порядке, что и SEC_NAME
    private static final String[] SEC_ICON = { "home", "profile", "familiars", "abilities", "cases", "trade", "pass",
            "settings", "admin" };
    // вкладки под каждым разделом
    private static final int[][] SEC_TABS = { { 0 }, { 1, 2, 3, 4 }, { 6 }, { 10 },
            { 9 }, { 11 }, { 7 }, { 5 }, { 8 } };

    private record Btn(int x, int y, int w, int h, Runnable run, boolean content) {
        Btn(int x, int y, int w, int h, Runnable run) {
            // The content flag is read when the button is created, so a button counts as content
            // only if it is built while a tab body is being drawn.
            this(x, y, w, h, run, MenuScreen.drawingContent);
        }

        boolean hit(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private void draw(GuiGraphicsExtractor g, int mx, int my) {
        // Hit areas are rebuilt on every frame. Clicks only see buttons from the last drawn frame.
        hits.clear();
        // Opening eases in over 260 ms, and the panel slides up from 10 px lower to its place.
        float open = ease((System.currentTimeMillis() - openedAt) / 260.0F);
        int slide = Math.round((1.0F - open) * 10.0F);
        int x = this.px;
        int y = py + slide;
        // мягкая тень вокруг панели
        for (int r = 6; r >= 1; r--) {
            // Layer r spreads r*2 px beyond the panel, from 12 px down to 2 px. Its factor (7 -
            // r)/6 runs from 1/6 on the outermost layer to 1 on the innermost.
            g.fill(x - r * 2, y - r * 2, x + pw + r * 2, y + ph + r * 2,
                    a(249078636, open * (7 - r) / 6.0F));
        }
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
            // The top byte follows a sine over the width: 0 at both ends and 255 in the middle.
            g.fill(x + 1 + i, y, x + 2 + i, y + 1,
                    a((int) (255.0 * Math.sin((float) i / (pw - 2) * 3.141592653589793)) << 24 | 0xd8a36c, open));
        }
        g.fillGradient(x + 1, y + 1, x + pw - 1, y + 28, a(714488905, open), 0);
        g.fill(x + 1, y + 28, x + this.sw + 9, y + ph - 1, a(855638016, open));
        g.text(font, "◆ CALRAREL", x + 10, y + 10, a(-2579604, open), true);
        int sec = secOf(tab);
        // The subtab name is appended only for sections that have more than one tab.
        String path = SEC_NAME[sec] + (SEC_TABS[sec].length > 1 ? "  ›  " + SUB_NAME[tab] : "");
        g.text(font, cut(path, pw / 2 - 40), x + 18 + font.width("◆ CALRAREL"), y + 10, a(-4084571, open),
                false);
        button(g, mx, my, x + pw - 24, y + 6, 17, 17, "✕", false, false, this::onClose);
        button(g, mx, my, x + pw - 45, y + 6, 17, 17, "⟳", false, false,
                () -> MenuClient.request("{\"action\":\"refresh\"}"));
        String balance = balanceText();
        int right = x + pw - 52;
        if (balance != null) {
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
        // The player card and section labels appear only when the sidebar is wider than 40 px.
        if (this.sw > 40 && mc.player != null) {
            // карточка игрока над списком разделов
            rrect(g, x + 6, sy, this.sw, 26, a(587202559, open));
            try {
                PlayerInfo info = mc.player.connection.getPlayerInfo(mc.player.getUUID());
                if (info != null) {
                    PlayerFaceExtractor.extractRenderState(g, info.getSkin(), x + 11, sy + 5, 16);
                }
            } catch (Throwable ignored) {
                // без лица карточка всё равно рисуется
            }
            String name = mc.player.getGameProfile().name();
            g.text(font, cut(name, this.sw - 34), x + 32, sy + 5, a(-727851, open), false);
            g.text(font, cut(admin() ? "администратор" : "игрок CALRAREL", this.sw - 34),
                    x + 32, sy + 15, a(-5928062, open), false);
            sy += 32;
        }
        // последний раздел (админ-панель) виден только администратору
        int count = admin() ? SEC_NAME.length : SEC_NAME.length - 1;
        // Row height is kept between 18 and 23. For example, 180 px free for 9 sections gives 20.
        int step = Math.max(18, Math.min(23, (y + ph - 22 - sy) / count));
        for (int s = 0; s < count; s++) {
            int ix = x + 6;
            int iy = sy + s * step;
            int iw = this.sw;
            int ih = step - 2;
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
                // The number shown matches the 1–count keys in the hint below.
                String key = String.valueOf(s + 1);
                g.text(font, key, ix + iw - 6 - font.width(key), iy + (ih - 8) / 2,
                        a(active ? -1718731450 : 1442840575, open), false);
            }
            final int target = s;
            hits.add(new Btn(ix, iy, iw, ih, () -> openSection(target)));
        }
        if (MenuClient.settings.menuHint && this.sw > 40) {
            g.text(font, cut("Клавиши 1–" + count + ", Tab", this.sw),
                    x + 10, y + ph - 13, -5928062, false);
        }
        // cy and ch are recomputed every frame from py, without the open slide. The slide is added
        // separately into top.
        cy = py + 34;
        ch = ph - 40;
        int[] subs = SEC_TABS[sec];
        if (subs.length > 1) {
            // полоска вкладок внутри раздела
            int tx = this.cx;
            int ty = y + 34;
            // Integer division can leave the strip narrower than cw. For example, cw 302 with 4
            // tabs gives tw 75 and a strip 300 px wide.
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
                hits.add(new Btn(kx, ty, tw, 18, () -> switchTab(sub)));
            }
            cy += 24;
            ch -= 24;
        }
        float fade = ease((System.currentTimeMillis() - tabAt) / 200.0F);
        int shift = Math.round((1.0F - fade) * 14.0F);
        int top = cy + slide;
        g.enableScissor(this.cx - 2, top, this.cx + cw + 2, top + ch);
        // Each tab keeps its own scroll offset, so switching tabs keeps the position of each one.
        int oy = top - scroll[tab];
        int bx = this.cx + shift;
        // Every button made from here until the finally block, including those added through the
        // LegacyTab and TradeTab callbacks, is flagged as content.
        drawingContent = true;
        int full;
        try {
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
                    full = LegacyTab.draw(g, font, mx, my, bx, oy, cw,
                            (hx, hy, hw, hh, run) -> hits.add(new Btn(hx, hy, hw, hh, run)),
                            () -> LegacyEditorBridge.open(this));
                    break;
                case 11:
                    full = TradeTab.draw(g, font, mx, my, bx, oy, cw,
                            (hx, hy, hw, hh, run) -> hits.add(new Btn(hx, hy, hw, hh, run)), this);
                    break;
                // Tab 8 and any index without its own case end up here.
                default:
                    full = adminTab(g, mx, my, bx, oy);
                    break;
            }
        } finally {
            // Reset in finally so that buttons made after a failed tab draw are not marked as
            // content on later frames.
            drawingContent = false;
        }
        // затемнение, пока новая вкладка проявляется
        if (fade < 1.0F) {
            // The dimming goes from 0.8 of full strength down to nothing as the tab fades in.
            g.fill(this.cx - 2, top, this.cx + cw + 2, top + ch, a(-15266025, (1.0F - fade) * 0.8F));
        }
        g.disableScissor();
        // Scroll is clamped only after drawing, against the height the tab just returned. A value
        // set out of range is used once for drawing and then pulled back into range for the next
        // frame.
        contentH = full;
        int maxScroll = Math.max(0, full - ch);
        scroll[tab] = Math.max(0, Math.min(scroll[tab], maxScroll));
        if (maxScroll > 0) {
            // полоса прокрутки
            int thumb = Math.max(16, ch * ch / full);
            // The thumb reaches the bottom exactly when scroll equals maxScroll: top + ch - thumb.
            int thumbY = top + (ch - thumb) * scroll[tab] / maxScroll;
            g.fill(this.cx + cw + 3, thumbY, this.cx + cw + 5, thumbY + thumb, -1713855636);
        }
        // The detail window is drawn last, after the scissor is lifted, so it covers the content
        // and is not clipped.
        if (detail != null) {
            drawDetail(g, mx, my);
        }
    }

    /** Плашка «загрузка / проблема с сайтом»; возвращает занятую высоту (0 — если всё в порядке). */
    private int status(GuiGraphicsExtractor g, int x, int y) {
        String problem = siteProblem();
        if (problem == null && !loading()) {
            return 0;
        }
        List<String> lines = wrap(problem == null
                ? "Загружаю данные с сайта CALRAREL…"
                : problem, cw - 16);
        // Height is 10 px of padding plus 10 px per wrapped line. The returned value adds a 6 px
        // gap below.
        int h = 10 + lines.size() * 10;
        glass(g, x, y, cw, h, problem == null ? 584622956 : 872381066, 285212672,
                problem == null ? 1440260972 : -1996518758);
        for (int i = 0; i < lines.size(); i++) {
            g.text(font, lines.get(i), x + 8, y + 6 + i * 10, problem == null ? -4084571 : -30054, false);
        }
        return h + 6;
    }

    // ——— вкладка «Главная»: приветствие, текущий титул, плитки-метрики, быстрый доступ ———

    private int home(GuiGraphicsExtractor g, int mx, int my, int bx, int oy) {
        int y = oy;
        JsonObject p = profile();
        String name = data() != null ? str(data(), "name") : "";
        g.pose().pushMatrix();
        g.pose().translate(bx, y + 2);
        g.pose().scale(1.5F, 1.5F);
        g.text(font, "Привет, " + name + "!", 0, 0, -727851, true);
        g.pose().popMatrix();
        // This leaves room for the greeting drawn at 1.5 scale.
        y += 18;
        JsonObject title = p != null ? p.getAsJsonObject("title") : null;
        if (title != null && !str(title, "name").isEmpty()) {
            int tw = lookPreview(g, bx, y, title, name, meDonor());
            g.text(font, "твой титул сейчас", bx + tw + 6, y, -5928062, false);
        } else {
            g.text(font, "Титул не выбран — загляни в раздел «Титулы».", bx, y, -4084571, false);
        }
        y += 16;
        // status returns 0 when there is nothing to report, so the tiles then start directly at y.
        int row = y + status(g, bx, y);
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
        int qy = row2 + (th + 10);
        g.text(font, "БЫСТРЫЙ ДОСТУП", bx, qy, -5928062, false);
        qy += 12;
        // {иконка, подпись, номер вкладки}
        String[][] quick = { { "familiars", "Фамильяры", "6" },
                { "cases", "Кейсы", "9" },
                { "pass", "Пропуск", "7" },
                { "titles", "Титулы", "2" } };
        // Four tiles share the width with three 6 px gaps. For example, cw 300 gives 70 px per
        // tile.
        int qw = (cw - 18) / 4;
        for (int k = 0; k < quick.length; k++) {
            int qx = bx + k * (qw + 6);
            // Quick tiles may scroll out of the clipped area, so hover also requires the cursor to
            // be inside the content viewport.
            boolean hot = hover0(mx, my, qx, qy, qw, 34) && my >= cy && my < cy + ch;
            rrect(g, qx, qy, qw, 34, hot ? 1150172486 : 536870911);
            if (hot) {
                g.outline(qx, qy, qw, 34, -1718731450);
            }
            MenuClient.icon(g, quick[k][0], qx + (qw - 14) / 2, qy + 4, 14);
            g.centeredText(font, cut(quick[k][1], qw - 4), qx + qw / 2, qy + 22, hot ? -2579604 : -727851);
            int target = Integer.parseInt(quick[k][2]);
            hits.add(new Btn(qx, qy, qw, 34, () -> switchTab(target)));
        }
        qy += 42;
        // The height is measured from oy and includes a 6 px bottom margin. draw uses it for
        // scroll limits.
        return qy - oy + 6;
    }
}
