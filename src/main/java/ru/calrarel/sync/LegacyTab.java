/*
 * Draws the legacy abilities tab from the JSON state in LegacyClient.state and returns the total
 * height it used. draw handles three cases: there is no state yet, so it requests one and shows a
 * placeholder; there is no active legacy, so it hands off to NiksTab or shows a catalog through
 * notAwakened; or a legacy is active, so it draws a hero card, ability cards grouped by kind,
 * trials and ult combos. Each block helper takes a y and returns the next free y, so the layout
 * runs on a single cursor, cy. Clickable areas are reported to the Hits sink by button as the tab
 * is drawn, and the upgrade action sends a JSON request through LegacyClient.send.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Вкладка способностей наследия. */
final class LegacyTab {
    /**
     * Holds static helpers only, so the class is never instantiated.
     */
    private LegacyTab() {}

    /** Цвет 0xRRGGBB с прозрачностью. */
    static int al(int rgb, float a) {
        // Delegates to LegacyHud so both classes blend alpha into colours the same way.
        return LegacyHud.al(rgb, a);
    }

    /**
     * Receives each clickable rectangle with its action; button calls it only for buttons that
     * have an action.
     */
    interface Hits { void add(int x, int y, int w, int h, Runnable action); }

    /** Отрисовать вкладку; возвращает итоговую высоту. */
    static int draw(GuiGraphicsExtractor g, Font font, int mx, int my, int x, int y, int width, Hits hits,
                    Runnable rebuild) {
        // State stays null until the client has received it, so every field read below assumes it
        // is non-null.
        JsonObject s = LegacyClient.state;
        if (s == null) {
            // A request is issued on each draw while state is still null, and a fixed 30 px height
            // keeps the surrounding layout stable meanwhile.
            LegacyClient.requestState();
            g.text(font, "Загружаю способности…", x + 6, y + 6, 0xFFD8A36C, false);
            return 30;
        }
        boolean active = LegacyClient.has();
        int cy = y;
        // Without an active legacy, a player for whom NiksClient.isNiks() is true sees NiksTab
        // instead, and its height is returned as is.
        if (!active && NiksClient.isNiks()) return NiksTab.draw(g, font, mx, my, x, y, width, hits, rebuild);
        if (!active) {
            button(g, font, mx, my, x, cy, 108, 16, "Настроить HUD", 0xD8A36C, hits, rebuild);
            cy += 20;
            // The extra 20 covers the HUD button row, because notAwakened measures only from the
            // cy it is given.
            return notAwakened(g, font, mx, my, x, cy, width, hits) + 20;
        }
        LegacyDefs.Char ch = LegacyDefs.get(s.get("char").getAsString());
        // An unknown hero id draws nothing past this point and reserves just 20 px.
        if (ch == null) return 20;

        // карточка героя
        int hh = 124;
        // Hero card is 124 px tall, with a gradient that starts from a darkened blend of the
        // hero's primary colour.
        g.fillGradient(x, cy, x + width, cy + hh, al(Fx3.mix(ch.c1, 0x0B1114, 0.82f), 0.95f), al(0x070B0D, 0.95f));
        g.outline(x, cy, width, hh, al(ch.c1, 0.7f));
        g.fill(x + 1, cy + 1, x + width - 1, cy + 2, al(ch.c2, 0.7f));
        blit(g, "circle_" + ch.id, x + 8, cy + 10, 52);
        // The name is drawn at 1.5x scale inside a pushed pose; popping the matrix keeps all later
        // text at normal size.
        g.pose().pushMatrix(); g.pose().translate(x + 68f, cy + 9f); g.pose().scale(1.5f, 1.5f);
        g.text(font, ch.name, 0, 0, al(ch.c1, 1f), true);
        g.pose().popMatrix();
        // Cut to width - 76 so the text fits to the right of the 68 px portrait column.
        g.text(font, LegacyHud.cut(font, ch.title + " · " + ch.legacy, width - 76), x + 68, cy + 24, 0xFFF4E4D5, false);
        g.text(font, ch.elements, x + 68, cy + 35, al(ch.c2, 1f), false);
        // The test flag is optional; a missing key counts as not a test.
        if (s.has("test") && s.get("test").getAsBoolean()) {
            String tag = "\uD83E\uDDEA ТЕСТ";
            g.text(font, tag, x + width - 8 - font.width(tag), cy + 8, 0xFFF5C542, false);
        }

        // These keys are read without has() checks, so an active state is expected to contain all
        // of them.
        int lvl = s.get("level").getAsInt(), cap = s.get("cap").getAsInt(), stage = s.get("stage").getAsInt();
        int tp = s.get("tp").getAsInt(); long xp = s.get("xp").getAsLong(), need = s.get("need").getAsLong();
        double en = LegacyClient.energy(), em = s.get("emax").getAsDouble();
        // Bars start right of the portrait and keep a 10 px right margin; a width of 300 gives bw
        // = 222.
        int ix = x + 68, bw = width - 68 - 10;
        g.text(font, "Уровень " + lvl + " / 30", ix, cy + 49, 0xFFFFFFFF, false);
        // A need of zero or less means max level, and the bar is then drawn full. Otherwise xp 50
        // with need 200 fills a quarter.
        String xpl = need > 0 ? "опыт " + xp + " / " + need : "максимум";
        g.text(font, xpl, ix + bw - font.width(xpl), cy + 49, 0xFFD8A36C, false);
        bar(g, ix, cy + 60, bw, 5, need > 0 ? (double) xp / need : 1, ch.c1);
        // Shown when the level has reached the current cap while the cap is still below 30.
        if (lvl >= cap && cap < 30)
            g.text(font, "Дальше уровень растёт только после испытания", ix, cy + 68, 0xFFFFB070, false);
        g.text(font, "⚡ Энергия " + (int) en + " / " + (int) em, ix, cy + 80, 0xFF7FB2FF, false);
        bar(g, ix, cy + 91, bw, 4, en / em, 0xD8A36C);
        Long bal = BalanceHud.balance();
        String tps = "Очки талантов: " + tp;
        g.text(font, tps, x + 8, cy + 99, tp > 0 ? 0xFFFFE08A : 0xFFD8A36C, false);
        // A null balance is shown as a dash. Under a locale that groups digits with commas,
        // 1234567 becomes "1 234 567".
        g.text(font, "◈ " + (bal == null ? "—" : String.format("%,d", bal).replace(',', ' ')),
                x + 16 + font.width(tps), cy + 99, 0xFFD8A36C, false);
        g.text(font, "Ступень: " + LegacyDefs.stageName(stage), x + 8, cy + 111, al(ch.c2, 1f), false);
        // Width is the label plus 14 px of padding, and the button is right-aligned with an 8 px
        // margin.
        int hw = font.width("⚙ Настроить HUD") + 14;
        button(g, font, mx, my, x + width - hw - 8, cy + 106, hw, 13, "⚙ Настроить HUD", ch.c1, hits, rebuild);
        cy += hh + 8;

        // способности по секциям
        List<LegacyDefs.Ab> pas = new ArrayList<>(), act = new ArrayList<>(), ult = new ArrayList<>();
        // Splits abilities by kind: 'P' is passive, 'U' is ultimate, and any other kind is active.
        // Each list keeps definition order.
        for (LegacyDefs.Ab a : ch.abs) (a.kind == 'P' ? pas : a.kind == 'U' ? ult : act).add(a);

        cy = section(g, font, x, cy, width, "Пассивные", "работают сами, без клавиш", ch);
        // Passives pass key index -1, so their cards get no key badge.
        for (LegacyDefs.Ab a : pas) cy = card(g, font, mx, my, x, cy, width, ch, a, -1, hits);

        cy = section(g, font, x, cy, width, "Активные", "клавиши " + LegacyClient.keyName(0) + ", "
                + LegacyClient.keyName(1) + ", " + LegacyClient.keyName(2), ch);
        // The i-th active ability is labelled with key slot i, matching the three keys named in
        // the header.
        for (int i = 0; i < act.size(); i++) cy = card(g, font, mx, my, x, cy, width, ch, act.get(i), i, hits);

        cy = section(g, font, x, cy, width, "Ультимейт", "клавиша " + LegacyClient.keyName(3), ch);
        // Ultimates are all labelled with key slot 3.
        for (LegacyDefs.Ab a : ult) cy = card(g, font, mx, my, x, cy, width, ch, a, 3, hits);

        // испытания
        cy = section(g, font, x, cy, width, "Испытания",
                "открывают ступени пробуждения и уровни 11–30", ch);
        // A missing trials array counts as empty, so every trial shows zero progress and not done.
        JsonArray trials = s.has("trials") ? s.getAsJsonArray("trials") : new JsonArray();
        for (int i = 0; i < ch.trials.size(); i++) {
            LegacyDefs.Trial tr = ch.trials.get(i);
            boolean done = false; long prog = 0;
            // Scans the whole array for an entry with this trial's id; when nothing matches, the
            // trial stays at done = false and progress 0.
            for (JsonElement te : trials) {
                JsonObject o = te.getAsJsonObject();
                if (o.get("id").getAsString().equals(tr.id())) {
                    done = o.get("done").getAsBoolean(); prog = o.get("progress").getAsLong();
                }
            }
            // The first trial is always open; each later one opens only once the previous trial is
            // marked done in the state.
            boolean avail = i == 0 || isDone(trials, ch.trials.get(i - 1).id());
            int th = 38;
            g.fill(x, cy, x + width, cy + th, done ? al(0x24101A, 0.9f) : al(0x0B1114, 0.9f));
            g.outline(x, cy, width, th, done ? 0xFF3FE08A : avail ? al(ch.c1, 0.6f) : 0x33FFFFFF);
            String mark = done ? "✔ " : avail ? "◆ " : "🔒 ";
            g.text(font, mark + tr.name(), x + 8, cy + 6, done ? 0xFF3FE08A : avail ? 0xFFFFFFFF : 0xFF98725B, false);
            // Trial i rewards stage i + 2, and only the first word of that stage's name is shown;
            // for example, trial 0 names stage 2.
            String rew = "+" + tr.xp() + " опыта · ступень " + LegacyDefs.stageName(i + 2).split(" ")[0];
            g.text(font, rew, x + width - 8 - font.width(rew), cy + 6, 0xFFFFE08A, false);
            g.text(font, avail ? tr.desc() : "Сначала пройди предыдущее испытание. " + tr.desc(),
                    x + 8, cy + 17, 0xFFF4E4D5, false);
            int bw2 = width - 70;
            // The fill is clamped to 1, so progress beyond the goal never overdraws the bar.
            bar(g, x + 8, cy + 29, bw2, 4, Math.min(1.0, (double) prog / tr.goal()), done ? 0x3FE08A : ch.c1);
            // The numeric text is capped too: progress 12 with goal 10 reads "10 / 10".
            String pr = Math.min(prog, tr.goal()) + " / " + tr.goal();
            g.text(font, pr, x + width - 8 - font.width(pr), cy + 27, 0xFFD8A36C, false);
            cy += th + 4;
        }
        g.text(font, "Опыт наследия: 4 за монстра, 400 за босса, 1 в минуту в игре, награды испытаний.",
                x + 2, cy + 2, 0xFF98725B, false);
        cy += 16;

        // связки ультов
        cy = combos(g, font, x, cy, width, ch.id, ch);

        // Returns the height measured from the starting y, plus 4 px of bottom padding.
        return cy + 4 - y;
    }

    /** Ультимейт-связки. */
    static int combos(GuiGraphicsExtractor g, Font font, int x, int y, int width, String myId, LegacyDefs.Char ch) {
        int cy = y;
        cy = section(g, font, x, cy, width, "Связки ультов",
                "ульт двух разных героев в течение 6 с, ближе 40 блоков · раз в 4 мин на пару", ch);
        List<UltCombo.Def> mine = new ArrayList<>(), others = new ArrayList<>();
        // Visits each unordered pair of distinct heroes once by skipping any pair whose first
        // index is not below the second. For ORDER [A, B, C] and myId C, the pairs (A,C) and (B,C)
        // go to mine and (A,B) goes to others.
        for (String a : UltCombo.ORDER)
            for (String b : UltCombo.ORDER) {
                if (UltCombo.ORDER.indexOf(a) >= UltCombo.ORDER.indexOf(b)) continue;
                // Pairs without a combo definition are skipped.
                UltCombo.Def d = UltCombo.def(a, b); if (d == null) continue;
                (a.equals(myId) || b.equals(myId) ? mine : others).add(d);
            }
        // Combos that involve the player's hero are listed first.
        List<UltCombo.Def> all = new ArrayList<>(mine); all.addAll(others);
        for (UltCombo.Def d : all) {
            boolean isMine = d.a().equals(myId) || d.b().equals(myId);
            LegacyDefs.Char ca = UltCombo.ch(d.a()), cb = UltCombo.ch(d.b());
            List<String> lines = wrap(font, UltCombo.describe(d), width - 16);
            // Height is an 18 px header, 10 px per wrapped description line, and 2 px of padding.
            int ch2 = 18 + lines.size() * 10 + 2;
            g.fill(x, cy, x + width, cy + ch2, isMine ? al(0x1F0E17, 0.92f) : al(0x0B1114, 0.85f));
            g.outline(x, cy, width, ch2, isMine ? al(ch.c1, 0.7f) : 0x22FFFFFF);
            // The left stripe is split in half, with the first hero's colour on top and the second
            // below, both forced opaque.
            g.fill(x, cy, x + 3, cy + ch2 / 2, 0xFF000000 | ca.c1);
            g.fill(x, cy + ch2 / 2, x + 3, cy + ch2, 0xFF000000 | cb.c1);
            g.text(font, "✦ " + d.name(), x + 8, cy + 5, isMine ? 0xFFFFE08A : 0xFFFFFFFF, false);
            String who = ca.name + " + " + cb.name;
            g.text(font, who, x + width - 8 - font.width(who), cy + 5, 0xFFD8A36C, false);
            int ty = cy + 17;
            for (String l : lines) { g.text(font, l, x + 8, ty, 0xFFF4E4D5, false); ty += 10; }
            cy += ch2 + 3;
        }
        return cy;
    }

    /** Показ до пробуждения наследия: пояснение и каталог наследий. */
    static int notAwakened(GuiGraphicsExtractor g, Font font, int mx, int my, int x, int y, int width, Hits hits) {
        int cy = y;
        // The player can be null, for example outside a world, and then no nickname lookup is
        // made.
        String nick = Minecraft.getInstance().player == null ? null
                : Minecraft.getInstance().player.getGameProfile().name();
        // A hero tied to this nickname switches the text to the "legacy is still asleep" variant
        // and tints the frame in that hero's colour.
        LegacyDefs.Char pending = nick == null ? null : LegacyDefs.byNick(nick);
        List<String> lines = new ArrayList<>();
        if (pending != null) {
            lines.add("Твоё наследие ещё спит: «" + pending.legacy + "».");
            lines.add("Администратор может выдать наследие.");
            lines.add("После получения наследия здесь появятся способности, уровни, энергия и испытания.");
        } else {
            lines.add("Индивидуальные способности открываются вместе с наследием.");
            lines.add("Здесь можно посмотреть, какие наследия существуют в мире.");
        }
        int h = 16 + lines.size() * 11;
        g.fill(x, cy, x + width, cy + h, al(0x0B1114, 0.92f));
        g.outline(x, cy, width, h, al(pending != null ? pending.c1 : 0xD8A36C, 0.6f));
        int ty = cy + 8;
        for (String l : lines) for (String w : wrap(font, l, width - 16)) {
            g.text(font, w, x + 8, ty, 0xFFF4E4D5, false); ty += 11;
        }
        cy = Math.max(cy + h, ty + 4) + 6;
        // каталог всех наследий
        for (LegacyDefs.Char c : LegacyDefs.CHARS.values()) {
            int ch = 34;
            g.fill(x, cy, x + width, cy + ch, al(Fx3.mix(c.c1, 0x0B1114, 0.85f), 0.9f));
            g.outline(x, cy, width, ch, al(c.c1, 0.5f));
            blit(g, "circle_" + c.id, x + 4, cy + 3, 28);
            g.text(font, c.name + " — " + c.title, x + 38, cy + 6, al(c.c1, 1f), false);
            g.text(font, c.legacy + " · " + c.elements, x + 38, cy + 18, 0xFFF4E4D5, false);
            cy += ch + 3;
        }
        return cy - y + 4;
    }

    /**
     * Returns the done flag of the first entry whose id matches, or false when none does.
     */
    static boolean isDone(JsonArray trials, String id) {
        for (JsonElement te : trials) {
            JsonObject o = te.getAsJsonObject();
            if (o.get("id").getAsString().equals(id)) return o.get("done").getAsBoolean();
        }
        return false;
    }

    // ---- блоки ----

    static int section(GuiGraphicsExtractor g, Font font, int x, int y, int width, String t, String sub,
                       LegacyDefs.Char ch) {
        // The header takes 14 px: an uppercase title, a dim subtitle, and a thin rule running from
        // the subtitle's end to the right edge.
        g.text(font, t.toUpperCase(), x + 2, y + 2, al(ch.c1, 1f), false);
        int x2 = x + 6 + font.width(t.toUpperCase());
        g.text(font, sub, x2, y + 2, 0xFF98725B, false);
        g.fill(x2 + font.width(sub) + 6, y + 6, x + width, y + 7, al(ch.c1, 0.25f));
        return y + 14;
    }

    static int card(GuiGraphicsExtractor g, Font font, int mx, int my, int x, int y, int width,
                    LegacyDefs.Char ch, LegacyDefs.Ab ab, int keyIdx, Hits hits) {
        JsonObject s = LegacyClient.state;
        // A rank of zero or less means locked; shown then becomes 1, so a locked card previews its
        // rank-1 values.
        int rank = LegacyClient.rank(ab.id);
        boolean locked = rank <= 0;
        int shown = Math.max(1, rank);
        int tx = x + 56, tw = width - 58;
        List<String> fx = wrap(font, ab.text(shown), tw);
        List<String> lore = wrap(font, "«" + ab.lore + "»", tw);
        List<String> params = new ArrayList<>();
        StringBuilder pl = new StringBuilder();
        // Cooldown and cost are left out here because the usage line shows them. The rest are
        // joined with three spaces, and each is labelled by PARAM or by its raw key.
        for (String k : ab.p.keySet()) {
            if (k.equals("cd") || k.equals("cost")) continue;
            if (pl.length() > 0) pl.append("   ");
            pl.append(LegacyDefs.PARAM.getOrDefault(k, k)).append(": ").append(LegacyDefs.num(ab.v(k, shown)));
        }
        if (pl.length() > 0) params.addAll(wrap(font, pl.toString(), tw));
        String usage = ab.kind == 'P' ? "" : "Перезарядка " + LegacyDefs.num(ab.v("cd", shown)) + " с · расход "
                + LegacyDefs.num(ab.v("cost", shown)) + " энергии";
        String rankDiff = "";
        // The diff is built only for unlocked abilities below max rank, and it lists every
        // parameter (cd and cost included) whose value changes by more than 1e-9. If none change,
        // no diff line is shown.
        if (!locked && rank < ab.maxRank) {
            StringBuilder df = new StringBuilder("На ранге " + (rank + 1) + ": ");
            boolean first = true;
            for (String k : ab.p.keySet()) {
                double cur = ab.v(k, rank), nxt = ab.v(k, rank + 1);
                if (Math.abs(cur - nxt) < 1e-9) continue;
                if (!first) df.append(" · ");
                df.append(LegacyDefs.PARAM.getOrDefault(k, k)).append(" ").append(LegacyDefs.num(cur)).append(" → ")
                        .append(LegacyDefs.num(nxt));
                first = false;
            }
            rankDiff = first ? "" : df.toString();
        }
        List<String> diffLines = rankDiff.isEmpty() ? List.of() : wrap(font, rankDiff, tw);
        // Height adds up the 20 px header, 10 px per text line, the 3 px gaps and a 34 px footer.
        // It must stay in step with the drawing steps below, because the footer is placed from y +
        // h.
        int h = 20 + fx.size() * 10 + 3 + lore.size() * 10 + 3 + params.size() * 10
                + (usage.isEmpty() ? 0 : 10) + diffLines.size() * 10 + 34;

        // Only unlocked passives can be equipped, and only when "on" maps this ability id to true.
        boolean equipped = ab.kind == 'P' && !locked && s != null && s.has("on")
                && s.getAsJsonObject("on").has(ab.id) && s.getAsJsonObject("on").get(ab.id).getAsBoolean();

        g.fill(x, y, x + width, y + h, locked ? al(0x080C0E, 0.92f) : al(0x0B1114, 0.92f));
        g.outline(x, y, width, h, locked ? 0x33FFFFFF : ab.kind == 'U' ? 0xCCF5C542 : al(ch.c1, 0.55f));
        // Equipped passives get a green stripe down the left edge.
        if (equipped) g.fill(x + 1, y + 1, x + 3, y + h - 1, 0xFF3FE08A);

        // Locked icons are dimmed to 35% alpha, and a lock icon is drawn over them next.
        LegacyHud.blit(g, LegacyHud.icon(ab.id), x + 8, y + 8, 40, locked ? 0.35f : 1f);
        g.outline(x + 7, y + 7, 42, 42, ab.kind == 'U' ? 0xFFF5C542 : al(ch.c1, 0.8f));

        if (locked) LegacyHud.blit(g, LegacyHud.LOCK, x + 20, y + 20, 16, 1f);
        // The key badge sits under the 40 px icon, centred on the same column.
        if (keyIdx >= 0) {
            String kn = LegacyClient.keyName(keyIdx);
            int kw = 40, kx = x + 8;
            g.fill(kx, y + 50, kx + kw, y + 60, al(0x05080A, 0.95f));
            g.centeredText(font, kn, kx + kw / 2, y + 51, 0xFFF4E4D5);
        }

        int ty = y + 7;
        g.text(font, ab.name, tx, ty, locked ? 0xFFD8A36C : ab.kind == 'U' ? 0xFFF5C542 : al(ch.c1, 1f), false);
        String head = locked ? "заблокировано" : ab.kindName() + " · ранг " + rank + " / " + ab.maxRank;
        g.text(font, head, tx + font.width(ab.name) + 8, ty, 0xFFD8A36C, false);
        String right = locked ? "🔒 откроется на " + ab.unlock + " уровне"
                : ab.kind == 'P' ? (equipped ? "● действует" : "○ сейчас не действует") : "";
        int rc = locked ? 0xFF98725B : equipped ? 0xFF3FE08A : ab.kind == 'P' ? 0xFFD8A36C : 0xFFD8A36C;
        if (!right.isEmpty()) g.text(font, right, x + width - 8 - font.width(right), ty, rc, false);
        ty += 12;

        for (String l : fx) { g.text(font, l, tx, ty, locked ? 0xFFD8A36C : 0xFFF4E4D5, false); ty += 10; }
        ty += 3;
        // цитата умеет переноситься без обрезки
        for (String l : lore) { g.text(font, l, tx, ty, 0xFF98725B, false); ty += 10; }
        ty += 3;
        for (String l : params) { g.text(font, l, tx, ty, al(ch.c2, 1f), false); ty += 10; }
        if (!usage.isEmpty()) { g.text(font, usage, tx, ty, 0xFF7FB2FF, false); ty += 10; }
        for (String l : diffLines) { g.text(font, l, tx, ty, 0xFFFFE08A, false); ty += 10; }

        // The footer is anchored 18 px above the card bottom and shows one of three states:
        // locked, max rank, or upgradeable.
        int fy = y + h - 18;
        if (locked) {
            // Falls back to level 1 when state is null.
            g.text(font, "Условие: уровень наследия " + ab.unlock + " (сейчас " + (s == null ? 1 : s.get("level").getAsInt()) + ").",
                    tx, fy + 3, 0xFFFFB070, false);
        } else if (rank >= ab.maxRank) {
            g.text(font, "✔ Максимальный ранг", tx, fy + 3, 0xFF3FE08A, false);
        } else {
            int cost = ab.cost(rank + 1);
            boolean free = s != null && s.has("free") && s.get("free").getAsBoolean();
            // When the free flag is set, the price reads as free in place of the ◈ cost.
            String price = free ? "бесплатно (тест)" : String.format("%,d", cost).replace(',', ' ') + " ◈";
            g.text(font, LegacyHud.cut(font, "Цена ранга " + (rank + 1) + ": " + price + " + 1 очко таланта", width - 66),
                    tx, fy - 9, 0xFFF4E4D5, false);
            int tp = s == null ? 0 : s.get("tp").getAsInt();
            // Checks whether this ability's quoted id appears anywhere in the serialized pending
            // array.
            boolean pend = s != null && s.has("pending") && s.getAsJsonArray("pending").toString().contains("\"" + ab.id + "\"");
            Long bal = BalanceHud.balance();
            // An unknown balance never blocks the upgrade; only a known balance below the cost
            // does.
            boolean lack = !free && bal != null && bal < cost;
            // Pending, then missing talent points, then a low balance, in that order. Any reason
            // gives the button a null action, so it draws greyed and registers no hit.
            String block = pend ? "списываю…" : tp < 1 ? "нет очков" : lack ? "мало ◈" : "";
            button(g, font, mx, my, x + width - 74 - 8, fy, 74, 14, block.isEmpty() ? "Улучшить" : block,
                    block.isEmpty() ? 0x3FE08A : 0x98725B,
                    hits, block.isEmpty() ? () -> {
                        // Upgrade request shape: {"a":"upgrade","ab":<ability id>}.
                        JsonObject o = new JsonObject();
                        o.addProperty("a", "upgrade"); o.addProperty("ab", ab.id);
                        LegacyClient.send(o);
                    } : null);
        }
        return y + h + 4;
    }

    // ---- утилиты рисования ----

    static void blit(GuiGraphicsExtractor g, String tex, int x, int y, int size) {
        // Scales the 512x512 texture under calrarel_sync's textures/legacy/ folder into a
        // size-by-size square. Any error from the blit is swallowed so the rest of the tab still
        // draws.
        try { g.blit(RenderPipelines.GUI_TEXTURED,
                Identifier.fromNamespaceAndPath("calrarel_sync", "textures/legacy/" + tex + ".png"),
                x, y, 0, 0, size, size, 512, 512, 512, 512); } catch (Throwable ignored) {}
    }

    static void bar(GuiGraphicsExtractor g, int x, int y, int w, int h, double frac, int color) {
        // Fraction is clamped to 0..1, and the filled width is rounded: w 100 with f 0.254 fills
        // 25 px.
        double f = Math.max(0, Math.min(1, frac));
        g.fill(x, y, x + w, y + h, 0xFF12080D);
        // Gradient runs from a lightened blend of the colour down to the colour itself.
        g.fillGradient(x, y, x + (int) Math.round(w * f), y + h, al(Fx3.mix(color, 0xFFFFFF, 0.35f), 1f), al(color, 1f));
        // The outline sits 1 px outside the track.
        g.outline(x - 1, y - 1, w + 2, h + 2, al(color, 0.3f));
    }

    static void button(GuiGraphicsExtractor g, Font font, int mx, int my, int x, int y, int w, int h,
                       String t, int color, Hits hits, Runnable act) {
        // Only buttons with an action react to hover, using bounds that include the left and top
        // edges and exclude the right and bottom.
        boolean hover = act != null && mx >= x && mx < x + w && my >= y && my < y + h;
        g.fill(x, y, x + w, y + h, act == null ? 0x22FFFFFF : hover ? al(color, 0.45f) : al(color, 0.25f));
        g.outline(x, y, w, h, act == null ? 0x33FFFFFF : al(color, 0.9f));
        // Centring assumes 8 px tall glyphs.
        g.centeredText(font, t, x + w / 2, y + (h - 8) / 2, act == null ? 0xFFD8A36C : 0xFFFFFFFF);
        if (act != null) hits.add(x, y, w, h, act);
    }

    /**
     * Greedy word wrap on single spaces. A word wider than width stays unbroken on its own line,
     * and empty text returns an empty list.
     */
    static List<String> wrap(Font font, String text, int width) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String w : text.split(" ")) {
            // Starts a new line only when the current one is non-empty and adding the word would
            // exceed width.
            if (line.length() > 0 && font.width(line + " " + w) > width) { out.add(line.toString()); line = new StringBuilder(); }
            if (line.length() > 0) line.append(' ');
            line.append(w);
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }
}
