package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class MenuScreen extends Screen {
    private final List<Btn> hits = new ArrayList<>();
    private int cw;
    private JsonObject detail;
    private double lastMx, lastMy;

    private record Btn(int x, int y, int w, int h, Runnable run, boolean content) {
        /**
         * The content flag comes from the static drawingContent field as it stands when the button
         * is built.
         */
        Btn(int x, int y, int w, int h, Runnable run) { this(x, y, w, h, run, MenuScreen.drawingContent); }
        boolean hit(double mx, double my) {
            // The box is half-open: the left and top edges count as inside, the right and bottom
            // edges do not, so buttons that share an edge never both match one point.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }


    private void drawDetail(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Clearing hits first means only the buttons registered below respond while the detail
        // window is open.
        JsonObject achievement = this.detail; hits.clear(); graphics.fill(0, 0, width, height, 0x99000000);
        // The width is capped at 280 and keeps a 15 px margin on each side of narrow screens. With
        // width 200, windowW is 170 and windowX is 15.
        int windowW = Math.min(280, width - 30), windowH = 186, windowX = (width - windowW) / 2, windowY = (height - windowH) / 2;
        JsonObject rarity = achievement.getAsJsonObject("rarity"); int accent = color(str(rarity, "color"), 0xFFD8A36C);
        // soft glow around the window in the rarity colour
        for (int layer = 4; layer >= 1; layer--)
            graphics.fill(windowX - layer * 2, windowY - layer * 2, windowX + windowW + layer * 2, windowY + windowH + layer * 2, a(accent, 0.05F * (5 - layer)));
        glass(graphics, windowX, windowY, windowW, windowH, 0xF5361924, 0xF8140D15, a(accent, 0.9F));
        achIcon(graphics, achievement, windowX + 12, windowY + 12, 52);
        int textX = windowX + 74, titleW = windowW - 84;
        List<String> title = wrap(str(achievement, "name"), titleW);
        for (int i = 0; i < Math.min(2, title.size()); i++)
            graphics.text(font, title.get(i), textX, windowY + 12 + i * 10, 0xFFF4E4D5, true);
        // The rarity pill sits under however many title lines were drawn, which is at most two.
        int rarityY = windowY + 14 + Math.min(2, title.size()) * 10;
        pill(graphics, textX, rarityY, str(rarity, "name"), accent);
        int level = num(achievement, "level");
        String category = str(achievement, "category") + (level > 0 ? " · уровень " + roman(level) : "");
        graphics.text(font, cut(category, titleW), textX, rarityY + 15, 0xFFC1ACA5, false);
        boolean owned = achievement.get("owned").getAsBoolean();
        graphics.text(font, owned ? "✔ Получено " + (str(achievement, "unlocked_at").isEmpty() ? "" : date(str(achievement, "unlocked_at"))) : "Ещё не получено", textX, rarityY + 27, owned ? 0xFFD8A36C : 0xFFA58B82, false);
        int y = windowY + 74;
        for (String line : wrap(str(achievement, "description"), windowW - 24)) {
            // Each block stops early to leave room at the bottom: 40 px for the description, 30
            // for the condition and 26 for rewards. This keeps the unique pill and the close
            // button clear.
            if (y > windowY + windowH - 40) break;
            graphics.text(font, line, windowX + 12, y, 0xFFF4E4D5, false); y += 10;
        }
        if (!str(achievement, "condition").isEmpty()) {
            y += 2;
            for (String line : wrap("Как получить: " + str(achievement, "condition"), windowW - 24)) {
                if (y > windowY + windowH - 30) break;
                graphics.text(font, line, windowX + 12, y, 0xFFC1ACA5, false); y += 10;
            }
        }
        if (achievement.has("rewards") && achievement.getAsJsonArray("rewards").size() > 0) {
            y += 2; int x = windowX + 12;
            for (JsonElement reward : achievement.getAsJsonArray("rewards")) {
                String text = "★ " + reward.getAsString();
                // A reward pill that would cross the right padding starts a new row 13 px lower.
                if (x + pillW(text) > windowX + windowW - 12) { x = windowX + 12; y += 13; }
                if (y > windowY + windowH - 26) break;
                pill(graphics, x, y, text, 0xFFF2C46B); x += pillW(text) + 4;
            }
            y += 14;
        }
        if (achievement.has("unique") && achievement.get("unique").getAsBoolean())
            pill(graphics, windowX + 12, windowY + windowH - 22, "✦ Уникальная награда VALDORIA", 0xFFF2C46B);
        // The close button is added before the full-screen catch-all. The catch-all closes the
        // window only when the last recorded pointer position is outside it.
        button(graphics, mouseX, mouseY, windowX + windowW - 70, windowY + windowH - 24, 60, 18, "Закрыть", true, false, () -> this.detail = null);
        // a click outside the window closes it
        hits.add(new Btn(0, 0, width, height, () -> { if (!hover0((int) lastMx, (int) lastMy, windowX, windowY, windowW, windowH)) this.detail = null; }));
    }

    private int statistics(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y) {
        // Returns the vertical space used, measured from the starting y.
        int start = y; JsonObject statistics = stats(); graphics.text(font, "ИГРОВАЯ СТАТИСТИКА СЕРВЕРА", x, y, 0xFFD8A36C, false); y += 13;
        if (statistics.has("error")) { graphics.text(font, "Не удалось загрузить статистику.", x, y, 0xFFFF8A9A, false); y += 14; }
        // distance_cm / 100000 gives kilometres, so 250000 becomes "2.5 км". Locale.ROOT keeps the
        // dot as the decimal separator.
        String[][] cards = {
            {"Время в игре", statistics.has("play_ticks") ? hours(lnum(statistics, "play_ticks")) : "Нет данных"}, {"Игровых сессий", statistics.has("sessions") ? String.valueOf(num(statistics, "sessions")) : "Нет данных"},
            {"Смертей", statistics.has("deaths") ? String.valueOf(num(statistics, "deaths")) : "Нет данных"}, {"Убито мобов", statistics.has("mob_kills") ? String.valueOf(num(statistics, "mob_kills")) : "Нет данных"},
            {"Пройдено", statistics.has("distance_cm") ? String.format(Locale.ROOT, "%.1f км", lnum(statistics, "distance_cm") / 100000.0) : "Нет данных"},
            {"Убито игроков", statistics.has("player_kills") ? String.valueOf(num(statistics, "player_kills")) : "Нет данных"},
            {"Предыдущий вход", statistics.has("previous_login") ? dateMs(lnum(statistics, "previous_login")) : "Нет данных"},
            {"Регистрация на сайте", profile() == null ? "Нет данных" : date(str(profile(), "registered"))}};
        // Three columns are used from cw 300 upward, otherwise two. With cw 300, cardW is (300 -
        // 10) / 3 = 96.
        int cols = cw >= 300 ? 3 : 2, gap = 5, cardW = (cw - gap * (cols - 1)) / cols; int index = 0;
        for (String[] card : cards) {
            // Cards fill row by row on a 34 px pitch: a 30 px card plus a 4 px gap.
            int cardX = x + (index % cols) * (cardW + gap), cardY = y + (index / cols) * 34;
            card(graphics, cardX, cardY, cardW, 30); graphics.text(font, card[0], cardX + 6, cardY + 5, 0xFFC1ACA5, false);
            graphics.text(font, cut(card[1], cardW - 12), cardX + 6, cardY + 17, 0xFFF4E4D5, true); index++;
        }
        // This is a ceiling division for the row count. Eight cards in three columns give (8 + 2)
        // / 3 = 3 rows.
        y += ((index + cols - 1) / cols) * 34 + 2;
        if (statistics.has("bosses")) {
            graphics.text(font, "Боссы", x, y, 0xFFC1ACA5, false); y += 11; int bx = x;
            for (Map.Entry<String, JsonElement> entry : statistics.getAsJsonObject("bosses").entrySet()) {
                String text = entry.getKey() + ": " + entry.getValue().getAsInt();
                // A boss pill that would pass the content width wraps to a new row.
                if (bx + pillW(text) > x + cw) { bx = x; y += 14; }
                pill(graphics, bx, y, text, entry.getValue().getAsInt() > 0 ? 0xFFF2C46B : 0xFFA58B82); bx += pillW(text) + 4;
            }
            y += 18;
        }
        for (String line : wrap("Вкладок «за месяц» и «за неделю» нет: сервер не хранит историю по дням, поэтому показано всё время. Даты входов мод записывает с момента своей установки.", cw)) {
            graphics.text(font, line, x, y, 0xFFA58B82, false); y += 10;
        }
        y += 8; graphics.text(font, "ДОСТИЖЕНИЯ", x, y, 0xFFD8A36C, false); y += 13;
        // Without a profile, the achievement section is replaced by the status block, and its
        // height is included in the result.
        JsonObject user = profile(); if (user == null) return y + status(graphics, x, y) - start;
        JsonObject achievements = user.getAsJsonObject("achievements"); int done = num(achievements, "owned"), total = num(achievements, "total");
        // A total of zero gives 0 progress instead of dividing by zero. 7 of 20 gives 0.35, shown
        // as "35%".
        float progress = total == 0 ? 0F : (float) done / total; card(graphics, x, y, cw, 34);
        graphics.text(font, "Коллекция: " + done + " из " + total + "  ·  осталось " + (total - done), x + 8, y + 6, 0xFFF4E4D5, false);
        String percent = Math.round(progress * 100.0F) + "%"; graphics.text(font, percent, x + cw - 8 - font.width(percent), y + 6, 0xFFD8A36C, true);
        bar(graphics, x + 8, y + 20, cw - 16, 6, progress, 0xFFD8A36C); y += 40;
        // A missing or non-array by_rarity value iterates an empty array and draws no rows.
        for (JsonElement element : achievements.has("by_rarity") && achievements.get("by_rarity").isJsonArray() ? achievements.getAsJsonArray("by_rarity") : new JsonArray()) {
            JsonObject rarity = element.getAsJsonObject(); int accent = color(str(rarity, "color"), 0xFFD8A36C); int ok = num(rarity, "owned"), all = num(rarity, "total");
            graphics.text(font, str(rarity, "name"), x, y + 1, accent, false); bar(graphics, x + 82, y + 2, cw - 130, 5, all == 0 ? 0F : (float) ok / all, accent);
            graphics.text(font, ok + "/" + all, x + cw - font.width(ok + "/" + all), y + 1, 0xFFC1ACA5, false); y += 12;
        }
        // The array is indexed directly by level 1–5, so slot 0 stays unused. Owned achievements
        // with other levels are not counted.
        int[] paths = new int[6];
        for (JsonElement element : arr("achievements")) {
            JsonObject achievement = element.getAsJsonObject(); int level = num(achievement, "level");
            if (level >= 1 && level <= 5 && achievement.get("owned").getAsBoolean()) paths[level]++;
        }
        y += 4; StringBuilder pathLine = new StringBuilder("По уровням путей:");
        for (int level = 1; level <= 5; level++) pathLine.append("  ").append(roman(level)).append(" — ").append(paths[level]);
        graphics.text(font, cut(pathLine.toString(), cw), x, y, 0xFFC1ACA5, false); y += 12;
        JsonObject last = achievements.has("last") && achievements.get("last").isJsonObject() ? achievements.getAsJsonObject("last") : null;
        JsonObject rare = achievements.has("rarest") && achievements.get("rarest").isJsonObject() ? achievements.getAsJsonObject("rarest") : null;
        graphics.text(font, cut("Последнее: " + (last == null ? "Нет данных" : str(last, "name") + " (" + date(str(last, "at")) + ")"), cw), x, y, 0xFFF4E4D5, false); y += 11;
        graphics.text(font, cut("Самое редкое: " + (rare == null ? "Нет данных" : str(rare, "name") + " — " + str(rare.getAsJsonObject("rarity"), "name")), cw), x, y, 0xFFF4E4D5, false); y += 16;
        if (user.has("paths")) {
            graphics.text(font, "ПУТИ", x, y, 0xFFD8A36C, false); y += 12;
            for (JsonElement element : user.getAsJsonArray("paths")) {
                // A missing or null next value becomes 0. That draws a full bar and the label
                // "максимум".
                JsonObject item = element.getAsJsonObject(); int level = num(item, "level"); long value = lnum(item, "value"); long next = item.has("next") && !item.get("next").isJsonNull() ? item.get("next").getAsLong() : 0L;
                graphics.text(font, cut(str(item, "name") + (level > 0 ? " " + roman(level) : ""), 120), x, y, 0xFFF4E4D5, false);
                // The bar leaves 124 px for the name and 90 px for the right-hand label.
                bar(graphics, x + 124, y + 2, cw - 124 - 90, 5, next > 0L ? (float) value / next : 1.0F, 0xFFF2C46B);
                String right = next > 0L ? value + " / " + next + " " + str(item, "unit") : "максимум";
                // The label is right-aligned using the width of its trimmed text.
                graphics.text(font, cut(right, 86), x + cw - font.width(cut(right, 86)), y, 0xFFC1ACA5, false); y += 12;
            }
        }
        return y - start + 6;
    }

}
