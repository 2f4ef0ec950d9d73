/*
 * Client-side trade window that draws a trade state sent by the server as JSON and turns clicks
 * into action messages sent back through LegacyClient.send. The static onState keeps the latest
 * state and when it arrived, then opens the screen or refreshes its shard field; onClosed drops
 * the state and closes the screen. Each frame, extractRenderState rebuilds the hits list of
 * clickable rectangles with their actions, and mouseClicked checks clicks against that list. The
 * shard field is debounced: each edit stamps a time, and tick sends the amount once more than 600
 * ms pass without another edit.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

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
import net.minecraft.world.item.ItemStack;

/** Экран обмена: наши/их предложения, готовность, обратный отсчёт. */
final class TradeScreen extends Screen {

    /**
     * Rebuilt every frame. Each entry is {x, y, width, height, Runnable}, stored in draw order;
     * mouseClicked runs the first entry that contains the click.
     */
    private final List<Object[]> hits = new ArrayList<>();
    /**
     * Panel rectangle, computed in init and reused by all drawing.
     */
    private int px, py, pw, ph;
    /** Поле осколков «предлагаю». */
    private EditBox shards;
    /**
     * Time of the last accepted digit edit; typing marks an edit that tick has not sent yet.
     */
    private long typedAt;
    private boolean typing;

    TradeScreen() { super(Component.literal("Обмен")); }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Dims the whole window behind the panel with a translucent dark fill.
        g.fill(0, 0, width, height, 0xB0050709);
    }

    @Override
    protected void init() {
        // панель не больше 330×268 и не больше окна, по центру
        pw = Math.min(width - 8, 330);
        ph = Math.min(height - 8, 268);
        // Centres the panel. For example, a 300×200 window gives pw = min(292, 330) = 292 and ph =
        // min(192, 268) = 192, so px = py = 4.
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        // The field sits just under the "mine" offer block, which spans y+24 to y+102.
        shards = new EditBox(font, px + 10, py + 106, 90, 13, Component.literal("Осколки"));
        // Eight digits at most, so the largest value is 99,999,999 and it always fits in a long.
        shards.setMaxLength(8);
        shards.setHint(Component.literal("0"));
        // The responder strips non-digits, so "12a" becomes "12". The setValue call runs the
        // responder again with the clean text, and that second call marks typing; the return stops
        // the dirty text from being handled.
        shards.setResponder(s -> {
            String digits = s.replaceAll("\\D", "");
            if (!digits.equals(s)) {
                shards.setValue(digits);
                return;
            }
            typing = true;
            typedAt = System.currentTimeMillis();
        });
        addRenderableWidget(shards);
        // Fills the field from any state that arrived before the screen was initialised.
        refreshShards();
    }

    /**
     * Copies the server's my_shards into the field. A focused field is left alone so server
     * updates don't overwrite the player's typing. Zero shows as empty so the "0" hint appears.
     */
    void refreshShards() {
        if (state == null || shards == null || shards.isFocused()) return;
        long mine = state.get("my_shards").getAsLong();
        shards.setValue(mine == 0 ? "" : String.valueOf(mine));
        // setValue above fires the responder, which sets typing; clearing it here stops tick from
        // sending the server's own value back.
        typing = false;
    }

    @Override
    public void tick() {
        // Each edit moves typedAt forward, so only a pause of more than 600 ms sends the amount.
        if (typing && System.currentTimeMillis() - typedAt > 600) {
            typing = false;
            long n = 0;
            // An empty field counts as 0, and text that fails to parse is also sent as 0.
            try { n = shards.getValue().isEmpty() ? 0 : Long.parseLong(shards.getValue()); }
            catch (Exception ignored) {}
            // Produces {"a":"tr_shards","n":n}.
            send("tr_shards", "n", n);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Cleared first so only controls drawn in this frame can be clicked. With no state the
        // list stays empty.
        hits.clear();
        // A local snapshot, so the whole frame reads one state even if onState replaces it
        // meanwhile.
        JsonObject st = state;

        // A one-pixel gold border, with the gradient body drawn over its inside.
        g.fill(px - 1, py - 1, px + pw + 1, py + ph + 1, 0x99F5C542);
        g.fillGradient(px, py, px + pw, py + ph, 0xF40E1418, 0xF4060A0C);
        // Without a state only the empty panel and the shard field are drawn.
        if (st == null) {
            super.extractRenderState(g, mouseX, mouseY, delta);
            return;
        }

        String partner = st.get("partner").getAsString();
        g.text(font, "⇄ ОБМЕН С ИГРОКОМ " + partner, px + 10, py + 8, 0xFFF5C542, false);
        btn(g, mouseX, mouseY, px + pw - 22, py + 5, 16, 14, "✕", 0xFF6B6B,
                () -> send("tr_cancel", null, null));

        // Two columns with 10 px margins and a 10 px gap. With pw 330, half is 150, so the partner
        // column starts at px+170.
        int half = (pw - 30) / 2;
        boolean my = st.get("my_ready").getAsBoolean();
        boolean their = st.get("their_ready").getAsBoolean();
        boolean busy = st.get("busy").getAsBoolean();

        // Only our own offer is takeable, meaning its items can be clicked to remove them.
        offer(g, mouseX, mouseY, px + 10, py + 24, half, "Ты отдаёшь", st.getAsJsonArray("mine"), true, my);
        offer(g, mouseX, mouseY, px + 20 + half, py + 24, half, partner + " отдаёт",
                st.getAsJsonArray("theirs"), false, their);

        // осколки: мои (у поля ввода) и их (над блоком партнёра)
        g.text(font, "◈", px + 104, py + 109, 0xFFD8A36C, false);
        // Shows a dash while the balance is unknown (null).
        Long bal = BalanceHud.balance();
        g.text(font, "у тебя: " + (bal == null ? "—" : TradeServerFmt.fmt(bal)) + " ◈", px + 10, py + 122, 0xFF98725B, false);
        long theirShards = st.get("their_shards").getAsLong();
        // The partner's shard amount is drawn brighter only when it is positive.
        g.text(font, "◈ " + TradeServerFmt.fmt(theirShards), px + 20 + half, py + 109,
                theirShards > 0 ? 0xFFD8A36C : 0xFF98725B, false);

        // инвентарь — клик по предмету кладёт его в обмен
        int iy = py + 140;
        g.text(font, "Твой инвентарь — нажми на предмет, чтобы положить его в обмен",
                px + 10, iy, 0xFFD8A36C, false);
        Minecraft mc = Minecraft.getInstance();
        // Centres a 9-column grid; 9 × 18 gives 162 px.
        int gx = px + (pw - 162) / 2, gy = iy + 11;
        if (mc.player != null) for (int s = 0; s < 36; s++) {
            // Slots 0–8 (hotbar) go in row 3 with an extra 4 px gap, and slots 9–35 fill rows 0–2.
            // For example, s = 20 gives row (20−9)/9 = 1 and column 2.
            int row = s < 9 ? 3 : (s - 9) / 9;
            int cx = gx + (s % 9) * 18, cy = gy + row * 18 + (s < 9 ? 4 : 0);
            ItemStack is = mc.player.getInventory().getItem(s);
            boolean hover = mouseX >= cx && mouseX < cx + 18 && mouseY >= cy && mouseY < cy + 18;
            g.fill(cx, cy, cx + 17, cy + 17, hover && !is.isEmpty() ? 0x55F5C542 : 0x33FFFFFF);
            if (!is.isEmpty()) {
                g.item(is, cx, cy);
                g.itemDecorations(font, is, cx, cy);
                if (hover) g.setTooltipForNextFrame(font, is, mouseX, mouseY);
                // While busy, inventory items register no hits, so nothing can be added
                // mid-exchange.
                if (!busy) {
                    int slot = s;
                    hits.add(new Object[]{cx, cy, 18, 18, (Runnable) () -> send("tr_add", "slot", slot)});
                }
            }
        }

        // нижняя полоса: статус + кнопки готовности
        int by = py + ph - 22;
        // Countdown in milliseconds, measured from stateAt.
        long cd = st.get("countdown").getAsLong();
        // Checked in order: busy, countdown, only us ready, only partner ready, otherwise
        // instructions. The countdown is rounded up to seconds with a minimum of 1; cd = 3000 with
        // 1200 ms elapsed gives (1800 + 999) / 1000 = 2.
        String status = busy ? "Проводим обмен…"
                : cd > 0 ? "Обмен через " + Math.max(1, (cd
                        - (System.currentTimeMillis() - stateAt) + 999) / 1000) + "…"
                : my && !their ? "Ждём, пока " + partner + " нажмёт «Готов»"
                : !my && their ? partner + " готов — проверь и нажми «Готов»"
                : "Положи предметы и/или Осколки, затем «Готов»";
        g.text(font, LegacyHud.cut(font, status, pw - 20), px + 10, by - 12,
                cd > 0 || busy ? 0xFF3FE08A : 0xFFF4E4D5, false);

        // Sends the opposite of our current ready flag. A null action while busy draws the button
        // disabled and adds no hit.
        btn(g, mouseX, mouseY, px + pw - 154, by, 70, 16, my ? "Не готов" : "Готов",
                my ? 0xF4E4D5 : 0x3FE08A, busy ? null : () -> send("tr_ready", "on", !my));
        btn(g, mouseX, mouseY, px + pw - 80, by, 70, 16, "Отменить", 0xFF6B6B,
                busy ? null : () -> send("tr_cancel", null, null));

        // Drawn after our own fills so widgets stay on top.
        super.extractRenderState(g, mouseX, mouseY, delta); // поля ввода поверх нашей подложки
    }

    /** Блок предложений обеих сторон: до 12 предметов сеткой 6×2, у нашего —
     * клик снимает предмет из обмена, у чужого — только тултип. */
    private void offer(GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y, int w,
                       String title, JsonArray items, boolean takeable, boolean ready) {
        // Each block is a fixed 78 px tall and gets a green tint when its side is ready.
        g.fill(x, y, x + w, y + 78, ready ? 0x2A3FE08A : 0x14FFFFFF);
        g.outline(x, y, w, 78, ready ? 0xFF3FE08A : 0x33FFFFFF);
        // The title is cut short enough to leave room for the "ready" label on the right.
        g.text(font, LegacyHud.cut(font, title, w - 50), x + 5, y + 4, 0xFFFFFFFF, false);
        if (ready) g.text(font, "✔ готов", x + w - 5 - font.width("✔ готов"), y + 4, 0xFF3FE08A, false);

        // Centres a 6×2 grid 108 px wide; entries past 12 are not shown.
        int sx = x + (w - 108) / 2, sy = y + 16;
        for (int s = 0; s < 12; s++) {
            int cx = sx + (s % 6) * 18, cy = sy + (s / 6) * 18;
            g.fill(cx, cy, cx + 17, cy + 17, 0x40000000);
            g.outline(cx, cy, 17, 17, 0x22FFFFFF);
            // Cells beyond the item count are still drawn as empty frames.
            if (s >= items.size()) continue;
            // Items that decode to EMPTY are skipped like empty cells.
            ItemStack is = dec(items.get(s));
            if (is.isEmpty()) continue;
            boolean hover = mouseX >= cx && mouseX < cx + 17 && mouseY >= cy && mouseY < cy + 17;
            g.item(is, cx, cy);
            g.itemDecorations(font, is, cx, cy);
            if (hover) {
                g.fill(cx, cy, cx + 17, cy + 17, takeable ? 0x40FF6B6B : 0x30FFFFFF);
                g.setTooltipForNextFrame(font, is, mouseX, mouseY);
            }
            // Removal hits exist only for our block and only when not busy. The index sent as "i"
            // is the item's position in the server's array.
            if (takeable && (state == null || !state.get("busy").getAsBoolean())) {
                int slot = s;
                hits.add(new Object[]{cx, cy, 17, 17,
                        (Runnable) () -> send("tr_remove", "i", slot)});
            }
        }
        if (takeable) g.text(font, "нажми, чтобы убрать", x + 5, y + 56, 0xFF98725B, false);
    }

    private void btn(GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y, int w, int h,
                     String label, int color, Runnable action) {
        // A null action means disabled: no hover, dim colours and no hit entry.
        boolean hover = action != null && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        g.fill(x, y, x + w, y + h, action == null ? 0x14FFFFFF
                : (hover ? LegacyHud.al(color, 0.45f) : LegacyHud.al(color, 0.22f)));
        g.outline(x, y, w, h, action == null ? 0x22FFFFFF : LegacyHud.al(color, 0.85f));
        g.centeredText(font, label, x + w / 2, y + (h - 8) / 2, action == null ? 0xFF98725B : 0xFFFFFFFF);
        if (action != null) hits.add(new Object[]{x, y, w, h, action});
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean bt) {
        // super goes first so the shard field gets its clicks and focus. After that only the left
        // button (0) is checked against hits.
        if (super.mouseClicked(click, bt)) return true;
        if (click.button() != 0) return false;
        // Loops over a copy, so any change an action makes to hits cannot disturb this loop.
        for (Object[] hit : new ArrayList<>(hits)) {
            int hx = (Integer) hit[0], hy = (Integer) hit[1];
            int hw = (Integer) hit[2], hh = (Integer) hit[3];
            if (click.x() >= hx && click.x() < hx + hw && click.y() >= hy && click.y() < hy + hh) {
                // Sound errors are swallowed so the action still runs.
                if (MenuClient.settings.uiSounds) try {
                    minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                } catch (Throwable ignored) { }
                ((Runnable) hit[4]).run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Key code 256 sends a cancel and consumes the key, so super's handling is skipped.
        if (input.key() == 256) { send("tr_cancel", null, null); return true; }
        return super.keyPressed(input);
    }

    @Override
    public void onClose() {
        // закрытие экрана = отмена обмена, как и крестик
        send("tr_cancel", null, null);
    }

    // --- состояние, пришедшее с сервера ---

    static JsonObject state;
    /**
     * When the current state arrived; it is the base for the countdown.
     */
    static long stateAt;
    /**
     * Inviting player's nick, where empty means no invite. inviteAt is when the invite arrived,
     * and TradeTab shows it for 60 s.
     */
    static String invite = "";
    static long inviteAt;

    /** Отправляет действие обмена на сервер с необязательным параметром key=value. */
    static void send(String action, String key, Object value) {
        JsonObject msg = new JsonObject();
        msg.addProperty("a", action);
        if (key != null) {
            if (value instanceof Number) msg.addProperty(key, (Number) value);
            else if (value instanceof Boolean) msg.addProperty(key, (Boolean) value);
            else msg.addProperty(key, String.valueOf(value));
        }
        LegacyClient.send(msg);
    }

    static void onState(JsonObject st) {
        state = st;
        stateAt = System.currentTimeMillis();
        Minecraft mc = Minecraft.getInstance();
        // Opens a new screen if none is showing; otherwise it only refreshes the shard field,
        // since init refreshes a new screen anyway.
        if (!(mc.gui.screen() instanceof TradeScreen)) mc.gui.setScreen(new TradeScreen());
        else ((TradeScreen) mc.gui.screen()).refreshShards();
    }

    /**
     * Clears the state and closes the screen only when a trade screen is the one showing.
     */
    static void onClosed(JsonObject out) {
        state = null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() instanceof TradeScreen) mc.gui.setScreen(null);
    }

    /**
     * Decodes the item with the current level's registries. With no level, a failed parse or an
     * exception, it returns EMPTY, which callers skip.
     */
    static ItemStack dec(JsonElement el) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return ItemStack.EMPTY;
        try {
            return ItemStack.CODEC.parse(mc.level.registryAccess()
                    .createSerializationContext(JsonOps.INSTANCE), el).result().orElse(ItemStack.EMPTY);
        } catch (Exception e) {
            return ItemStack.EMPTY;
        }
    }
}
