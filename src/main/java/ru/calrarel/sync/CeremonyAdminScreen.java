/*
 * Shows a curator panel for the ceremony and drives it entirely through JSON requests tagged
 * "a":"cer" with an "op" field, sent over LegacyClient. Server replies arrive in the static
 * onData, which stores the latest state and message in static fields shared by every panel
 * instance. Each frame, extractRenderState polls for status, redraws the panel from that one
 * snapshot and rebuilds the list of clickable rectangles through btn. mouseClicked then runs the
 * first rectangle under the cursor, so clicks only reach buttons that were enabled in the last
 * drawn frame.
 */
package ru.calrarel.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** Панель куратора церемонии. Состояние запрашивается при открытии (op "status") и раз в 1.5 с,
 *  пока панель открыта. */
final class CeremonyAdminScreen extends Screen {
    /**
     * Latest state from the server, kept across panel openings; while it is still null the panel
     * only shows a waiting line.
     */
    static JsonObject data;
    static long dataAt;
    /**
     * Last non-empty server message, shown for 20 s after lastMsgAt.
     */
    static String lastMsg = "";
    static long lastMsgAt;

    private final Screen parent;
    private int px, py, pw, ph;
    /**
     * Holds only enabled buttons and is cleared and refilled every frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Half-open rectangle: the right and bottom edges are outside, so adjacent buttons never both
     * match.
     */
    private record Hit(int x, int y, int w, int h, Runnable run) {
        boolean in(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
    /**
     * Starts at 0, so the first frame polls at once even though init has just asked too.
     */
    private long lastAsk;
    private EditBox addNick;
    /**
     * Grows without limit; it is reduced modulo the character count only when used.
     */
    private int addChar;
    /**
     * Arms the two-click cancel; the first click sets it and the second sends "cancel" and clears
     * it.
     */
    private boolean confirmCancel;

    CeremonyAdminScreen(Screen parent) {
        super(Component.literal("Церемония Насыщения"));
        this.parent = parent;
    }

    /** Свежие данные; toast — только если панели сейчас нет (иначе сообщение покажет она сама). */
    static void onData(JsonObject d) {
        data = d;
        dataAt = System.currentTimeMillis();
        String msg = d.has("msg") ? d.get("msg").getAsString() : "";
        if (!msg.isEmpty()) {
            lastMsg = msg;
            lastMsgAt = System.currentTimeMillis();
        }
        if (!msg.isEmpty() && !(Minecraft.getInstance().gui.screen() instanceof CeremonyAdminScreen)) {
            MenuClient.toast("info", msg);
        }
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0xA0050709);
    }

    @Override protected void init() {
        // Size is capped at 470×330 with an 8 px margin per side; for example, width 400 gives pw
        // 384 and px 8.
        pw = Math.min(width - 16, 470);
        ph = Math.min(height - 16, 330);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        addNick = new EditBox(font, px + 10, py + ph - 44, 110, 13, Component.literal("ник"));
        addNick.setMaxLength(16);
        addNick.setHint(Component.literal("ник игрока"));
        addRenderableWidget(addNick);
        // Opening the panel requests fresh state right away.
        ask("status", null, null);
    }

    /**
     * Null nick or value are left out of the request instead of being sent as null.
     */
    static void ask(String op, String nick, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("a", "cer");
        o.addProperty("op", op);
        if (nick != null) o.addProperty("nick", nick);
        if (value != null) o.addProperty("value", value);
        LegacyClient.send(o);
    }

    /**
     * Unlike ask, both nick and char are always written.
     */
    private void askChar(String op, String nick, String ch) {
        JsonObject o = new JsonObject();
        o.addProperty("a", "cer");
        o.addProperty("op", op);
        o.addProperty("nick", nick);
        o.addProperty("char", ch);
        LegacyClient.send(o);
    }

    /**
     * Same "start" op as the Start button, plus force=true; it is reachable only from the "Без
     * отсут." button.
     */
    private void startForce() {
        JsonObject o = new JsonObject();
        o.addProperty("a", "cer");
        o.addProperty("op", "start");
        o.addProperty("force", true);
        LegacyClient.send(o);
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Without clearing, positions from earlier frames would keep catching clicks.
        hits.clear();
        // Polls status every 1.5 s, but only while the panel is being rendered.
        if (System.currentTimeMillis() - lastAsk > 1500) { lastAsk = System.currentTimeMillis(); ask("status", null, null); }
        g.fill(px - 1, py - 1, px + pw + 1, py + ph + 1, 0x88F5C542);
        g.fillGradient(px, py, px + pw, py + ph, 0xF20E1418, 0xF2060A0C);
        g.text(font, "✦ ЦЕРЕМОНИЯ НАСЫЩЕНИЯ", px + 10, py + 8, 0xFFF5C542, false);
        btn(g, mx, my, px + pw - 22, py + 5, 16, 14, "✕", 0xB0B8BE, () -> minecraft.gui.setScreen(parent));
        // Read once, so the whole frame uses one state even if onData replaces data.
        JsonObject d = data;
        if (d == null) {
            g.text(font, "Получаю состояние с сервера…", px + 10, py + 30, 0xFF8A9AA6, false);
            super.extractRenderState(g, mx, my, pt);
            return;
        }
        // Phase name and current nick are appended only outside "idle", and the nick only when
        // non-empty, e.g. "status · phase · nick".
        String sub = d.get("status_name").getAsString()
                + (d.get("phase").getAsString().equals("idle") ? "" : " · " + d.get("phase_name").getAsString()
                   + (d.get("current").getAsString().isEmpty() ? "" : " · " + d.get("current").getAsString()));
        g.text(font, "Статус: " + sub, px + 10, py + 22, 0xFFDDE8EA, false);
        g.text(font, "Центр: " + d.get("center").getAsString(), px + 10, py + 34,
               d.get("center_set").getAsBoolean() ? 0xFFB8C4CC : 0xFFFFB070, false);
        g.text(font, "Радиус: " + d.get("radius").getAsInt(), px + pw - 120, py + 34, 0xFFB8C4CC, false);
        btn(g, mx, my, px + pw - 120 + 62, py + 31, 14, 13, "−", 0x5EF0DC, () -> ask("radius", null, "-"));
        btn(g, mx, my, px + pw - 120 + 78, py + 31, 14, 13, "+", 0x5EF0DC, () -> ask("radius", null, "+"));
        btn(g, mx, my, px + pw - 120, py + 18, 110, 13, "Назначить центр здесь", 0x5EF0DC,
            () -> ask("center", null, null));
        btn(g, mx, my, px + pw - 232, py + 18, 108, 13, "🧪 Тест на себе", 0xF5C542,
            () -> minecraft.gui.setScreen(new LegacyTestScreen(this)));

        /* таблица очереди */
        int ty = py + 50;
        g.text(font, "#  Участник            Персонаж          Присутствие        Наследие      Выдача",
               px + 10, ty, 0xFF6A7880, false);
        ty += 11;
        int i = 0;
        for (JsonElement el : d.getAsJsonArray("order")) {
            JsonObject r = el.getAsJsonObject();
            String nick = r.get("nick").getAsString();
            boolean ready = r.get("ready").getAsBoolean();
            boolean online = r.get("online").getAsBoolean();
            int rh = 18;
            // The row of the current participant is tinted gold; all other rows get a faint white
            // fill.
            int bg = nick.equals(d.get("current").getAsString()) ? 0x33F5C542 : 0x14FFFFFF;
            g.fill(px + 8, ty, px + pw - 8, ty + rh - 2, bg);
            g.text(font, (i + 1) + ".", px + 12, ty + 4, 0xFF8A9AA6, false);
            g.text(font, LegacyHud.cut(font, nick, 92), px + 26, ty + 4, 0xFFFFFFFF, false);
            g.text(font, LegacyHud.cut(font, r.get("name").getAsString(), 84), px + 122, ty + 4,
                   0xFF000000 | r.get("color").getAsInt(), false);
            // Offline wins over ready. Distance is added when the server sends it, with "бл." only
            // in the ready case.
            String pres = !online ? "не в сети"
                    : ready ? "✔ на месте" + (r.has("dist") ? " (" + r.get("dist").getAsInt() + " бл.)" : "")
                    : "далеко" + (r.has("dist") ? " (" + r.get("dist").getAsInt() + ")" : "");
            g.text(font, pres, px + 210, ty + 4,
                   !online ? 0xFFFF6B6B : ready ? 0xFF3FE08A : 0xFFFFB070, false);
            // A legacy entry without "level" shows as level 1.
            String legSummary = r.get("legacy").getAsBoolean() ? "ур. " + (r.has("level") ? r.get("level").getAsInt() : 1) : "нет";
            g.text(font, legSummary, px + 300, ty + 4,
                   r.get("legacy").getAsBoolean() ? 0xFF5EF0DC : 0xFF6A7880, false);
            String res;
            switch (r.get("result").getAsString()) {
                case "done" -> res = "✔ выдано";
                case "already" -> res = "было раньше";
                case "skipped" -> res = "пропущен";
                case "interrupted" -> res = "прервано";
                case "absent" -> res = "отсутствовал";
                // Any other result shows "ожидает" for roster members and a dash otherwise.
                default -> res = r.get("in_roster").getAsBoolean() ? "ожидает" : "—";
            }
            g.text(font, res, px + 350, ty + 4, 0xFFC9D6DC, false);
            // Four 15 px buttons at 16 px steps fill the 64 px at the row's right edge.
            int bx = px + pw - 8 - 64;
            btn(g, mx, my, bx, ty + 1, 15, 14, "▲", 0x5EF0DC, () -> ask("move", nick, "up"));
            btn(g, mx, my, bx + 16, ty + 1, 15, 14, "▼", 0x5EF0DC, () -> ask("move", nick, "down"));
            btn(g, mx, my, bx + 32, ty + 1, 15, 14, "↻", 0xF5C542, () -> ask("replay", nick, null));
            btn(g, mx, my, bx + 48, ty + 1, 15, 14, "✕", 0xFF6B6B, () -> ask("remove", nick, null));
            ty += rh;
            i++;
        }
        g.text(font, "↻ — повторить анимацию без награды", px + 10, ty + 2, 0xFF6A7880, false);
        ty += 14;
        for (String l : LegacyTab.wrap(font, d.get("presence").getAsString(), pw - 20)) {
            // A line starting with "Все" is green and any other line orange; the force-start
            // button uses the same prefix test.
            g.text(font, l, px + 10, ty, l.startsWith("Все") ? 0xFF3FE08A : 0xFFFFB070, false);
            ty += 10;
        }

        /* ряд кнопок */
        int by = py + ph - 64;
        String phase = d.get("phase").getAsString();
        boolean idle = phase.equals("idle");
        String st = d.get("status").getAsString();
        // Seven equal buttons share the inner width minus six 4 px gaps; pw 470 gives (470-44)/7 =
        // 60.
        int cw = (pw - 20 - 24) / 7;
        int cx = px + 10;
        btn(g, mx, my, cx, by, cw, 15, "Проверить", 0x5EF0DC, () -> ask("check", null, null));
        cx += cw + 4;
        btn(g, mx, my, cx, by, cw, 15, "Начать", 0x3FE08A,
            idle && !st.equals("interrupted") ? () -> ask("start", null, null) : null);
        cx += cw + 4;
        btn(g, mx, my, cx, by, cw, 15, "Пауза", 0xF5C542,
            !idle && !d.get("paused").getAsBoolean() ? () -> ask("pause", null, null) : null);
        cx += cw + 4;
        btn(g, mx, my, cx, by, cw, 15, "Продолжить", 0x3FE08A,
            d.get("paused").getAsBoolean() || st.equals("interrupted") ? () -> ask("resume", null, null) : null);
        cx += cw + 4;
        btn(g, mx, my, cx, by, cw, 15, "Пропустить", 0xFF8A3D,
            phase.equals("sat") && !d.get("replay").getAsBoolean() ? () -> ask("skip", null, null) : null);
        cx += cw + 4;
        btn(g, mx, my, cx, by, cw, 15, confirmCancel ? "Точно?" : "Отменить", 0xFF4D5E,
            idle && !st.equals("interrupted") ? null : () -> {
                if (confirmCancel) { ask("cancel", null, null); confirmCancel = false; }
                else confirmCancel = true;
            });
        cx += cw + 4;
        btn(g, mx, my, cx, by, cw, 15, "Без отсут.", 0xFFB070,
            idle && !d.get("presence").getAsString().startsWith("Все") ? this::startForce : null);

        /* нижняя полоса */
        int ny = py + ph - 44;
        // Rebuilt each frame in the map's value order; addChar modulo the length picks one, e.g.
        // addChar 5 with 3 characters selects index 2.
        LegacyDefs.Char[] chars = LegacyDefs.CHARS.values().toArray(new LegacyDefs.Char[0]);
        LegacyDefs.Char sel = chars[addChar % chars.length];
        // Clicking cycles to the next character, wrapping back through the modulo.
        btn(g, mx, my, px + 126, ny, 110, 13, "Персонаж: " + sel.name, sel.c1, () -> addChar++);
        btn(g, mx, my, px + 240, ny, 80, 13, "Добавить", 0x5EF0DC, () -> {
            String v = addNick.getValue().trim();
            // Blank or whitespace-only nicks are ignored; on send, the field is cleared for the
            // next entry.
            if (!v.isEmpty()) { askChar("add", v, sel.id); addNick.setValue(""); }
        });
        // The message expires 20 s after arrival. A leading "НЕ " colours it red.
        String msg = System.currentTimeMillis() - lastMsgAt < 20000 ? lastMsg : "";
        int my2 = py + ph - 24;
        for (String l : LegacyTab.wrap(font, msg, pw - 20)) {
            g.text(font, l, px + 10, my2, msg.startsWith("НЕ ") ? 0xFFFF6B6B : 0xFFFFE08A, false);
            my2 += 10;
            // Wrapped lines stop before running past the panel's bottom edge.
            if (my2 > py + ph - 4) break;
        }
        super.extractRenderState(g, mx, my, pt);
    }

    private void btn(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                     String label, int color, Runnable action) {
        // A null action means disabled: dimmed, no hover and no hit area.
        boolean dis = action == null;
        boolean hov = !dis && mx >= x && mx < x + w && my >= y && my < y + h;
        // The hovered fill uses 0.45 alpha of the colour, the idle fill 0.22.
        g.fill(x, y, x + w, y + h, dis ? 0x14FFFFFF : hov ? LegacyHud.al(color, 0.45f) : LegacyHud.al(color, 0.22f));
        g.outline(x, y, w, h, dis ? 0x22FFFFFF : LegacyHud.al(color, 0.85f));
        g.centeredText(font, LegacyHud.cut(font, label, w - 2), x + w / 2, y + (h - 8) / 2, dis ? 0xFF5A666C : 0xFFFFFFFF);
        if (!dis) hits.add(new Hit(x, y, w, h, action));
    }

    @Override public boolean mouseClicked(MouseButtonEvent e, boolean b) {
        // Widgets such as the nick box get the click first.
        if (super.mouseClicked(e, b)) return true;
        if (e.button() == 0) {
            // Left button only; the first matching button runs, and the click is consumed.
            for (Hit h : new ArrayList<>(hits)) if (h.in(e.x(), e.y())) {
                if (MenuClient.settings.uiSounds) try { minecraft.getSoundManager()
                        .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f)); } catch (Throwable ignored) {}
                h.run().run();
                return true;
            }
        }
        return false;
    }

    @Override public boolean keyPressed(KeyEvent e) {
        // Key 256 returns to the parent screen; other keys go on so the nick box still receives
        // typing.
        if (e.key() == 256) { minecraft.gui.setScreen(parent); return true; }
        return super.keyPressed(e);
    }
}
