/*
 * Draws the Niks character tab top to bottom and returns the height it used. The running y value
 * cy moves down through a banner, passive cards, active cards and the combo list. Descriptions
 * fill in live numbers from NiksClient.params() through n. Active cards also show the bound key
 * and the cooldown from NiksClient, using the index of the ability letter in NiksClient.KEYS. card
 * draws one entry and returns the next top edge, so callers chain its results.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Вкладка Никса (Красный Барон): пассивные силы, активные Z/X/C/V и ульта G,
 * список комбо и кнопка открытия окна Никса.
 */
final class NiksTab {

    private NiksTab() {}

    /**
     * Formats a numeric param through LegacyDefs.num, or returns "?" when the key is absent, so
     * the text still reads when a value is missing.
     */
    static String n(JsonObject p, String key) {
        return p.has(key) ? LegacyDefs.num(p.get(key).getAsDouble()) : "?";
    }

    /** Рисует вкладку, возвращает высоту. */
    static int draw(GuiGraphicsExtractor g, Font f, int mx, int my,
                     int x, int y, int w, LegacyTab.Hits hits, Runnable openSettings) {
        JsonObject p = NiksClient.params();
        LegacyDefs.Char NK = LegacyDefs.NIKS;
        int cy = y;
        // Awake needs a state object; a state with no "awakened" field counts as awake, otherwise
        // the field's boolean decides.
        boolean awake = NiksClient.state != null
                && (!NiksClient.state.has("awakened") || NiksClient.state.get("awakened").getAsBoolean());

        // --- баннер-портрет
        g.fillGradient(x, cy, x + w, cy + 70, LegacyTab.al(Fx3.mix(NK.c1, 0x0B1114, 0.82f), 0.95f),
                LegacyTab.al(0x070b0d, 0.95f));
        g.outline(x, cy, w, 70, LegacyTab.al(NK.c1, 0.7f));
        LegacyTab.blit(g, "circle_niks", x + 8, cy + 9, 52);
        // The title is scaled 1.5x inside a pushed pose, so the translate and scale apply only to
        // it; popMatrix restores normal text for the lines below.
        g.pose().pushMatrix();
        g.pose().translate(x + 68, cy + 9);
        g.pose().scale(1.5f, 1.5f);
        g.text(f, "Красный Барон", 0, 0, 0xFFD8A36C, true);
        g.pose().popMatrix();
        g.text(f, "Первый Носитель · Сила Хранителя CALRAREL", x + 68, cy + 24, 0xFFF4E4D5, false);
        g.text(f, awake ? "Силы пробуждены" : "Силы ещё не пробуждены", x + 68, cy + 36,
                awake ? 0xFF3FE08A : 0xFFFFB070, false);
        LegacyTab.button(g, f, mx, my, x + 68, cy + 50, 120, 13, "Окно Красный Барона (N)", NK.c1, hits,
                () -> Minecraft.getInstance().gui.setScreen(new NiksScreen()));
        if (openSettings != null) {
            LegacyTab.button(g, f, mx, my, x + 194, cy + 50, 130, 13, "Настроить панель", NK.c1, hits, openSettings);
        }
        // Banner is 70 tall plus a 6-pixel gap; every later section and card advances cy from
        // here.
        cy += 70 + 6;

        // --- пассивки
        cy = LegacyTab.section(g, f, x, cy, w, "Пассивные", "работают всегда", NK);
        String[][] PASS = {
            {"Сердцебиение Глубины", "Игроки в " + n(p, "heartbeat_range")
                    + " блоках слышат сердцебиение Никса; при низком здоровье оно учащается."},
            {"Свой среди Глубины", "Хранители (вардены) не нападают первыми."},
            {"Зрение Носителя", "Монстры в " + n(p, "vision_range") + " блоках подсвечиваются."},
            {"Поглощение душ", "+" + n(p, "soul_heal") + " ед. здоровья за каждого монстра, погибшего в "
                    + n(p, "soul_range") + " блоках."},
            {"Отказ от смерти", "Смертельный удар не убивает: " + n(p, "refusal_seconds")
                    + " с неуязвимости и лечение; раз в " + n(p, "refusal_cooldown") + " с."},
        };
        // Passives pass no key and idx -1, so card shows the default diamond icon and no cooldown
        // row.
        for (String[] ps : PASS) cy = card(g, f, x, cy, w, ps[0], ps[1], null, -1, NK);

        // --- активки
        cy = LegacyTab.section(g, f, x, cy, w, "Активные", "клавиши Z X C V, ульт — G", NK);
        String[][] ACT = {
            {"z", "Эхо-рассечение", "Звуковой удар конусом " + n(p, "cleave_angle") + "° на "
                    + n(p, "cleave_range") + " блоков: " + n(p, "cleave_damage")
                    + " урона, отбрасывание и тьма на " + n(p, "cleave_darkness_seconds") + " с."},
            {"x", "Скалковая хватка", "Корни хватают монстров в радиусе " + n(p, "grasp_radius")
                    + " вокруг точки прицела (до " + n(p, "grasp_range") + " блоков): " + n(p, "grasp_damage")
                    + " урона, стягивание в центр, обездвиживание и слабость на "
                    + n(p, "grasp_root_seconds") + " с."},
            {"c", "Рывок глубин", "Рывок на " + n(p, "dash_distance") + " блоков: " + n(p, "dash_damage")
                    + " урона всем на пути и защита на " + n(p, "dash_resist_seconds") + " с."},
            {"v", "Пульс сердца", "Лечит Никса и игроков в " + n(p, "pulse_radius") + " блоках на "
                    + n(p, "pulse_heal") + " ед., даёт щит на " + n(p, "pulse_shield_seconds")
                    + " с и снимает тьму, яд и иссушение."},
            {"g", "Алый резонанс (ульта)", "Никс закапывается, и на его месте вылезает варден. Форма держится, пока не нажмёшь G снова: рост ×"
                    + n(p, "form_scale") + ", скорость, сила и защита, способности ×"
                    + n(p, "form_ability_power") + ". Пока форма активна, все игроки в "
                    + n(p, "form_heal_radius") + " блоках получают +" + n(p, "form_heal_amount")
                    + " ед. здоровья каждые " + n(p, "form_heal_interval_ticks") + " тиков. Перезарядка начинается после выхода из формы."},
        };
        for (int i = 0; i < ACT.length; i++) {
            // The letter's position in NiksClient.KEYS is the index card uses for both ICONS and
            // CAST, so each ACT letter must match a KEYS entry.
            cy = card(g, f, x, cy, w, ACT[i][1], ACT[i][2], ACT[i][0], Arrays.asList(NiksClient.KEYS).indexOf(ACT[i][0]), NK);
        }

        // --- комбинации
        cy = LegacyTab.combos(g, f, x, cy + 6, w, "niks", NK) + 6;
        return cy - y;
    }

    /** Карточка абилки/пассивки с иконкой и кулдауном. */
    private static int card(GuiGraphicsExtractor g, Font f, int x, int y, int w,
                             String title, String desc, String key, int idx, LegacyDefs.Char NK) {
        // Text starts at x+56 and keeps an 8-pixel right margin, hence w-64.
        int tw = w - 64;
        List<String> lines = LegacyTab.wrap(f, desc, tw);
        // The height is 22 for title and padding, plus 10 per wrapped line, plus 10 for the key
        // row; for example, 3 lines with a key give 22+30+10=62.
        int h = 22 + lines.size() * 10 + (key != null ? 10 : 0);
        g.fill(x, y, x + w, y + h, 0xEB0B1114);
        // The ult card (key "g") gets a gold outline and title instead of the character colour.
        g.outline(x, y, w, h, key != null && key.equals("g")
                ? 0xCCF5C542 : LegacyTab.al(NK.c1, 0.55f));
        g.fill(x + 8, y + 8, x + 40, y + 40, LegacyTab.al(NK.c3, 0.9f));
        g.outline(x + 8, y + 8, 32, 32, LegacyTab.al(NK.c1, 0.8f));
        String icon = idx >= 0 ? NiksClient.ICONS[idx] : "◆";
        g.pose().pushMatrix();
        g.pose().translate(x + 24, y + 18);
        g.pose().scale(1.6f, 1.6f);
        g.centeredText(f, icon, 0, 0, 0xFFD8A36C);
        g.pose().popMatrix();
        g.text(f, title, x + 56, y + 7, key != null && key.equals("g") ? 0xFFF5C542 : 0xFFD8A36C, false);
        if (key != null) {
            // Shows the current binding of the matching CAST mapping in upper case, so a rebound
            // key appears here.
            String k = NiksClient.CAST[idx].getTranslatedKeyMessage().getString().toUpperCase();
            long cd = NiksClient.cooldownLeft(key);
            g.text(f, "[" + k + "] " + (cd > 0 ? "перезарядка " + NiksClient.fmt(cd) + " с" : "готово")
                            + " · полная перезарядка " + NiksClient.cooldownTotal(key) + " с",
                    x + 56, y + h - 12, cd > 0 ? 0xFFD8A36C : 0xFF3FE08A, false);
        }
        int ly = y + 19;
        for (String l : lines) {
            g.text(f, l, x + 56, ly, 0xFFF4E4D5, false);
            ly += 10;
        }
        // Cards are at least 46 tall so the 32-pixel icon box at y+8 fits; a one-line passive has
        // h=32 but still advances by 46+4=50.
        return y + Math.max(h, 46) + 4;
    }
}
