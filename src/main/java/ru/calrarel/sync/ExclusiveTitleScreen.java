/*
 * Lets a player edit the name, colours, brightness, frame, symbol and animation of one exclusive
 * title, with a live preview, and submits the design to the server. The constructor reads the
 * title key, its current look and a "studio" object holding per-part permissions, a wait time and
 * an editable flag. Each control writes a new look through its with-method, so the preview always
 * shows the pending design. save sends a ts_edit request and the static onResult finishes it. draw
 * lays rows out top to bottom, with each helper returning the y for the next row, and derives the
 * scroll bounds from where the last row ends.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** «МОЙ ЭКСКЛЮЗИВНЫЙ ТИТУЛ» — мини-студия для эксклюзивного титула. */
final class ExclusiveTitleScreen extends ArcUi {

    private final String key;
    private final JsonObject perms;
    private final int waitSeconds;
    private final boolean editable;
    /**
     * The countdown for the next allowed change is measured from when this screen opened.
     */
    private final long openedAt = System.currentTimeMillis();
    private TitleLook look;
    private EditBox name;
    private boolean saving;
    private String error = "";
    /**
     * Panel rectangle set in init, scroll offset in pixels, and the height of the scrolling
     * content as measured by the last draw.
     */
    private int px, py, pw, ph, scroll, contentH;

    ExclusiveTitleScreen(Screen parent, JsonObject config) {
        super("Мой эксклюзивный титул", parent);
        this.key = TitleLook.str(config, "key");
        // Without a "look" object the title starts from NONE, with only the name taken from
        // config.
        this.look = config.has("look") && config.get("look").isJsonObject()
                ? TitleLook.of(config.getAsJsonObject("look"), false)
                : TitleLook.NONE.withName(TitleLook.str(config, "name"));
        JsonObject studio = config.has("studio") && config.get("studio").isJsonObject()
                ? config.getAsJsonObject("studio") : new JsonObject();
        this.perms = studio.has("perms") && studio.get("perms").isJsonObject()
                ? studio.getAsJsonObject("perms") : new JsonObject();
        this.waitSeconds = TitleLook.num(studio, "wait_seconds");
        this.editable = studio.has("editable") && studio.get("editable").getAsBoolean();
    }

    /**
     * The editable flag gates every part, and a missing permission entry locks that part.
     */
    private boolean can(String part) {
        return editable && perms.has(part) && perms.get(part).getAsBoolean();
    }

    private int maxLen() {
        int n = TitleLook.num(perms, "max_len");
        // A missing, zero or negative max_len falls back to 24 characters.
        return n <= 0 ? 24 : n;
    }

    /**
     * Reads MenuClient.data.site.profile.donor for the preview; a missing level at any step gives
     * false.
     */
    private boolean donor() {
        JsonObject d = MenuClient.data;
        JsonObject site = d != null && d.has("site") && d.get("site").isJsonObject()
                ? d.getAsJsonObject("site") : null;
        JsonObject profile = site != null && site.has("profile") ? site.getAsJsonObject("profile") : null;
        return profile != null && profile.has("donor") && profile.get("donor").getAsBoolean();
    }

    static void onResult(JsonObject result) {
        // The reply is ignored unless this screen is still the one shown.
        if (!(Minecraft.getInstance().gui.screen() instanceof ExclusiveTitleScreen s)) return;
        s.saving = false;
        if (result.has("ok") && result.get("ok").getAsBoolean()) {
            // On success the server's look replaces the local one before the screen closes.
            if (result.has("look")) s.look = TitleLook.of(result.getAsJsonObject("look"), false);
            s.error = "";
            s.onClose();
        } else s.error = TitleLook.str(result, "message");
    }

    @Override
    protected void init() {
        // The panel is capped at 420x300 and keeps a 6-pixel margin on small windows, e.g. a width
        // of 300 gives pw 288 and px 6.
        pw = Math.min(width - 12, 420);
        ph = Math.min(height - 12, 300);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        name = field(200, "Название титула", maxLen());
        name.setValue(look.name());
        name.setEditable(can("name"));
        // Each edit is cleaned using the symbols permission and the length limit, so look.name can
        // differ from the raw text in the box.
        name.setResponder(v -> look = look.withName(TitleLook.clean(v, can("symbols"), maxLen())));
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mx, int my) {
        name.setVisible(false);
        panel(g, px, py, pw, ph, null);
        g.text(font, Component.literal("✦ МОЙ ЭКСКЛЮЗИВНЫЙ ТИТУЛ")
                .withStyle(s -> s.withColor(0xF2C46B).withBold(true)), px + 12, py + 10, -1, false);
        button(g, mx, my, px + pw - 22, py + 6, 16, 16, "✕", 0, this::onClose);

        int x = px + 12, w = pw - 24;
        // Scrolled rows are clipped between the header and the bottom button row, and drawing
        // starts shifted up by scroll.
        clipTop = py + 28;
        clipBottom = py + ph - 32;
        int y = clipTop - scroll;

        preview(g, x, y, w, look, donor(), Minecraft.getInstance().getUser().getName());
        y += 52;

        if (!editable) {
            for (String l : wrap("Администрация не разрешила повторно менять этот титул. Ты можешь выбрать его или другой свой титул в разделе «Титулы».", w))
                { g.text(font, l, x, y, 0xFFF2C46B, false); y += 10; }
            y += 4;
        } else if (waitSeconds > 0 && System.currentTimeMillis() - openedAt < waitSeconds * 1000L) {
            // Example: wait 120 s and opened 30 s ago gives left 90, shown as 90/60+1 = 2 minutes.
            long left = (waitSeconds * 1000L - (System.currentTimeMillis() - openedAt)) / 1000L;
            g.text(font, "Следующее изменение — через " + (left / 60 + 1) + " мин.", x, y, 0xFFF2C46B, false);
            y += 14;
        }

        label(g, x, y + 3, "Название");
        place(name, x + 70, y, Math.min(220, w - 70));
        // Counts code points, so a symbol outside the Basic Multilingual Plane counts as one
        // character against the limit.
        g.text(font, look.name().codePointCount(0, look.name().length()) + "/" + maxLen(),
                x + 296, y + 3, 0xFF98725B, false);
        y += 20;

        y = colors(g, mx, my, x, y, w, "Цвет", look.color(), can("color"), false);
        // A negative color2 means no gradient; an existing gradient is still shown when it is
        // locked.
        if (can("gradient") || look.color2() >= 0)
            y = colors(g, mx, my, x, y, w, "Градиент", look.color2(), can("gradient"), true);

        if (can("color"))
            y = chips(g, mx, my, x, y, w, "Яркость", List.of("Приглушённый", "Обычный", "Яркий"),
                    List.of("-1", "0", "1"), String.valueOf(look.bright()), v -> look = look.withBright(Integer.parseInt(v)), true);

        boolean syms = can("symbols");
        // The i-th frame label is paired with the i-th key in the FRAMES map's iteration order.
        y = chips(g, mx, my, x, y, w, "Рамка", TitleLook.FRAME_NAMES,
                List.copyOf(TitleLook.FRAMES.keySet()), look.frame(), v -> look = look.withFrame(v), syms);

        // символ — чипы с иконками
        label(g, x, y + 3, "Символ");
        int cx2 = x + 70;
        cx2 += chip(g, mx, my, cx2, y, "нет", look.icon().isEmpty(),
                syms ? () -> look = look.withIcon("") : null) + 3;
        for (String icon : TitleLook.SYMBOLS) {
            // A chip that would pass the right edge wraps to a new line at the row's indent.
            if (cx2 + 16 > x + w) { cx2 = x + 70; y += 16; }
            cx2 += chip(g, mx, my, cx2, y, icon, icon.equals(look.icon()),
                    syms ? () -> look = look.withIcon(icon) : null) + 3;
        }

        // Starts 18 pixels below the last symbol line.
        int animY = chips(g, mx, my, x, y + 18, w, "Анимация", TitleLook.FX_NAMES, TitleLook.FX, look.fx(),
                v -> look = look.withFx(v), can("anim"));
        g.text(font, "Серые элементы недоступны — их настраивает администрация.", x, animY, 0xFF98725B, false);

        // Example: content 300 high in a 240-high clip area allows scrolling from 0 to 60.
        contentH = animY + 12 - (clipTop - scroll);
        int maxScroll = Math.max(0, contentH - (clipBottom - clipTop));
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        // The clip is reset so the buttons below the scrolling area are not cut off.
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;

        int by = py + ph - 26;
        if (!error.isEmpty()) g.text(font, cut(error, w - 190), x, by + 5, 0xFFFF8A9A, false);
        button(g, mx, my, px + pw - 186, by, 80, 18, "Отмена", 0, this::onClose);
        button(g, mx, my, px + pw - 102, by, 90, 18, saving ? "…" : "Сохранить", 1,
                editable && !saving ? this::save : null);
    }

    /**
     * With off true this is the gradient row: an extra "нет" chip sets color2 to -1, and swatches
     * write color2 instead of color.
     */
    private int colors(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, String title, int current, boolean enabled, boolean off) {
        label(g, x, y + 2, title);
        int cx2 = x + 70;
        if (off) cx2 += chip(g, mx, my, cx2, y - 1, "нет", current < 0,
                enabled ? () -> look = look.withColor2(-1) : null) + 4;
        for (String hex : PALETTE) {
            int c = TitleLook.parse(hex, 0);
            if (cx2 + 16 > x + w) { cx2 = x + 70; y += 16; }
            swatch(g, mx, my, cx2, y, c, c == current, enabled ? () -> look = off ? look.withColor2(c) : look.withColor(c) : null);
            if (!enabled) g.fill(cx2, y, cx2 + 12, y + 12, 0x880F060B);   // серое затемнение недоступного цвета
            cx2 += 16;
        }
        // Returns the y just below the last line of swatches.
        return y + 18;
    }

    private int chips(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, String title,
                      List<String> labels, List<String> values, String current, Pick pick, boolean enabled) {
        label(g, x, y + 3, title);
        int cx2 = x + 70;
        for (int i = 0; i < labels.size(); i++) {
            // Chip width is the label width plus 10 pixels of padding.
            int cw = font.width(labels.get(i)) + 10;
            if (cx2 + cw > x + w) { cx2 = x + 70; y += 16; }
            String v = values.get(i);
            cx2 += chip(g, mx, my, cx2, y, labels.get(i), v.equals(current), enabled ? () -> pick.set(v) : null) + 3;
        }
        return y + 18;
    }

    private interface Pick { void set(String v); }

    private void save() {
        // Setting saving first makes the button show "…" and disables it until the reply.
        saving = true;
        error = "";
        JsonObject req = new JsonObject();
        req.addProperty("action", "ts_edit");
        req.addProperty("key", key);
        // The name in look is the one the responder cleaned, so it matches the preview.
        req.add("design", look.toJson());
        MenuClient.request(req.toString());
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel notch moves 18 pixels, and scrolling up lowers the offset; the upper bound is
        // enforced in the next draw.
        scroll = Math.max(0, scroll - (int) (sy * 18));
        return true;
    }
}
