package ru.calrarel.sync;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/** Меню CALRAREL. */
public final class MenuScreen extends Screen {
    private record Btn(int x, int y, int w, int h, Runnable run, boolean content) {
        Btn(int x, int y, int w, int h, Runnable run) {
            // The short form takes the current value of drawingContent when the button is created.
            this(x, y, w, h, run, drawingContent);
        }
        /**
         * The right and bottom edges are excluded, so buttons that touch do not both register a
         * click.
         */
        boolean hit(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    private final List<Btn> hits = new ArrayList<>();
    private int cw;

    // Переключатель: карточка с подписью и ползунком; возвращает y следующей строки.
    private int toggle(GuiGraphicsExtractor g, int mx, int my, int x, int y, String title, String desc, boolean on, Runnable run) {
        card(g, x, y, cw, 30); g.text(font, title, x + 8, y + 6, 0xFFF4E4D5, false);
        g.text(font, cut(desc, cw - 60), x + 8, y + 18, 0xFFA58B82, false);
        int sx = x + cw - 40, sy = y + 9;
        g.fill(sx, sy, sx + 28, sy + 12, on ? 0xAA8E493F : 0x44FFFFFF);
        g.outline(sx, sy, 28, 12, on ? 0xFFD8A36C : 0x66FFFFFF);
        int kx = on ? sx + 16 : sx + 2; g.fill(kx, sy + 2, kx + 10, sy + 10, on ? 0xFFD8A36C : 0xFFD6C0B6);
        // The whole card is the click area, not only the slider.
        hits.add(new Btn(x, y, cw, 30, run));
        // 30 px card plus a 4 px gap.
        return y + 34;
    }

    private int adminTab(GuiGraphicsExtractor g, int mx, int my, int x, int y) {
        // Returns the height it used, not the next y.
        if (!admin()) { g.text(font, "Недостаточно прав.", x, y, 0xFFFF8A9A, false); return 20; }
        int start = y;
        for (String l : wrap("Инструменты администратора CALRAREL: игроки (режим, телепорт, лечение, предметы, выдача админки), достижения сайта и мир (время, погода, церемония). Права проверяет сервер при каждом действии.", cw)) { g.text(font, l, x, y, 0xFFC1ACA5, false); y += 10; }
        y += 8;
        // Two half-width buttons with a 6 px gap: cw=200 gives 97 px each, the second at x+103.
        button(g, mx, my, x, y, (cw - 6) / 2, 22, "Открыть панель управления", true, false, () -> MenuClient.request("{\"action\":\"admin\"}"));
        button(g, mx, my, x + (cw - 6) / 2 + 6, y, (cw - 6) / 2, 22, "✦ Студия титулов", false, false, () -> TitleStudioScreen.open(this));
        y += 30;
        g.text(font, "Быстрые действия", x, y, 0xFFF2C46B, false); y += 12;
        String[][] quick = {{"world", "day", "☀ День"}, {"world", "night", "☾ Ночь"}, {"world", "clear", "Ясно"}, {"world", "rain", "Дождь"}, {"invite", "", "✦ Пригласить на церемонию"}};
        int qx = x;
        for (String[] a : quick) {
            int w = font.width(a[2]) + 16;
            // A button wider than cw still overflows on its own row.
            if (qx + w > x + cw) { qx = x; y += 22; }
            button(g, mx, my, qx, y, w, 18, a[2], false, false, () -> { JsonObject p = new JsonObject(); p.addProperty("action", a[0]); p.addProperty("value", a[1]); p.addProperty("target", ""); AdminClient.request(p.toString()); });
            qx += w + 4;
        }
        y += 26;
        return y - start;
    }
}
