package ru.calrarel.sync;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class MenuScreen extends Screen {
    private int cw;

    private float modelYaw;
    private boolean dragging;
    private int modelX0, modelY0, modelX1, modelY1;

    private void tile(GuiGraphicsExtractor g, int x, int y, int w, int h,
                      String icon, String title, String sub, float groupKey) {
        card(g, x, y, w, h);
        MenuClient.icon(g, icon, x + 6, y + 6, 12);
        g.text(font, title, x + 22, y + 8, 0xFFC1ACA5, false);
        g.pose().pushMatrix();
        g.pose().translate(x + 8, y + 22);
        g.pose().scale(1.25f, 1.25f);
        // The text is drawn at 1.25 scale, so the cut width is divided by 1.25 to fit w - 16 on
        // screen. For example, w = 100 leaves 84 screen pixels, which is 67 unscaled pixels.
        g.text(font, cut(sub, (int) ((w - 16) / 1.25f)), 0, 0, 0xFFF4E4D5, true);
        g.pose().popMatrix();
        // A negative groupKey means no progress bar is drawn.
        if (groupKey >= 0f)
            bar(g, x + 8, y + h - 8, w - 16, 3, groupKey, 0xFFD8A36C);
    }

    /**
     * A null title gives TitleLook.NONE. A nested "look" object is used when present; otherwise
     * the title object itself holds the look.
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

    private int lookPreview(GuiGraphicsExtractor g, int x, int y, JsonObject t,
                            String nick, boolean withCursor) {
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
        // The phase repeats every 4000 ms and runs from 0 to just under 1.
        double phase = (System.currentTimeMillis() % 4000) / 4000.0;
        int cx = x;
        // Code points are used so that characters outside the BMP are not split. The brackets take
        // part in the glint too.
        int[] cps = ("⟨" + name + "⟩").codePoints().toArray();
        for (int i = 0; i < cps.length; i++) {
            String ch = new String(Character.toChars(cps[i]));
            // The glint centre runs from -4 to length + 6, so it enters before the first letter
            // and leaves after the last. With a 2-letter name there are 4 code points, so the
            // centre goes from -4 to 10.
            double swarm = phase * (cps.length + 10) - 4.0;
            // Brightness peaks at 0.8 on the centre letter and drops 0.3 per letter. It reaches
            // zero about 2.7 letters away.
            float f = (float) Math.max(0, 0.8 - Math.abs(i - swarm) * 0.3);
            g.text(font, ch, cx, y, mix(color, 0xFFFFFF, f), true);
            cx += font.width(ch);
        }
        g.text(font, " " + sub, cx, y, 0xFFF4E4D5, true);
    }

    /**
     * This blends each channel linearly and always forces alpha to opaque. f = 0 gives a, and f =
     * 1 gives b. Blending black and white at 0.5 gives 0xFF7F7F7F, because 127.5 is truncated.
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
        int y = y0;
        JsonObject p = profile();
        String nick = data() != null ? str(data(), "name") : "";
        y += status(g, x0, y);

        // The model is at most 110 pixels wide and never wider than a third of the content width.
        int modelW = Math.min(110, cw / 3), modelH = 132;
        glass(g, x0, y, modelW, modelH, 0x33572530, 0x22140D15, 0x55D8A36C);
        // The gradient starts at zero alpha, so only the bottom 40 pixels fade in the accent
        // colour.
        g.fillGradient(x0 + 1, y + modelH - 40, x0 + modelW - 1,
                y + modelH - 1, 0x000000, 0x33D8A36C);
        // The model's rectangle is stored in fields on every frame that draws this tab.
        modelX0 = x0;
        modelY0 = y;
        modelX1 = x0 + modelW;
        modelY1 = y + modelH;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            float mx2 = x0 + modelW / 2f + modelYaw, my2 = y + 40;
            // While dragging, or with the cursor outside the model, the model looks at a fixed
            // point shifted by modelYaw. Otherwise it follows the cursor, plus the same yaw.
            if (dragging || !hover0(mx, my, x0, y, modelW, modelH)) {
                mx2 = x0 + modelW / 2f + modelYaw;
                my2 = y + 40;
            } else {
                mx2 = mx + modelYaw;
                my2 = my;
            }
            // Any failure while rendering the entity is swallowed. The model area then stays empty
            // and the rest of the tab still draws.
            try {
                InventoryScreen
                        .extractEntityInInventoryFollowsMouse(g, x0 + 4, y + 4,
                                x0 + modelW - 4, y + modelH - 4, 46, 0.0625f,
                                mx2, my2, mc.player);
            } catch (Throwable ignored) {
            }
        }
        g.centeredText(font, "тяни мышью — поворот", x0 + modelW / 2, y + modelH + 3,
                0xFFA58B82);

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
            // The nick is drawn at 1.5 scale, so its width is scaled to match. ly - 13 puts the
            // badge on the nick's line.
            g.text(font, dn, nx + Math.round(font.width(nick) * 1.5f) + 8,
                    ly - 13, 0xFFFFFFFF, false);
        }

        if (titleObj != null && !str(titleObj, "name").isEmpty()) {
            // An empty nick is passed so only the title's prefix is shown.
            lookPreview(g, px, ly, titleObj, "", false);
        } else {
            g.text(font, "Без титула", px, ly, 0xFFC1ACA5, false);
        }
        ly += 16;

        JsonObject ach = p != null ? p.getAsJsonObject("achievements") : null;
        int epic = 0, legend = 0;
        ArrayList<String> uniq = new ArrayList<>();
        // Rarity thresholds are cumulative: a level 6 achievement counts as epic, as legendary and
        // as unique.
        for (JsonElement e : arr("achievements")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("owned").getAsBoolean()) {
                int rl = num(a.getAsJsonObject("rarity"), "level");
                if (rl >= 3) epic++;
                if (rl >= 5) legend++;
                if (rl >= 6) uniq.add(str(a, "name"));
            }
        }
        // Each row falls back to "Нет данных" when its source is missing. The balance is grouped
        // with spaces, so 1234567 becomes "1 234 567 ◈".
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
            // The value is cut to the width left after the label and 16 pixels of padding, then
            // right-aligned 5 pixels from the edge.
            g.text(font, cut(fr[1], pw - font.width(fr[0]) - 16),
                    px + pw - 5 - font.width(cut(fr[1], pw - font.width(fr[0]) - 16)),
                    ly + 3, 0xFFF4E4D5, false);
            ly += 16;
        }
        // The next section starts below the taller of the two columns. The model column includes
        // its caption.
        y = Math.max(y + modelH + 16, ly + 4);

        JsonObject exclusive = null;
        // Only the first title marked studio.exclusive is taken.
        for (JsonElement e : arr("titles")) {
            JsonObject t = e.getAsJsonObject();
            if (t.has("studio") && t.getAsJsonObject("studio").has("exclusive")
                    && t.getAsJsonObject("studio").get("exclusive").getAsBoolean()) {
                exclusive = t;
                break;
            }
        }
        // The lambda needs an effectively final copy.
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
                // Pills wrap to a new row when they would pass the content width. A single pill
                // wider than cw is still drawn at x0.
                if (wx + pillW("✦ " + u) > x0 + cw) {
                    wx = x0;
                    y += 14;
                }
                pill(g, wx, y, "✦ " + u, 0xFFF2C46B);
                wx += pillW("✦ " + u) + 4;
            }
            y += 16;
        }

        // q is null when the field is absent or is not an object.
        JsonObject q = p != null && p.has("q") && p.get("q").isJsonObject()
                ? p.getAsJsonObject("q") : null;
        if (p != null) {
            card(g, x0, y, cw, 14);
            g.text(font, "АНКЕТА", x0 + 6, y + 3, 0xFFD8A36C, false);
            if (p.has("donor") && p.get("donor").getAsBoolean()) {
                pill(g, x0 + cw - pillW("◆ Донатер") - 4, y + 2, "◆ Донатер", 0xFF9FE7FF);
            }
            y += 18;

            if (q != null && q.has("completed") && q.get("completed").getAsBoolean()) {
                // With no "hide" object, no field counts as hidden.
                JsonObject hide = q.has("hide") ? q.getAsJsonObject("hide") : new JsonObject();
                String[][] qf = {
                        {"Роль", q.has("role") ? str(q, "role") : "—", "role"},
                        {"Имя", q.has("real_name") ? str(q, "real_name") : "не указано", "real_name"},
                        {"Возраст", q.has("age") ? str(q, "age") : "не указан", "age"},
                };
                for (String[] f : qf) {
                    // A hidden field still shows its value; only the label is marked.
                    boolean hiddenF = hide.has(f[2]) && hide.get(f[2]).getAsBoolean();
                    g.fill(x0, y, x0 + cw, y + 14, 0x10FFFFFF);
                    g.text(font, f[0] + (hiddenF ? "  ⊘ скрыто" : ""), x0 + 5, y + 3,
                            hiddenF ? 0xFF6FB6FF : 0xFFC1ACA5, false);
                    g.text(font, cut(f[1], cw / 2),
                            x0 + cw - 5 - font.width(cut(f[1], cw / 2)), y + 3, 0xFFF4E4D5, false);
                    y += 16;
                }
                if (q.has("story")) {
                    boolean hiddenS = hide.has("story") && hide.get("story").getAsBoolean();
                    g.text(font, "Как познакомился с Minecraft" + (hiddenS ? "  ⊘ скрыто" : ""),
                            x0, y, hiddenS ? 0xFF6FB6FF : 0xFFC1ACA5, false);
                    y += 11;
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
            button(g, mx, my, x0, y, 118, 18,
                    q != null && q.has("completed") && q.get("completed").getAsBoolean()
                            ? "✎ Редактировать анкету" : "✎ Заполнить анкету",
                    true, false, () -> QuestionnaireScreen.open(this));
            button(g, mx, my, x0 + 122, y, 78, 18, "Приватность", false, false,
                    () -> QuestionnaireScreen.open(this));
            // The third button shrinks so that it ends at the content width.
            button(g, mx, my, x0 + 204, y, Math.min(110, cw - 204), 18,
                    "Профиль игрока…", false, false,
                    () -> Minecraft.getInstance().gui.setScreen(new PublicProfileScreen(this)));
            y += 24;
        }

        button(g, mx, my, x0, y, 150, 18, "Открыть профиль на сайте",
                false, false, () -> ConfirmLinkScreen.confirmLinkNow(this,
                        "https://profile-site.example/profile.php"));
        y += 24;
        // Returns the total height this tab used.
        return y - y0;
    }

}
