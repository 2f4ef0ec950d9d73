/*
 * Receives JSON events from the server over a Fabric network payload and turns them into
 * client-side effects: a full-screen colour flash with camera shake drawn from a HUD element, a
 * non-positional anthem sound, and a custom invitation screen. All of it works through static
 * fields. The packet handler writes them on the client thread, the HUD callback reads them every
 * frame, and the tick listener reads them every tick. The tick listener reopens a pending invite
 * once no screen is open, and clears it when it expires or the player leaves the world. Accepting
 * the invite sends a command back to the server.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Клиент ceremony-события: принимает Ev от сервера и рисует его,
 * а не просто показывает сообщение.
 *
 * <p>Три вещи: закадровый гимн, «встряска» экрана (вспышка + покачивание
 * камеры) и экран-приглашение — свой, со свечением, а не стандартное
 * «принять/отклонить» Minecraft.
 */
public final class EventClient {

    /**
     * The anthem currently playing, or null when none is, so stopping it twice does nothing.
     */
    private static SoundInstance anthem;

    /**
     * Flash colour as 0xRRGGBB and its peak alpha; the alpha is shifted into the top byte, so it
     * is expected to be in 0–255.
     */
    private static int flashRgb, flashAlpha;
    /**
     * Flash start and duration in wall-clock milliseconds; a flashMs of zero means no flash.
     */
    private static long flashStart, flashMs;
    /**
     * Amplitude in degrees, added to yaw and (scaled) to pitch.
     */
    private static double shakeAmp;
    private static long shakeStart, shakeMs;
    /**
     * Offsets already applied to the camera on the previous frame, so each frame applies only the
     * difference and the view returns to the player's own aim when the shake ends.
     */
    private static double lastYaw, lastPitch;

    /**
     * A non-null inviter name means an invite is pending.
     */
    private static String inviteFrom;
    /**
     * Expiry of the pending invite, in epoch milliseconds.
     */
    private static long inviteUntil;

    private EventClient() {}

    /**
     * Must run once at client start; it wires the packet receiver, the HUD element and the tick
     * listener, which all share the static state above.
     */
    static void register() {
        // ── приём события с сервера ─────────────────────────────────
        ClientPlayNetworking.registerGlobalReceiver(Eternal.Ev.TYPE,
                (ev, ctx) -> ctx.client().execute(() -> {
            // The handler is posted through execute, so the fields are only touched on the client
            // thread. A missing field or malformed JSON throws; the throw is logged as a warning
            // and the whole event is dropped.
            try {
                JsonObject o = JsonParser.parseString(ev.json()).getAsJsonObject();
                switch (o.get("type").getAsString()) {
                    case "screenfx" -> {
                        long now = System.currentTimeMillis();
                        // Accepts "#RRGGBB" or "RRGGBB"; an unparsable colour falls back to a
                        // fixed default instead of aborting the event.
                        try { flashRgb = Integer.parseInt(
                                o.get("color").getAsString().replace("#", ""), 16);
                        } catch (Exception ignored) { flashRgb = 0xBFFFF6; }
                        flashAlpha = o.get("alpha").getAsInt();
                        // Durations arrive in game ticks; ×50 converts them to ms at 20 ticks per
                        // second, e.g. flash 10 → 500 ms.
                        flashMs = o.get("flash").getAsInt() * 50L;
                        flashStart = now;
                        double shake = o.get("shake").getAsDouble();
                        // This local shadows the static field, which is why the assignment below
                        // qualifies it with the class name.
                        long shakeMs = o.get("shakeTicks").getAsInt() * 50L;
                        // A zero or negative shake leaves any running shake untouched rather than
                        // cancelling it.
                        if (shake > 0 && shakeMs > 0) {
                            shakeAmp = shake;
                            EventClient.shakeMs = shakeMs;
                            shakeStart = now;
                        }
                    }
                    case "anthem_play" -> playAnthem();
                    case "anthem_stop" -> stopAnthem();
                    case "invite" -> {
                        inviteFrom = o.get("from").getAsString();
                        // E.g. seconds 90 → valid until 90 000 ms from now.
                        inviteUntil = System.currentTimeMillis()
                                + o.get("seconds").getAsInt() * 1000L;
                        // Opens at once only if no screen is open; otherwise the tick listener
                        // retries.
                        showInvite();
                    }
                    case "invite_close" -> {
                        inviteFrom = null;
                        Minecraft mc = Minecraft.getInstance();
                        // Only our own screen is closed, so a pause menu or inventory stays open;
                        // the invite is already cleared above.
                        if (mc.gui.screen() instanceof InviteScreen) {
                            mc.gui.setScreen(null);
                        }
                    }
                    default -> { }
                }
            } catch (Exception e) {
                AdminServer.LOG.warn("CALRAREL event: {}", e.toString());
            }
        }));

        // ── оверлей: вспышка + покадровая встряска ──────────────────
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("calrarel_sync", "ceremony_screen_fx"),
                (g, dt) -> {
            // Errors are swallowed so a failing effect cannot break HUD rendering on every frame.
            try { screenFx(g); } catch (Throwable ignored) { }
        });

        // гимн останавливается, когда игрок вышел из мира
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // No level means the player is disconnected or in the menu: stop the sound and drop
            // the invite.
            if (mc.level == null) {
                if (anthem != null) stopAnthem();
                inviteFrom = null;
            } else {
                // приглашение может прийти, пока открыт другой экран
                // (пауза, инвентарь) — показываем, как только экран освободится
                if (inviteFrom != null && System.currentTimeMillis() < inviteUntil
                        && mc.gui.screen() == null
                        && mc.player != null && !mc.player.isDeadOrDying()) {
                    showInvite();
                }
                // Expiry only clears the flag; an open InviteScreen sees the null on its next
                // render and closes itself.
                if (inviteFrom != null && System.currentTimeMillis() >= inviteUntil) {
                    inviteFrom = null;
                }
            }
        });
    }

    // ───────────────── вспышка + покачивание камеры ─────────────────

    private static void screenFx(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();

        if (flashMs > 0 && now - flashStart < flashMs) {
            // t falls linearly from 1 to 0, and squaring it gives an ease-out fade; e.g. alpha 200
            // at the halfway point → t 0.5 → a = 50.
            double t = 1.0 - (double) (now - flashStart) / flashMs;
            int a = (int) (flashAlpha * t * t);
            if (a > 0) {
                // flashRgb is masked to 24 bits so stray high bits cannot alter the packed alpha.
                g.fill(0, 0, g.guiWidth(), g.guiHeight(), (a << 24) | (flashRgb & 0xFFFFFF));
            }
        }

        double offYaw = 0, offPitch = 0;
        if (shakeMs > 0 && now - shakeStart < shakeMs && mc.player != null) {
            // t is in seconds; sine at 43 rad/s and cosine at 51 rad/s give two unequal
            // frequencies for yaw and pitch. k decays linearly to 0 at the end, and pitch uses 70%
            // of the amplitude.
            double t = (now - shakeStart) / 1000.0;
            double k = 1.0 - (double) (now - shakeStart) / shakeMs;
            offYaw = Math.sin(t * 43) * shakeAmp * k;
            offPitch = Math.cos(t * 51) * shakeAmp * 0.7 * k;
        }
        // This also runs when the new offset is zero but the last one is not, so the final frame
        // removes the leftover offset.
        if (mc.player != null && (offYaw != 0 || offPitch != 0
                || lastYaw != 0 || lastPitch != 0)) {
            // Applying deltas instead of absolute angles keeps the player's own mouse movement
            // during the shake.
            double dyaw = offYaw - lastYaw, dpitch = offPitch - lastPitch;
            mc.player.setYRot((float) (mc.player.getYRot() + dyaw));
            // The previous-tick rotation is moved by the same delta, so interpolation between
            // ticks does not smear the jump.
            mc.player.yRotO += (float) dyaw;
            // Pitch is kept within the valid range of −90 to 90.
            mc.player.setXRot((float) Math.max(-90, Math.min(90,
                    mc.player.getXRot() + dpitch)));
            mc.player.xRotO += (float) dpitch;
            lastYaw = offYaw;
            lastPitch = offPitch;
        }
    }

    // ───────────────────────── гимн ─────────────────────────────

    private static void playAnthem() {
        Minecraft mc = Minecraft.getInstance();
        // Stopping first keeps at most one anthem instance playing.
        stopAnthem();
        // глушим остальную музыку
        try { mc.getMusicManager().stopPlaying(); } catch (Throwable ignored) { }
        AdminServer.LOG.info("CALRAREL: anthem playing");
        // Relative at 0,0,0 with no attenuation plays at constant volume wherever the player
        // stands; no looping, no delay.
        anthem = new SimpleSoundInstance(
                Identifier.fromNamespaceAndPath("calrarel_sync", "anthem"),
                SoundSource.MASTER, 1.0f, 1.0f,
                RandomSource.create(), false, 0,
                SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        mc.getSoundManager().play(anthem);
    }

    private static void stopAnthem() {
        if (anthem != null) {
            try { Minecraft.getInstance().getSoundManager().stop(anthem); }
            catch (Throwable ignored) { }
            anthem = null;
        }
    }

    // ───────────────────── экран-приглашение ────────────────────

    private static void showInvite() {
        Minecraft mc = Minecraft.getInstance();
        // Never replaces a screen that is already open.
        if (inviteFrom != null && mc.gui.screen() == null) {
            mc.gui.setScreen(new InviteScreen());
        }
    }

    /** Наш экран приглашения: свечение, рамка-грань, кликабельные кнопки. */
    static final class InviteScreen extends Screen {

        /**
         * Button hit areas are rebuilt on every render, so clicks are tested against the last
         * drawn layout.
         */
        private final List<Btn> hits = new ArrayList<>();
        /**
         * The open time drives the 300 ms slide-in and the border pulse.
         */
        private final long opened = System.currentTimeMillis();

        InviteScreen() {
            super(Component.literal("Приглашение на церемонию"));
        }

        /**
         * The game keeps running while the invite is shown.
         */
        @Override public boolean isPauseScreen() { return false; }

        @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
            g.fill(0, 0, width, height, 0x66000000);
        }

        /**
         * Reached by Escape, by the "Later" button and by self-closing; each path drops the invite
         * so the tick listener won't reopen it.
         */
        @Override public void onClose() {
            // закрытие экрана снимает приглашение
            inviteFrom = null;
            super.onClose();
        }

        @Override @SuppressWarnings("null")
        public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
            hits.clear();
            // Closes itself once the invite was cleared by expiry or by the server.
            if (inviteFrom == null) { onClose(); return; }
            // appear goes from 0 to 1 over the first 300 ms while the panel slides up 16 px.
            float appear = Math.min(1f, (System.currentTimeMillis() - opened) / 300f);
            // pulse is in seconds; sin(pulse·2.2) sweeps the border between gold and cyan about
            // every 2.86 s (2π/2.2).
            double pulse = (System.currentTimeMillis() - opened) / 1000.0;

            int w = 300, h = 150;
            int x = (width - w) / 2;
            int y = (height - h) / 2 - Math.round((1f - appear) * 16);

            // свечение
            for (int i = 6; i >= 1; i--) {
                // Six nested rectangles: i=6 has alpha appear·6 and i=1 has appear·36, and the
                // overlapping fills add up toward the panel.
                int a = (int) (appear * (7 - i) * 6f);
                g.fill(x - i * 2, y - i * 2, x + w + i * 2, y + h + i * 2,
                        (a << 24) | 0x6FFFE9);
            }
            // панель с вертикальным градиентом
            g.fillGradient(x, y, x + w, y + h, 0xF00E262C, 0xF5050C10);
            // пульсирующая рамка-грань
            g.outline(x, y, w, h, 0xFF000000 | mix(0xF2C46B, 0x6FFFE9,
                    (Math.sin(pulse * 2.2) + 1) / 2));
            g.horizontalLine(x + 1, x + w - 2, y + 1, 0x33FFFFFF);

            // обложка
            try {
                Identifier portrait = Identifier.fromNamespaceAndPath(
                        "calrarel_sync", "textures/gui/achievements/eternal_guardian.png");
                // The whole 256×256 texture region is drawn into a 56×56 square; a failure is
                // swallowed so the screen still renders.
                g.blit(RenderPipelines.GUI_TEXTURED, portrait,
                        x + 12, y + 14, 0f, 0f, 56, 56, 256, 256, 256, 256);
            } catch (Throwable ignored) { }

            int cx = x + 80;
            g.text(font, "✦ ПРИГЛАШЕНИЕ ✦", cx, y + 16, 0xFFF2C46B, false);
            // The heading is scaled 1.4× about its own origin; popping restores the pose so later
            // text is unaffected.
            g.pose().pushMatrix();
            g.pose().translate(cx, y + 29);
            g.pose().scale(1.4f, 1.4f);
            g.text(font, "Церемония «Вечное»", 0, 0, 0xFF6FFFE9, true);
            g.pose().popMatrix();
            g.text(font, inviteFrom + " зовёт тебя увидеть", cx, y + 47, 0xFFE9FBF8, false);
            g.text(font, "древнего Хранителя CALRAREL.", cx, y + 58, 0xFFE9FBF8, false);

            // Whole seconds left, floored at 0; e.g. 125 → "2:05".
            long secs = Math.max(0, (inviteUntil - System.currentTimeMillis()) / 1000);
            g.text(font, "Приглашение действует ещё " + (secs / 60) + ":"
                    + String.format("%02d", secs % 60), cx, y + 74, 0xFF8FAFB0, false);

            // кнопки
            button(g, mx, my, x + 14, y + h - 40, w - 120, 26,
                    "⟶ Телепортироваться", true, () -> {
                // Accept: sends the command, clears the invite and closes the screen directly,
                // since the invite is already cleared.
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) mc.player.connection.sendCommand("ceremony accept");
                inviteFrom = null;
                mc.gui.setScreen(null);
            });
            // "Later" only closes the screen, which drops the invite.
            button(g, mx, my, x + w - 100, y + h - 40, 86, 26,
                    "Позже", false, this::onClose);
            super.extractRenderState(g, mx, my, dt);
        }

        private void button(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                            String label, boolean gold, Runnable action) {
            // Half-open bounds, the same test as Btn.hit.
            boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
            if (gold) {
                g.fillGradient(x, y, x + w, y + h,
                        hov ? 0xFFB9FFF6 : 0xFF8FFBEE, hov ? 0xFF5EE6D8 : 0xFF41D8C8);
            } else {
                g.fillGradient(x, y, x + w, y + h,
                        hov ? 0x3A8FFBEE : 0x1EFFFFFF, hov ? 0x2241D8C8 : 0x10FFFFFF);
                g.outline(x, y, w, h, hov ? 0xAA8FFBEE : 0x40FFFFFF);
            }
            // (h−8)/2 centres an 8-px line of text vertically, e.g. 26 → 9.
            g.centeredText(font, label, x + w / 2, y + (h - 8) / 2,
                    gold ? 0xFF03201F : 0xFFE9FBF8);
            // Buttons are stored in draw order, so on overlap the first one wins in mouseClicked.
            hits.add(new Btn(x, y, w, h, action));
        }

        @Override public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
            if (e.button() == 0) {
                // Left button only; the loop walks a copy of the list so the run action cannot
                // disturb the iteration.
                for (Btn b : new ArrayList<>(hits)) {
                    if (b.hit(e.x(), e.y())) { b.run().run(); return true; }
                }
            }
            return super.mouseClicked(e, dbl);
        }

        @Override public boolean keyPressed(KeyEvent e) {
            return super.keyPressed(e);
        }

        /**
         * Interpolates two 0xRRGGBB colours per channel, t=0 → c1 and t=1 → c2, e.g. red channel
         * 0xF2 and 0x6F at 0.5 → 176 (0xB0). The result has no alpha, so the caller ORs it in.
         */
        private static int mix(int c1, int c2, double t) {
            return ((int) ((c1 >> 16 & 0xFF) * (1 - t) + (c2 >> 16 & 0xFF) * t) << 16)
                    | ((int) ((c1 >> 8 & 0xFF) * (1 - t) + (c2 >> 8 & 0xFF) * t) << 8)
                    | (int) ((c1 & 0xFF) * (1 - t) + (c2 & 0xFF) * t);
        }

        private record Btn(int x, int y, int w, int h, Runnable run) {
            boolean hit(double mx, double my) {
                return mx >= x && mx < x + w && my >= y && my < y + h;
            }
        }
    }
}
