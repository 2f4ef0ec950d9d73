/*
 * Draws a season-pass screen over the running game from the JSON snapshot in PassClient.data,
 * refreshed through PassClient.request. The screen has a header, a level bar, a horizontally
 * scrolling three-row reward track, a scrollable quest column, and two modal overlays: a purchase
 * dialog and a 3D cosmetic preview. Each draw pass rebuilds the clickable regions in hits, buyHits
 * and pvHits and records layout rectangles in fields. The mouse and key handlers test input
 * against whatever the last frame registered. Input goes first to the purchase dialog, then to the
 * preview, then to the main screen. The preview runs its own particle list and a clock measured in
 * seconds since it opened.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * CALRAREL PASS: трек наград сезона, задания, 3D-просмотр косметики (тянешь мышью)
 * и диалог покупки с реквизитами.
 */
public final class PassScreen extends Screen {
    /**
     * ARGB colours with alpha in the top byte; G and G2 mark premium-tier borders, buttons and
     * text throughout the screen.
     */
    private static final int C = 0xFF5EF0DC, C2 = 0xFF22C7D6, G = 0xFFF4B63C, G2 = 0xFFFFD36B;
    private static final int INK = 0xFFE9FBF8, MUT = 0xFF8FB3B4, DIM = 0xFF56707A, OK = 0xFF5BE39A;
    private static final int PANEL_T = 0xEE0A1A21, PANEL_B = 0xF2050E13, LINE = 0x665EF0DC;

    /**
     * A clickable rectangle paired with its action; in() is half-open, so a hit at x=10 with w=5
     * covers 10 ≤ mx < 15 and a neighbour starting at 15 never overlaps it.
     */
    private record Hit(int x, int y, int w, int h, Runnable run) {
        boolean in(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }
    /**
     * Cleared at the start of every draw and refilled as widgets are painted; mouseClicked walks a
     * copy in registration order, so the first rectangle registered wins when two overlap.
     */
    private final java.util.List<Hit> hits = new java.util.ArrayList<>();
    private final long openedAt = System.currentTimeMillis();
    /**
     * Time of the last automatic "view" request; draw uses it to ask at most once every 4 seconds.
     */
    private long asked;
    /**
     * -1 means the track has not been positioned yet; drawTrack's first frame centres it on the
     * current level. scrollTo is the target and scrollX eases toward it.
     */
    private float scrollX = -1, scrollTo = -1;
    private int sideScroll, sideMax;          // боковая колонка «Задания» (скролл колесом)
    /**
     * Layout rectangles written during draw and read by the input handlers, so clicks and wheel
     * events are tested against the previous frame's geometry.
     */
    private int trackX, trackY, trackW, trackH, colW, labW, sideX, sideY, sideW, sideH;
    /**
     * Track drag state: the drag remembers the mouse x and the scrollTo value at press time, and
     * later drag events scroll relative to them.
     */
    private boolean dragging;
    private double dragFrom;
    private float dragScroll;
    /**
     * Set after the first render failure so the stack trace is logged once instead of on every
     * frame.
     */
    private boolean failed;
    /**
     * Reward under the cursor during this frame, with its level and track; it is reset each draw
     * and drawn as a tooltip only when no overlay is open.
     */
    private JsonObject tip;
    private int tipL;
    private String tipT;
    /**
     * Static flag set by init whenever this screen is shown; it is not cleared anywhere in the
     * shown code.
     */
    static boolean lastOpen;
    /**
     * X of the most recent click, stored before hits are dispatched because a Hit's Runnable
     * receives no coordinates; the scrollbar jump reads it.
     */
    private double lastMx;

    // всплывающая подсказка к заданию под курсором
    private JsonObject tipQuest;

    // диалог покупки
    private boolean buyOpen;
    private long buyAsked;          // когда запрошен premium_order
    private long shardsAsked;       // когда отправлена покупка за осколки
    private long shardsConfirm;     // время первого нажатия (подтверждение)
    /**
     * Time and label of the last clipboard copy; the purchase dialog shows "copied" feedback for
     * 1.8 seconds after it.
     */
    private long copiedAt;
    private String copied = "";
    /**
     * Purchase dialog rectangle from the last frame; a left click outside it closes the dialog.
     */
    private int byX, byY, byW, byH;
    private final java.util.List<Hit> buyHits = new java.util.ArrayList<>();

    // 3D-просмотр косметики
    private JsonObject pv;
    /**
     * Level, track ("free", "premium" or "plus") and open time in milliseconds of the previewed
     * reward; pvAt is the zero point of the scene clock.
     */
    private int pvL;
    private String pvTk = "free";
    private long pvAt;
    /**
     * pvYaw is the rotation offset in pixels, clamped to ±200 while dragging; pvYaw0 holds its
     * value when the drag started.
     */
    private float pvYaw, pvYaw0;
    private boolean pvDrag;
    private double pvDragFrom;
    private int pvX, pvY, pvW, pvH;
    private final java.util.List<Hit> pvHits = new java.util.ArrayList<>();
    /**
     * A player entity built from the local player's profile that acts as a mannequin for the
     * preview; it stays null when there is no world or when building it throws.
     */
    private net.minecraft.client.player.RemotePlayer pvClone;
    /**
     * Zombie shown as a target only for "kill_" effects.
     */
    private net.minecraft.world.entity.monster.zombie.Zombie pvMob;

    // частицы эффекта в просмотре
    private static final class Pt {
        /**
         * Particle in scene units, where one unit equals pe pixels and y points up; age and life
         * are seconds, s is size in units, c is ARGB colour, k selects the shape in drawPts, and
         * home makes step steer it toward the figure's chest.
         */
        double x, y, z, vx, vy, vz, age, life, s; int c; char k; boolean home;
    }
    /**
     * Live preview particles; particle() stops adding at 700, and step() removes expired ones.
     */
    private final java.util.List<Pt> pts = new java.util.ArrayList<>();
    /**
     * For each effect tag, the index of the last time window in which once() returned true.
     */
    private final java.util.Map<String, Long> pvOnce = new java.util.HashMap<>();
    /**
     * Scene time in seconds since pvAt, and the previous frame's time; pvLast of 0 means there was
     * no previous frame.
     */
    private double pvT, pvLast;

    /**
     * Particle palettes picked uniformly by pick(); SCULK lists its first colour twice, so that
     * colour comes up in half of all picks.
     */
    private static final int[] SCULK = {0xFFD8A36C, 0xFFD8A36C, 0xFF98725B, 0xFFD8A36C};
    private static final int[] PORTAL = {0xFFB155FF, 0xFF7D2FD0, 0xFFD38CFF};
    private static final int SOUL = 0xFFA8F6FF;
    private final java.util.Random rnd = new java.util.Random();

    PassScreen() { super(Component.literal("CALRAREL PASS")); }

    /**
     * Marks the screen as shown; the rest of the setup happens lazily in draw.
     */
    @Override protected void init() { lastOpen = true; }
    /**
     * Returning false keeps the game world ticking while the pass is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Empty on purpose: draw paints its own full-screen gradient, so the default screen background
     * would only be overdrawn.
     */
    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) { /* своя сцена */ }

    // ── мелкие помощники ──
    private static String s(JsonObject o, String k) { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
    /**
     * Integer read that returns 0 for a null object, a missing key, JSON null or any value Gson
     * cannot convert.
     */
    private static int i(JsonObject o, String k) { try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0; } catch (Exception e) { return 0; } }
    /**
     * Long counterpart of i(), used for the epoch-second fields of the season timer.
     */
    private static long l(JsonObject o, String k) { try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0L; } catch (Exception e) { return 0L; } }
    /**
     * Boolean read: a missing key gives false, and a JSON null or non-boolean value throws inside
     * the try and also gives false.
     */
    private static boolean b(JsonObject o, String k) { try { return o != null && o.has(k) && o.get(k).getAsBoolean(); } catch (Exception e) { return false; } }
    /**
     * Scales only the alpha byte by f, clamped to 0..1. For example, 0xFFD8A36C at 0.35 gives
     * alpha 255·0.35 = 89 (0x59), which is 0x59D8A36C.
     */
    private static int a(int color, float f) {
        int al = (int) (((color >>> 24) & 255) * Math.max(0, Math.min(1, f)));
        return (al << 24) | (color & 0x00FFFFFF);
    }
    /**
     * Thousands grouping with spaces: Locale.ROOT formats 1234567 as "1,234,567", and the replace
     * turns that into "1 234 567".
     */
    private static String num(long n) { return String.format(java.util.Locale.ROOT, "%,d", n).replace(',', ' '); }

    /**
     * Trims one character at a time until the text plus an ellipsis fits w. At least one character
     * is kept, so on a very narrow w the result can still be wider than w.
     */
    private String cut(String s, int w) {
        if (font.width(s) <= w) return s;
        while (s.length() > 1 && font.width(s + "…") > w) s = s.substring(0, s.length() - 1);
        return s + "…";
    }
    /**
     * Greedy word wrap on single spaces: words are added while the line fits w. A word wider than
     * w still gets a line of its own and is not broken. Null or empty input gives an empty list.
     */
    private java.util.List<String> wrap(String s, int w) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (s == null || s.isEmpty()) return out;
        StringBuilder cur = new StringBuilder();
        for (String w2 : s.split(" ")) {
            String t = cur.length() == 0 ? w2 : cur + " " + w2;
            // A new line starts only when the current one is non-empty, which keeps an oversized
            // first word from producing an empty line before it.
            if (font.width(t) > w && cur.length() > 0) { out.add(cur.toString()); cur = new StringBuilder(w2); }
            else cur = new StringBuilder(t);
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    /** Иконка по идентификатору из textures/gui/pass; неизвестное имя — «gift». */
    private void art(GuiGraphicsExtractor g, String item, int x, int y, int size) {
        // Only lowercase letters and underscores may form the texture path; any other id,
        // including null or empty, falls back to "gift". That keeps the name from adding
        // directories or extensions.
        if (item == null || item.isEmpty() || !item.matches("[a-z_]+")) item = "gift";
        try {
            // Draws the whole 64×64 texture scaled to a size×size square. A missing or broken
            // resource is swallowed, so the icon simply does not appear.
            g.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED,
                    Identifier.fromNamespaceAndPath("calrarel_sync", "textures/gui/pass/" + item + ".png"),
                    x, y, 0, 0, size, size, 64, 64, 64, 64);
        } catch (Throwable ignored) { /* нет файла — тихо пропускаем */ }
    }

    /** Шестиугольник-медальон: широкий по центру, сужается к вершинам. */
    private void hex(GuiGraphicsExtractor g, int cx, int cy, int w, int h, int fill, int border, int bw) {
        // Paints the full shape in fill, then a shape inset by bw on each side in border. The fill
        // colour is left as a rim bw wide and the inside takes the border colour; with bw=0 the
        // second pass covers the first completely.
        fillHex(g, cx, cy, w, h, fill);
        fillHex(g, cx, cy, w - bw * 2, h - bw * 2, border);
    }

    private void fillHex(GuiGraphicsExtractor g, int cx, int cy, int w, int h, int color) {
        int top = cy - h / 2;
        // The top and bottom cut rows (a quarter of the height, at least 1) taper linearly. For
        // h=20 and w=16, cut=5: row 0 has half-width 8·1/5=1, rows 4–15 have 8, and row 19 drops
        // back to 1.
        int cut = Math.max(1, h / 4);
        for (int row = 0; row < h; row++) {
            int half = row < cut ? (w / 2) * (row + 1) / cut
                    : row >= h - cut ? (w / 2) * (h - row) / cut : w / 2;
            g.fill(cx - half, top + row, cx + half, top + row + 1, color);
        }
    }

    /**
     * Translate first, then scale, so (x, y) is the text's top-left corner (or its top centre when
     * center is true) in screen pixels at any scale; push and pop keep the transform from leaking
     * into later drawing.
     */
    private void scaled(GuiGraphicsExtractor g, String s, float x, float y, float scale, int color, boolean center) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        if (center) g.centeredText(font, s, 0, 0, color); else g.text(font, s, 0, 0, color, true);
        g.pose().popMatrix();
    }

    /**
     * Dark gradient body, an outline in the caller's colour, and a faint highlight line one pixel
     * below the top edge.
     */
    private void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, int glass) {
        g.fillGradient(x, y, x + w, y + h, 0xEE180B12, 0xF20E060A);
        g.outline(x, y, w, h, glass);
        g.horizontalLine(x + 1, x + w - 2, y + 1, 0x22D8A36C);
    }

    /**
     * Same half-open test as Hit.in, but on integer mouse coordinates.
     */
    private boolean hov(int mx, int my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }

    /** Большая кнопка: скошенный прямоугольник с градиентом и подсветкой при наведении. */
    private void bigButton(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                           String art, String label, int glass, int gl, int gr, int fg,
                           boolean active, Runnable click) {
        // Inactive buttons never show hover, and they never register a hit (see the end of this
        // method).
        boolean hov = active && hov(mx, my, x, y, w, h);
        // Bevel depth is at most 8 px and at most half the height.
        int cut = Math.min(8, h / 2);
        // заливка со скошенными углами
        for (int r = 0; r < h; r++) {
            // Inset shrinks toward the middle row. For h=24 and cut=8: row 0 has 12·8/12 = 8, row
            // 12 has 0, and row 23 has 11·8/12 = 7, which gives pointed left and right ends.
            int ix = Math.abs(r - h / 2) * cut / Math.max(1, h / 2);
            // The first and last rows use the edge colour; the upper half uses gl and the lower
            // half uses gr, which gives a two-tone body.
            int col = r == 0 || r == h - 1 ? glass : r < h / 2 ? gl : gr;
            g.fill(x + ix, y + r, x + w - ix, y + r + 1,
                    active ? (hov ? a(col | 0xFF000000, 1.0f) : col) : a(col, 0.45f));
            g.fill(x + ix, y + r, x + ix + 1, y + r + 1, glass);
            g.fill(x + w - ix - 1, y + r, x + w - ix, y + r + 1, glass);
        }
        // The icon is at most 18 px and leaves at least 3 px above and below; the icon and label
        // are centred together as one group.
        int as = Math.min(h - 6, 18);
        int txtW = font.width(label) + as + 6;
        int tx = x + (w - txtW) / 2;
        art(g, art, tx, y + (h - as) / 2, as);
        g.text(font, label, tx + as + 6, y + (h - 8) / 2, active ? fg : a(fg, 0.5f), true);
        // A button that is inactive, or has a null action (such as the one shown when Plus is
        // already active), is drawn but cannot be clicked.
        if (active && click != null) hits.add(new Hit(x, y, w, h, click));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Any Throwable from draw is caught so a bad snapshot cannot crash the client. The error
        // is logged once and a one-line message is drawn so the player can still leave with Esc.
        try { draw(g, mx, my); } catch (Throwable t) {
            if (!failed) { failed = true; AdminServer.LOG.error("CALRAREL PASS screen failed", t); }
            g.centeredText(font, "CALRAREL PASS: ошибка отображения — " + t.getClass().getSimpleName()
                    + ". Esc — назад", width / 2, height / 2, 0xFFFF8A9A);
        }
        // Called after the custom drawing so any widgets and renderables the base Screen holds are
        // painted on top.
        super.extractRenderState(g, mx, my, pt);
    }

    private void draw(GuiGraphicsExtractor g, int mx, int my) {
        // Per-frame reset: hit regions and the hovered reward are rebuilt from scratch by the
        // drawing below.
        hits.clear();
        tip = null;
        long now = System.currentTimeMillis();

        // ── фон: градиент, лучи сверху и сетка ──
        g.fillGradient(0, 0, width, height, 0xFF1F0E17, 0xFF02080B);
        // Six centred rectangles, each narrower and shallower than the previous one, stacked at
        // very low alpha so the overlap brightens toward the top centre. The unit is max(10,
        // width/22), and the outermost one is 24 units wide.
        for (int r = 0; r < 6; r++)
            g.fill(width / 2 - (6 - r) * Math.max(10, width / 22) * 2, 0,
                    width / 2 + (6 - r) * Math.max(10, width / 22) * 2, (6 - r) * Math.max(10, width / 22) / 2 + 10,
                    0x06D8A36C);
        // The background grid is skipped when the low-performance setting is on.
        if (!MenuClient.lowPerformance()) {
            for (int x = 0; x < width; x += 24)
                g.verticalLine(x, 0, height * 2 / 3, 0x0AD8A36C);
            for (int y = 0; y < height * 2 / 3; y += 24)
                g.horizontalLine(0, width, y, 0x0AD8A36C);
        }
        // Darkens the bottom third so the buttons stand out from the grid.
        g.fillGradient(0, height * 2 / 3, width, height, 0x00000000, 0xC0010406);

        // ── данные ──
        JsonObject d = PassClient.data;
        // Asks for fresh data when there is none or it is over 60 seconds old, at most once every
        // 4 seconds. Draw does not wait for a reply and reads PassClient.data again on the next
        // frame.
        if ((d == null || now - PassClient.dataAt > 60000) && now - asked > 4000) {
            asked = now;
            PassClient.request("view", null, null, null, null);
        }
        // навигация
        int pad = Math.max(6, width / 80);
        // Navigation buttons are drawn before the loading and no-season early returns, so they
        // stay clickable in those states.
        smallBtn(g, mx, my, pad, pad, "← Меню", this::backToMenu);
        smallBtn(g, mx, my, width - pad - font.width("✕") - 12, pad, "✕", this::onClose);
        // With no snapshot yet, shows either PassClient.error or a loading line.
        if (d == null) {
            g.centeredText(font, PassClient.error != null ? PassClient.error : "Загружаю CALRAREL PASS…",
                    width / 2, height / 2, PassClient.error != null ? 0xFFFF8A9A : 0xFFD8A36C);
            return;
        }
        // A "none" key means no season is running; the optional "upcoming" object supplies the
        // name of the next season.
        if (d.has("none")) {
            scaled(g, "CALRAREL PASS", width / 2f, height / 2f - 30, 2.5f, 0xFFD8A36C, true);
            JsonObject up = d.has("upcoming") && d.get("upcoming").isJsonObject() ? d.getAsJsonObject("upcoming") : null;
            g.centeredText(font, up == null ? "Сезон сейчас не идёт — следи за новостями на сайте."
                    : "Скоро: " + s(up, "name"), width / 2, height / 2 + 4, 0xFFD8A36C);
            return;
        }

        JsonObject season = d.getAsJsonObject("season");
        int level = i(d, "level");
        // Clamped to at least 1 so the track strip and level clamps never work with zero levels.
        int levels = Math.max(1, i(season, "levels"));
        boolean premium = b(d, "premium"), plus = b(d, "plus"), test = b(season, "test");
        // компактная посадка для невысоких окон
        boolean cmp = height < 300;
        float heroS = cmp ? 2.2f : height < 420 ? 3.0f : 3.6f;

        // ── ШАПКА: корона, большой заголовок с тенью и название сезона ──
        String title = "CALRAREL PASS";
        // Title width at scale, used to centre the text by hand because scaled() with center=false
        // draws from the left.
        float tw = font.width(title) * heroS;
        hexCrown(g, width / 2, pad, (int)(heroS * 9));
        int ty = pad + (int)(heroS * 3) + 2;
        // The title is drawn twice: first offset by heroS pixels in a dark colour as a shadow,
        // then in place.
        scaled(g, title, width / 2f - tw / 2f + heroS, ty + heroS, heroS, 0xFF331625, false); // тень
        scaled(g, title, width / 2f - tw / 2f, ty, heroS, 0xFFF4E4D5, false);
        ty += (int)(heroS * 9) + 2;
        // Strips a leading "CALRAREL PASS —" from the season name so the big title is not repeated.
        String sub = s(season, "name").replaceFirst("^CALRAREL PASS\\s*[—-]\\s*", "")
                + (s(season, "subtitle").isEmpty() ? "" : ": " + s(season, "subtitle"));
        // Subtitle is centred at 1.35× scale, or 1.0× in the compact layout.
        scaled(g, sub, width / 2f, ty, cmp ? 1.0f : 1.35f, 0xFFF4E4D5, true);
        ty += cmp ? 11 : 14;

        // Test-season badge; clicking it opens the same menu page as the season-info button.
        if (test) {
            String tw2 = "✦ ТЕСТОВЫЙ СЕЗОН ✦";
            int w = font.width(tw2) + 24;
            int tx = width / 2 - w / 2;
            g.fillGradient(tx, ty, tx + w, ty + 13, 0xFF2A1D06, 0xFF130D03);
            g.outline(tx, ty, w, 13, G);
            g.centeredText(font, tw2, width / 2, ty + 3, G2);
            hits.add(new Hit(tx, ty, w, 13, () -> MenuScreen.openPass(3)));
            ty += 16;
        }
        ty += 2;

        // ── ПОЛОСА УРОВНЯ: медальон-уровень, подпись, прогресс, время ──
        int need = i(d, "need"), into = i(d, "into");
        // Level panel: 40 px tall (30 in compact), spanning the window minus padding on both
        // sides.
        int barH = cmp ? 30 : 40;
        int bw = width - pad * 2;
        panel(g, pad, ty, bw, barH, 0x66D8A36C);
        // крупный медальон с уровнем
        int medR = barH / 2;
        int mcx = pad + 8 + medR, mcy = ty + barH / 2;
        // The medallion is 86% of the bar height wide and 4 px shorter than the bar, so it sits
        // inside the panel.
        hex(g, mcx, mcy, (int)(barH * 0.86f), barH - 4, 0xFFD8A36C, 0xFF180B12, 2);
        scaled(g, String.valueOf(level), mcx, mcy - (cmp ? 4 : 6), cmp ? 1.1f : 1.6f, 0xFFFFFFFF, true);
        // таймер сезона: тикает локально между опросами
        long sinceData = (now - PassClient.dataAt) / 1000L;
        // Remaining seconds = season end − server time in the snapshot − local elapsed time,
        // clamped at 0. For example, ends−now = 90061 with 61 s elapsed gives 90000, which shows
        // as "1д 01ч 00м".
        long end = Math.max(0, l(season, "ends") - l(d, "now") - sinceData);
        long days = end / 86400, secs = end % 86400;
        String clock = days + "д " + String.format(java.util.Locale.ROOT, "%02dч %02dм", secs / 3600, secs % 3600 / 60);
        // Timer block width: the wider of the caption and the 1.4×-scaled clock, plus room for the
        // icon.
        int sLbl = Math.max(font.width("До конца сезона:"), (int)(font.width(clock) * 1.4f)) + 26;
        int sx = mcx + medR + 8;
        int timerX = pad + bw - sLbl - 16;
        // центр: подпись уровня + прогресс
        String prog = need > 0 ? (num(into) + " / " + num(need) + " XP") : "Максимум!";
        int progW = font.width(prog);
        g.text(font, "Уровень пасса: " + level + "/" + levels, sx, ty + (cmp ? 5 : 8), 0xFFF4E4D5, true);
        if (premium) {
            int px = sx + font.width("Уровень пасса: " + level + "/" + levels) + 8;
            String pt = plus ? "Premium Plus" : "Премиум";
            g.outline(px, ty + (cmp ? 3 : 6), font.width(pt) + 16, 12, plus ? 0xFFD8A36C : G);
            art(g, "crown", px + 2, ty + (cmp ? 4 : 7), 10);
            g.text(font, pt, px + 13, ty + (cmp ? 5 : 8), plus ? 0xFFFFE2A3 : G2, false);
        }
        int byy = ty + barH - (cmp ? 11 : 15);
        // The XP bar spans from the text column to just before the progress label, which sits
        // right-aligned against the timer divider.
        int barW0 = timerX - sx - progW - 10;
        g.fill(sx, byy, sx + barW0, byy + (cmp ? 6 : 8), 0xFF03161B);
        g.outline(sx, byy, barW0, cmp ? 6 : 8, 0x66D8A36C);
        // Filled width is into/need of the inner width. For example, an inner width of 100 with
        // into=250 and need=1000 fills 25 px.
        int pw = (int)((barW0 - 2) * (need > 0 ? (float) into / need : 1f));
        if (pw > 0) g.fillGradient(sx + 1, byy + 1, sx + 1 + pw, byy + (cmp ? 5 : 7), 0xFFD8A36C, 0xFFD8A36C);
        // Faint tick marks every 10 px, only inside the filled part.
        for (int t = sx + 10; t < sx + pw; t += 10)
            g.verticalLine(t, byy + 1, byy + (cmp ? 4 : 6), 0x33FFFFFF);
        g.text(font, prog, timerX - progW, byy - 1, 0xFFF4E4D5, false);
        // таймер «До конца сезона» справа
        g.verticalLine(timerX + 6, ty + 6, ty + barH - 6, 0x44D8A36C);
        art(g, "clock", timerX + 12, ty + (barH - 18) / 2, 18);
        g.text(font, "До конца сезона:", timerX + 34, ty + (cmp ? 4 : 7), 0xFFD8A36C, false);
        scaled(g, clock, timerX + 34, ty + (cmp ? 15 : 19), cmp ? 1.1f : 1.4f, 0xFFD8A36C, false);

        ty += barH + 6;

        // ── кнопки действий: Получить награду · Премиум · Косметика · Инфо о сезоне ──
        int btnH = cmp ? 18 : 24, btnY = height - pad - btnH;
        int bCount = 4, bGap = 10;
        int bw2 = (width - pad * 2 - bGap * (bCount - 1)) / bCount;
        bw2 = Math.min(bw2, 190);
        int bx = width / 2 - (bw2 * bCount + bGap * (bCount - 1)) / 2;
        // собрать «ждущие выдачи»
        int unclaimed = 0;
        JsonObject levelsTmp = d.getAsJsonObject("levels");
        for (java.util.Map.Entry<String, JsonElement> en : levelsTmp.entrySet()) {
            for (String tt : new String[]{"free", "premium", "plus"}) {
                JsonObject c0 = en.getValue().getAsJsonObject().has(tt)
                        ? en.getValue().getAsJsonObject().getAsJsonObject(tt) : null;
                if (c0 != null && b(c0, "available") && s(c0, "state").equals("available")) unclaimed++;
            }
        }
        // The count is added to the label only when more than one reward is waiting; with none
        // waiting the button is inactive.
        bigButton(g, mx, my, bx, btnY, bw2, btnH, "gift",
                "Получить награду" + (unclaimed > 1 ? " · " + unclaimed : ""),
                0xFFD8A36C, 0xFF98725B, 0xFF331625, 0xFFFFFFFF, unclaimed > 0,
                () -> PassClient.request("claim_all", null, null, null, null));
        // With Plus active the action is null, so bigButton draws the button without a hit region.
        bigButton(g, mx, my, bx + (bw2 + bGap), btnY, bw2, btnH, "crown",
                plus ? "Plus активен" : premium ? "Улучшить до Plus" : "Купить пропуск",
                G, 0xFF5B3D0B, 0xFF2A1B04, G2, true,
                plus ? null : this::openBuy);
        // The cosmetics and info buttons hand off to MenuScreen.openPass with page numbers 2 and
        // 3; the back button uses −1.
        bigButton(g, mx, my, bx + (bw2 + bGap) * 2, btnY, bw2, btnH, "fam_aura",
                "Косметика", 0xFF98725B, 0xFF25101B, 0xFF14090F, 0xFFF4E4D5, true,
                () -> MenuScreen.openPass(2));
        bigButton(g, mx, my, bx + (bw2 + bGap) * 3, btnY, bw2, btnH, "info",
                "Инфо о сезоне", 0xFF98725B, 0xFF25101B, 0xFF14090F, 0xFFF4E4D5, true,
                () -> MenuScreen.openPass(3));

        // The track and the quest column share the band between the level bar and the buttons,
        // with 6 px kept free above the buttons.
        int colY = ty, colH = btnY - 6 - colY;
        // Quest column width is a quarter of the window, kept between 130 and 220 px, anchored to
        // the right padding.
        sideW = Math.max(130, Math.min(220, width / 4));
        sideX = width - pad - sideW;
        sideY = colY;
        sideH = colH;

        // ── трек уровней (ограничен слева, не залезает на колонку) ──
        trackX = pad;
        trackY = colY;
        // The track stops 6 px left of the quest column so the two panels never overlap.
        trackW = sideX - 6 - pad;
        trackH = colH;
        drawTrack(g, mx, my, d, season, levelsTmp, level, levels, now);

        // ── колонка «Задания» ──
        drawQuests(g, mx, my, d, season);

        // Overlays are drawn last so they cover the track. The reward tooltip is suppressed while
        // either overlay is open, and the purchase dialog draws after the preview and so lies on
        // top.
        if (tip != null && pv == null && !buyOpen) drawTip(g, mx, my);
        if (pv != null) drawPreview(g, mx, my);
        if (buyOpen) drawBuy(g, mx, my, d);
    }

    /**
     * Pixel crown of five teeth spaced a quarter of s apart. Even teeth run the full height, odd
     * ones only below 35% of it, and every tooth narrows toward the top; a solid base bar sits
     * underneath.
     */
    private void hexCrown(GuiGraphicsExtractor g, int cx, int cy, int s) {
        // пиксельная корона: пять зубцов, нечётные начинаются ниже
        int w = s, h = Math.max(6, s / 3);
        for (int row = 0; row < h; row++) {
            float t = row / (float) h;
            for (int col = 0; col < 5; col++) {
                float x = -(w / 2) + col * (w / 4f);
                int half = (int)((1 - t) * (w / 10f));
                if (col % 2 == 0 || t > 0.35f)
                    g.fill(cx + (int) x - half - 1, cy + row, cx + (int) x + half + 1, cy + row + 1, 0xFFD8A36C);
            }
        }
        g.fill(cx - w / 2, cy + h, cx + w / 2, cy + h + Math.max(2, h / 3), 0xFFD8A36C);
    }

    /**
     * Fixed-height (14 px) text button sized to its label; it always registers a hit, whatever the
     * overlay state.
     */
    private void smallBtn(GuiGraphicsExtractor g, int mx, int my, int x, int y, String label, Runnable r) {
        int w = font.width(label) + 12, h = 14;
        boolean hov = hov(mx, my, x, y, w, h);
        g.fill(x, y, x + w, y + h, hov ? 0x44D8A36C : 0xAA12080D);
        g.outline(x, y, w, h, hov ? 0xFFD8A36C : 0x66D8A36C);
        g.text(font, label, x + 6, y + 3, hov ? 0xFFFFFFFF : 0xFFD8A36C, false);
        hits.add(new Hit(x, y, w, h, r));
    }

    // ── трек: 3 ряда наград, медали-шестиугольники уровней, прокрутка ──
    private void drawTrack(GuiGraphicsExtractor g, int mx, int my, JsonObject d, JsonObject season,
                           JsonObject levels, int level, int levels_, long now) {
      // Sizes, scroll clamping and easing are recomputed every frame, so a window resize takes
      // effect on the next draw.
      panel(g, trackX, trackY, trackW, trackH, 0x66D8A36C);
      // размеры медали и рядов зависят от высоты трека, но ограничены
      int footH = 10, pad = 5, rows = 3, labMin = 56, labMax = 92;
      // Sizing example for trackH = 180: iconS = 20, rowH = max(26, (180−20−10−25)/3) = 41, colW =
      // max(52, min(96, 47)) = 52, labW = max(56, min(92, 52)) = 56.
      int iconS = Math.max(18, Math.min(28, trackH / 9));
      int rowH = Math.max(26, (trackH - iconS - footH - pad * 5) / rows);
      colW = Math.max(52, Math.min(96, (int)(rowH * 1.15f)));       // ширина ячейки уровня
      // подпись ряда подстраивается под размер карточки (с разумным минимумом)
      labW = Math.max(labMin, Math.min(labMax, colW));
      int contentX = trackX + 6 + labW + 6;
      int contentW = trackW - 12 - labW - 6;
      // Total strip width and the furthest scroll. For example, 35 levels at 52+5 px make 1995 px;
      // with 400 px visible, max is 1595.
      int strip = levels_ * (colW + pad);
      float max = Math.max(0, strip - contentW);
      // The current level is clamped to 1..levels, and level 0 is treated as 1 so the highlight
      // always lands on a medal.
      int cur = Math.max(1, Math.min(levels_, level == 0 ? 1 : level));

      // First frame only: centre the current medal. For cur=10 with 57-px columns and 400 px
      // visible: 9·57 − 200 + 26 = 339, then clamped to 0..max.
      if (scrollX < 0) {                      // первый кадр: перейти к текущему уровню
        scrollX = Math.max(0, Math.min(max, (cur - 1) * (colW + pad) - contentW / 2f + colW / 2f));
        scrollTo = scrollX;
      }
      // The target is clamped every frame, so arrows, drags and wheel events can overshoot freely;
      // scrollX then moves 35% of the remaining gap per frame, for example 0 → 35 → 57.75 toward
      // 100.
      scrollTo = Math.max(0, Math.min(max, scrollTo));
      scrollX += (scrollTo - scrollX) * 0.35f;

      // три ряда слева: Бесплатно · Премиум · Premium Plus
      int r0 = trackY + 5 + iconS + pad;
      int r1 = r0 + rowH + pad;
      int r2 = r1 + rowH + pad;
      label(g, trackX + 6, r0, labW, rowH, "grass", "Бесплатно",
            0xFF98725B, 0xFF24101A, 0xFF15090F, 0xFFF4E4D5);
      label(g, trackX + 6, r1, labW, rowH, "crown", "Премиум", G, 0xFF2C1F07, 0xFF140E04, G2);
      label(g, trackX + 6, r2, labW, rowH, "crown", "Premium Plus", 0xFFE8BB69, 0xFF180A11, 0xFF0A1210, 0xFFFFE2A3);
      // An extra inner outline marks the Plus row label.
      g.outline(trackX + 7, r2 + 1, labW - 2, rowH - 2, a(0xFFD8A36C, 0.55f));
      // Clips medals and cards to the scrollable area so they slide under the row labels and panel
      // edge.
      g.enableScissor(contentX, trackY + 2, contentX + contentW, trackY + trackH - 2);
      int cy = trackY + 5 + iconS / 2;
      // сквозная базовая линия
      g.fill(contentX, cy - 1, contentX + contentW, cy + 1, 0xFF381929);
      // пройденная часть (до текущей метки)
      int curX = contentX + (cur - 1) * (colW + pad) - Math.round(scrollX) + colW / 2;
      if (curX > contentX)
        g.fill(contentX, cy - 1, Math.min(contentX + contentW, curX), cy + 1, 0xFFD8A36C);

      for (int lv = 1; lv <= levels_; lv++) {
        int x = contentX + (lv - 1) * (colW + pad) - Math.round(scrollX);
        // Columns fully outside the visible area (with a 4 px margin) are skipped, so drawing cost
        // does not grow with the level count.
        if (x + colW < contentX - 4 || x > contentX + contentW + 4) continue;
        int cxm = x + colW / 2;
        // медаль уровня: пройден / текущий / впереди
        int ms = iconS - 2, mw = (int)(ms * 0.88f);
        // Medal style by position: past levels, the current level (with an extra translucent halo
        // 4 px larger), and future levels.
        if (lv < cur) {
          hex(g, cxm, cy, mw, ms, 0xFF3FD88D, 0xFF180B12, 2);
        } else if (lv == cur) {
          hex(g, cxm, cy, mw + 4, ms + 4, a(0xFFD8A36C, 0.35f), 0, 0);
          hex(g, cxm, cy, mw, ms, 0xFFD8A36C, 0xFF180B12, 2);
        } else {
          hex(g, cxm, cy, mw, ms, 0xFF98725B, 0xFF180B12, 2);
        }
        g.centeredText(font, String.valueOf(lv), cxm, cy - 4, lv < cur ? 0xFFF4E4D5 : lv == cur ? 0xFFFFFFFF : 0xFF98725B);

        // карточки трёх рядов
        JsonObject lvl = levels.has(String.valueOf(lv)) ? levels.getAsJsonObject(String.valueOf(lv)) : new JsonObject();
        card(g, mx, my, x, r0, colW, rowH, lvl.has("free") ? lvl.getAsJsonObject("free") : null, lv, "free", now);
        card(g, mx, my, x, r1, colW, rowH, lvl.has("premium") ? lvl.getAsJsonObject("premium") : null, lv, "premium", now);
        card(g, mx, my, x, r2, colW, rowH, lvl.has("plus") ? lvl.getAsJsonObject("plus") : null, lv, "plus", now);
        // The last level's Plus reward gets a "main prize" banner over the top edge of its card.
        if (lv == levels_ && lvl.has("plus")) {   // главный приз сезона
          String ml = "ГЛАВНЫЙ ПРИЗ"; int rw = Math.min(colW - 4, font.width(ml) + 6);
          g.fill(x + (colW - rw) / 2, r2 - 3, x + (colW + rw) / 2, r2 + 7, 0xFFE8BB69);
          g.centeredText(font, ml, x + colW / 2, r2 - 2, 0xFF180A11);
        }
      }
      // Scissor ends before the footer so the arrows and scrollbar are not clipped.
      g.disableScissor();

      // стрелки и мини-скроллбар под треком
      int sy = trackY + trackH - footH - 2;
      int bx = contentX + 14, bw = contentW - 28;
      // Arrows move the target by 80% of the visible width; the clamp at the top of this method
      // catches overshoot on the next frame.
      smallArrow(g, mx, my, contentX, sy, "‹", () -> scrollTo -= contentW * 0.8f);
      smallArrow(g, mx, my, contentX + contentW - 12, sy, "›", () -> scrollTo += contentW * 0.8f);
      g.fill(bx, sy + 4, bx + bw, sy + 6, 0xFF311624);
      if (max > 0) {
        // Thumb width is in proportion to the visible share, at least 16 px. For example, a 372-px
        // bar with 400 of 1995 px visible gives 74 px.
        int tw = Math.max(16, (int)((float)(bw * contentW) / strip));
        int sx = bx + (int)((bw - tw) * scrollX / max);
        g.fill(sx, sy + 2, sx + tw, sy + 8, 0xFFD8A36C);
      }
      // клик по полосе скролла — прыжок к позиции
      hits.add(new Hit(bx, sy, bw, footH, () -> {
        if (max > 0) scrollTo = (float)((lastMx - bx) / Math.max(1, bw) * max);
      }));
    }

    /**
     * 12×10 arrow button that registers its action in the main hit list.
     */
    private void smallArrow(GuiGraphicsExtractor g, int mx, int my, int x, int y, String s, Runnable r) {
        g.fill(x, y, x + 12, y + 10, hov(mx, my, x, y, 12, 10) ? 0x66D8A36C : 0xFF180A11);
        g.outline(x, y, 12, 10, 0x66D8A36C);
        g.centeredText(font, s, x + 6, y + 1, 0xFFD8A36C);
        hits.add(new Hit(x, y, 12, 10, r));
    }

    // подпись ряда «карточкой»: рамка, заливка, иконка и подпись.
    private void label(GuiGraphicsExtractor g, int x, int y, int w, int h, String art, String text,
                       int border, int top, int bot, int textCol) {
        g.fillGradient(x, y, x + w, y + h, top, bot);
        g.outline(x, y, w, h, border);
        g.outline(x + 1, y + 1, w - 2, h - 2, a(border, 0.35f));
        // The icon takes up to half the height but leaves 18 px for text, and is clamped to
        // 8..w−16.
        int icon = Math.max(8, Math.min(w - 16, Math.min(h / 2, h - 18)));
        art(g, art, x + (w - icon) / 2, y + h / 2 - icon / 2 - 6, icon);
        int tw = font.width(text);
        // Labels too wide for the card are scaled down, but never below half size, and drawn
        // centred under the icon.
        if (tw > w - 6) {                                   // длинная подпись ужимается по ширине
            float k = Math.max(0.5f, (float)(w - 6) / tw);
            g.pose().pushMatrix();
            g.pose().translate(x + w / 2f, y + h / 2 + icon / 2 - 1);
            g.pose().scale(k, k);
            g.centeredText(font, text, 0, 0, textCol);
            g.pose().popMatrix();
        } else {
            g.centeredText(font, text, x + w / 2, y + h / 2 + icon / 2 - 2, textCol);
        }
    }

    // минимальная карточка при сжатии трека — картинка, количество и статус.
    private void compactCard(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                             JsonObject c, int lv, String tr, String state, boolean premium, boolean hov) {
        // Used when rows are under 52 px: the picture fills the width minus 10 px and leaves 13 px
        // for the status line.
        int img = Math.max(10, Math.min(w - 10, h - 13));
        int ix = x + (w - img) / 2;
        art(g, s(c, "art"), ix, y + 2, img);
        // Locked, premium-only, plus-only and soon rewards get a dark veil over their picture.
        if (state.equals("locked") || state.equals("premium") || state.equals("plus") || state.equals("soon"))
            g.fill(ix, y + 2, ix + img, y + 2 + img, 0x550F060B);
        String type = s(c, "type");
        // Shards show their full grouped amount; items show "×n" only when more than one is given.
        String sub = type.equals("shards") ? num(i(c, "amount"))
                : type.equals("item") && i(c, "amount") > 1 ? "×" + i(c, "amount") : "";
        if (!sub.isEmpty()) g.text(font, sub, x + w - 3 - font.width(sub), y + 2 + img - 8, 0xFFFFFFFF, true);
        int by = y + h - 10;
        switch (state) {
            case "claimed" -> g.centeredText(font, "✓", x + w / 2, by, 0xFFD8A36C);
            case "available" -> {
                boolean hb = hov(mx, my, x + 2, by - 1, w - 4, 10);
                g.fillGradient(x + 2, by - 1, x + w - 2, by + 9, premium
                        ? (hb ? 0xFFE0A030 : 0xFFC88A17) : (hb ? 0xFF2BC46A : 0xFF98725B), premium ? 0xFF7C520A : 0xFF98725B);
                g.centeredText(font, "Забрать", x + w / 2, by, 0xFFFFFFFF);
                // Claims this one reward by level and track.
                hits.add(new Hit(x + 2, by - 1, w - 4, 10, () -> PassClient.request("claim", lv, tr, null, null)));
            }
            case "premium" -> g.centeredText(font, "Премиум", x + w / 2, by, G2);
            case "plus" -> g.centeredText(font, "Plus", x + w / 2, by, 0xFFD8A36C);
            case "soon" -> g.centeredText(font, "Скоро", x + w / 2, by, 0xFF98725B);
            // Any other state, including "locked", shows a lock icon.
            default -> art(g, "lock", x + w / 2 - 5, by - 1, 10);
        }
        // The hovered card publishes itself as the tooltip source; the last card drawn under the
        // cursor wins.
        if (hov) { tip = c; tipL = lv; tipT = tr; }
        // The preview hit stops 11 px above the bottom, leaving the status line to the claim
        // button.
        if (type.equals("cosmetic"))
            hits.add(new Hit(x, y, w, h - 11, () -> openPreview(c, lv, tr)));
    }

    private void card(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                      JsonObject c, int lv, String tr, long now) {
        // Plus cards also use premium styling (button colours, 3D badge).
        boolean plus = tr.equals("plus"), premium = tr.equals("premium") || plus;
        if (c == null) {
            g.outline(x, y, w, h, 0x22FFFFFF);
            return;
        }
        // When the "available" flag is false the card shows "soon", whatever state the server
        // sent.
        String state = b(c, "available") ? s(c, "state") : "soon";
        // Hover also needs the cursor inside the track's horizontal span, so the quest column
        // never triggers card hover.
        boolean hov = hov(mx, my, x, y, w, h) && mx >= trackX && mx < sideX;
        // при наведении карточка приподнимается; доступная награда пульсирует свечением
        int y0 = hov ? y - 2 : y;
        // Border colour by track and state; for premium, available and claimed share G.
        int edge = plus ? (state.equals("available") ? 0xFFD8A36C : state.equals("claimed") ? 0xFFE8BB69 : 0xFF8A6A2E)
                : premium ? (state.equals("available") ? G : state.equals("claimed") ? G : 0xFF7A5A1D)
                : state.equals("available") ? 0xFFD8A36C : state.equals("claimed") ? 0xFFD8A36C : 0xFF98725B;
        int ft = plus ? 0xFF180A11 : premium ? 0xFF1D1608 : 0xFF1E0D16;
        int fb = plus ? 0xFF0A1210 : premium ? 0xFF0D0A05 : 0xFF13080E;
        if (state.equals("available")) {
            // The glow pulses with sin(now/320 ms), a period of about 2 s. Three outlines spread
            // outward with alpha divided by their distance.
            float pulse = 0.5f + 0.5f * (float) Math.sin(now / 320.0);
            for (int t = 3; t >= 1; t--) g.outline(x - t, y0 - t, w + t * 2, h + t * 2,
                    a(edge, (0.12f + 0.18f * pulse) / t));
        }
        g.fillGradient(x, y0, x + w, y0 + h, ft, fb);
        g.outline(x, y0, w, h, edge);
        g.outline(x + 1, y0 + 1, w - 2, h - 2, a(edge, 0.25f));

        String artId = s(c, "art");
        // Short rows switch to the compact layout after the frame is drawn.
        if (h < 52) {
            compactCard(g, mx, my, x, y0, w, h, c, lv, tr, state, premium, hov);
            return;
        }
        // The picture is 42% of the card height, at least 18 px, and no wider than the card minus
        // 18.
        int img = Math.max(18, Math.min(w - 18, (int)(h * 0.42f)));
        art(g, artId, x + (w - img) / 2, y0 + 5, img);
        if (state.equals("locked") || state.equals("premium") || state.equals("plus") || state.equals("soon"))
            g.fill(x + (w - img) / 2, y0 + 5, x + (w + img) / 2, y0 + 5 + img, 0x550F060B);

        int ty = y0 + 7 + img;
        String type = s(c, "type"), name = s(c, "name"), sub = "";
        // Shards replace the name. An item name holding "× " after its first character drops that
        // prefix and is capitalised, for example "16× iron ingot" → "Iron ingot" with "×16" taken
        // from amount.
        if (type.equals("shards")) { sub = "×" + num(i(c, "amount")); name = "Осколки Эха"; }
        else if (type.equals("item")) {
            int mul = name.indexOf("× ");
            if (mul > 0) { sub = "×" + i(c, "amount"); name = name.substring(mul + 2); name = name.substring(0,1).toUpperCase(java.util.Locale.ROOT) + name.substring(1); }
        }
        if (!sub.isEmpty()) { g.centeredText(font, sub, x + w / 2, ty, 0xFFFFFFFF); ty += 10; }
        int ny = y0 + h - 12;
        // название занимает место между картинкой и статусом
        java.util.List<String> lines = wrap(name, w - 6);
        // Lines that fit between the text start and the status line at 9 px each; when more
        // remain, the last visible line ends with an ellipsis. For example, 20 px of room allows 2
        // lines.
        int maxLines = Math.max(1, (ny - ty) / 9);
        for (int l = 0; l < Math.min(maxLines, lines.size()); l++) {
            String ln = lines.get(l);
            if (l == maxLines - 1 && lines.size() > maxLines) ln = cut(ln + "…", w - 6); // многоточие у срезанного
            g.centeredText(font, ln, x + w / 2, ty + l * 9, 0xFFF4E4D5);
        }
        switch (state) {
            case "claimed" -> { g.centeredText(font, "✓ Получено", x + w / 2, ny + 1, 0xFFD8A36C);
                // значок ✓ в правом верхнем углу
                int bx = x + w - 5, byy = y0 + 4;
                fillHex(g, bx, byy, 10, 10, 0xFF16B65C);
                g.centeredText(font, "✓", bx, byy - 4, 0xFFFFFFFF); }
            case "available" -> {
                int bw = w - 8;
                boolean hb = hov(mx, my, x + 4, ny - 2, bw, 11);
                g.fillGradient(x + 4, ny - 2, x + 4 + bw, ny + 9, premium
                        ? (hb ? 0xFFE0A030 : 0xFFC88A17) : (hb ? 0xFF2BC46A : 0xFF98725B), premium ? 0xFF7C520A : 0xFF98725B);
                g.outline(x + 4, ny - 2, bw, 11, premium ? G2 : 0xFF2EE07F);
                g.centeredText(font, "Доступно!", x + w / 2, ny, 0xFFFFFFFF);
                // The claim hit is registered before the cosmetic preview hit below, so a click on
                // the button claims instead of opening the preview.
                hits.add(new Hit(x + 4, ny - 2, bw, 11, () -> PassClient.request("claim", lv, tr, null, null)));
            }
            case "premium" -> { art(g, "lock", x + w / 2 - 22, ny - 2, 10); g.text(font, "Премиум", x + w / 2 - 10, ny, G2, false); }
            case "plus" -> { art(g, "lock", x + w / 2 - 15, ny - 2, 10); g.text(font, "Plus", x + w / 2 - 3, ny, 0xFFD8A36C, false); }
            case "soon" -> g.centeredText(font, "Скоро", x + w / 2, ny, 0xFF98725B);
            default -> art(g, "lock", x + w / 2 - 6, ny - 2, 12);
        }
        if (hov) { tip = c; tipL = lv; tipT = tr; }
        // Cosmetic rewards open the 3D preview from anywhere on the card and carry a "3D" badge at
        // the lower right of the picture.
        if (s(c, "type").equals("cosmetic")) {
            hits.add(new Hit(x, y0, w, h, () -> openPreview(c, lv, tr)));
            g.fill(x + w - 22, y0 + 3 + img - 8, x + w - 3, y0 + 3 + img + 2, 0xE0031A1F);
            g.outline(x + w - 22, y0 + 3 + img - 8, 19, 10, premium ? G : 0xFFD8A36C);
            g.text(font, "3D", x + w - 18, y0 + 3 + img - 7, premium ? G2 : 0xFFD8A36C, false);
        }
    }

    /**
     * Tooltip 180 px wide for text: the wrapped name, then a track-and-level line, the
     * description, drop chances by rarity and, for claimed rewards, the result.
     */
    private void drawTip(GuiGraphicsExtractor g, int mx, int my) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        int tw = 180;
        lines.addAll(wrap(s(tip, "name"), tw));
        int titleLines = lines.size();
        String where = (tipT.equals("plus") ? "Premium Plus" : tipT.equals("premium") ? "Премиум" : "Бесплатно")
                + " · уровень " + tipL;
        lines.add(where);
        lines.addAll(wrap(s(tip, "desc"), tw));
        if (tip.has("odds") && tip.get("odds").isJsonObject()) {
            for (java.util.Map.Entry<String, JsonElement> en : tip.getAsJsonObject("odds").entrySet()) {
                try {
                    // Odds keys are parsed as rarity numbers; non-numeric keys are skipped without
                    // error.
                    lines.add(FamiliarDefs.rarityName(Integer.parseInt(en.getKey())) + " — " + en.getValue().getAsString() + " %");
                } catch (Exception ignored) {}
            }
        }
        if (s(tip, "state").equals("claimed") && !s(tip, "result").isEmpty())
            lines.add("✓ " + s(tip, "result"));
        // Placed 10 px right of and below the cursor, moved left or up to stay inside the window.
        int th = lines.size() * 10 + 8, tx = Math.min(mx + 10, width - tw - 14), ty = Math.min(my + 10, height - th - 4);
        g.fill(tx, ty, tx + tw + 10, ty + th, 0xF211070C);
        g.outline(tx, ty, tw + 10, th, tipT.equals("free") ? 0xFFD8A36C : G);
        for (int l = 0; l < lines.size(); l++)
            g.text(font, lines.get(l), tx + 5, ty + 5 + l * 10,
                    l < titleLines ? (tipT.equals("free") ? 0xFFD8A36C : G2) : l == titleLines ? 0xFFD8A36C : 0xFFF4E4D5, false);
    }

    // ── правая колонка «Задания сезона» — группы с прогрессом + XP-достижения ──
    private void drawQuests(GuiGraphicsExtractor g, int mx, int my, JsonObject d, JsonObject season) {
        // Quest column: grouped quest boxes, achievement XP chips and a note, all in one clipped
        // list scrolled by sideScroll.
        panel(g, sideX, sideY, sideW, sideH, 0x66D8A36C);
        art(g, "cal", sideX + 6, sideY + 5, 16);
        g.text(font, "Задания сезона", sideX + 26, sideY + 9, 0xFFFFFFFF, true);

        // список заданий со скроллом колесом: ежедневные / еженедельные / сезонные
        int lx0 = sideX + 6, ly0 = sideY + 26, lw = sideW - 12;
        g.enableScissor(sideX + 1, ly0, sideX + sideW - 1, sideY + sideH - 1);
        // Content starts at ly0 and moves up by the wheel scroll; the scissor hides what moves
        // outside the panel.
        int ly = ly0 - sideScroll;
        // Each group is {period id, heading, icon}; quests are assigned by their "period" field.
        String[][] grp = {{"daily", "Ежедневные", "cal"}, {"weekly", "Еженедельные", "cal"}, {"season", "Сезонные", "trophy"}};
        JsonArray allq = d.has("quests") && d.get("quests").isJsonArray() ? d.getAsJsonArray("quests") : new JsonArray();
        for (String[] g2 : grp) {
            java.util.List<JsonObject> rows = new java.util.ArrayList<>();
            for (JsonElement q : allq) {
                JsonObject qq = q.getAsJsonObject();
                if (s(qq, "period").equals(g2[0])) rows.add(qq);
            }
            // Groups with no quests take no space.
            if (rows.isEmpty()) continue;
            // A stable sort on the done flag moves unfinished quests to the top and keeps the
            // server's order within each half.
            rows.sort((q1, q2) -> Boolean.compare(b(q1, "done"), b(q2, "done"))); // невыполненные сверху
            int done = (int) rows.stream().filter(q -> b(q, "done")).count();
            // Box height: 16 px header, 22 px per quest, 4 px bottom margin.
            int bh = 16 + rows.size() * 22 + 4;
            g.fill(lx0, ly, lx0 + lw, ly + bh, 0x99030E12);
            g.outline(lx0, ly, lw, bh, 0x38D8A36C);
            art(g, g2[2], lx0 + 4, ly + 3, 11);
            g.text(font, g2[1], lx0 + 18, ly + 5, 0xFFD8A36C, false);
            String cnt = "(" + done + "/" + rows.size() + ")";
            g.text(font, cnt, lx0 + lw - 4 - font.width(cnt), ly + 5, 0xFFD8A36C, false);
            int ry = ly + 16;
            for (JsonObject q : rows) {
                boolean done1 = b(q, "done");
                // Amount is at least 1 so the fill fraction never divides by zero.
                int prog = i(q, "progress"), amt = Math.max(1, i(q, "amount"));
                g.fill(lx0 + 4, ry + 3, lx0 + 12, ry + 11, done1 ? 0xFF98725B : 0xFF15090F);
                g.outline(lx0 + 4, ry + 3, 8, 8, done1 ? 0xFF2EE07F : 0xFF98725B);
                if (done1) g.text(font, "✓", lx0 + 5, ry + 3, 0xFFFFFFFF, false);
                // справа: награда XP
                String xpS = "+" + i(q, "xp");
                int xw = font.width(xpS);
                // Title trimmed to leave room for the checkbox on the left and the XP reward on
                // the right.
                g.text(font, cut(s(q, "title"), lw - 26 - xw), lx0 + 16, ry + 2, done1 ? 0xFFD8A36C : 0xFFF4E4D5, false);
                g.text(font, xpS, lx0 + lw - 4 - xw, ry + 2, 0xFFD8A36C, false);
                // под названием: полоска прогресса и счётчик
                String cntS = num(Math.min(prog, amt)) + "/" + num(amt);
                int cw = font.width(cntS), bar = lw - 26 - cw;
                g.fill(lx0 + 16, ry + 13, lx0 + 16 + bar, ry + 16, 0xFF1E0D16);
                int fw = (int)(bar * Math.min(1f, (float) prog / amt));
                if (fw > 0) g.fill(lx0 + 16, ry + 13, lx0 + 16 + fw, ry + 16, done1 ? 0xFF3FF09A : 0xFFD8A36C);
                g.text(font, cntS, lx0 + lw - 4 - cw, ry + 11, 0xFFD8A36C, false);
                // Only rows below the top of the list area can set the quest tooltip, so rows
                // scrolled above the clip edge do not respond.
                if (hov(mx, my, lx0, ry, lw, 22) && my >= ly0) tipQuest = q;   // только в видимой части списка
                ry += 22;
            }
            ly += bh + 6;
        }
        // XP за достижения по редкости
        JsonObject ax = season.has("ach_xp") && season.get("ach_xp").isJsonObject() ? season.getAsJsonObject("ach_xp") : null;
        if (ax != null && ax.size() > 0) {
            g.text(font, "Достижения — XP за каждое:", lx0, ly, 0xFFD8A36C, false);
            ly += 11;
            // подписи редкостей 1..5
            String[] R = {"", "Обычное", "Редкое", "Эпич.", "Миф.", "Легенд."};
            int col = lx0;
            for (java.util.Map.Entry<String, JsonElement> en : ax.entrySet()) {
                // Keys that are not integers are skipped.
                int rar; try { rar = Integer.parseInt(en.getKey()); } catch (Exception e) { continue; }
                String t2 = (rar < R.length ? R[rar] : en.getKey()) + " +" + en.getValue().getAsString();
                int w = font.width(t2) + 8;
                if (col + w > lx0 + lw) { col = lx0; ly += 13; }
                // The rarity colour is made fully opaque for the chip outline and text.
                int rc = 0xFF000000 | FamiliarDefs.rarityColor(rar);
                g.outline(col, ly, w, 11, rc);
                g.text(font, t2, col + 4, ly + 2, rc, false);
                col += w + 4;
            }
            ly += 16;
        }
        for (String line : wrap("Прогресс засчитывает сервер по настоящим действиям (≈30 с). "
                + "Ежедневные обновляются в полночь по Красноярску.", lw)) {
            g.text(font, line, lx0, ly, 0xFF98725B, false);
            ly += 10;
        }
        g.disableScissor();
        // Overflow is the content's end below the panel's bottom inset, measured without the
        // scroll. For example, content ending at 600 with scroll 0 against a bottom edge of 400
        // gives sideMax 200.
        sideMax = Math.max(0, ly + sideScroll - (sideY + sideH - 6));
        // Re-clamped every frame so a taller window or a shorter list cannot leave the list
        // scrolled past its end.
        sideScroll = Math.max(0, Math.min(sideScroll, sideMax));
        if (sideMax > 0) {       // скроллбар колонки заданий
            // The thumb shrinks as overflow grows: trh²/(trh+sideMax), at least 14 px. For
            // example, trh 170 and sideMax 200 give 28900/370 = 78 px.
            int trh = sideH - 30, th = Math.max(14, trh * trh / (trh + sideMax));
            int sy = ly0 + (trh - th) * sideScroll / sideMax;
            g.fill(sideX + sideW - 3, sy, sideX + sideW - 1, sy + th, 0x99D8A36C);
        }
        // The quest tooltip is drawn after the scissor is released and then cleared, so it appears
        // only while a row is hovered; it opens to the left of the cursor, away from the screen
        // edge.
        if (tipQuest != null) {                       // подсказка задания под курсором
            JsonObject q = tipQuest; tipQuest = null;
            java.util.List<String> lines = wrap(s(q, "desc"), 160);
            if (!lines.isEmpty()) {
                int th = lines.size() * 10 + 6, tw = 170;
                int tx = Math.max(4, mx - tw - 6), ty = Math.min(my + 8, height - th - 4);
                g.fill(tx, ty, tx + tw, ty + th, 0xF211070C);
                g.outline(tx, ty, tw, th, 0xFFD8A36C);
                for (int l = 0; l < lines.size(); l++)
                    g.text(font, lines.get(l), tx + 5, ty + 4 + l * 10, 0xFFF4E4D5, false);
            }
        }
    }

    // ── ввод ──
    private void backToMenu() {
        // кнопка «← Меню»: назад в главное меню
        MenuScreen.openPass(-1);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        // Stored before any hit runs so the scrollbar action can read the click position.
        lastMx = e.x();
        // Only left clicks reach dialog buttons (with a click sound); a left click outside the
        // dialog closes it; every button returns true so nothing behind it reacts.
        if (buyOpen) {
            if (e.button() == 0) {
                for (Hit h : new java.util.ArrayList<>(buyHits))
                    if (h.in(e.x(), e.y())) { h.run().run(); click(); return true; }
                if (!hov((int) e.x(), (int) e.y(), byX, byY, byW, byH)) buyOpen = false;
            }
            return true;
        }
        // Base widgets get the click first, then only the left button reaches the screen's hits;
        // the first match runs, plays the optional UI sound and stops.
        if (pv == null) {
            if (super.mouseClicked(e, dbl)) return true;
            if (e.button() != 0) return false;
            for (Hit h : new java.util.ArrayList<>(hits))
                if (h.in(e.x(), e.y())) { h.run().run(); if (MenuClient.settings.uiSounds)
                    try { minecraft.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                            .forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1f)); } catch (Throwable ig) {}
                    return true; }
            // перетащить полосу уровней мышью
            if (e.x() >= trackX && e.x() < trackX + trackW && e.y() >= trackY && e.y() < trackY + trackH) {
                dragging = true; dragFrom = e.x(); dragScroll = scrollTo;
                return true;
            }
            return false;
        }
        // In the preview, buttons take precedence; a left press anywhere inside the window starts
        // a rotate drag and one outside closes it. Other buttons are swallowed.
        if (e.button() == 0) {
            for (Hit h : new java.util.ArrayList<>(pvHits))
                if (h.in(e.x(), e.y())) { h.run().run(); return true; }
            if (hov((int) e.x(), (int) e.y(), pvX, pvY, pvW, pvH)) {
                pvDrag = true; pvDragFrom = e.x(); pvYaw0 = pvYaw;
            } else closePreview();   // клик мимо окна — закрыть просмотр
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        // Rotation follows twice the horizontal mouse travel from the press, clamped to ±200. For
        // example, dragging 30 px right adds 60.
        if (pvDrag) {
            pvYaw = (float) Math.max(-200, Math.min(200, pvYaw0 + (e.x() - pvDragFrom) * 2.0));
            return true;
        }
        // Dragging right moves the strip right (lower scroll). scrollX is set along with the
        // target so the strip follows the mouse with no easing lag; the clamp in drawTrack bounds
        // both on the next frame.
        if (dragging) {
            scrollTo = dragScroll - (float)(e.x() - dragFrom);
            scrollX = scrollTo;
            return true;
        }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent e) { dragging = false; pvDrag = false; return super.mouseReleased(e); }

    @Override
    public boolean mouseScrolled(double mx, double my, double sh, double sv) {
        // Open overlays swallow wheel events so nothing behind them scrolls.
        if (pv != null || buyOpen) return true;
        // над колонкой «Задания» — скролл списка колесом
        if (mx >= sideX && mx < sideX + sideW && my >= sideY && my < sideY + sideH) {
            // 16 px per wheel notch, kept within 0..sideMax from the last frame.
            sideScroll = Math.max(0, Math.min(sideMax, sideScroll - (int)(sv * 16)));
            return true;
        }
        // Elsewhere, one wheel notch moves the track by one column (at least 30 px); when the
        // vertical delta is zero, the horizontal delta is used with its sign flipped.
        scrollTo -= (float)((sv != 0 ? sv : -sh) * Math.max(30, colW + 5));
        return true;
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent input) {
        // Key 256 (GLFW Escape) closes the top overlay first, so Escape with an overlay open does
        // not close the screen.
        if (buyOpen && input.key() == 256) { buyOpen = false; return true; }
        if (pv != null && input.key() == 256) { closePreview(); return true; }
        // The right and left arrow keys (GLFW 262 and 263) move the track by one column, even
        // while an overlay is open.
        if (input.key() == 262) { scrollTo += (float)(colW + 5); return true; } // →
        if (input.key() == 263) { scrollTo -= (float)(colW + 5); return true; } // ←
        // The same key binding that opens the menu also closes this screen.
        if (MenuClient.OPEN != null && MenuClient.OPEN.matches(input)) {
            onClose();
            return true;
        }
        return super.keyPressed(input);
    }

    // ═══════════ Диалог покупки Premium Plus (реквизиты + подтверждение) ═══════════

    private void openBuy() {
        // buyAsked is reset so the order button starts enabled, and a fresh view request is sent
        // so the dialog shows the latest purchase data.
        buyOpen = true;
        buyAsked = 0;
        PassClient.request("view", null, null, null, null);   // свежие данные покупки
    }

    /**
     * Plays the UI click only when UI sounds are enabled; any sound failure is ignored.
     */
    private void click() {
        if (MenuClient.settings.uiSounds)
            try { minecraft.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                    .forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1f)); } catch (Throwable ig) {}
    }

    /**
     * On success, records which field was copied and when, for the feedback line; a clipboard
     * failure changes nothing.
     */
    private void copy(String what, String text) {
        try { minecraft.keyboardHandler.setClipboard(text); copied = what; copiedAt = System.currentTimeMillis(); }
        catch (Throwable ignored) {}
    }

    /**
     * Dialog button: primary buttons use the gold gradient, secondary ones a translucent fill.
     * Every button registers in buyHits, so a no-op action still blocks clicks from reaching
     * anything beneath it.
     */
    private void buyBtn(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                        String label, boolean primary, Runnable click) {
        boolean hov = hov(mx, my, x, y, w, h);
        if (primary) {
            g.fillGradient(x, y, x + w, y + h, hov ? 0xFF8F6514 : 0xFF7A5410, hov ? 0xFF4A3208 : 0xFF3A2706);
            g.outline(x, y, w, h, G);
        } else {
            g.fill(x, y, x + w, y + h, hov ? 0x44D8A36C : 0xCC12080D);
            g.outline(x, y, w, h, hov ? 0xFFD8A36C : 0x66D8A36C);
        }
        g.centeredText(font, label, x + w / 2, y + (h - 8) / 2, primary ? G2 : (hov ? 0xFFFFFFFF : 0xFFF4E4D5));
        buyHits.add(new Hit(x, y, w, h, click));
    }

    /** Строка-реквизит: подпись слева, значение (с масштабом), кнопка «Копировать» справа. */
    private int row(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, String label,
                    String value, int valueColor, float scale, String copyValue) {
        int h = scale > 1f ? 20 : 16;
        // Rows whose value uses G2 (the card number) get a gold-tinted background and border.
        g.fill(x, y, x + w, y + h, valueColor == G2 ? 0x22F4B63C : 0x11D8A36C);
        g.outline(x, y, w, h, valueColor == G2 ? 0x99F4B63C : 0x44D8A36C);
        g.text(font, label, x + 6, y + (h - 8) / 2, 0xFFD8A36C, false);
        int vx = x + 84;
        int bw = copyValue != null ? font.width("Копировать") + 10 : 0;
        scaled(g, cut(value, (int)((w - 90 - bw) / scale)),
                vx, y + (h - 8f * scale) / 2, scale, valueColor, false);
        if (copyValue != null) {
            int bx = x + w - bw - 3, byy = y + 2;
            boolean hov = hov(mx, my, bx, byy, bw, h - 4);
            g.fill(bx, byy, bx + bw, byy + h - 4, hov ? 0x55D8A36C : 0x22D8A36C);
            g.outline(bx, byy, bw, h - 4, 0x66D8A36C);
            g.text(font, "Копировать", bx + 5, y + (h - 8) / 2, hov ? 0xFFFFFFFF : 0xFFF4E4D5, false);
            buyHits.add(new Hit(bx, byy, bw, h - 4, () -> copy(label, copyValue)));
        }
        return y + h + 3;
    }

    /**
     * Two passes: first the dialog height is worked out for the branch that will be drawn, then
     * the same branch is painted, so the height arithmetic must match the drawing below.
     */
    private void drawBuy(GuiGraphicsExtractor g, int mx, int my, JsonObject data) {
        buyHits.clear();
        long now = System.currentTimeMillis();
        g.fill(0, 0, width, height, 0xC8020608);
        JsonObject buy = data != null && data.has("buy") && data.get("buy").isJsonObject()
                ? data.getAsJsonObject("buy") : null;
        JsonObject order = buy != null && buy.has("order") && buy.get("order").isJsonObject()
                ? buy.getAsJsonObject("order") : null;
        JsonObject pay = buy != null && buy.has("pay") && buy.get("pay").isJsonObject()
                ? buy.getAsJsonObject("pay") : null;

        // At most 400 px wide, with 12 px padding; every text block wraps to innerW.
        int W = Math.min(width - 16, 400), pad = 12, innerW = W - pad * 2;
        java.util.List<String> desc = wrap("Premium Plus открывает все три линии наград и главный приз "
                + "35 уровня — «Кейс Семи Древних». Награды пройденных уровней станут доступны сразу.", innerW);
        // Base height covers the title, price and wrapped description.
        int h = 44 + desc.size() * 10 + 8;
        int tier = buy != null ? i(buy, "tier") : 0;
        // осколками — только если пропуск ещё не куплен
        boolean shardBuy = buy != null && tier < 1 && b(buy, "on_sale") && i(buy, "premium_shards") > 0;
        if (shardBuy) h += 58;
        java.util.List<String> lines = new java.util.ArrayList<>();
        String err = "";
        // Height by branch: no purchase data, already owned, not on sale, no order yet (steps plus
        // the order button), or an order with payment details.
        if (buy == null) h += 60;
        else if (b(buy, "premium")) h += 40;
        else if (!b(buy, "on_sale")) h += 40;
        else if (order == null) {
            String[] st = {"1. Оформи заказ — получишь реквизиты и личный код платежа.",
                           "2. Переведи сумму на карту, в комментарии укажи код.",
                           "3. Нажми «Я оплатил» — администрация проверит перевод и откроет Premium Plus."};
            for (String line : st) lines.addAll(wrap(line, innerW));
            h += lines.size() * 10 + 50;        // + кнопка «Оформить заказ»
        } else {
            boolean ready = pay != null && b(pay, "ready");
            // Order layout: 19 px for the amount row, plus 23 + optional 19 + 19 for card, holder
            // and bank when details are ready, plus 19 for the code row and 6 spacing. With all
            // fields present, that is h+105.
            int hh = h + 19 + (ready ? 23 + (s(pay, "holder").isEmpty() ? 0 : 19) + (s(pay, "bank").isEmpty() ? 0 : 19) : 0) + 19 + 6;
            if (!ready) {
                // The warning is added only when payment details are not ready, and its wrapped
                // height is counted here.
                err = "Реквизиты ещё не указаны. Напиши администрации в Discord или Telegram и назови код платежа.";
                hh += wrap(err, innerW).size() * 10 + 6;
            }
            lines.addAll(wrap("Переведи сумму на карту и обязательно укажи код платежа в комментарии к переводу — по нему мы найдём твой платёж.", innerW));
            if (pay != null && !s(pay, "note").isEmpty()) lines.addAll(wrap(s(pay, "note"), innerW));
            h = hh + lines.size() * 10 + 8 + 50;    // + текст и кнопки подтверждения
        }
        byW = W;
        // Capped at the window height minus 12 px; on short windows the content can go past the
        // bottom.
        byH = Math.min(height - 12, h);
        byX = (width - byW) / 2;
        byY = (height - byH) / 2;
        g.fillGradient(byX, byY, byX + byW, byY + byH, 0xF61E0D16, 0xF80C0509);
        g.outline(byX, byY, byW, byH, G);
        g.outline(byX - 1, byY - 1, byW + 2, byH + 2, a(G, 0.3f));

        int cx = byX + pad, y = byY + 10;
        art(g, "crown", cx, y, 12);
        g.text(font, cut(data != null && data.has("season") && data.get("season").isJsonObject()
                ? s(data.getAsJsonObject("season"), "name") : "CALRAREL PASS", innerW - 40), cx + 16, y + 2, G, false);
        // Close button in the top-right corner.
        buyBtn(g, mx, my, byX + byW - 20, byY + 6, 14, 14, "✕", false, () -> buyOpen = false);
        y += 16;
        int price = buy != null ? i(buy, "price") : 0;
        // The price is shown next to the title only when positive.
        scaled(g, "Premium Plus" + (price > 0 ? "  " + price + " ₽" : ""), cx, y, 1.4f, 0xFFFFE2A3, false);
        y += 18;
        for (String line : desc) { g.text(font, line, cx, y, 0xFFF4E4D5, false); y += 10; }
        y += 8;

        if (shardBuy) {
            // покупка Premium за Осколки Эха
            int shards = i(buy, "premium_shards"), bal = i(buy, "balance");
            g.fillGradient(cx - 4, y - 4, cx + innerW + 4, y + 46, 0xFF1D1608, 0xFF0D0A05);
            g.outline(cx - 4, y - 4, innerW + 8, 50, G);
            art(g, "crown", cx, y, 10);
            g.text(font, "Premium — " + num(shards) + " ◈ Осколков Эха", cx + 14, y + 1, G2, false);
            g.text(font, cut("Вторая линия наград и Premium-задания. На кошельке: "
                    + num(bal) + " ◈", innerW), cx, y + 12, 0xFFF4E4D5, false);
            // busy holds the button in "buying…" for 8 seconds after the request so it cannot be
            // sent twice.
            boolean busy = shardsAsked > 0 && now - shardsAsked < 8000;
            // двойное нажатие: первое — подтверждение (списание необратимо)
            boolean armed = shardsConfirm > 0 && now - shardsConfirm < 5000;
            // With too few shards the button is replaced by the shortfall, so the request cannot
            // be sent.
            if (bal < shards)
                g.text(font, "Не хватает " + num(shards - bal) + " ◈", cx, y + 28, 0xFFFFC2CB, false);
            else
                buyBtn(g, mx, my, cx, y + 24, innerW, 18,
                        busy ? "Покупаем…" : armed ? "Нажми ещё раз: списать " + num(shards) + " ◈"
                                : "Купить Premium за Осколки", true,
                        busy ? () -> {} : () -> {
                            // The second press within 5 s sends the purchase and starts the busy
                            // period; otherwise the press only arms it. For example, presses at 0
                            // s and 3 s send, while presses at 0 s and 6 s re-arm.
                            if (shardsConfirm > 0 && System.currentTimeMillis() - shardsConfirm < 5000) {
                                shardsConfirm = 0;
                                shardsAsked = System.currentTimeMillis();
                                PassClient.request("buy_premium", null, null, null, null);
                            } else shardsConfirm = System.currentTimeMillis();
                        });
            y += 58;
        } else if (tier == 1) {
            g.text(font, "✓ Premium уже открыт — можно улучшить до Plus.", cx, y - 4, 0xFFD8A36C, false);
        }

        // Bottom action buttons sit 30 px above the dialog's lower edge.
        int by = byY + byH - 30;
        if (buy == null) {
            // If a snapshot less than 8 s old has no purchase block, the dialog says so; otherwise
            // it assumes data is still loading.
            for (String line : wrap(now - PassClient.dataAt < 8000 && PassClient.data != null
                    ? "Сайт не прислал данные для покупки. Оформи покупку на сайте."
                    : "Загрузка…", innerW)) { g.text(font, line, cx, y, 0xFFF4E4D5, false); y += 10; }
            // ConfirmLinkScreen asks the player before opening the web page and returns to this
            // screen.
            buyBtn(g, mx, my, cx, by, innerW, 22, "Открыть покупку на сайте", true,
                    () -> ConfirmLinkScreen.confirmLinkNow(this, "https://calrarel.example/pass.php#buy"));
        } else if (b(buy, "premium")) {
            g.text(font, "✓ Premium Plus этого сезона уже открыт.", cx, y, 0xFFD8A36C, false);
            buyBtn(g, mx, my, cx, by, innerW, 22, "Закрыть", false, () -> buyOpen = false);
        } else if (!b(buy, "on_sale")) {
            g.text(font, "Сейчас пропуск этого сезона не продаётся.", cx, y, 0xFFFFC2CB, false);
            buyBtn(g, mx, my, cx, by, innerW, 22, "Закрыть", false, () -> buyOpen = false);
        } else if (order == null) {
            for (String line : lines) { g.text(font, line, cx, y, 0xFFF4E4D5, false); y += 10; }
            // For 8 seconds after requesting an order the button is disabled; after that, with
            // still no order, a timeout hint appears and the button works again.
            boolean asked = buyAsked > 0 && now - buyAsked < 8000;
            if (buyAsked > 0 && !asked)
                g.text(font, cut("Сервер не ответил. Попробуй ещё раз или оформи на сайте.", innerW), cx, by - 12, 0xFFFFC2CB, false);
            buyBtn(g, mx, my, cx, by, innerW, 22,
                    asked ? "Оформляем заказ…" : "Оформить заказ и получить реквизиты", true,
                    asked ? () -> {} : () -> {
                        buyAsked = System.currentTimeMillis();
                        PassClient.request("premium_order", null, null, null, null);
                    });
        } else {
            // ── реквизиты и код платежа ──
            boolean ready = pay != null && b(pay, "ready");
            int iw = innerW;
            // The amount row copies only the number, without the currency sign.
            y = row(g, mx, my, cx, y, iw, "Сумма", i(order, "price") + " ₽", 0xFFF4E4D5, 1f, String.valueOf(i(order, "price")));
            if (ready) {
                // The card row copies card_digits when present, otherwise the card text as
                // displayed.
                y = row(g, mx, my, cx, y, iw, "Карта", s(pay, "card"), G2, 1.35f,
                        s(pay, "card_digits").isEmpty() ? s(pay, "card") : s(pay, "card_digits"));
                if (!s(pay, "holder").isEmpty()) y = row(g, mx, my, cx, y, iw, "Получатель", s(pay, "holder"), 0xFFF4E4D5, 1f, null);
                if (!s(pay, "bank").isEmpty()) y = row(g, mx, my, cx, y, iw, "Банк", s(pay, "bank"), 0xFFF4E4D5, 1f, null);
            }
            y = row(g, mx, my, cx, y, iw, "Код платежа", s(order, "code"), 0xFFD8A36C, 1f, s(order, "code"));
            y += 3;
            if (!err.isEmpty()) {
                for (String line : wrap(err, iw)) { g.text(font, line, cx, y, 0xFFFFC2CB, false); y += 10; }
                y += 6;
            }
            for (String line : lines) { g.text(font, line, cx, y, 0xFFF4E4D5, false); y += 10; }
            // Copy feedback stays visible for 1.8 seconds above the buttons.
            if (now - copiedAt < 1800)
                g.centeredText(font, "Скопировано: " + copied, byX + byW / 2, by - 12, 0xFFD8A36C);
            int bw = (iw - 6) / 2;
            // Once the order is marked as paid, the buttons are replaced by a waiting message.
            if (b(order, "user_paid")) {
                g.text(font, cut("✓ Ты сообщил об оплате — ждём проверки администратора.", bw * 2), cx, by + 7, 0xFFD8A36C, false);
            } else {
                buyBtn(g, mx, my, cx, by, bw, 22, "✓ Я оплатил", true,
                        () -> PassClient.request("premium_paid", null, null, null, null));
                buyBtn(g, mx, my, cx + bw + 6, by, iw - bw - 6, 22, "Открыть на сайте", false,
                        () -> ConfirmLinkScreen.confirmLinkNow(this, "https://calrarel.example/pass.php#buy"));
            }
        }
    }

    // ═══════════ 3D-просмотр косметики (тянешь мышью — вращаем) ═══════════

    private double rand(double a, double b) { return a + rnd.nextDouble() * (b - a); }
    /**
     * Uniform pick from a palette; repeated entries raise a colour's odds.
     */
    private int pick(int[] a) { return a[rnd.nextInt(a.length)]; }

    /**
     * Builds a particle and adds it only while fewer than 700 exist. The object is returned either
     * way, so fields set on it by the caller have no effect once the cap is reached.
     */
    private Pt particle(double x, double y, double z, double vx, double vy, double vz, double life, double s, int c, char k) {
        Pt p = new Pt();
        p.x = x; p.y = y; p.z = z; p.vx = vx; p.vy = vy; p.vz = vz; p.life = life; p.s = s; p.c = c; p.k = k;
        if (pts.size() < 700) pts.add(p);
        return p;
    }

    /** Периодическое событие: true один раз в каждом окне длиной step секунд времени сцены. */
    private boolean once(String tag, double step) {
        long b = (long) Math.floor(pvT / step);
        Long prev = pvOnce.get(tag);
        if (prev != null && prev == b) return false;
        pvOnce.put(tag, b);
        return true;
    }
    /**
     * Same behaviour as once(), named for effects that repeat every window.
     */
    private boolean every(String tag, double step) { return once(tag, step); }

    /**
     * Places n particles evenly on a circle of radius r around (ox, oz) at height y. Each moves
     * outward at speed wobble, and spin is used as the vertical speed.
     */
    private void ring(double y, double r, int n, double wobble, double life, double s, int c, char k, double ox, double oz, double spin) {
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            particle(ox + Math.cos(a) * r, y, oz + Math.sin(a) * r, Math.cos(a) * wobble, spin, Math.sin(a) * wobble, life, s, c, k);
        }
    }

    /**
     * Resets the scene (rotation, particles, window state, clock) before a new figure is built, so
     * effects start from time zero.
     */
    private void openPreview(JsonObject c, int lv, String tr) {
        pv = c;
        pvL = lv;
        pvTk = tr;
        pvAt = System.currentTimeMillis();
        pvYaw = 0;
        pts.clear();
        pvOnce.clear();
        pvT = 0;
        pvLast = 0;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player != null && mc.level != null) {
            net.minecraft.client.player.LocalPlayer src = mc.player;
            try {
                // An anonymous subclass copies the local player's model-part customisation in its
                // initializer, so the mannequin shows the same skin layers.
                pvClone = new net.minecraft.client.player.RemotePlayer(mc.level, src.getGameProfile()) {
                    {
                        getEntityData().set(DATA_PLAYER_MODE_CUSTOMISATION,
                                src.getEntityData().get(DATA_PLAYER_MODE_CUSTOMISATION));
                    }
                };
                var ra = mc.level.registryAccess();
                String ref = s(c, "ref");
                // наряд скина — та же броня/оружие, что сервер надевает при выборе
                switch (ref) {
                    case "skin_sword" ->
                            pvClone.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                                    ItemSkinServer.preview("sword", ra));
                    case "skin_armor" -> {
                        pvClone.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD, ItemSkinServer.preview("helmet", ra));
                        pvClone.setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST, ItemSkinServer.preview("chest", ra));
                        pvClone.setItemSlot(net.minecraft.world.entity.EquipmentSlot.LEGS, ItemSkinServer.preview("legs", ra));
                        pvClone.setItemSlot(net.minecraft.world.entity.EquipmentSlot.FEET, ItemSkinServer.preview("boots", ra));
                    }
                    case "skin_shield_guardian" ->
                            pvClone.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND,
                                    ItemSkinServer.preview("shield", ra));
                    default -> {
                        // оружие: своя модель предмета поверх базового
                        if (WeaponSkins.any(ref)) {
                            net.minecraft.world.item.ItemStack w = new net.minecraft.world.item.ItemStack(WeaponSkins.base(ref));
                            w.set(net.minecraft.core.component.DataComponents.ITEM_MODEL,
                                    Identifier.fromNamespaceAndPath("calrarel_sync", ref));
                            pvClone.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, w);
                        }
                        // 3D-броня: все четыре слота
                        if (ItemSkinServer.ARMOR_3D.containsKey(ref))
                            for (net.minecraft.world.entity.EquipmentSlot slot : new net.minecraft.world.entity.EquipmentSlot[]{
                                    net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
                                    net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET})
                                pvClone.setItemSlot(slot, ItemSkinServer.previewArmor(slot, ref));
                    }
                }
                // "kill_" effects also create a zombie target for mobPreview.
                if (s(c, "ref").startsWith("kill_"))
                    pvMob = new net.minecraft.world.entity.monster.zombie.Zombie(mc.level);
            } catch (Throwable t) {
                AdminServer.LOG.debug("PASS preview: {}", t.toString());
                pvClone = null;
            }
        }
    }

    /**
     * Clearing pv ends the overlay; the entities and particles are released with it.
     */
    private void closePreview() {
        pv = null;
        pvClone = null;
        pvMob = null;
        pts.clear();
    }

    /**
     * Preview window: animated portrait on the left, description and buttons on the right; its
     * buttons go to pvHits, which are rebuilt each frame.
     */
    private void drawPreview(GuiGraphicsExtractor g, int mx, int my) {
        pvHits.clear();
        g.fill(0, 0, width, height, 0xC8020608);
        boolean premBorder = !pvTk.equals("free");
        int edge = premBorder ? G : 0xFFD8A36C;
        // окно: портрет слева · описание справа
        pvW = Math.min(width - 24, 440);
        pvH = Math.min(height - 24, 270);
        pvX = (width - pvW) / 2;
        pvY = (height - pvH) / 2;
        g.fillGradient(pvX, pvY, pvX + pvW, pvY + pvH, 0xF61C0C15, 0xF8030A0D);
        g.outline(pvX, pvY, pvW, pvH, edge);
        g.outline(pvX - 1, pvY - 1, pvW + 2, pvH + 2, a(edge, 0.3f));

        int artW = Math.min(200, pvW / 2);
        int artX = pvX + 8, artY = pvY + 8, artH = pvH - 16;
        // сцена портрета
        g.fillGradient(artX, artY, artX + artW, artY + artH, 0xFF170A11, 0xFF020709);
        g.outline(artX, artY, artW, artH, 0x44D8A36C);
        // время сцены по реальным часам, шаг не больше 0.05 с
        double now = (System.currentTimeMillis() - pvAt) / 1000.0;
        double wallDt = pvLast == 0 ? 0.016 : Math.min(0.05, now - pvLast);
        pvLast = now;
        pvT = now;
        String ref = s(pv, "ref");
        // pe is pixels per scene unit: artH/2.6, so a 238-px portrait gives 91 px per unit and a
        // figure about two units tall.
        int pe = (int)(artH / 2.6f);
        // Familiar and kill effects move the figure left by a seventh of the portrait width to
        // leave room for the companion or target on the right.
        int pcx = artX + artW / 2 - (ref.startsWith("fam_") || ref.startsWith("kill_") ? artW / 7 : 0);
        int pfy = artY + artH - 14;
        // подсветка пола под ногами
        for (int k = 6; k >= 1; k--) {
            g.fill(pcx - pe * k / 5, pfy - 1 - k / 2, pcx + pe * k / 5, pfy + 1 + k / 2,
                    a(edge, 0.05f));
        }
        // The effect runs first because it can spawn particles and hide the figure for this frame;
        // step then moves every particle by the same capped dt.
        boolean visible = applyEffect(ref, now, wallDt);
        step(wallDt);
        // частицы за клоном, затем клон
        drawPts(g, pcx, pfy, pe, true);
        if (pvClone != null && visible) {
            // Figure box: 2.05 units above the floor line to 0.15 below it, one unit either side
            // of the centre.
            int cl = pcx - pe, ct = pfy - (int)(pe * 2.05f), cr = pcx + pe, cb = pfy + (int)(pe * 0.15f);
            // The look target moves left as yaw grows, and a ±18 px sine sway (period about 9 s)
            // keeps the figure alive without input.
            float face = pcx - pvYaw + (float)Math.sin(now * 0.7) * 18f;
            float point = ct + pe * 0.5f;
            // Kill effects always face right, toward the target.
            if (ref.startsWith("kill_")) { face = pcx + pe * 2.2f; }
            try { InventoryScreenHolder.draw(g, cl, ct, cr, cb, pe, face, point, pvClone); }
            catch (Throwable ig) {}
        }
        // фамильяр в 3D рядом с клоном
        if (ref.startsWith("fam_")) famPreview(g, ref, now, pcx, pfy, pe);
        // сцена удара: моб-мишень
        if (pvMob != null) mobPreview(g, now, pcx, pfy, pe);
        drawPts(g, pcx, pfy, pe, false);

        // правая панель с описанием и кнопками
        int px = artX + artW + 12, rw = pvX + pvW - 10 - px;
        int py = pvY + 12;
        String where = (pvTk.equals("plus") ? "Premium Plus" : premBorder ? "Премиум" : "Бесплатно")
                + " · уровень " + pvL;
        g.text(font, where, px, py, 0xFFD8A36C, false);
        py += 12;
        for (String line : wrap(s(pv, "name"), (int)(rw / 1.3f))) {
            scaled(g, line, px, py, 1.3f, premBorder ? G2 : 0xFFD8A36C, false);
            py += 13;
        }
        py += 4;
        for (String line : wrap(s(pv, "desc"), rw)) { g.text(font, line, px, py, 0xFFF4E4D5, false); py += 10; }
        py += 6;
        for (String line : wrap("Тяни мышью по персонажу, чтобы повернуть. "
                + "Esc — закрыть.", rw)) { g.text(font, line, px, py, 0xFF98725B, false); py += 10; }
        // внизу панели: повторить анимацию и закрыть
        int by = pvY + pvH - 26;
        // Replay clears particles and window state and resets pvAt, so the scene clock restarts
        // from zero on the next frame.
        smallBtnP(g, mx, my, px, by, "↻ Повторить", () -> {
            pts.clear(); pvOnce.clear(); pvAt = System.currentTimeMillis(); pvLast = 0;
        });
        smallBtnP(g, mx, my, px + font.width("↻ Повторить") + 20, by, "Закрыть", this::closePreview);
        smallBtnP(g, mx, my, pvX + pvW - 22, pvY + 6, "✕", this::closePreview);
    }

    /**
     * 16-px text button for the preview; it registers in pvHits, not the main hit list.
     */
    private void smallBtnP(GuiGraphicsExtractor g, int mx, int my, int x, int y, String label, Runnable r) {
        int w = font.width(label) + 12, h = 16;
        boolean hov = hov(mx, my, x, y, w, h);
        g.fill(x, y, x + w, y + h, hov ? 0x44D8A36C : 0xCC12080D);
        g.outline(x, y, w, h, hov ? 0xFFD8A36C : 0x66D8A36C);
        g.text(font, label, x + 6, y + 4, hov ? 0xFFFFFFFF : 0xFFF4E4D5, false);
        pvHits.add(new Hit(x, y, w, h, r));
    }

    // Эффект привязан ко времени сцены, а не к числу кадров.
    // Возвращает: виден ли клон в этот момент.
    private boolean applyEffect(String ref, double t, double dt) {
        boolean visible = true;
        switch (ref) {
            case "trail_sculk" -> {
                walk();
                // A trail particle every 0.07 s near the feet, drifting left at 0.9 units/s while
                // the mannequin plays its walk animation.
                if (every("t", 0.07)) particle(rand(-0.15, 0.15), 0.03, rand(-0.1, 0.2), -0.9, rand(0, 0.12), 0.2, 1.3, rand(0.05, 0.08), pick(SCULK), 's');
            }
            case "trail_sculk_dense" -> { // плотнее, и «пульс» сверху
                walk();
                if (every("t", 0.04)) particle(rand(-0.2, 0.2), 0.03, rand(-0.2, 0.2), -0.9, rand(0, 0.18), 0.2, 1.5, rand(0.06, 0.1), pick(SCULK), 's');
                if (every("s", 0.35)) particle(rand(-0.1, 0.1), 0.15, 0, -0.7, 0.3, 0, 1.5, 0.12, 0xFFF4E4D5, 'o');
            }
            case "aura_sparks" -> {
                if (every("a", 0.06)) particle(rand(-0.45, 0.45), rand(0.25, 1.75), rand(-0.35, 0.35), rand(-0.25, 0.25), rand(-0.1, 0.4), 0, rand(0.25, 0.5), rand(0.04, 0.07), 0xFFF4E4D5, '+');
            }
            case "aura_ancient_energy" -> {
                if (every("a", 0.08)) {
                    double an = t * 2.4;
                    particle(Math.cos(an) * 0.7, 0.25 + Math.sin(t * 3) * 0.12, Math.sin(an) * 0.7, 0, 0.4, 0, 1.8, 0.07, 0xFFFFFFFF, '|');
                }
            }
            case "aura_abyss_echo" -> {
                if (every("a", 1.4)) {
                    ring(0.03, 0.25, 16, 0.55, 1.3, 0.08, 0xFFD8A36C, 's', 0, 0, 0);
                    ring(0.03, 0.25, 8, 0.30, 1.2, 0.06, 0xFF98725B, 's', 0, 0, 0);
                }
            }
            case "aura_dark" -> {
                if (every("a", 0.09)) {
                    double an = t * 2.0;
                    particle(Math.cos(an) * 0.62, rand(0.5, 1.25), Math.sin(an) * 0.62, 0, 0.10, 0, 1.6, rand(0.07, 0.11), 0xFF07070D, 'i');
                }
            }
            case "aura_ancient_guardian" -> {
                if (every("a", 0.06)) {
                    double an = t * 2.2;
                    for (double off : new double[]{0, Math.PI})
                        particle(Math.cos(an + off) * 0.7, 0.03, Math.sin(an + off) * 0.7, 0, 0.45, 0, 0.7, 0.06, 0xFFD8A36C, 'f');
                }
            }
            // 3.2-s loop: the figure is hidden for the first 0.35 s, and a 26-particle cloud
            // spawns once per loop after 0.3 s.
            case "join_basic" -> { // раз в 3.2 с — появление с облаком
                double p = t % 3.2;
                visible = p > 0.35;
                if (p > 0.3 && once("j", 3.2)) for (int i = 0; i < 26; i++)
                    particle(rand(-0.35, 0.35), rand(0.1, 1.6), rand(-0.35, 0.35), 0, rand(0.12, 0.5), 0, rand(1.0, 1.8), 0.11, 0xFFF4E4D5, 'o');
            }
            case "join_rift" -> {
                double p = t % 3.2;
                // The figure appears at 0.5 s, while portal sparks spray outward in bursts of four
                // every 0.02 s during the first 0.6 s.
                visible = p > 0.5;
                if (p < 0.6 && every("j", 0.02)) for (int i = 0; i < 4; i++) {
                    double a = rand(0, 6.28), r = rand(0.12, 0.38);
                    particle(Math.cos(a) * r, rand(0, 1.9), Math.sin(a) * r, Math.cos(a) * 0.5, rand(-0.1, 0.25), Math.sin(a) * 0.5, rand(0.6, 1.1), rand(0.05, 0.08), pick(PORTAL), 's');
                }
            }
            case "join_gates" -> {
                double p = t % 3.6;
                visible = p > 0.7;
                if (p > 0.6 && once("j", 3.6)) ring(0.03, 1.35, 28, 0, 1.4, 0.07, 0xFFFFFFFF, '|', 0, 0, 0.85);
                if (p > 0.65 && once("b", 3.6)) particle(0, 1.0, 0, 0, 0, 0, 0.8, 0.25, 0xFFD8A36C, 'B');
            }
            case "tp_echo" -> {
                double p = t % 3.2;
                // The figure vanishes at the start and end of the 3.2-s loop and between 1.35 and
                // 1.75 s; bursts mark each vanish and reappear.
                visible = !((p > 1.35 && p < 1.75) || p > 2.95 || p < 0.15);
                if (p > 1.35 && once("o", 3.2)) burst(PORTAL, 34, 's');
                if (p > 1.75 && once("i", 3.2)) burst(new int[]{0xFFF4E4D5}, 20, 'o');
                if (p > 2.95 && once("o2", 3.2)) burst(PORTAL, 34, 's');
                if (p > 0.15 && p < 1.0 && once("i2", 3.2)) burst(new int[]{0xFFF4E4D5}, 20, 'o');
            }
            // The swing runs from 0.8 to 1.25 s of a 2.6-s loop, mapped to attack progress 0..1;
            // at 1.0 s the value is 0.44.
            case "kill_mobs", "kill_souls", "kill_sound_victory" -> {
                double p = t % 2.6;
                if (pvClone != null) pvClone.attackAnim = p > 0.8 && p < 1.25 ? (float)((p - 0.8) / 0.45) : 0;
                // The impact spawns once per loop between 1.05 and 1.3 s at x = 1.25 units, the
                // same offset mobPreview uses for the target.
                if (p > 1.05 && p < 1.3 && once("hit", 2.6)) {
                    double bx = 1.25; // точка удара в мире сцены
                    if (ref.equals("kill_mobs")) for (int i = 0; i < 14; i++)
                        particle(bx + rand(-0.2, 0.2), rand(0.3, 1.3), rand(-0.2, 0.2), rand(-0.25, 0.25), rand(0.2, 0.55), 0, rand(0.9, 1.5), 0.11, 0xFFF4E4D5, 'o');
                    else if (ref.equals("kill_souls")) for (int i = 0; i < 10; i++) {
                        Pt sp = particle(bx + rand(-0.15, 0.15), rand(0.4, 1.2), rand(-0.1, 0.1), 0, 0, 0, 1.3, 0.11, 0xFFD8A36C, 'o');
                        // Homing souls are pulled toward the figure's chest by step and vanish on
                        // arrival.
                        sp.home = true;
                    } else {
                        // победа: ноты, искры и звук
                        for (int i = 0; i < 5; i++) particle(rand(-0.4, 0.4), rand(1.7, 2.1), 0, 0, rand(0.3, 0.55), 0, 1.6, 0.18, i % 2 == 0 ? 0xFFD8A36C : G2, 'n');
                        for (int i = 0; i < 8; i++) particle(bx + rand(-0.2, 0.2), rand(0.4, 1.4), 0, rand(-0.4, 0.4), rand(0.1, 0.5), 0, 0.6, 0.05, 0xFFFFFFFF, '+');
                        // Victory plays a chime through the UI sound channel with pitch 1.6 and
                        // volume 0.5; failures are ignored.
                        try { minecraft.getSoundManager().play(net.minecraft.client.resources.sounds
                                .SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(), 1.6f, 0.5f)); }
                        catch (Throwable ig) {}
                    }
                }
            }
            case "fam_summon_basic" -> {
                // Particles spawn at 0.85 s, just before famPreview shows the familiar at 0.9 s of
                // the same 3.4-s loop.
                if (t % 3.4 > 0.85 && once("s", 3.4)) { // фамильяр прячется в famPreview, тут — только частицы
                    ring(0.03, 0.45, 22, 0, 1.1, 0.07, 0xFF7CFFB0, 's', 1.0, 0.3, 0.25);
                    for (int i = 0; i < 18; i++) particle(1.0 + rand(-0.25, 0.25), rand(0.05, 0.6), 0.3, 0, rand(0.2, 0.55), 0, 1.0, 0.05, 0xFF7CFFB0, '+');
                }
            }
            case "fam_summon_heart" -> {
                double p = t % 3.6;
                if (p > 0.3 && p < 1.2 && every("b", 0.03))
                    particle(1.0 + rand(-0.08, 0.08), 0.03, 0.3, 0, 2.1, 0, 0.9, 0.07, rnd.nextBoolean() ? 0xFFD8A36C : 0xFFD8A36C, 's');
                if (p > 1.05 && once("s", 3.6)) {
                    ring(0.03, 0.55, 28, 0, 1.4, 0.07, 0xFFD8A36C, 's', 1.0, 0.3, 0);
                    ring(0.03, 0.30, 16, 0.4, 1.2, 0.06, 0xFFD8A36C, 's', 1.0, 0.3, 0);
                }
            }
            case "fam_anim_orbit" -> { // пыль за парящим фамильяром
                if (every("o", 0.12)) {
                    double an = t * 1.3;
                    particle(Math.cos(an) * 0.8, 0.45, Math.sin(an) * 0.8, 0, 0.06, 0, 0.9, 0.05, pick(SCULK), 's');
                }
            }
            // скины оружия: взмах раз в 2.4 с
            case "skin_sword" -> {
                double p = t % 2.4;
                // The sword swings during the first 0.45 s of each 2.4-s loop and rests for the
                // remainder.
                if (pvClone != null) pvClone.attackAnim = p < 0.45 ? (float)(p / 0.45) : 0;
            }
            case "skin_armor" -> walk();
            default -> {
                // 3D armour walks; swords, maces and axes from the weapon tables get the same
                // 2.4-s swing as skin_sword.
                if (ItemSkinServer.ARMOR_3D.containsKey(ref)) walk();
                if ((WeaponSkins.SWORDS.containsKey(ref) || WeaponSkins.MACES.containsKey(ref)
                        || WeaponSkins.AXES.containsKey(ref)) && pvClone != null) {
                    double pp = t % 2.4;
                    pvClone.attackAnim = pp < 0.45 ? (float)(pp / 0.45) : 0;
                }
            }
        }
        return visible;
    }

    private void walk() {
        // Advances the mannequin's walk animation each frame so the legs keep moving in place.
        if (pvClone != null) pvClone.walkAnimation.update(0.9f, 0.35f, 1f);
    }

    /**
     * n particles in a cloud around the body with random outward drift; souls ('o') get a fixed
     * size, others random 0.05–0.08.
     */
    private void burst(int[] colors, int n, char k) {
        for (int i = 0; i < n; i++)
            particle(rand(-0.25, 0.25), rand(0.1, 1.7), rand(-0.25, 0.25), rand(-0.35, 0.35), rand(-0.1, 0.6), rand(-0.35, 0.35), rand(0.6, 1.3), k == 'o' ? 0.11 : rand(0.05, 0.08), colors[rnd.nextInt(colors.length)], k);
    }

    /**
     * Reverse index loop so removals don't shift particles not yet visited. Expired particles are
     * dropped before they move.
     */
    private void step(double tickStep) {
        for (int i = pts.size() - 1; i >= 0; i--) {
            Pt p = pts.get(i);
            p.age += tickStep;
            if (p.age >= p.life) { pts.remove(i); continue; }
            if (p.home) {
                // Homing: acceleration 7 units/s² toward (0, 1.1, 0), then 0.92 damping per step;
                // a particle within 0.12 of the target is expired at once.
                double tx = -p.x, ty = 1.1 - p.y, tz = -p.z, d = Math.max(0.01, Math.sqrt(tx * tx + ty * ty + tz * tz));
                p.vx = (p.vx + tx / d * 7.0 * tickStep) * 0.92;
                p.vy = (p.vy + ty / d * 7.0 * tickStep) * 0.92;
                p.vz = (p.vz + tz / d * 7.0 * tickStep) * 0.92;
                if (d < 0.12) p.age = p.life;
            }
            p.x += p.vx * tickStep; p.y += p.vy * tickStep; p.z += p.vz * tickStep;
        }
    }

    /** Рисует частицы; behind — те, что за клоном (z-слой), иначе — перед ним. */
    private void drawPts(GuiGraphicsExtractor g, int cx, int cy, double pe, boolean behind) {
        for (Pt p : pts) {
            boolean deep = p.z < -0.05;
            if (deep != behind) continue;
            // Behind-layer particles in the body's column are skipped, since they would show
            // through the figure drawn over them.
            if (deep && Math.abs(p.x) < 0.3 && p.y > 0 && p.y < 1.9) continue; // не поверх тела
            double f = 1 - p.age / p.life;
            // The fraction of life left drives the fade. f·1.4 keeps full opacity for the first
            // ~29% of life, then it fades linearly; behind-layer particles are dimmed to 60%.
            float alpha = (float) Math.max(0, Math.min(1, f * 1.4)) * (deep ? 0.6f : 1f);
            // Oblique projection: x scales by pe, y is flipped upward, and z nudges the point down
            // by 0.22·pe per unit; size grows 15% per unit of z.
            int px = (int) Math.round(cx + p.x * pe), py = (int) Math.round(cy - p.y * pe + p.z * pe * 0.22);
            int s = Math.max(1, (int) Math.round(p.s * pe * (1 + p.z * 0.15)));
            int col = a(p.c, alpha);
            switch (p.k) {
                case 'o' -> { // душа: ядро, свечение и глаза
                    g.fill(px - s / 2, py - s / 2, px + s / 2 + 1, py + s / 3, col);
                    g.fill(px - s, py - s, px + s, py + s, a(p.c, alpha * 0.2f)); // поле свечения
                    int eye = a(0xFF26111C, alpha);
                    g.fill(px - s / 4, py - s / 6, px - s / 4 + Math.max(1, s / 5), py, eye);
                    g.fill(px + s / 8, py - s / 6, px + s / 8 + Math.max(1, s / 5), py, eye);
                }
                case '+' -> {
                    g.fill(px - s, py, px + s + 1, py + 1, col);
                    g.fill(px, py - s, px + 1, py + s + 1, col);
                }
                case 'f' -> { // пламя: ядро и размытое поле вокруг
                    g.fill(px - s / 2, py - s, px + s / 2 + 1, py + s / 2, col);
                    g.fill(px - s, py - s * 2, px + s, py + s, a(p.c, alpha * 0.15f));
                }
                case '|' -> {
                    g.fill(px - Math.max(1, s / 3), py - s, px + Math.max(1, s / 3) + 1, py + s, col);
                    g.fill(px - s, py - s, px + s, py + s, a(p.c, alpha * 0.18f));
                }
                case 'B' -> { // расширяющееся кольцо
                    // 'B' draws an outline whose radius grows from 0 to 1.8·pe over the particle's
                    // life.
                    int r = (int)((1 - f) * pe * 1.8);
                    g.outline(px - r, py - r, r * 2, r * 2, col);
                }
                case 'i' -> g.fill(px - s, py - s, px + s, py + s, col);
                case 'n' -> g.text(font, "♪", px, py, col, false);
                default -> { // искра: ядро и поле свечения
                    g.fill(px - s / 2, py - s / 2, px + s / 2 + 1, py + s / 2 + 1, col);
                    g.fill(px - s, py - s, px + s + 1, py + s + 1, a(p.c, alpha * 0.15f));
                }
            }
        }
    }

    /** Фамильяр — 3D-модель у ног клона. */
    private void famPreview(GuiGraphicsExtractor g, String ref, double t, int cx, int cy, int pe) {
        // The reference id picks the familiar texture; any unmatched id uses the default.
        String tex = switch (ref) {
            case "fam_skin_shadow" -> "fam_shadow";
            case "fam_skin_spirit" -> "fam_spirit";
            case "fam_skin_exclusive" -> "fam_crimson";
            default -> "sculk_mite";
        };
        // призыв: фамильяр виден только часть цикла
        boolean shown = true;
        // Summon effects show the familiar only in part of each loop, matching the particle timing
        // in applyEffect.
        if (ref.equals("fam_summon_basic")) { double p = t % 3.4; shown = p > 0.9 && p < 3.1; }
        if (ref.equals("fam_summon_heart")) { double p = t % 3.6; shown = p > 1.1 && p < 3.3; }
        // орбита: фамильяр кружит вокруг хозяина
        double ox = 1.0, oy = 0.3, yawDeg = 200;
        // Orbit: the familiar circles at 0.8 units and turns to face along its path; oy is drawn
        // squashed by 0.22, so the circle looks like a flat ellipse.
        if (ref.equals("fam_anim_orbit")) { double a = t * 1.3; ox = Math.cos(a) * 0.8; oy = Math.sin(a) * 0.8; yawDeg = -Math.toDegrees(a) + 90; }
        if (!shown) return;
        // The familiar box is 85% of a unit square, anchored at its feet and shifted 2 px down.
        int size = (int)(pe * 0.85f);
        int x = (int)(cx + ox * pe) - size / 2, y = (int)(cy + oy * pe * 0.22) + 2;
        try {
            g.skin(FamiliarRender.preview("pass_pv", java.util.Set.of("crystals", "tip"), 1,
                            (float)(t * 20)),
                    FamiliarRender.tex(tex), size * 0.62f, 12f, (float) yawDeg, -0.6f,
                    x, y - size, x + size, y);
        } catch (Throwable ig) {}
    }

    /** Моб-мишень для эффектов удара: вспыхивает при ударе и пропадает на время «гибели». */
    private void mobPreview(GuiGraphicsExtractor g, double t, int cx, int cy, int pe) {
        // The target is hidden from 1.2 to 2.1 s of the 2.6-s loop, after the hit lands.
        double p = t % 2.6;
        if (p > 1.2 && p < 2.1) return;
        // hurtTime 8 in the 1.0–1.2 s window gives the red damage flash as the swing connects.
        pvMob.hurtTime = p > 1.0 && p <= 1.2 ? 8 : 0; // красная вспышка в момент удара
        // Placed 1.25 units right of the figure and made to look 3 units to its left, toward the
        // figure.
        int mobX = (int)(cx + 1.25 * pe);
        try { InventoryScreenHolder.draw(g, mobX - pe, cy - (int)(pe * 2.05f), mobX + pe, cy + (int)(pe * 0.15f),
                pe, mobX - pe * 3, cy - pe, pvMob); }
        catch (Throwable ig) {}
    }
}
