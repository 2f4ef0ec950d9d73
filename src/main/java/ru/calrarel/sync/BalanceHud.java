/*
 * Shows the player's balance in a small panel at the bottom right of the HUD, drawn before chat,
 * with a flash and a rising +/− amount whenever the value changes. A tick handler asks the menu
 * channel to reload when MenuClient.data is missing or older than 90 seconds. balance reads the
 * value from that data at site.profile.balance. Drawing compares each value with the last one
 * shown to derive the change, and keeps that in static state. Both the request and the drawing
 * stop while the balanceHud setting is off.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

final class BalanceHud {
    private BalanceHud() {}

    /**
     * Serves two purposes: the age at which cached data counts as stale, and the minimum gap
     * between requests.
     */
    private static final long REFRESH_MS = 90_000L;
    private static long lastAsk;
    /**
     * Long.MIN_VALUE marks that nothing has been drawn yet, so the first value produces no change.
     */
    private static long shown = Long.MIN_VALUE;
    private static long delta;
    private static long deltaAt;

    /**
     * Set once draw throws. The panel then stays off from that point on, instead of failing on
     * every frame.
     */
    private static boolean broken;

    static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(c -> {
            if (c.player == null || c.level == null ||
                    !MenuClient.settings.balanceHud) return;
            long now = System.currentTimeMillis();
            boolean stale = MenuClient.data == null ||
                    now - MenuClient.dataAt > REFRESH_MS;
            // lastAsk is updated before sending, so an unavailable channel or a failed send still
            // waits a full 90 seconds before the next try. The tickCount check holds off the first
            // request until the player has existed for more than 100 ticks.
            if (stale && now - lastAsk > REFRESH_MS && c.player.tickCount > 100) {
                lastAsk = now;
                try {
                    if (ClientPlayNetworking.canSend(MenuServer.Req.TYPE))
                        MenuClient.request("{\"action\":\"open\"}");
                } catch (Throwable ignored) {

                }
            }
        });

        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("calrarel_sync", "balance"),
                (g, d) -> {
                    if (broken) return;
                    if (!MenuClient.settings.balanceHud) return;
                    try {
                        draw(g);
                    } catch (Throwable t) {
                        broken = true;
                        AdminServer.LOG.warn("CALRAREL balance HUD disabled: {}",
                                t.toString());
                    }
                });
    }

    static Long balance() {
        JsonObject d = MenuClient.data;
        if (d == null || !d.has("site") || !d.get("site").isJsonObject()) return null;
        JsonObject site = d.getAsJsonObject("site");
        if (!site.has("profile") || !site.get("profile").isJsonObject()) return null;
        JsonObject p = site.getAsJsonObject("profile");
        if (!p.has("balance") || p.get("balance").isJsonNull()) return null;
        // Any missing level or a non-numeric balance yields null, and draw then shows nothing.
        try { return p.get("balance").getAsLong(); } catch (Exception e) { return null; }
    }

    private static String fmt(long v) {
        // Groups thousands with commas in the root locale, then replaces the commas with spaces,
        // so 1234567 becomes 1 234 567.
        return String.format(Locale.ROOT, "%,d", v).replace(',', ' ');
    }

    private static void draw(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (mc.gui.screen() instanceof MenuScreen || mc.gui.screen() instanceof PassScreen) return;
        Long bal = balance();
        if (bal == null) return;

        long now = System.currentTimeMillis();
        if (shown == Long.MIN_VALUE) { shown = bal; }
        else if (bal != shown) { delta = bal - shown; deltaAt = now; shown = bal; }

        Font f = mc.font;
        String num = fmt(bal);
        String label = "ОСКОЛКИ ЭХА";
        float ls = 0.75f;
        int labelW = Math.round(f.width(label) * ls);
        // The label is drawn at 0.75 scale, so its width is scaled the same way before it is
        // compared with the number's width. The panel sits 4 pixels from the right and bottom
        // edges.
        int contentW = Math.max(f.width(num), labelW) + 12;
        int bw = contentW + 14;
        int bh = 22;
        int x = g.guiWidth() - bw - 4;
        int y = g.guiHeight() - bh - 4;

        // The flash falls linearly from 1 to 0 over 1.5 seconds. At 750 ms it is 0.5, which gives
        // a border alpha of 0.35 + 0.25 = 0.6.
        float flash = deltaAt > 0 && now - deltaAt < 1500
                ? 1f - (now - deltaAt) / 1500f : 0f;
        MenuScreen.rrect(g, x - 1, y - 1, bw + 2, bh + 2,
                argb(0xD8A36C, 0.35f + 0.5f * flash));
        MenuScreen.rrect(g, x, y, bw, bh, 0xD912080D);
        g.fillGradient(x + 1, y + 1, x + bw - 1,
                y + bh / 2, 0x2AD8A36C, 0);

        MenuScreen.shard(g, x + 5, y + 8, 0xFFD8A36C);
        g.pose().pushMatrix();
        g.pose().translate(x + 6 + 12, y + 3);
        g.pose().scale(ls, ls);
        g.text(f, label, 0, 0, 0xFFD8A36C, false);
        g.pose().popMatrix();
        g.text(f, num, x + 6 + 12, y + 11, 0xFFF4E4D5, true);

        // The change text lasts 3.5 seconds, rising 8 pixels and fading by 1 − p², so it stays
        // mostly opaque early and drops off near the end.
        if (deltaAt > 0 && now - deltaAt < 3500 && delta != 0) {
            float p = (now - deltaAt) / 3500f;
            String ds = (delta > 0 ? "+" : "−") + fmt(Math.abs(delta));
            int col = delta > 0 ? 0x7CF29A : 0xFF7A7A;
            g.text(f, ds, x + bw - f.width(ds) - 2,
                    y - 11 - Math.round(p * 8),
                    argb(col, 1f - p * p), true);
        }
    }

    private static int argb(int rgb, float a) {
        // Alpha is clamped to 0..255 before going into the top byte, so 0.6 becomes 153.
        int c = Math.max(0, Math.min(255, Math.round(a * 255f)));
        return (c << 24) | (rgb & 0xFFFFFF);
    }
}
