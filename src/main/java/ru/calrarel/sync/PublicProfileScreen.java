/*
 * Looks up another player's public profile by nick. search checks the name and sends a
 * public_profile request through MenuClient.request. The answer arrives through static onResult,
 * which stores it in the static result and clears waiting on the screen if it is open. Rendering
 * reads result on every frame: without an answer it shows a prompt or loading text, and with one
 * it draws the name, donor badge, title, questionnaire rows and wrapped story. Because result is
 * static, reopening the screen shows the last profile and prefills its name.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Публичный профиль игрока: ник, титул, анкета, регистрация, достижения. */
public final class PublicProfileScreen extends Screen {

    private static final int ACCENT = 0xFF5EF0DC, TEXT = 0xFFE9FBF8, MUTED = 0xFF8FAFB0, DIM = 0xFF5E7A7C, GOLD = 0xFFF2C46B;

    private final Screen parent;
    private EditBox nick;
    /**
     * sx, sy, sw2 and sh2 hold the search button rectangle. They are set during render and read by
     * mouseClicked.
     */
    private int px, py, pw, ph, sx, sy, sw2, sh2;
    /**
     * Set to true by search and cleared by onResult. While it is true, further searches are
     * ignored.
     */
    private boolean waiting;
    /**
     * Holds the last answer received, kept across screen instances. A null value means no answer
     * yet or a search in progress.
     */
    static JsonObject result;

    PublicProfileScreen(Screen parent) { super(Component.literal("Профиль игрока")); this.parent = parent; }

    /**
     * Can be called while another screen is open. The answer is still stored, but waiting is only
     * cleared when the current screen is a PublicProfileScreen.
     */
    static void onResult(JsonObject obj) {
        result = obj;
        if (Minecraft.getInstance().gui.screen() instanceof PublicProfileScreen s) s.waiting = false;
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        g.fill(0, 0, this.width, this.height, 0xB0020608);
    }

    @Override
    protected void init() {
        // The panel is capped at 380 by 250 and keeps an 8 px margin on small windows. With a
        // width of 300, pw = 284 and px = 8.
        pw = Math.min(this.width - 16, 380); ph = Math.min(this.height - 16, 250);
        px = (this.width - pw) / 2; py = (this.height - ph) / 2;
        // The width leaves 76 px on the right for the 70 px search button and a gap.
        nick = new EditBox(this.font, px + 16, py + 32, pw - 32 - 76, 16, Component.literal("Ник"));
        nick.setMaxLength(16); nick.setHint(Component.literal("Ник игрока"));
        // Prefills the name from the previous answer.
        if (result != null && result.has("name")) nick.setValue(result.get("name").getAsString());
        addRenderableWidget(nick);
        setInitialFocus(nick);
    }

    @Override public void onClose() { Minecraft.getInstance().gui.setScreen(parent); }

    private void search() {
        String name = nick.getValue().trim();
        // Accepts only 3 to 16 letters, digits or underscores. A name such as "ab" shows a toast
        // and sends no request.
        if (!name.matches("[A-Za-z0-9_]{3,16}")) {
            MenuClient.toast("error", "Ник: 3–16 латинских букв, цифр или _.");
            return;
        }
        waiting = true;
        // Clearing result switches the body to loading text until onResult fills it.
        result = null;
        JsonObject o = new JsonObject();
        o.addProperty("action", "public_profile");
        o.addProperty("target", name);
        MenuClient.request(o.toString());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        g.fillGradient(px, py, px + pw, py + ph, 0xF2210E18, 0xF7050C10);
        g.outline(px, py, pw, ph, 0x66D8A36C);
        g.fill(px + 1, py + 1, px + pw - 1, py + 2, 0xFFD8A36C);
        g.text(this.font, "Профиль игрока", px + 16, py + 12, 0xFFD8A36C, false);

        // Recomputed every frame, right-aligned 16 px inside the panel. For this reason clicks
        // cannot hit the button before the first render.
        sx = px + pw - 16 - 70; sy = py + 31; sw2 = 70; sh2 = 18;
        boolean sHov = mx >= sx && mx < sx + sw2 && my >= sy && my < sy + sh2;
        g.fill(sx, sy, sx + sw2, sy + sh2, sHov ? 0xFFD8A36C : 0xFFD8A36C);
        g.fill(sx, sy + sh2 - 3, sx + sw2, sy + sh2, 0xFFD8A36C);
        g.centeredText(this.font, waiting ? "…" : "Найти", sx + sw2 / 2, sy + 4, 0xFF03201F);

        int y = py + 60;
        int x = px + 16, rw = pw - 32;
        // result is read once so the whole frame draws from one object even if result is replaced.
        JsonObject r = result;
        if (r == null) {
            g.text(this.font, waiting ? "Загрузка…" : "Введи ник и нажми «Найти».", x, y, 0xFFD8A36C, false);
        } else {
            // The name is drawn at 1.4x scale inside a pushed pose. nw converts its width to
            // screen units, so a 50 px name takes 70 px and the badge starts 6 px after that.
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            g.pose().scale(1.4f, 1.4f);
            g.text(this.font, field(r, "name"), 0, 0, 0xFFF4E4D5, true);
            g.pose().popMatrix();
            int nw = Math.round(this.font.width(field(r, "name")) * 1.4f);
            // The badge appears only for a true donor flag. Its animation step is the current time
            // in milliseconds divided by 50.
            if (r.has("donor") && r.get("donor").getAsBoolean())
                g.text(this.font, Component.empty()
                        .append(TitleLook.crystal(System.currentTimeMillis() / 50L, MenuClient.settings.titleAnim))
                        .append(Component.literal(" Донатер").withStyle(s -> s.withColor(0xF4E4D5))),
                        x + nw + 6, y + 2, 0xFFFFFFFF, false);
            y += 16;

            // A title is shown only if it is a JSON object with a non-empty name. Otherwise the
            // fallback text is shown.
            JsonObject t = r.has("title") && r.get("title").isJsonObject() ? r.getAsJsonObject("title") : null;
            if (t != null && !field(t, "name").isEmpty())
                g.text(this.font, TitleLook.of(t, false).title(System.currentTimeMillis() / 50L, MenuClient.settings.titleAnim),
                        x, y, 0xFFFFFFFF, false);
            else
                g.text(this.font, "Без титула", x, y, 0xFF98725B, false);
            y += 16;

            // A missing or non-object q becomes an empty object, so every questionnaire row falls
            // back to its hidden text.
            JsonObject q = r.has("q") && r.get("q").isJsonObject() ? r.getAsJsonObject("q") : new JsonObject();
            String[][] rows = {
                    {"Роль", q.has("role") ? field(q, "role") : "скрыто или не указано"},
                    {"Имя", q.has("real_name") ? field(q, "real_name") : "скрыто"},
                    {"Возраст", q.has("age") ? field(q, "age") : "скрыто"},
                    {"Регистрация", field(r, "registered").length() >= 10
                            ? field(r, "registered").substring(8, 10) + "." + field(r, "registered").substring(5, 7) + "."
                            + field(r, "registered").substring(0, 4) : "Нет данных"},
                    {"Достижения", r.has("achievements")
                            ? field(r.getAsJsonObject("achievements"), "owned") + " из "
                            + field(r.getAsJsonObject("achievements"), "total") : "Нет данных"}
            };
            for (String[] row : rows) {
                g.fill(x, y, x + rw, y + 14, 0x10FFFFFF);
                g.text(this.font, row[0], x + 5, y + 3, 0xFFD8A36C, false);
                // Any value that begins with the hidden word is drawn in the muted colour,
                // including the longer role fallback.
                boolean hide = row[1].startsWith("скрыто");
                // Right-aligns the value 5 px inside the row.
                g.text(this.font, row[1], x + rw - 5 - this.font.width(row[1]), y + 3, hide ? 0xFF98725B : 0xFFF4E4D5, false);
                y += 16;
            }

            if (q.has("story")) {
                y += 2;
                g.text(this.font, "Как познакомился с Minecraft", x, y, 0xFFD8A36C, false);
                y += 11;
                // The story is wrapped to the row width. Lines stop once y passes 14 px above the
                // panel bottom, so long stories are cut off.
                for (var line : this.font.split(Component.literal(field(q, "story")), rw)) {
                    if (y > py + ph - 14) break;
                    g.text(this.font, line, x, y, 0xFFF4E4D5, false);
                    y += 10;
                }
            }
        }

        super.extractRenderState(g, mx, my, pt);
    }

    /**
     * Returns an empty string for a null object, a missing key or a JSON null.
     */
    private static String field(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static int col(String h) {
        try { return 0xFF000000 | Integer.parseInt(h.replace("#", ""), 16); } catch (Exception e) { return 0xFFD8A36C; }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean dbl) {
        // Only button 0 on the search rectangle counts. The click is consumed even while waiting,
        // so it never reaches the edit box.
        if (event.button() == 0 && event.x() >= sx && event.x() < sx + sw2 && event.y() >= sy && event.y() < sy + sh2) {
            if (!waiting) search();
            return true;
        }
        return super.mouseClicked(event, dbl);
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        // Key codes 257 and 335 search in the same way as the button. They are consumed even while
        // waiting.
        if (key.key() == 257 || key.key() == 335) {
            if (!waiting) search();
            return true;
        }
        return super.keyPressed(key);
    }
}
