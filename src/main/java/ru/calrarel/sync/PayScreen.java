/*
 * Shows a centered panel for sending an amount to the player named in nick. The edit box keeps
 * only digits, and any edit disarms confirmation. The main button takes two clicks: the first arms
 * confirm and the second builds a JSON message with "a" set to "pay", the nick and the amount,
 * passes it to LegacyClient.send and returns to the parent screen. Button rectangles b1 and b2 are
 * rebuilt on every frame in extractRenderState and read by mouseClicked.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class PayScreen extends Screen {
    private final Screen parent;
    private final String nick;
    private EditBox amount;
    private boolean confirm;

    /**
     * px and py are set in init to center a fixed 240 by 104 panel.
     */
    private int px, py, pw = 240, ph = 104;

    PayScreen(Screen parent, String nick) {
        super(Component.literal("Перевод"));
        this.parent = parent;
        this.nick = nick;
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0xB0050709);
    }

    @Override
    protected void init() {
        // With a width of 480, px = (480 - 240) / 2 = 120.
        this.px = (width - pw) / 2;
        this.py = (height - ph) / 2;

        amount = new EditBox(font, px + 10, py + 40, 120, 14, Component.literal("сумма"));
        amount.setMaxLength(8);
        amount.setHint(Component.literal("сколько ◈"));
        // Removes every non-digit, so "1a2" becomes "12". Any change also clears confirm, so an
        // armed confirmation never carries over to an edited amount.
        amount.setResponder(s -> {
            String digits = s.replaceAll("\\D", "");
            if (!digits.equals(s)) amount.setValue(digits);
            confirm = false;
        });
        addRenderableWidget(amount);
        setInitialFocus(amount);
    }

    /**
     * An empty box gives 0, and so does any parse failure. Callers treat 0 as nothing to send.
     */
    long value() {
        try { return amount.getValue().isEmpty() ? 0 : Long.parseLong(amount.getValue()); }
        catch (Exception e) { return 0; }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        g.fill(px - 1, py - 1, px + pw + 1, py + ph + 1, 0x99D8A36C);
        g.fillGradient(px, py, px + pw, py + ph, 0xF40E1418, 0xF4060A0C);

        g.text(font, "◈ ПЕРЕВОД ОСКОЛКОВ", px + 10, py + 8, 0xFFD8A36C, false);
        g.text(font, "Кому: " + nick, px + 10, py + 22, 0xFFFFFFFF, false);

        Long bal = BalanceHud.balance();
        g.text(font, "у тебя: " + (bal == null ? "—" : TradeServerFmt.fmt(bal)) + " ◈",
                px + 138, py + 43, 0xFF98725B, false);

        long val = value();
        String label = confirm ? "Подтвердить " + TradeServerFmt.fmt(val) + " ◈" : "Перевести";
        int btnW = 150, btnH = 16;
        // Each rectangle is {x, y, width, height}. They are rebuilt every frame so that clicks are
        // tested against what was just drawn.
        b1 = new int[]{px + 10, py + ph - 26, btnW, btnH};
        b2 = new int[]{px + 166, py + ph - 26, 64, btnH};
        // The main button is drawn as enabled only for a positive amount, which matches the check
        // in mouseClicked.
        boolean can = val > 0;
        g.fill(b1[0], b1[1], b1[0] + b1[2], b1[1] + b1[3],
                can ? (confirm ? 0x883FE08A : 0x44D8A36C) : 0x14FFFFFF);
        g.outline(b1[0], b1[1], b1[2], b1[3], can ? 0xFF3FE08A : 0x22FFFFFF);
        g.centeredText(font, label, b1[0] + b1[2] / 2, b1[1] + 4,
                can ? 0xFFFFFFFF : 0xFF98725B);

        g.fill(b2[0], b2[1], b2[0] + b2[2], b2[1] + b2[3], 0x33FF6B6B);
        g.outline(b2[0], b2[1], b2[2], b2[3], 0xFFFF6B6B);
        g.centeredText(font, "Отмена", b2[0] + b2[2] / 2, b2[1] + 4, 0xFFFFFFFF);

        if (confirm)
            g.text(font, "Перевод нельзя отменить.", px + 10, py + 60, 0xFFFFB070, false);

        super.extractRenderState(g, mx, my, pt);
    }

    private int[] b1, b2;

    /**
     * The range is half-open, so the right and bottom edges miss. Before the first render the
     * arrays are null, and every click misses.
     */
    private boolean in(MouseButtonEvent e, int[] r) {
        return r != null && e.x() >= r[0] && e.x() < r[0] + r[2]
                && e.y() >= r[1] && e.y() < r[1] + r[3];
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        // Widgets, including the edit box, get the click before the buttons are checked.
        if (super.mouseClicked(e, dbl)) return true;
        if (in(e, b2)) { minecraft.gui.setScreen(parent); return true; }
        // The first click on the main button only arms confirm. value() is read again at send
        // time, so the amount sent is the one currently in the box.
        if (in(e, b1) && value() > 0) {
            if (!confirm) { confirm = true; return true; }
            JsonObject o = new JsonObject();
            o.addProperty("a", "pay");
            o.addProperty("nick", nick);
            o.addProperty("amount", value());
            LegacyClient.send(o);
            // The screen closes right after sending and does not wait for a reply.
            minecraft.gui.setScreen(parent);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        // Key code 256 returns to the parent without sending. Every other key goes to super, which
        // reaches the focused edit box.
        if (key.key() == 256) { minecraft.gui.setScreen(parent); return true; }
        return super.keyPressed(key);
    }
}
