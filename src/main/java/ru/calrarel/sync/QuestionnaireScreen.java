/*
 * A two-step client screen for a player questionnaire. Step 0 edits a name, an age and a story,
 * and step 1 picks one of sixteen roles or a typed custom role; each has a hide toggle. All values
 * live in the static DRAFT, which outlasts the screen: open() shows the screen and asks the server
 * for saved data, onData fills the draft once, and save() checks it and sends a q_save request
 * answered through onSaved. Each frame, rendering refills a list of click rectangles that
 * mouseClicked checks before the vanilla widgets get the click. pull() copies widget text into the
 * draft before widgets are discarded or the screen closes.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Экран анкеты CALRAREL. Две странички — «О себе» (имя, возраст, история)
 * и «Моя роль» (сетка из 16 ролей). У полей есть тумблер видимости для других игроков.
 */
public final class QuestionnaireScreen extends Screen {

    /** Черновик анкеты — живёт в памяти, переживает переоткрытие экрана. */
    static final class Draft {
        /**
         * Strings start empty rather than null, so setValue, trim and isEmpty calls on them need
         * no null checks.
         */
        String name = "", age = "", story = "";
        String role = "";
        String custom = "";
        /**
         * These defaults hold until onData finds the matching key in the server's "hide" object.
         */
        boolean hideName = true;   // имя скрыто по умолчанию
        boolean hideAge = true;
        boolean hideStory = true;
        boolean hideRole = false;
        /**
         * Set once by onData and never cleared here, so later data replies only trigger a rebuild
         * and cannot overwrite the player's edits.
         */
        boolean loaded;
        /**
         * Maps a field key (real_name, age, story, role, role_custom) to a message; read on every
         * frame, so replacing it is enough to update the display.
         */
        JsonObject errors;         // ошибки последней попытки сохранения
    }
    /**
     * Static, so every QuestionnaireScreen instance shares the same draft across openings.
     */
    static final Draft DRAFT = new Draft();

    /** Роли: ключ, значок, подпись. */
    static final String[][] ROLES = {
            {"miner", "⛏", "Шахтёр"}, {"builder", "⌂", "Строитель"},
            {"warrior", "⚔", "Воин"}, {"farmer", "✿", "Фермер"},
            {"explorer", "✧", "Исследователь"}, {"hunter", "➶", "Охотник"},
            {"alchemist", "⚗", "Алхимик"}, {"defender", "⛨", "Защитник"},
            {"trader", "¤", "Торговец"}, {"fisher", "⚓", "Рыбак"},
            {"engineer", "⚙", "Инженер"}, {"survivor", "⛺", "Выживальщик"},
            {"decorator", "✎", "Декоратор"}, {"adventurer", "✦", "Искатель приключений"},
            {"universal", "✨", "Универсал"}, {"custom", "✍", "Своя роль"}};

    /**
     * RED colours both server and local error messages.
     */
    private static final int ACCENT = 0xFF5EF0DC, BLUE = 0xFF6FB6FF, TEXT = 0xFFE9FBF8,
            MUTED = 0xFF8FAFB0, DIM = 0xFF5E7A7C, RED = 0xFFFF8A9A;

    private final Screen parent;
    /**
     * Changed only by the footer buttons, onSaved and the length check in save, each time followed
     * by rebuild.
     */
    private int step; // 0 — о себе, 1 — роль
    /**
     * Panel rectangle, computed in init and used for every widget and drawing position.
     */
    private int px, py, pw, ph;
    /**
     * A widget is null while its step is not shown; pull skips null widgets.
     */
    private EditBox name, age, custom;
    private MultiLineEditBox story;
    /**
     * True from sending q_save until onSaved; while true, the save button has no action.
     */
    private boolean saving;
    private final long openedAt = System.currentTimeMillis();

    QuestionnaireScreen(Screen parent) {
        super(Component.literal("Анкета CALRAREL"));
        this.parent = parent;
    }

    /** Открыть анкету и запросить её данные с сервера. */
    static void open(Screen parent) {
        Minecraft mc = Minecraft.getInstance();
        // The screen is set before the request, so when the reply arrives onData can find it
        // through gui.screen().
        mc.gui.setScreen(new QuestionnaireScreen(parent));
        MenuClient.request("{\"action\":\"q_get\"}");
    }

    /** Пришли данные анкеты — подставляем в черновик (один раз) и перерисовываем. */
    static void onData(JsonObject d) {
        if (d == null) return;
        if (!DRAFT.loaded) {
            // A missing "raw" or "hide" object becomes an empty one, so the key checks below fall
            // back to empty strings and the defaults.
            JsonObject raw = d.has("raw") ? d.getAsJsonObject("raw") : new JsonObject();
            JsonObject hide = d.has("hide") ? d.getAsJsonObject("hide") : new JsonObject();
            DRAFT.name = s(raw, "real_name");
            // A JSON null age becomes ""; a number such as 17 comes back as the string "17".
            DRAFT.age = raw.has("age") && !raw.get("age").isJsonNull()
                    ? raw.get("age").getAsString() : "";
            DRAFT.story = s(raw, "story");
            DRAFT.role = s(raw, "role");
            DRAFT.custom = s(raw, "role_custom");
            if (hide.has("real_name")) DRAFT.hideName = hide.get("real_name").getAsBoolean();
            if (hide.has("age")) DRAFT.hideAge = hide.get("age").getAsBoolean();
            if (hide.has("story")) DRAFT.hideStory = hide.get("story").getAsBoolean();
            if (hide.has("role")) DRAFT.hideRole = hide.get("role").getAsBoolean();
            DRAFT.loaded = true;
            // The open screen's widgets still hold the empty draft, so the rebuild below must not
            // pull them over the loaded values.
            if (Minecraft.getInstance().gui.screen() instanceof QuestionnaireScreen fresh) {
                // Here fresh is the same screen that is rebuilt just below.
                fresh.name = fresh.age = fresh.custom = null;
                fresh.story = null;
            }
        }
        Minecraft mc = Minecraft.getInstance();
        // Runs even when the draft was already loaded, so a repeated reply just redraws the
        // widgets from the draft.
        if (mc.gui.screen() instanceof QuestionnaireScreen qs) qs.rebuild();
    }

    /** Ответ на сохранение: ок — сбросить напоминание и закрыть экран; нет — вернуться на первый шаг, если ошибка в его полях. */
    static void onSaved(boolean ok, JsonObject errors) {
        Minecraft mc = Minecraft.getInstance();
        // A successful save clears any errors; a failed one shows the server's errors.
        DRAFT.errors = ok ? null : errors;
        if (mc.gui.screen() instanceof QuestionnaireScreen qs) {
            qs.saving = false;
            if (ok) {
                MenuClient.promptUntil = 0L;
                qs.onClose();
            } else if (errors != null && (errors.has("real_name")
                    || errors.has("age") || errors.has("story"))) {
                // Errors that touch only role keys leave the step unchanged, so they show on step
                // 1.
                qs.step = 0;
                qs.rebuild();
            }
        }
    }

    private static String s(JsonObject o, String k) {
        // Returns "" for a null object, a missing key or a JSON null, which keeps draft strings
        // non-null.
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Translucent dark backdrop over the whole window behind the panel.
        g.fill(0, 0, width, height, 0xB0020608);
    }

    @Override
    protected void init() {
        // The panel is at most 440×286 and keeps an 8 px margin on each side; for example, a
        // window 400 wide gives pw 384 and px 8.
        pw = Math.min(width - 16, 440);
        ph = Math.min(height - 16, 286);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        // rebuild pulls the current widget values first, so running init again keeps typed text.
        rebuild();
    }

    /** Перенести значения полей в черновик (переживает перерисовку шага). */
    private void pull() {
        if (name != null) DRAFT.name = name.getValue();
        if (age != null) DRAFT.age = age.getValue();
        if (story != null) DRAFT.story = story.getValue();
        if (custom != null) DRAFT.custom = custom.getValue();
    }

    private void rebuild() {
        // pull must run before clearWidgets, or text typed since the last rebuild would be lost.
        pull();
        clearWidgets();
        // Clearing the references stops a later pull from reading widgets of a step that is no
        // longer shown.
        name = age = custom = null;
        story = null;
        // fw leaves 112 px for the toggle plus padding; with pw 440, fw is 296.
        int fx = px + 16, fw = pw - 32 - 112; // поле своё + место под тумблер справа
        if (step == 0) {
            name = new EditBox(font, fx, py + 58, fw, 16, Component.literal("Имя"));
            name.setMaxLength(40);
            name.setValue(DRAFT.name);
            name.setHint(Component.literal("Например: Никита (необязательно)"));
            addRenderableWidget(name);

            age = new EditBox(font, fx, py + 98, 70, 16, Component.literal("Возраст"));
            age.setMaxLength(2);
            // Strips non-digits, e.g. "1a" becomes "1"; the nested setValue calls the responder
            // again, and with only digits left it stops.
            age.setResponder(txt -> {
                String digits = txt.replaceAll("\\D", "");
                if (!digits.equals(txt)) age.setValue(digits);
            });
            // The responder is set before the value, so a loaded age with non-digits is cleaned as
            // well.
            age.setValue(DRAFT.age);
            age.setHint(Component.literal("лет"));
            addRenderableWidget(age);

            story = MultiLineEditBox.builder().setX(fx).setY(py + 138)
                    .setPlaceholder(Component.literal("Впервые поиграл в Minecraft ещё в детстве…"))
                    .setShowBackground(true)
                    .build(font, fw, Math.max(40, ph - 138 - 44), Component.literal("История"));
            story.setCharacterLimit(600);
            story.setValue(DRAFT.story);
            addRenderableWidget(story);
            setInitialFocus(name);
        } else {
            custom = new EditBox(font, fx, py + ph - 62, Math.min(200, fw), 16,
                    Component.literal("Своя роль"));
            custom.setMaxLength(30);
            custom.setValue(DRAFT.custom);
            custom.setHint(Component.literal("Своя роль: 2–30 символов"));
            // Any non-empty custom text selects the custom role; clearing the text does not switch
            // the role back.
            custom.setResponder(txt -> {
                if (!txt.isEmpty()) DRAFT.role = "custom";
            });
            addRenderableWidget(custom);
        }
    }

    @Override
    public void onClose() {
        // Copies unsaved edits into the draft so they come back when the screen reopens; nothing
        // is sent to the server.
        pull();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Half-open rectangle: the right and bottom edges lie outside the hit area.
     */
    private record Hit(int x, int y, int w, int h, Runnable run) {
        boolean in(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }
    private final java.util.List<Hit> hits = new ArrayList<>();

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Cleared first, so only the controls drawn in this frame respond to clicks.
        hits.clear();
        // Панель выезжает снизу за 220 мс.
        float p = Math.min(1f, (System.currentTimeMillis() - openedAt) / 220f);
        // Ease-out curve: p 0.5 becomes 0.75, so the 8 px slide shrinks quickly and then settles
        // at 0.
        p = 1f - (1f - p) * (1f - p);
        int slide = Math.round((1f - p) * 8);

        // Glow alpha rises inward: ring i=4 gets 6, ring i=1 gets 24.
        for (int i = 4; i >= 1; i--) // мягкое свечение вокруг панели
            g.fill(px - i * 2, py - i * 2 + slide, px + pw + i * 2, py + ph + i * 2 + slide,
                    ((6 * (5 - i)) << 24) | 0xD8A36C);
        g.fillGradient(px, py + slide, px + pw, py + ph + slide, 0xF2210E18, 0xF7050C10);
        g.outline(px, py + slide, pw, ph, 0x66D8A36C);
        g.fill(px + 1, py + 1 + slide, px + pw - 1, py + 2 + slide, 0xFFD8A36C);

        g.text(font, "✦ CALRAREL — ЗНАКОМСТВО", px + 16, py + 10, 0xFFD8A36C, false);
        g.text(font, step == 0 ? "Шаг 1 из 2 · О себе" : "Шаг 2 из 2 · Моя роль в Minecraft",
                px + 16, py + 22, 0xFFD8A36C, false);
        for (int dot = 0; dot < 2; dot++) // прогресс-точки
            g.fill(px + pw - 40 + dot * 14, py + 12, px + pw - 30 + dot * 14, py + 16,
                    dot == step ? 0xFFD8A36C : 0xFF361828);

        JsonObject err = DRAFT.errors;
        if (step == 0) {
            label(g, "Реальное имя", px + 16, py + 46, err, "real_name");
            toggle(g, mx, my, px + pw - 124, py + 58, DRAFT.hideName,
                    () -> DRAFT.hideName = !DRAFT.hideName);

            label(g, "Реальный возраст", px + 16, py + 86, err, "age");
            g.text(font, "Только число лет", px + 92, py + 102, 0xFF98725B, false);
            toggle(g, mx, my, px + pw - 124, py + 98, DRAFT.hideAge,
                    () -> DRAFT.hideAge = !DRAFT.hideAge);

            label(g, "Как познакомился с Minecraft?", px + 16, py + 126, err, "story");
            toggle(g, mx, my, px + pw - 124, py + 138, DRAFT.hideStory,
                    () -> DRAFT.hideStory = !DRAFT.hideStory);
        } else {
            // A role error takes precedence over a role_custom error; both show in the same spot.
            String roleErr = err == null ? "" : err.has("role") ? err.get("role").getAsString()
                    : err.has("role_custom") ? err.get("role_custom").getAsString() : "";
            toggle(g, mx, my, px + pw - 124, py + 38, DRAFT.hideRole,
                    () -> DRAFT.hideRole = !DRAFT.hideRole);

            // Сетка ролей: каждая клетка кликабельна.
            int cols = pw >= 400 ? 4 : 3;
            int gx0 = px + 16, gy0 = py + 58;
            // With pw 440 and 4 columns, each cell is (440-32-12)/4 = 99 px wide, so the 16 roles
            // form 4 rows (6 rows with 3 columns).
            int cw = (pw - 32 - (cols - 1) * 4) / cols, ch = 18;
            for (int i = 0; i < ROLES.length; i++) {
                String[] r = ROLES[i];
                // Row-major placement: with 4 columns, index 5 lands in column 1 of row 1.
                int cx = gx0 + (i % cols) * (cw + 4), cy = gy0 + (i / cols) * (ch + 4);
                boolean sel = r[0].equals(DRAFT.role);
                boolean hov = mx >= cx && mx < cx + cw && my >= cy && my < cy + ch;
                g.fill(cx, cy, cx + cw, cy + ch, sel ? 0x44D8A36C : hov ? 0x22FFFFFF : 0x14FFFFFF);
                g.outline(cx, cy, cw, ch, sel ? 0xFFD8A36C : hov ? 0x88D8A36C : 0x33FFFFFF);
                String txt = r[1] + " " + r[2];
                // Cuts characters from the end until the label fits or only 3 characters remain.
                while (font.width(txt) > cw - 8 && txt.length() > 3)
                    txt = txt.substring(0, txt.length() - 1);
                g.text(font, txt, cx + 5, cy + 5, sel ? 0xFFFFFFFF : 0xFFF4E4D5, false);
                String id = r[0];
                hits.add(new Hit(cx, cy, cw, ch, () -> {
                    DRAFT.role = id;
                    // Choosing the custom role also focuses its text box, which exists only on
                    // step 1.
                    if (custom != null && id.equals("custom")) setFocused(custom);
                }));
            }
            g.text(font, "Роль описывает твой стиль игры — прав и бонусов она не даёт.",
                    px + 16, py + ph - 76, 0xFF98725B, false);
            if (!roleErr.isEmpty())
                g.text(font, "✕ " + roleErr, px + 16 + Math.min(200, pw - 144) + 8, py + ph - 58,
                        RED, false);
        }

        // Подвал: подсказка о скрытых полях и навигация.
        int fy = py + ph - 30;
        g.fill(px + 12, fy - 6, px + pw - 12, fy - 5, 0x22D8A36C);
        // Footer line and hint are drawn on both steps.
        g.text(font, "Скрытые поля не передаются другим игрокам", px + 16, fy + 4, 0xFF98725B, false);
        if (step == 0) {
            btn(g, mx, my, px + pw - 96, fy, 80, 20, "Далее →", true, () -> {
                step = 1;
                rebuild();
            });
        } else {
            btn(g, mx, my, px + pw - 236, fy, 70, 20, "← Назад", false, () -> {
                step = 0;
                rebuild();
            });
            btn(g, mx, my, px + pw - 160, fy, 144, 20,
                    saving ? "Сохраняю…" : "СОХРАНИТЬ АНКЕТУ", true, saving ? null : this::save);
        }
        btn(g, mx, my, px + pw - 22, py + 6, 16, 14, "✕", false, this::onClose);
        // The vanilla EditBox and MultiLineEditBox widgets are drawn last, on top of the panel.
        super.extractRenderState(g, mx, my, pt); // ванильные EditBox/MultiLineEditBox
    }

    /** Лейбл поля; если сервер прислал ошибку — показать рядом алым. */
    private void label(GuiGraphicsExtractor g, String text, int x, int y, JsonObject err, String key) {
        g.text(font, text, x, y, 0xFFF4E4D5, false);
        // The error appears 8 px after the label text, in red.
        if (err != null && err.has(key))
            g.text(font, "✕ " + err.get(key).getAsString(), x + font.width(text) + 8, y, RED, false);
    }

    /** Тумблер «Скрыть от игроков»: тёмное поле = показать, заполненное = скрыть. */
    private void toggle(GuiGraphicsExtractor g, int mx, int my, int x, int y, boolean hid, Runnable toggle) {
        int pw0 = 22, ph0 = 12;
        // Hover and click cover the full 112×16 area, the switch and its caption together.
        boolean hov = mx >= x && mx < x + 112 && my >= y && my < y + 16;
        g.fill(x, y + 2, x + pw0, y + 2 + ph0, hid ? 0xFF98725B : 0xFF2B1320);
        g.outline(x, y + 2, pw0, ph0, hid ? 0xFFD8A36C : hov ? 0xFFD8A36C : 0xFF98725B);
        // The knob sits at the right when hidden and at the left when visible.
        int kx = hid ? x + pw0 - 10 : x + 2;
        g.fill(kx, y + 4, kx + 8, y + 12, hid ? 0xFFD8A36C : 0xFFD8A36C);
        g.text(font, hid ? "Скрыто" : "Видно всем", x + pw0 + 6, y + 4,
                hid ? 0xFFD8A36C : hov ? 0xFFF4E4D5 : 0xFFD8A36C, false);
        hits.add(new Hit(x, y, 112, 16, toggle));
    }

    private void btn(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                     String text, boolean primary, Runnable run) {
        // A button without an action never shows hover.
        boolean hov = run != null && mx >= x && mx < x + w && my >= y && my < y + h;
        if (primary) {
            g.fill(x, y, x + w, y + h, run == null ? 0xFF98725B : hov ? 0xFFD8A36C : 0xFFD8A36C);
            g.fill(x, y + h - 3, x + w, y + h, 0xFFD8A36C);
        } else {
            g.fill(x, y, x + w, y + h, hov ? 0xFF232830 : 0xFF200E17);
            g.outline(x, y, w, h, hov ? 0xFFD8A36C : 0x44D8A36C);
        }
        g.centeredText(font, text, x + w / 2, y + (h - 8) / 2 - (primary ? 1 : 0),
                primary ? 0xFF03201F : 0xFFF4E4D5);
        // Only buttons with an action become clickable.
        if (run != null) hits.add(new Hit(x, y, w, h, run));
    }

    /** Локальная проверка роли — не отправляем заведомый мусор. */
    private void save() {
        // Typed text must reach the draft before it is checked and sent.
        pull();
        // Local failures set an error and return early, so saving stays false and no request goes
        // out.
        if (DRAFT.role.isEmpty()) {
            JsonObject e = new JsonObject();
            e.addProperty("role", "Выбери свою роль.");
            DRAFT.errors = e;
            return;
        }
        // Trimmed length counts, so " a " fails while "ab" passes.
        if (DRAFT.role.equals("custom") && DRAFT.custom.trim().length() < 2) {
            JsonObject e = new JsonObject();
            e.addProperty("role_custom", "Впиши свою роль (2–30 символов).");
            DRAFT.errors = e;
            return;
        }
        saving = true;
        DRAFT.errors = null;
        JsonObject q = new JsonObject();
        q.addProperty("real_name", DRAFT.name.trim());
        q.addProperty("age", DRAFT.age.trim());
        q.addProperty("story", DRAFT.story);
        q.addProperty("role", DRAFT.role);
        // Custom text is sent only when the custom role is selected.
        q.addProperty("role_custom", DRAFT.role.equals("custom") ? DRAFT.custom.trim() : "");
        q.addProperty("hide_name", DRAFT.hideName);
        q.addProperty("hide_age", DRAFT.hideAge);
        q.addProperty("hide_story", DRAFT.hideStory);
        q.addProperty("hide_role", DRAFT.hideRole);
        JsonObject req = new JsonObject();
        req.addProperty("action", "q_save");
        req.add("q", q);
        // Слишком длинный запрос не отправляем — сообщаем об ошибке в истории.
        String s = req.toString();
        // The limit is 2000 characters of the whole serialised request, so a long name or escaped
        // characters count too; the error is still shown under the story on step 0.
        if (s.length() > 2000) {
            saving = false;
            JsonObject e = new JsonObject();
            e.addProperty("story", "Слишком длинный текст.");
            DRAFT.errors = e;
            step = 0;
            rebuild();
            return;
        }
        MenuClient.request(s);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean dbl) {
        if (event.button() == 0) {
            // Loops over a copy, so an action that changes hits cannot disturb iteration; the
            // first matching rectangle in insertion order consumes a left click.
            for (Hit h : new ArrayList<>(hits)) {
                if (h.in(event.x(), event.y())) {
                    h.run().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(event, dbl);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Goes through onClose, so pull keeps the draft before the parent screen returns.
        if (event.key() == 256) { // Esc — как кнопкой закрытия: черновик сохранён
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }
}
