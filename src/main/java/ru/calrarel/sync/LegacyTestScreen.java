/*
 * Shows a client panel where the player picks a character and sends self-test commands to the
 * server. Each frame redraws the panel and rebuilds hits, a list of clickable rectangles with
 * their actions. mouseClicked then runs the first rectangle that contains the click. sel indexes
 * the tabs, which are every entry of CHARS in order with NIKS added last. Buttons send JSON
 * through LegacyClient.send, and Escape or ✕ returns to the parent screen.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Тест способностей на себе: выдать/снять тест. */
final class LegacyTestScreen extends Screen {
    private final Screen parent;
    private int sel;
    /**
     * Each entry is {x, y, w, h, Runnable}. The list is rebuilt on every render, so a click
     * matches only what was drawn last.
     */
    private final List<Object[]> hits = new ArrayList<>();
    private int px, py, pw, ph;

    LegacyTestScreen(Screen parent) {
        super(Component.literal("Тест способностей"));
        this.parent = parent;
        // If no key of CHARS matches the current character, sel stays 0, which is the first tab.
        String cur = LegacyClient.charId();
        int i = 0;
        for (String id : LegacyDefs.CHARS.keySet()) {
            if (id.equals(cur)) sel = i;
            i++;
        }
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        g.fill(0, 0, this.width, this.height, 0xA0050709);
    }

    @Override
    protected void init() {
        // The panel keeps an 8 px margin on each side and is capped at 400×250. For example, a
        // width of 300 gives pw 284 and px 8.
        pw = Math.min(this.width - 16, 400);
        ph = Math.min(this.height - 16, 250);
        px = (this.width - pw) / 2;
        py = (this.height - ph) / 2;
    }

    /**
     * The payload is {"a":"cer","op":op,"char":id}. char is left out when id is null, as it is for
     * test_revoke.
     */
    private void op(String op, String id) {
        JsonObject o = new JsonObject(); o.addProperty("a", "cer"); o.addProperty("op", op);
        if (id != null) o.addProperty("char", id);
        LegacyClient.send(o);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // hits is cleared first so rectangles from the last frame or an old window size cannot
        // catch clicks.
        hits.clear();
        g.fill(px - 1, py - 1, px + pw + 1, py + ph + 1, 0x88F5C542);
        g.fillGradient(px, py, px + pw, py + ph, 0xF20E1418, 0xF2060A0C);
        g.text(font, "\uD83E\uDDEA ТЕСТ СПОСОБНОСТЕЙ НА СЕБЕ", px + 10, py + 8, 0xFFF5C542, false);
        btn(g, mx, my, px + pw - 22, py + 5, 16, 14, "✕", 0xB0B8BE, () -> minecraft.gui.setScreen(parent));

        // вкладки
        java.util.List<LegacyDefs.Char> list = new java.util.ArrayList<>(LegacyDefs.CHARS.values());
        list.add(LegacyDefs.NIKS);
        LegacyDefs.Char[] arr = list.toArray(new LegacyDefs.Char[0]);
        // The tab width takes 20 px of padding and six 4 px gaps off pw and splits the rest seven
        // ways. With pw 400 that is (400-44)/7 = 50.
        int tw = (pw - 20 - 24) / 7;
        for (int i = 0; i < arr.length; i++) {
            LegacyDefs.Char ch = arr[i];
            int tx = px + 10 + i * (tw + 4), ty = py + 24;
            boolean on = i == sel;
            g.fill(tx, ty, tx + tw, ty + 58, on ? LegacyHud.al(ch.c1, 0.30f) : 0x14FFFFFF);
            g.outline(tx, ty, tw, 58, on ? 0xFF000000 | ch.c1 : 0x33FFFFFF);
            LegacyTab.blit(g, "circle_" + ch.id, tx + (tw - 30) / 2, ty + 4, 30);
            g.centeredText(font, LegacyHud.cut(font, ch.name, tw - 4), tx + tw / 2, ty + 38, 0xFF000000 | ch.c1);
            g.centeredText(font, LegacyHud.cut(font, ch.nick, tw - 4), tx + tw / 2, ty + 48, 0xFF8A9AA6);
            // idx copies i, so each tab's action keeps its own index.
            final int idx = i;
            hits.add(new Object[]{tx, ty, tw, 58, (Runnable) () -> sel = idx});
        }

        // sel comes only from the constructor or a tab click, so it indexes arr.
        LegacyDefs.Char ch = arr[sel];
        int y = py + 92;
        g.text(font, ch.name + " — " + ch.title, px + 10, y, 0xFF000000 | ch.c1, false); y += 12;
        if (ch.ceremonyOnly) {
            g.text(font, "• силы Красного Барона открывает администратор", px + 14, y, 0xFFC9D6DC, false); y += 10;
        }
        for (LegacyDefs.Ab a : ch.castables()) {
            g.text(font, "• " + a.name + (a.kind == 'U' ? " (ульт)" : ""), px + 14, y, 0xFFC9D6DC, false); y += 10;
        }

        int by = py + ph - 82;
        // Three-column grid. Grant takes the first slot, the animation the second and revoke the
        // third, so with pw 400 each button is 124 px wide.
        int bw = (pw - 20 - 8) / 3;
        // For a ceremony-only character the grant button is not drawn and its slot stays empty,
        // but animation and revoke still appear.
        if (!ch.ceremonyOnly) btn(g, mx, my, px + 10, by, bw, 18, "Выдать мне способности", ch.c1,
                () -> op("test_grant", ch.id));
        // The offsets 14 and 18 leave 4 px between the three buttons.
        btn(g, mx, my, px + 14 + bw, by, bw, 18, "Анимация на себе", 0xF5C542, () -> animTest(ch));
        btn(g, mx, my, px + 18 + bw * 2, by, bw, 18, "Снять тест", 0xFF6B6B, () -> op("test_revoke", null));
        y = by + 24;
        String[] lines = {
                "Способности: уровень 30, всё открыто, энергия не тратится, перезарядка не больше 2 с.",
                "Клавиши Z X C V. Пока тест включён, эти клавиши не вызывают силы Никса (B, G и N работают).",
                ""
        };
        for (String s : lines) for (String ln : LegacyTab.wrap(font, s, pw - 20)) {
            g.text(font, ln, px + 10, y, 0xFF7E8C92, false); y += 10;
        }
        // The last admin message shows for 15 s after lastMsgAt. A message from 10 s ago is shown,
        // and one from 16 s ago is not.
        String msg = System.currentTimeMillis() - CeremonyAdminScreen.lastMsgAt < 15000
                ? CeremonyAdminScreen.lastMsg : "";
        if (!msg.isEmpty()) {
            for (String ln : LegacyTab.wrap(font, msg, pw - 20)) {
                // The message starts 24 px above the buttons, and each wrapped line moves 10 px
                // lower. The buttons are already drawn, so changing by here does not move them.
                g.text(font, ln, px + 10, by - 24, 0xFFFFE08A, false);
                by += 10;
            }
        }
        super.extractRenderState(g, mx, my, pt);
    }

    private void btn(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h, String text, int color, Runnable on) {
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        g.fill(x, y, x + w, y + h, hov ? LegacyHud.al(color, 0.45f) : LegacyHud.al(color, 0.22f));
        g.outline(x, y, w, h, LegacyHud.al(color, 0.85f));
        g.centeredText(font, LegacyHud.cut(font, text, w - 2), x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
        hits.add(new Object[]{x, y, w, h, on});
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        if (e.button() == 0) {
            // The first rectangle that contains the click wins, checked in drawing order: ✕, then
            // tabs, then buttons. A click outside all of them goes to the base Screen.
            for (Object[] a : new ArrayList<>(hits)) {
                int x = (int) a[0], y = (int) a[1], w = (int) a[2], h = (int) a[3];
                if (e.x() >= x && e.x() < x + w && e.y() >= y && e.y() < y + h) {
                    ((Runnable) a[4]).run();
                    return true;
                }
            }
        }
        return super.mouseClicked(e, dbl);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // 256 is the GLFW code for Escape. It returns to the parent instead of closing every
        // screen.
        if (e.key() == 256) { minecraft.gui.setScreen(parent); return true; }
        return super.keyPressed(e);
    }

    /**
     * After test_anim is sent, all screens are closed so the animation can be seen in the world.
     */
    private void animTest(LegacyDefs.Char ch) {
        op("test_anim", ch.id);
        minecraft.gui.setScreen(null);
    }
}
