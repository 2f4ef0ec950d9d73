/*
 * Draws the trade tab from top to bottom and returns the height it used: a balance card, a banner
 * for an incoming invite while that invite is under 60 s old, then the other online players sorted
 * case-insensitively, each with alliance, pay and trade buttons. Each button registers its action
 * in the caller's hits through LegacyTab.button. Accept and decline also clear TradeScreen.invite
 * so the banner disappears.
 */
package ru.calrarel.sync;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;

/** Вкладка «Обмен»: баланс, входящий обмен и список игроков в сети. */
final class TradeTab {
    private TradeTab() {}

    /**
     * Returns pixels consumed. With no invite and no players: 46 + 6 + 14 + 20 = 86.
     */
    static int draw(GuiGraphicsExtractor g, Font f, int mouseX, int mouseY, int cx, int y, int w,
                    LegacyTab.Hits hits, Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        int cy = y;

        Long bal = BalanceHud.balance();
        g.fill(cx, cy, cx + w, cy + 46, 0xE00B1114);
        g.outline(cx, cy, w, 46, 0xAAD8A36C);
        g.text(f, "◈ " + (bal == null ? "—" : TradeServerFmt.fmt(bal)) + " Осколков Эха", cx + 8, cy + 7, 0xFFD8A36C, false);
        g.text(f, "Переводи Осколки и меняйся предметами с игроками в сети.", cx + 8, cy + 19, 0xFFF4E4D5, false);
        g.text(f, "Команды: /pay ник сумма · /trade ник · /ally ник (союз)", cx + 8, cy + 31, 0xFF98725B, false);
        cy += 46 + 6;

        // плашка входящего обмена
        if (!TradeScreen.invite.isEmpty()
                && System.currentTimeMillis() - TradeScreen.inviteAt < 60000) {
            g.fill(cx, cy, cx + w, cy + 22, 0x40F5C542);
            g.outline(cx, cy, w, 22, 0xFFF5C542);
            g.text(f, "⇄ " + TradeScreen.invite + " предлагает обмен", cx + 8, cy + 7, 0xFFFFFFFF, false);
            LegacyTab.button(g, f, mouseX, mouseY, cx + w - 150, cy + 4, 70, 14, "Принять", 0x3FE08A, hits,
                    () -> { TradeScreen.send("tr_accept", null, null); TradeScreen.invite = ""; });
            LegacyTab.button(g, f, mouseX, mouseY, cx + w - 76, cy + 4, 70, 14, "Отказаться", 0xFF6B6B, hits,
                    () -> { TradeScreen.send("tr_decline", null, null); TradeScreen.invite = ""; });
            cy += 28;
        }

        // игроки в сети
        List<String> names = new ArrayList<>();
        if (mc.getConnection() != null && mc.player != null) {
            for (PlayerInfo info : mc.getConnection().getOnlinePlayers()) {
                String n = info.getProfile().name();
                // Leaves out the local player by comparing profile names.
                if (!n.equals(mc.player.getGameProfile().name())) names.add(n);
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        g.text(f, "ИГРОКИ В СЕТИ · " + names.size(), cx + 2, cy + 2, 0xFFD8A36C, false);
        cy += 14;

        if (names.isEmpty()) {
            g.text(f, "Сейчас больше никого нет в игре.", cx + 8, cy + 4, 0xFFD8A36C, false);
            // The empty list ends with a single 20 px message line.
            return cy + 20 - y;
        }
        for (String n : names) {
            g.fill(cx, cy, cx + w, cy + 20, 0x14FFFFFF);
            g.text(f, n, cx + 8, cy + 6, 0xFFFFFFFF, false);

            LegacyTab.button(g, f, mouseX, mouseY, cx + w - 230, cy + 3, 52, 14, "🤝 Союз", 0x3FE08A, hits,
                    () -> { if (mc.getConnection() != null) mc.getConnection().sendCommand("ally " + n); });
            LegacyTab.button(g, f, mouseX, mouseY, cx + w - 174, cy + 3, 86, 14, "◈ Перевести", 0xD8A36C, hits,
                    () -> mc.gui.setScreen(new PayScreen(screen, n)));
            LegacyTab.button(g, f, mouseX, mouseY, cx + w - 84, cy + 3, 78, 14, "⇄ Обмен", 0xF5C542, hits,
                    () -> TradeScreen.send("tr_req", "nick", n));
            cy += 22;
        }
        // Rows are 22 px each, plus 6 px of padding; two players and no invite give 66 + 44 + 6 =
        // 116.
        return cy - y + 6;
    }
}
