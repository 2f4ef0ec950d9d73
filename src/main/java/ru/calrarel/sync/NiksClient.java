/*
 * Client side of the owner's abilities. register() wires up the key mappings, a receiver for state
 * packets, a reset on disconnect, a per-tick input handler and a HUD element. Each state packet
 * replaces the shared JSON snapshot and its arrival time. Every countdown getter subtracts the
 * time elapsed since that arrival, so timers keep running down between packets. tick() turns
 * buffered key clicks into Cast packets or HUD toggles only while isNiks() holds. drawHud() fades
 * a status line and full-screen flashes using timestamps that receive() records. CAST, SCREEN and
 * HUD stay null until register() runs.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Клиентская часть способностей Никса: клавиши каста, экран способностей, переключение панели HUD
 * и приём состояния с сервера (перезарядки, параметры, id замеченных сущностей).
 */
public final class NiksClient {

    private NiksClient() {}

    /**
     * Ability ids are sent to the server and used as keys in the "left" and "cooldowns" objects.
     * NAMES, ICONS, DEFAULT_KEYS and CAST are indexed in parallel with this array, so all of them
     * must keep the same order and length.
     */
    static final String[] KEYS = {"z", "x", "c", "v", "g"};
    static final String[] NAMES = {"Эхо-рассечение", "Скалковая хватка", "Рывок глубин", "Пульс сердца", "Форма Вардена"};
    static final String[] ICONS = {"◈", "☣", "➶", "♥", "♞"};
    private static final int[] DEFAULT_KEYS = {
        GLFW.GLFW_KEY_Z, GLFW.GLFW_KEY_X, GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_V, GLFW.GLFW_KEY_G
    };

    static final KeyMapping[] CAST = new KeyMapping[KEYS.length];
    static KeyMapping SCREEN, HUD;

    /**
     * Holds the latest server snapshot, replaced whole by each packet and set to null on
     * disconnect. stateAt is the local wall-clock time it arrived and is the base for every
     * countdown.
     */
    static JsonObject state;
    static long stateAt;

    /** Локальные моменты начала ульты и срабатывания отказа от смерти. */
    private static long ultStartLocal, refusalFlashAt;
    /**
     * These hold the previous packet's flags; receive() compares against them to catch the moment
     * each effect turns on.
     */
    private static boolean wasUlt, wasRefusal;
    /** Локальные времена последних нажатий каста по каждой клавише. */
    static final long[] pressedAt = new long[KEYS.length + 2];
    /**
     * Fade level of the status line, from 0 to 1. hudFrameAt is the previous frame's time and
     * stays 0 until the first frame is drawn.
     */
    private static float hudShown;
    private static long hudFrameAt;

    static void register() {
        KeyMapping.Category cat = KeyMapping.Category.register(
            net.minecraft.resources.Identifier.fromNamespaceAndPath("calrarel_sync", "niks"));

        for (int i = 0; i < KEYS.length; i++) {
            CAST[i] = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.calrarel_sync.niks_" + KEYS[i], DEFAULT_KEYS[i], cat));
        }
        SCREEN = KeyMappingHelper.registerKeyMapping(
            new KeyMapping("key.calrarel_sync.niks_screen", GLFW.GLFW_KEY_N, cat));
        HUD = KeyMappingHelper.registerKeyMapping(
            new KeyMapping("key.calrarel_sync.niks_hud", GLFW.GLFW_KEY_H, cat));

        // The packet is handled through execute, so receive() runs on the client thread alongside
        // tick() and drawHud(). A malformed payload only logs a warning and keeps the previous
        // state.
        ClientPlayNetworking.registerGlobalReceiver(NiksServer.State.TYPE,
            (p, ctx) -> ctx.client().execute(() -> {
                try {
                    receive(JsonParser.parseString(p.json()).getAsJsonObject());
                } catch (Exception e) {
                    AdminServer.LOG.warn("Niks state: {}", e.toString());
                }
            }));
        // Dropping state makes isNiks() false at once and clears the outlines, so nothing from the
        // previous server lingers.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            state = null;
            NiksHooks.sensed = Set.of();
        });
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
            .register(NiksClient::tick);
        // Every throwable from drawHud is swallowed, so a bad state value cannot interrupt the
        // rest of HUD rendering.
        HudElementRegistry.attachElementBefore(
            VanillaHudElements.CHAT,
            net.minecraft.resources.Identifier.fromNamespaceAndPath("calrarel_sync", "niks_hud"),
            (g, dt) -> {
                try {
                    drawHud(g);
                } catch (Throwable ignored) {}
            });
    }

    // ---- сеть ----

    static boolean isNiks() {
        // Ownership counts only while the last packet is under 15 s old, so casting and the HUD
        // switch off if packets stop arriving. For example, a packet received at t=0 is honoured
        // until t=14999 ms.
        return state != null && state.has("owner") && state.get("owner").getAsBoolean()
            && System.currentTimeMillis() - stateAt < 15000L;
    }

    private static void receive(JsonObject s) {
        state = s;
        stateAt = System.currentTimeMillis();

        // id сущностей, которые сервер пометил как замеченные.
        HashSet<Integer> set = new HashSet<>();
        // A packet without "sensed" yields an empty set, which clears any previous outline. The
        // new set is assigned whole rather than mutated, so readers of the volatile field see
        // either the old set or the new one.
        if (s.has("sensed")) for (var e : s.getAsJsonArray("sensed")) set.add(e.getAsInt());
        NiksHooks.sensed = set;

        // Запоминаем локальный момент включения ульты и отказа от смерти.
        boolean ultActive = left("ult_left") > 0;
        boolean refusalActive = left("refusal_active") > 0;
        // Timestamps are taken only on the false-to-true transition, so repeated packets during
        // one effect do not restart its flash.
        if (ultActive && !wasUlt) ultStartLocal = System.currentTimeMillis();
        if (refusalActive && !wasRefusal) refusalFlashAt = System.currentTimeMillis();
        wasUlt = ultActive;
        wasRefusal = refusalActive;

        if (Minecraft.getInstance().gui.screen() instanceof NiksScreen ns) ns.onState();
    }

    /** Сколько осталось по счётчику с момента прихода пакета. */
    static long left(String key) {
        if (state == null || !state.has(key)) return 0;
        // For example, a packet value of 5000 received 1200 ms ago yields 3800. After 5000 ms the
        // result clamps at 0 instead of going negative.
        return Math.max(0, state.get(key).getAsLong() - (System.currentTimeMillis() - stateAt));
    }

    static long cooldownLeft(String ability) {
        if (state == null || !state.has("left")) return 0;
        JsonObject l = state.getAsJsonObject("left");
        if (!l.has(ability)) return 0;
        return Math.max(0, l.get(ability).getAsLong() - (System.currentTimeMillis() - stateAt));
    }

    static int cooldownTotal(String ability) {
        if (state == null || !state.has("cooldowns")) return 1;
        JsonObject c = state.getAsJsonObject("cooldowns");
        // A missing "cooldowns" object or ability key yields 1, while a present negative value is
        // clamped to 0, so callers can still receive 0.
        return c.has(ability) ? Math.max(0, c.get(ability).getAsInt()) : 1;
    }

    static JsonObject params() {
        return state != null && state.has("params") ? state.getAsJsonObject("params") : new JsonObject();
    }

    // ---- ввод ----

    private static void tick(Minecraft mc) {
        for (int i = 0; i < KEYS.length; i++) {
            // The while loop drains every buffered click each tick. Clicks that fail a check are
            // discarded, not kept for later.
            while (CAST[i].consumeClick()) {
                if (mc.player == null || mc.gui.screen() != null) continue;
                if (!isNiks()) continue;
                // При активном LegacyClient отсюда кастуется только последняя способность (G).
                if (i < 4 && LegacyClient.has()) continue;
                cast(i);
            }
        }
        while (SCREEN.consumeClick()) {
            if (mc.player == null || mc.gui.screen() != null) continue;
            if (isNiks()) mc.gui.setScreen(new NiksScreen());
            else MenuClient.toast("error", "Эти силы принадлежат только Никсу.");
        }
        while (HUD.consumeClick()) {
            if (mc.player == null || mc.gui.screen() != null) continue;
            if (isNiks()) toggleHud();
        }
        // Игрок больше не владелец — обводка гаснет.
        if (state != null && !isNiks()) NiksHooks.sensed = Set.of();
    }

    static void cast(int i) {
        // Returns before recording the press when the Cast channel cannot be sent, so pressedAt
        // only marks attempted sends.
        if (!ClientPlayNetworking.canSend(NiksServer.Cast.TYPE)) return;
        pressedAt[i] = System.currentTimeMillis();
        try {
            ClientPlayNetworking.send(new NiksServer.Cast("{\"a\":\"" + KEYS[i] + "\"}"));
        } catch (Exception e) {
            AdminServer.LOG.warn("Niks cast: {}", e.toString());
        }
        // Способность на перезарядке — глухой щелчок.
        if (cooldownLeft(KEYS[i]) > 0 && MenuClient.settings.uiSounds) {
            try {
                Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.SCULK_CLICKING, 0.6f, 0.4f));
            } catch (Throwable ignored) {}
        }
    }

    static String keyName(int i) {
        try {
            return CAST[i].getTranslatedKeyMessage().getString().toUpperCase();
        } catch (Throwable t) {
            return KEYS[i].toUpperCase();
        }
    }

    static String fmt(long ms) {
        // Rounds up to whole seconds, so 1 ms shows as 1 and 0 shows as 0. For example, 61000 ms
        // gives "1:01", and 3700000 ms gives 3700 s, shown as "1ч01" with seconds dropped.
        long s = (ms + 999) / 1000;
        if (s >= 3600) return (s / 3600) + "ч" + String.format("%02d", (s % 3600) / 60);
        if (s >= 60) return (s / 60) + ":" + String.format("%02d", s % 60);
        return "" + s;
    }

    // ---- HUD способностей ----

    static boolean hudVisible() { return LegacyHud.cfg.visible; }

    static void toggleHud() {
        // Visibility lives in LegacyHud's config and is saved immediately, so the choice is shared
        // with that panel.
        LegacyHud.cfg.visible = !LegacyHud.cfg.visible;
        LegacyHud.save();
        MenuClient.toast("info", LegacyHud.cfg.visible
            ? "Панель способностей показана"
            : "Панель способностей скрыта — " + hudKeyName() + ", чтобы вернуть");
    }

    static String hudKeyName() {
        try {
            return HUD.getTranslatedKeyMessage().getString().toUpperCase();
        } catch (Throwable t) {
            return "H";
        }
    }

    private static int withAlpha(int argb, float a) {
        // Only the alpha byte is scaled, with a clamped to 0..1; the >>> and & 255 keep the byte
        // unsigned. For example, alpha 200 with a = 0.5 becomes 100, and the RGB bits stay
        // unchanged.
        int al = (int) (((argb >>> 24) & 255) * Math.max(0f, Math.min(1f, a)));
        return (al << 24) | (argb & 0x00FFFFFF);
    }

    private static void drawHud(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !isNiks()) return;
        long now = System.currentTimeMillis();
        // Строка плавно появляется и гаснет за 200 мс после переключения панели.
        float step = hudFrameAt == 0 ? 1f : Math.min(1f, (now - hudFrameAt) / 200f);
        hudFrameAt = now;
        hudShown = hudVisible() ? Math.min(1f, hudShown + step) : Math.max(0f, hudShown - step);
        int sw = g.guiWidth(), sh = g.guiHeight();

        // Вспышки экрана при отказе от смерти и начале ульты, гаснут за 1,2 с.
        long fa = now - refusalFlashAt, ua = now - ultStartLocal;
        // Flashes are drawn before the visibility check, so they still appear with the panel
        // hidden. A timestamp of 0 means the event has not happened. At 600 ms after the start,
        // the alpha factor is 0.5.
        if (refusalFlashAt > 0 && fa < 1200) g.fill(0, 0, sw, sh, withAlpha(0x995EF0DC, 1f - fa / 1200f));
        if (ultStartLocal > 0 && ua < 1200) g.fill(0, 0, sw, sh, withAlpha(0x99F2C46B, 1f - ua / 1200f));
        if (hudShown <= 0.01f) return;

        // «Отказ от смерти» у панели способностей: над ней, а у верхнего края — под ней.
        long active = left("refusal_active"), cd = left("refusal_left");
        String s = "♥ Отказ от смерти · " + (active > 0 ? "АКТИВЕН " + fmt(active) + " с"
            : cd > 0 ? "перезарядка " + fmt(cd) : "готов");
        var lay = LegacyHud.layout(LegacyHud.cfg, sw, sh);
        // The line goes 12 px above the panel when the panel's top is below y=60; otherwise it
        // goes 3 px under the panel's bottom edge.
        int y = lay.panel().y() > 60 ? lay.panel().y() - 12 : lay.panel().y() + lay.panel().h() + 3;
        g.text(mc.font, s, lay.panel().x(), y,
            withAlpha(active > 0 ? 0xFFF2C46B : cd > 0 ? 0xFF98725B : 0xFF5EF0DC, hudShown), true);
    }
}
