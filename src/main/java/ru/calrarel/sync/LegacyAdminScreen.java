/*
 * Shows an admin panel for granting and revoking legacies and for toggling the Red Baron flag,
 * drawn from the JSON snapshot in LegacyAdminClient.data. Each frame, extractRenderState rebuilds
 * the hits list as it draws, and mouseClicked runs the Runnable of the button under the cursor, so
 * clicks act on the layout drawn in the last frame. Actions go to the server through
 * LegacyAdminClient.request, and results come back as LegacyAdminClient.msg, which tail prints.
 * Destructive actions need a second click within 4000 ms, tracked by confirm, confirmNiks and a
 * shared confirmAt.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Экран «Наследие»: выдать / забрать наследие и Красный Барон. */
public final class LegacyAdminScreen extends Screen {

    private static final int CYAN = 0xFF7FE8FF, GOLD = 0xFFFFD76A, TEXT = 0xFFEAF6FA,
            MUTED = 0xFF8FA6AE, DIM = 0xFF5F7279, GREEN = 0xFF8DFFC6, RED = 0xFFFF8A9A;

    /**
     * Clickable rectangle recorded during drawing; hit treats the left and top edges as inside and
     * the right and bottom edges as outside.
     */
    private record Btn(int x, int y, int w, int h, Runnable run) {
        boolean hit(double x, double y) { return x >= this.x && x < this.x + w && y >= this.y && y < this.y + h; }
    }

    private final Screen parent;
    private final List<Btn> hits = new ArrayList<>();
    /**
     * Panel geometry is set in init; scroll is the first visible player row; charIdx picks the
     * entry in "chars" that Grant hands out and may go out of range until the next frame wraps it.
     */
    private int px, py, pw, ph, scroll, charIdx;
    /**
     * Nick whose Revoke button is armed; the empty string means no row is armed, so only one row
     * can wait for confirmation at a time.
     */
    private String confirm = "";
    /**
     * Time of the last arming click, shared by the Baron reset and the row revokes, so arming one
     * restarts the 4000 ms window for whichever is armed.
     */
    private long confirmAt;
    private boolean confirmNiks;

    LegacyAdminScreen(Screen parent) {
        super(Component.literal("Наследие"));
        this.parent = parent;
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    protected void init() {
        // Panel is at most 520×330 and keeps at least an 8 px margin on small windows, then is
        // centred.
        this.pw = Math.min(this.width - 16, 520);
        this.ph = Math.min(this.height - 16, 330);
        this.px = (this.width - pw) / 2;
        this.py = (this.height - ph) / 2;
    }

    private void button(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
            String label, int outline, Runnable run) {
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        // A coloured button keeps the outline's RGB and swaps its alpha for 0x55 (0x99 on hover),
        // so outline 0xFFD8A36C fills with 0x55D8A36C; outline 0 gives a neutral white tint
        // instead.
        g.fill(x, y, x + w, y + h, outline != 0 ? ((hover ? 0x99000000 : 0x55000000) | (outline & 0xFFFFFF))
                : (hover ? 0x55FFFFFF : 0x33FFFFFF));
        g.outline(x, y, w, h, outline != 0 ? outline : (hover ? 0xFFD8A36C : 0x55FFFFFF));
        // Offset (h - 8) / 2 centres 8 px text vertically, for example 4 px for a 16 px button.
        g.centeredText(this.font, label, x + w / 2, y + (h - 8) / 2, 0xFFF4E4D5);
        // Registration order matters: mouseClicked scans hits from the end, so a button added
        // later wins where rectangles overlap.
        this.hits.add(new Btn(x, y, w, h, run));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        // Cleared before drawing so that clicks only match buttons from the current frame.
        this.hits.clear();
        long now = System.currentTimeMillis();
        g.fill(0, 0, this.width, this.height, 0xAA03080C);
        g.fillGradient(px, py, px + pw, py + ph, 0xF2190B12, 0xF2050A0E);
        g.outline(px, py, pw, ph, 0x99D8A36C);
        g.text(this.font, "✦ НАСЛЕДИЕ — выдать / забрать", px + 10, py + 9, GOLD, true);
        button(g, mx, my, px + pw - 24, py + 5, 16, 16, "✕", 0, this::onClose);
        JsonObject d = LegacyAdminClient.data;
        if (d == null) {
            g.text(this.font, "Получаю данные с сервера…", px + 12, py + 36, 0xFFD8A36C, false);
            // While data is missing, the bottom buttons and message appear only once the current
            // time is past LegacyAdminClient.dataAt.
            if (now - LegacyAdminClient.dataAt > 0) tail(g, mx, my, now);
            return;
        }
        JsonArray chars = d.getAsJsonArray("chars");
        // floorMod wraps both arrows, so with three characters ◀ from index 0 gives -1, which
        // becomes 2; an empty list leaves charIdx as it is and Grant sends an empty id.
        if (chars.size() > 0) charIdx = Math.floorMod(charIdx, chars.size());
        JsonObject chActive = chars.size() > 0 ? chars.get(charIdx).getAsJsonObject() : null;
        String charId = chActive == null ? "" : chActive.get("id").getAsString();
        // ---- Красный Барон ----
        int y = py + 28;
        boolean niks = d.get("niks").getAsBoolean();
        g.text(this.font, "Красный Барон: силы " + (niks ? "пробуждены" : "не пробуждены"),
                px + 10, y, niks ? 0xFFD8A36C : GOLD, false);
        // Arming is shown only while the first click is under 4000 ms old, after which the label
        // falls back on its own.
        boolean sure = confirmNiks && now - confirmAt < 4000;
        button(g, mx, my, px + pw - 190, y - 4, 180, 14,
                niks ? (sure ? "Точно сбросить? (силы отключатся)" : "Сбросить → участвует в церемонии")
                        : "Отметить пробуждённым",
                niks ? (sure ? RED : 0) : 0xFFD8A36C, () -> {
                    // Resetting an awakened Baron takes two clicks: the first, or one after the
                    // window expired, only arms; marking as awakened sends at once with the
                    // negated flag.
                    if (niks && (!confirmNiks || System.currentTimeMillis() - confirmAt >= 4000)) {
                        confirmNiks = true;
                        confirmAt = System.currentTimeMillis();
                        return;
                    }
                    confirmNiks = false;
                    LegacyAdminClient.request("niks", "", "", !niks);
                });
        y += 18;
        // ---- выбор активного персонажа ----
        g.text(this.font, "Наследие для выдачи:", px + 10, y + 3, 0xFFD8A36C, false);
        int bx = px + 10 + this.font.width("Наследие для выдачи:") + 8;
        button(g, mx, my, bx, y, 16, 14, "◀", 0, () -> charIdx--);
        String nm = chActive == null ? "—"
                : chActive.get("name").getAsString() + " · " + chActive.get("legacy").getAsString()
                        + " (" + charId + ")";
        g.text(this.font, nm, bx + 22, y + 3, 0xFFD8A36C, false);
        button(g, mx, my, bx + 28 + this.font.width(nm), y, 16, 14, "▶", 0, () -> charIdx++);
        y += 20;
        // ---- заголовки таблицы ----
        g.text(this.font, "Игрок", px + 10, y, 0xFF98725B, false);
        g.text(this.font, "Наследие", px + 150, y, 0xFF98725B, false);
        g.text(this.font, "Ур.", px + 330, y, 0xFF98725B, false);
        g.fill(px + 8, y + 10, px + pw - 8, y + 11, 0x44FFFFFF);
        y += 14;
        // ---- список игроков ----
        int listTop = y, listH = py + ph - 28 - listTop, per = Math.max(1, listH / 18);
        JsonArray players = d.getAsJsonArray("players");
        int maxScroll = Math.max(0, players.size() - per);
        // mouseScrolled changes scroll without bounds, so it is clamped here; 15 players with 11
        // rows allow scroll 0 to 4.
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        for (int i = this.scroll; i < Math.min(players.size(), this.scroll + per); i++) {
            JsonObject p = players.get(i).getAsJsonObject();
            String nick = p.get("nick").getAsString();
            boolean online = p.get("online").getAsBoolean();
            String chr = p.get("chr").getAsString();
            boolean has = !chr.isEmpty();
            int ry = listTop + (i - this.scroll) * 18;
            if (mx >= px + 8 && mx < px + pw - 8 && my >= ry && my < ry + 18) {
                g.fill(px + 8, ry, px + pw - 8, ry + 17, 0x22FFFFFF);
            }
            g.text(this.font, (online ? "● " : "○ ") + nick, px + 10, ry + 5,
                    online ? 0xFFF4E4D5 : 0xFFD8A36C, false);
            g.text(this.font, BaronAdminDisplay.inheritance(
                            has ? (chr + (p.get("test").getAsBoolean() ? " (тест)" : "")) : "нет",
                            p, niks),
                    px + 150, ry + 5, has ? 0xFFD8A36C : 0xFF98725B, false);
            if (has) g.text(this.font, String.valueOf(p.get("level").getAsInt()), px + 330, ry + 5,
                    0xFFD8A36C, false);
            // The button is always drawn, but Grant only sends for an online player; otherwise it
            // only flashes an error.
            button(g, mx, my, px + pw - 168, ry + 1, 76, 15, "Выдать", online ? 0xFFD8A36C : 0, () -> {
                if (online) LegacyAdminClient.request("grant", nick, charId);
                else flash("Игрок не в сети", true);
            });
            boolean sure2 = confirm.equals(nick) && now - confirmAt < 4000;
            // Revoke uses the same two-click rule, keyed by nick; a player without a legacy gets
            // an error instead of arming.
            button(g, mx, my, px + pw - 88, ry + 1, 76, 15, sure2 ? "Точно?" : "Забрать",
                    has ? (sure2 ? RED : 0) : 0, () -> {
                        if (!has) { flash("У игрока нет наследия", true); return; }
                        if (confirm.equals(nick) && System.currentTimeMillis() - confirmAt < 4000) {
                            confirm = "";
                            LegacyAdminClient.request("revoke", nick, "");
                        } else {
                            confirm = nick;
                            confirmAt = System.currentTimeMillis();
                        }
                    });
        }
        if (maxScroll > 0) {
            // Shows the visible range, for example scroll 4, 11 rows and 15 players give "5–15 из
            // 15".
            g.text(this.font, "колесо мыши — прокрутка (" + (scroll + 1) + "–"
                            + Math.min(players.size(), scroll + per) + " из " + players.size() + ")",
                    px + 10, py + ph - 38 + 12, 0xFF98725B, false);
        }
        tail(g, mx, my, now);
    }

    /**
     * Shared footer: the last server or local message, shown for 8000 ms from msgAt, plus the
     * Ceremony, Refresh and Back buttons.
     */
    private void tail(GuiGraphicsExtractor g, int mx, int my, long now) {
        String msg = LegacyAdminClient.msg;
        if (!msg.isEmpty() && now - LegacyAdminClient.msgAt < 8000) {
            g.text(this.font, (LegacyAdminClient.err ? "✖ " : "✔ ") + msg, px + 12, py + ph - 20,
                    LegacyAdminClient.err ? RED : 0xFFD8A36C, false);
        }
        // Панель «Церемония Насыщения» открывается отсюда и возвращается сюда же.
        button(g, mx, my, px + pw - 244, py + ph - 24, 72, 16, "Церемония", 0,
                () -> this.minecraft.gui.setScreen(new CeremonyAdminScreen(this)));
        button(g, mx, my, px + pw - 164, py + ph - 24, 72, 16, "Обновить", 0,
                () -> LegacyAdminClient.request("list", "", ""));
        button(g, mx, my, px + pw - 84, py + ph - 24, 72, 16, "← Назад", 0, this::onClose);
    }

    /**
     * Writes the same static fields that server replies use, so local errors appear in the footer
     * like any other result.
     */
    private void flash(String msg, boolean err) {
        LegacyAdminClient.msg = msg; LegacyAdminClient.err = err; LegacyAdminClient.msgAt = System.currentTimeMillis();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean dbl) {
        // Only the left button is handled; a click that misses every button goes to the default
        // Screen handling.
        if (click.button() == 0)
            for (int i = this.hits.size() - 1; i >= 0; i--)
                if (this.hits.get(i).hit(click.x(), click.y())) {
                    this.hits.get(i).run().run();
                    return true;
                }
        return super.mouseClicked(click, dbl);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // signum makes each wheel event move exactly one row, and scrolling up (positive dy)
        // lowers the first visible row.
        scroll -= (int) Math.signum(dy);
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing the GUI.
        this.minecraft.gui.setScreen(this.parent);
    }
}
