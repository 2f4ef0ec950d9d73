/*
 * Adds a "Legacy" chip above the AdminScreen box and an L hotkey on the client. Both send a "list"
 * request and open LegacyAdminScreen. The network receiver stores the latest server reply in
 * static volatile fields that the window reads. A reply containing "players" replaces data, and a
 * reply containing "msg" updates msg and err, each with a timestamp. request builds the JSON that
 * the server reads and first checks that the server has the payload registered.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

/** Чип-кнопка «Наследие» снаружи окна + запросы данных/действий. */
public final class LegacyAdminClient implements ClientModInitializer {
    /**
     * data is replaced only when a reply contains "players". An error reply without a snapshot
     * therefore keeps the previous one.
     */
    static volatile JsonObject data;       // последний снимок игроков/настроек
    static volatile long dataAt;
    static volatile String msg = "";       // последнее сообщение результата
    static volatile boolean err;
    static volatile long msgAt;

    /**
     * These are the chip bounds in screen pixels, shared by the drawing and the click hit test.
     * They are recomputed each time an AdminScreen initializes, for example after a resize.
     */
    private static int bx, by, bw, bh;

    @Override public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(LegacyAdmin.Msg.TYPE, (p, ctx) -> {
            ctx.client().execute(() -> {
                try {
                    JsonObject o = JsonParser.parseString(p.json()).getAsJsonObject();
                    // A reply without "k" throws here, and the whole reply is dropped and logged.
                    String kind = o.get("k").getAsString();
                    if (o.has("players")) {
                        data = o;
                        dataAt = System.currentTimeMillis();
                    }
                    if (o.has("msg")) {
                        msg = o.get("msg").getAsString();
                        err = kind.equals("err");
                        msgAt = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    AdminServer.LOG.warn("legacy-admin message: {}", e.toString());
                }
            });
        });

        ScreenEvents.AFTER_INIT.register((client, screen, sw, sh) -> {
            if (!(screen instanceof AdminScreen)) return;
            // This mirrors the admin box geometry. On an 854×480 screen, boxW is 600, boxX is 127
            // and boxY is (480−340)/2 = 70. That places the chip at x = 127+600−118−30 = 579 and y
            // = 58.
            int boxW = Math.min(sw - 20, 600);
            int boxX = (sw - boxW) / 2;
            int boxY = (sh - Math.min(sh - 20, 340)) / 2;
            bw = 118;
            bh = 12;
            bx = boxX + boxW - bw - 30;          // над правым краем окна
            by = Math.max(0, boxY - bh);
            ScreenEvents.afterExtract(screen).register((s2, g, mx, my, d) -> chip(client, g, mx, my));
            ScreenMouseEvents.allowMouseClick(screen).register((s2, ev) -> {
                // Only the left button is checked. Returning false consumes the click so the
                // AdminScreen underneath does not also react to it.
                if (ev.button() != 0) return true;
                if (ev.x() >= bx && ev.x() < bx + bw && ev.y() >= by && ev.y() < by + bh) {
                    open(client, s2);
                    return false;
                }
                return true;
            });
            // Клавиша L — то же окно (не крадёт ввод, когда в поле печатают).
            ScreenKeyboardEvents.allowKeyPress(screen).register((s2, ev) -> {
                // L opens the window only while s2 is still the current screen and no text field
                // has focus.
                if (ev.key() == GLFW.GLFW_KEY_L && client.gui.screen() == s2 && !typing(s2)) {
                    open(client, s2);
                    return false;
                }
                return true;
            });
        });
    }

    /** Набирают ли текст в поле AdminScreen — чтобы L не открывал окно поверх. */
    private static boolean typing(Screen s) {
        return s.getFocused() instanceof EditBox;
    }

    private static void open(Minecraft client, Screen parent) {
        // The list request goes out before the window opens, so the reply fills data while the
        // window is already shown.
        request("list", "", "");
        client.gui.setScreen(new LegacyAdminScreen(parent));
    }

    private static void chip(Minecraft client, GuiGraphicsExtractor g, int mx, int my) {
        boolean hov = mx >= bx && mx < bx + bw && my >= by && my < by + bh;
        g.fill(bx, by, bx + bw, by + bh, hov ? 0xDD3A6C7A : 0xCC12303A);
        g.outline(bx, by, bw, bh, hov ? 0xFF7FE8FF : 0xFF3FB4CC);
        g.centeredText(client.font, "✦ Наследие (L)", bx + bw / 2, by + (bh - 8) / 2, 0xFFE8FBFF);
    }

    /** Отправить запрос серверу (с защитой: модуля на сервере может не быть). */
    static void request(String a, String nick, String chr) { request(a, nick, chr, false); }

    static void request(String a, String nick, String chr, boolean on) {
        try {
            // canSend is false when the server has not registered the request channel. In that
            // case a local error message is set and nothing is sent.
            if (!ClientPlayNetworking.canSend(LegacyAdmin.Req.TYPE)) {
                msg = "Модуль на сервере не найден — на сервер нужно поставить этот мод.";
                err = true;
                msgAt = System.currentTimeMillis();
                return;
            }
            JsonObject o = new JsonObject();
            o.addProperty("a", a);
            o.addProperty("nick", nick);
            o.addProperty("chr", chr);
            // on is always included, but the server reads it only for the niks action. Send
            // exceptions are silently ignored.
            o.addProperty("on", on);
            ClientPlayNetworking.send(new LegacyAdmin.Req(o.toString()));
        } catch (Exception ignored) {}
    }
}
