package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.Model;

/**
 * Menu screen. Clickable areas are collected into hits while drawing, so what can be clicked
 * always matches what was last drawn.
 */
public final class MenuScreen extends Screen {

    private int cw;
    /**
     * Each entry pairs a drawn rectangle with the action to run when it is clicked.
     */
    private final List<Btn> hits = new ArrayList<>();

    private record Btn(int x, int y, int w, int h, Runnable run, boolean content) {
        /**
         * The content flag is taken from drawingContent at the moment the button is created.
         */
        Btn(int x, int y, int w, int h, Runnable run) { this(x, y, w, h, run, drawingContent); }
        boolean hit(double mx, double my) {
            // Half-open test: a point on the right or bottom edge (x + w, y + h) is outside.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private boolean dragging;
    private int modelX0, modelY0, modelX1, modelY1;
    private String famSel;

    private int famView;
    private long famAsked;
    private long passAsked;

    private float famYaw;

    /**
     * Draws the familiars tab starting at (x, y0), queues rate-limited refresh requests, and
     * returns the vertical space used.
     */
    private int familiarsTab(GuiGraphicsExtractor g, int mx, int my, int x, int y0) {
        int y = y0;
        long now = System.currentTimeMillis();
        // Asks for the list when there is none, or when both the last request and the last arrival
        // are over 15 s old. Either way it asks at most once per 3 s, so a missing collection is
        // re-requested every 3 s, not every frame.
        if ((FamiliarClient.collection == null
                || (now - famAsked > 15000L && now - FamiliarClient.collectionAt > 15000L))
                && now - famAsked > 3000L) {
            famAsked = now;
            FamiliarClient.request("list", null, null);
        }
        JsonObject c = FamiliarClient.collection;
        // While the collection is loading, only a 20-pixel-high status line is reserved.
        if (c == null) { g.text(font, "Загружаю коллекцию…", x, y + 4, 0xFFC1ACA5, false); return 20; }

        // Pass data is refreshed after 60 s, and requests are never sent more than once per 4 s.
        if ((PassClient.data == null || now - PassClient.dataAt > 60_000L)
                && now - passAsked > 4000L) {
            passAsked = now;
            PassClient.request("view", null, null, null, null);
        }
        // Falls back to an empty array when the pass data or its "cases" field is absent or not an
        // array, which hides the case section.
        JsonArray cases = PassClient.data != null && PassClient.data.has("cases")
                && PassClient.data.get("cases").isJsonArray()
                ? PassClient.data.getAsJsonArray("cases") : new JsonArray();
        if (!cases.isEmpty()) {
            g.text(font, "Кейсы фамильяров · " + cases.size(), x, y + 2, 0xFFD8A36C, true);
            y += 14;
            for (JsonElement ce : cases) {
                JsonObject co = ce.getAsJsonObject();
                int cid = num(co, "id");
                JsonObject odds = co.has("odds") && co.get("odds").isJsonObject()
                        ? co.getAsJsonObject("odds") : new JsonObject();
                // A case card is 22 high, plus 10 for the odds row when the case has odds.
                int ch = 22 + (odds.isEmpty() ? 0 : 10);
                // The factor swings between 0.10 and 0.26 with a period of about 2.2 s (2π × 350
                // ms).
                glass(g, x, y, cw, ch, a(0xFFD8A36C, 0.18f + 0.08f * (float) Math.sin(now / 350.0)), 0x10000000, 0x88D8A36C);
                g.text(font, "✺ " + cut(str(co, "name"), cw - 150), x + 8, y + 6, 0xFFF4E4D5, false);
                int ox = x + 8;
                for (Map.Entry<String, JsonElement> oe : odds.entrySet()) {
                    // Odds keys must be integer rarity codes. Any other key throws
                    // NumberFormatException out of this method.
                    int rr = Integer.parseInt(oe.getKey());
                    String part = FamiliarDefs.rarityName(rr) + " " + oe.getValue().getAsString() + "%";
                    g.text(font, part, ox, y + 18, 0xFF000000 | FamiliarDefs.rarityColor(rr), false);
                    ox += font.width(part) + 8;
                }
                button(g, mx, my, x + cw - 112, y + (ch - 16) / 2, 104, 16,
                        "ОТКРЫТЬ КЕЙС", true, false, () -> PassClient.requestItem("open_case", cid));
                y += ch + 4;
            }
            y += 4;
        }
        JsonArray list = FamiliarClient.list();
        if (list.isEmpty()) {
            card(g, x, y, cw, 64);
            g.text(font, "У тебя пока нет фамильяров", x + 10, y + 10, 0xFFF4E4D5, true);
            int ty = y + 24;
            for (String ln : wrap("Фамильяры выдаются только в боевом пропуске CALRAREL PASS: "
                    + "забери кейс фамильяра на нужном уровне (R → Пропуск) и открой его здесь. "
                    + "Полученный фамильяр сам появится в коллекции.", cw - 20)) {
                g.text(font, ln, x + 10, ty, 0xFFC1ACA5, false);
                ty += 10;
            }
            // The empty-state card is 64 high, plus 6 of spacing below it.
            return y - y0 + 70;
        }
        // respawnIn is a snapshot value, so subtracting the time since the collection arrived
        // makes the countdown run locally between refreshes.
        long age = now - FamiliarClient.collectionAt;
        JsonObject sel = null;
        // Selection order: the remembered id, then a summoned familiar (the last one in the list
        // wins), then the first entry. The list cannot be empty here.
        for (JsonElement e : list)
            if (str(e.getAsJsonObject(), "id").equals(famSel)) sel = e.getAsJsonObject();
        if (sel == null) {
            for (JsonElement e : list)
                if (e.getAsJsonObject().get("summoned").getAsBoolean()) sel = e.getAsJsonObject();
            if (sel == null) sel = list.get(0).getAsJsonObject();
            famSel = str(sel, "id");
        }

        int cx = x, cy = y, cbw = 82, cbh = 26;
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            int col = 0xFF000000 | FamiliarDefs.rarityColor(num(o, "rarity") * 0 + num(o, "rarity"));
            // Wraps to a new row when the next 82-pixel cell would pass the right edge. Rows are
            // 30 apart (26 + 4).
            if (cx + cbw > x + cw) { cx = x; cy += cbh + 4; }
            boolean on = str(o, "id").equals(famSel);
            boolean hov = hover0(mx, my, cx, cy, cbw, cbh);
            glass(g, cx, cy, cbw, cbh, on ? a(col, 0.28f) : hov ? 0x2AFFFFFF : 0x18FFFFFF,
                    0x10000000, on ? col : a(col, 0.55f));
            g.fill(cx, cy, cx + 2, cy + cbh, col);
            g.text(font, cut(str(o, "name"), cbw - 10), cx + 6, cy + 4, on ? 0xFFF4E4D5 : 0xFFC1ACA5, false);
            long rem = lnum(o, "respawnIn") - age;
            String st = o.get("summoned").getAsBoolean() ? "● призван"
                    : rem > 0 ? "✖ " + FamiliarServerless.mmss(rem) : "ур. " + num(o, "level");
            g.text(font, st, cx + 6, cy + 15,
                    o.get("summoned").getAsBoolean() ? 0xFF7CFFB0 : rem > 0 ? 0xFFFF8A9A : 0xFFA58B82, false);
            if (o.get("summoned").getAsBoolean() || rem > 0)
                g.text(font, "" + num(o, "level"),
                        cx + cbw - 6 - font.width("" + num(o, "level")), cy + 15, 0xFFA58B82, false);
            String sid = str(o, "id");
            // Picking another familiar also resets the detail view to the abilities tab.
            hits.add(new Btn(cx, cy, cbw, cbh, () -> { famSel = sid; famView = 0; }));
            cx += cbw + 4;
        }
        y = cy + cbh + 8;
        int rarity = num(sel, "rarity");
        int col = 0xFF000000 | FamiliarDefs.rarityColor(rarity);
        int stage = num(sel, "stage");
        // The preview is a third of the width, but never more than 118.
        int pcw = Math.min(118, cw / 3), ph = 120;
        glass(g, x, y, pcw, ph, 0x33572530, 0x22140D15, a(col, 0.6f));
        g.fillGradient(x + 1, y + ph - 36, x + pcw - 1, y + ph - 1, 0, a(col, 0.18f));
        // The preview rectangle is stored on every frame it is drawn.
        modelX0 = x; modelY0 = y; modelX1 = x + pcw; modelY1 = y + ph;
        // Any failure while building or drawing the model is swallowed, so the preview stays empty
        // but the rest of the tab still draws.
        try {
            Set<String> parts = new HashSet<>();
            if (sel.has("parts")) for (JsonElement pe : sel.getAsJsonArray("parts"))
                parts.add(pe.getAsString());
            // Animation time advances 20 units per second and wraps every 100 s, back to 0 after
            // reaching 2000.
            float t = (now % 100_000L) / 50f;
            Model.Simple mdl = FamiliarRender.preview(str(sel, "id"), parts, stage, t, str(sel, "texture"));
            float spin = dragging ? 0f : (now % 36_000L) / 100f * 0.25f;
            g.skin(mdl, FamiliarRender.tex(str(sel, "texture")), ph * 0.62f, 12f, 150f + famYaw + spin, -0.6f,
                    x + 2, y + 2, x + pcw - 2, y + ph - 2);
        } catch (Throwable ignore) {}
        g.centeredText(font, "тяни — поворот", x + pcw / 2, y + ph + 3, 0xFFA58B82);

        int rx = x + pcw + 10, rw = cw - pcw - 10, yy = y;
        g.pose().pushMatrix();
        g.pose().translate(rx, yy); g.pose().scale(1.4f, 1.4f);
        // The text is scaled by 1.4, so the cut width is divided by the same factor. For example,
        // rw = 140 allows 100 unscaled pixels.
        g.text(font, cut(str(sel, "name"), (int) (rw / 1.4f)), 0, 0, col, true);
        g.pose().popMatrix();
        yy += 15;
        String rname = FamiliarDefs.rarityName(rarity);
        pill(g, rx, yy, rname, col);
        String stageName = stage == 2 ? "✦ Финальная форма" : stage == 1 ? "Пробуждение I" : "Начальная форма";
        pill(g, rx + pillW(rname) + 4, yy, stageName, stage > 0 ? 0xFFF2C46B : 0xFFC1ACA5);
        yy += 15;

        int lvl = num(sel, "level"), need = num(sel, "need"), xp = num(sel, "xp");
        // The cap stays 30 when cfg or its "max" field is missing or unreadable.
        int cap = 30; try { cap = c.getAsJsonObject("cfg").get("max").getAsInt(); } catch (Exception ignore) {}
        g.text(font, "Уровень " + lvl + " / " + cap, rx, yy, 0xFFF4E4D5, false);
        String xpr = lvl >= cap ? "максимум" : xp + " / " + need + " XP";
        g.text(font, xpr, rx + rw - font.width(xpr), yy, 0xFFC1ACA5, false);
        yy += 10;
        // need <= 0 draws an empty bar, which keeps the fraction from becoming infinite or NaN.
        bar(g, rx, yy, rw, 4, lvl >= cap ? 1f : need <= 0 ? 0f : (float) xp / need, 0xFFD8A36C);
        yy += 8;

        // maxHp is at least 1, so the health fraction below is always defined.
        int hp = num(sel, "hp"), hpMax = Math.max(1, num(sel, "maxHp"));
        long rem = lnum(sel, "respawnIn") - age;
        g.text(font, "Здоровье", rx, yy, 0xFFF4E4D5, false);
        // While respawning, health shows as 0 whatever hp the snapshot holds.
        String hps = rem > 0 ? "0 / " + hpMax : hp + " / " + hpMax;
        g.text(font, hps, rx + rw - font.width(hps), yy, 0xFFC1ACA5, false);
        yy += 10;
        bar(g, rx, yy, rw, 4, rem > 0 ? 0f : (float) hp / hpMax, 0xFFFF6B7A);
        yy += 8;

        g.text(font, "Урон " + str(sel, "damage") + "  ·  побед " + lnum(sel, "kills"), rx, yy, 0xFFC1ACA5, false);
        yy += 11;
        if (lvl < cap) {
            String nx = "Повышение: " + FamiliarServerless.money(lnum(sel, "cost"))
                    + "  ·  до " + cap + " ур.: " + FamiliarServerless.money(lnum(sel, "costToMax"));
            g.text(font, cut(nx, rw), rx, yy, 0xFFF2C46B, false);
            yy += 12;
        }

        boolean summoned = sel.get("summoned").getAsBoolean();
        // The behavior index is clamped to 0..3 so it always indexes BEHAVIOR.
        String line = summoned ? "● Призван · " + BEHAVIOR[Math.max(0, Math.min(3, num(sel, "behavior")))]
                : rem > 0 ? ("Восстанавливается: " + FamiliarServerless.mmss(rem)) : "Готов к призыву";
        g.text(font, line, rx, yy, summoned ? 0xFF7CFFB0 : rem > 0 ? 0xFFFF8A9A : 0xFFF4E4D5, false);
        yy += 12;
        String sid = str(sel, "id");
        if (summoned)
            button(g, mx, my, rx, yy, rw, 18, "ОТОЗВАТЬ", false, true, () -> FamiliarClient.request("recall", sid, null));
        else if (rem > 0)
            button(g, mx, my, rx, yy, rw, 18, "Восстановление " + FamiliarServerless.mmss(rem), false, false, null);
        else
            button(g, mx, my, rx, yy, rw, 18, "ПРИЗВАТЬ", true, false, () -> FamiliarClient.request("summon", sid, null));
        yy += 22;
        // Level-up is offered only below the cap and when the server marks it ready. While
        // "leveling" is set, the button shows progress and has no action.
        if (lvl < cap && sel.has("ready") && sel.get("ready").getAsBoolean()) {
            boolean busy = sel.has("leveling") && sel.get("leveling").getAsBoolean();
            button(g, mx, my, rx, yy, rw, 18, busy ? "Оплата…"
                    : "ПОВЫСИТЬ ДО " + (lvl + 1) + " УР. · " + FamiliarServerless.money(lnum(sel, "cost")),
                    !busy, false, busy ? null : () -> FamiliarClient.request("levelup", sid, null));
            yy += 22;
        } else if (lvl < cap) {
            g.text(font, cut("Повышение откроется, когда наберётся " + need + " XP", rw), rx, yy, 0xFFA58B82, false);
            yy += 12;
        }

        // Continues below whichever is taller: the preview with its caption, or the stats column.
        y = Math.max(y + ph + 14, yy) + 2;
        String[] tabs = {"СПОСОБНОСТИ", "ПОВЕДЕНИЕ", "ПРОГРЕСС"};
        // Three tabs with two 4-pixel gaps fill the width: 3 × tw + 8 <= cw.
        int tw = (cw - 8) / 3;
        for (int i = 0; i < 3; i++) {
            final int ti = i;
            button(g, mx, my, x + i * (tw + 4), y, tw, 16, tabs[i], famView == i, false, () -> famView = ti);
        }
        y += 22;

        if (famView == 0) {
            for (JsonElement ae : sel.getAsJsonArray("abilities")) {
                JsonObject ab = ae.getAsJsonObject();
                boolean open = ab.get("open").getAsBoolean();
                String kind = str(ab, "kind");
                int k = 0xFF000000 | FamiliarClient.kindColor(str(ab, "id"));
                List<String> body = wrap(str(ab, "desc"), cw - 16);
                int bh = 16 + body.size() * 10;
                glass(g, x, y, cw, bh, open ? a(k, 0.14f) : 0x10FFFFFF, 0x10000000,
                        open ? a(k, 0.6f) : 0x30FFFFFF);
                g.text(font, str(ab, "name"), x + 6, y + 4, open ? k : 0xFFA58B82, false);
                String right = (ab.has("slot") ? (str(ab, "slot").equals("passive") ? "пассивная"
                        : str(ab, "slot").equals("ult") ? "ульта" : "активная") + " · " : "")
                        + (kind.equals("attack") ? "атака" : kind.equals("defense") ? "защита" : "поддержка")
                        + " · " + num(ab, "cooldown") + " с";
                // A locked ability shows its unlock level. An open one on cooldown shows the
                // remaining seconds instead of its static info.
                if (!open) right = "откроется на " + num(ab, "unlock") + " ур.";
                else if (num(ab, "cd") > 0) right = "перезарядка " + num(ab, "cd") + " с";
                g.text(font, right, x + cw - 6 - font.width(right), y + 4,
                        open ? 0xFFC1ACA5 : 0xFFA58B82, false);
                for (int i = 0; i < body.size(); i++)
                    g.text(font, body.get(i), x + 6, y + 15 + i * 10, open ? 0xFFF4E4D5 : 0xFFA58B82, false);
                y += bh + 4;
            }
            if (rarity < 5)
                for (String ln : wrap("Чем выше редкость, тем больше разных способностей. Урон у всех редкостей одинаковый — редкость даёт разнообразие, а не силу.", cw)) {
                    g.text(font, ln, x, y, 0xFFA58B82, false);
                    y += 10;
                }
        } else if (famView == 1) {
            int beh = num(sel, "behavior");
            for (int i = 0; i < 4; i++) {
                int idx = i;
                boolean on = beh == i;
                List<String> body = wrap(BEHAVIOR_HINT[i], cw - 16);
                int bh = 16 + body.size() * 10;
                boolean hov = hover0(mx, my, x, y, cw, bh);
                glass(g, x, y, cw, bh, on ? 0x33D8A36C : hov ? 0x22FFFFFF : 0x10FFFFFF, 0x10000000,
                        on ? 0xFFD8A36C : 0x30FFFFFF);
                g.text(font, (on ? "● " : "○ ") + BEHAVIOR[i], x + 6, y + 4,
                        on ? 0xFFD8A36C : 0xFFF4E4D5, false);
                for (int l = 0; l < body.size(); l++)
                    g.text(font, body.get(l), x + 6, y + 15 + l * 10, 0xFFC1ACA5, false);
                // Clicking a card sends its index 0..3 as the new behavior.
                hits.add(new Btn(x, y, cw, bh, () -> FamiliarClient.request("behavior", sid, idx)));
                y += bh + 4;
            }
        } else {
            // Defaults apply when cfg is unreadable. If parsing fails partway, the values read
            // before the failure are kept. For example, a valid unlock array with no hpBonus keeps
            // evo levels 15 and 30.
            int[] unlock = {1, 10, 20, 25, 30};
            int bonus = 5, e1 = 15, e2 = 30;
            try {
                JsonObject cfg = c.getAsJsonObject("cfg");
                JsonArray arr = cfg.getAsJsonArray("unlock");
                for (int i = 0; i < 5; i++) unlock[i] = arr.get(i).getAsInt();
                bonus = cfg.get("hpBonus").getAsInt();
                e1 = cfg.get("evo1").getAsInt();
                e2 = cfg.get("evo2").getAsInt();
            } catch (Exception ignore) {}
            // Sorted by level. Milestones at the same level are joined with " · ", so an ability
            // unlocking at 5 shares a row with the health bonus at 5.
            TreeMap<Integer, String> evo = new TreeMap<>();
            JsonArray abs = sel.getAsJsonArray("abilities");
            for (int i = 0; i < abs.size(); i++)
                evo.merge(unlock[i], "Способность «" + str(abs.get(i).getAsJsonObject(), "name") + "»", (p, q) -> p + " · " + q);
            evo.merge(bonus, "Здоровье +15 %", (p, q) -> p + " · " + q);
            evo.merge(e1, "Пробуждение I: новый облик, способности сильнее на 25 %", (p, q) -> p + " · " + q);
            evo.merge(e2, "Финальная эволюция: финальная форма и знак максимального уровня", (p, q) -> p + " · " + q);
            for (Map.Entry<Integer, String> e : evo.entrySet()) {
                // A milestone counts as reached once the current level is at least its level.
                boolean got = lvl >= e.getKey();
                List<String> body = wrap(e.getValue(), cw - 44);
                int bh = 6 + body.size() * 10;
                g.fill(x, y, x + cw, y + bh, got ? 0x1AD8A36C : 0x0EFFFFFF);
                g.text(font, (got ? "✓ " : "") + e.getKey(), x + 4, y + 3, got ? 0xFFD8A36C : 0xFFA58B82, false);
                for (int l = 0; l < body.size(); l++)
                    g.text(font, body.get(l), x + 36, y + 3 + l * 10, got ? 0xFFF4E4D5 : 0xFFC1ACA5, false);
                y += bh + 2;
            }
            y += 4;
            for (String ln : wrap("Сначала фамильяр набирает опыт в боях (только там, где сражался сам; за однообразный фарм опыт снижается), затем повышение уровня оплачивается Осколками Эха. Эволюции на 15 и 30 уровнях бесплатны.", cw)) {
                g.text(font, ln, x, y, 0xFFA58B82, false);
                y += 10;
            }
        }
        // Height used, plus 6 of trailing space.
        return y - y0 + 6;
    }

    /** Symbol shown for a reward type. */
    private static String glyph(String type) {
        return switch (type) {
            case "shards"       -> "◈";
            case "title"        -> "✦";
            case "achievement"  -> "★";
            case "shop_item"    -> "▣";
            case "fam_case", "familiar" -> "✺";
            case "item"         -> "⛏";
            default             -> "✧";
        };
    }

    /** A short icon without a slash wins; everything else falls back to the type glyph. */
    private static String glyph(JsonObject it) {
        String ic = str(it, "icon");
        // Counting code points rather than chars lets an emoji stored as a surrogate pair count as
        // one symbol.
        if (!ic.isEmpty() && ic.codePointCount(0, ic.length()) <= 2 && !ic.contains("/")) return ic;
        return glyph(str(it, "type"));
    }

}
