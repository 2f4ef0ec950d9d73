/*
 * Keeps the latest Calrarel Pass data and error reported by incoming messages, builds outgoing
 * pass requests, and draws a level-up banner. on turns each message into state: a level-up message
 * starts the banner, while other messages update data or error. drawHud reads the banner fields
 * and shows it for 3.5 seconds after the level-up.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Клиент Calrarel Pass. Данные приходят в поле {@code data} ответа.
 * Повышение уровня приходит отдельным сообщением
 * ({@code {type:"pass_level", from, to}}) — по нему
 * сбрасывается кэш и показывается баннер.
 */
final class PassClient {

    /** Последний {@code data} от сервера, или {@code null}, если данных нет. */
    static volatile JsonObject data;
    /**
     * Wall-clock time of the last accepted data body.
     */
    static volatile long dataAt;
    static volatile String error;

    /**
     * bannerAt stays 0 until the first pass_level message, and drawHud treats 0 as no banner.
     */
    private static int bannerFrom, bannerTo;
    private static long bannerAt;

    private PassClient() {}

    /** Обрабатывает сообщение Calrarel Pass. */
    static void on(JsonObject msg) {
        String type = TitleLook.str(msg, "type");
        if (type.equals("pass_level")) {
            bannerFrom = TitleLook.num(msg, "from");
            bannerTo = TitleLook.num(msg, "to");
            bannerAt = System.currentTimeMillis();
            data = null; // сбрасываем устаревшие данные
        } else if (msg.has("error")) {
            error = TitleLook.str(msg, "error");
        } else if (msg.has("data") && msg.get("data").isJsonObject()) {
            JsonObject body = msg.getAsJsonObject("data");
            // A body is stored only if it has level or none, and storing one clears the previous
            // error.
            if (body.has("level") || body.has("none")) {
                data = body;
                dataAt = System.currentTimeMillis();
                error = null;
            }
            // A failed reply with a message but no level sets error; a body that has none plus
            // such a message stores data and then sets the error.
            if (body.has("ok") && !body.get("ok").getAsBoolean()
                    && body.has("message") && !body.has("level")) {
                error = TitleLook.str(body, "message");
            }
        }
    }

    /** Запрос с индексом предмета в поле {@code item}. */
    static void requestItem(String op, int itemIndex) {
        JsonObject msg = new JsonObject();
        msg.addProperty("action", "pass");
        msg.addProperty("op", op);
        msg.addProperty("item", itemIndex);
        MenuClient.request(msg.toString());
    }

    /**
     * Запрос с необязательными полями level, track, slot и cosmetic.
     */
    static void request(String op, Integer level, String track, String slot, String cosmetic) {
        JsonObject msg = new JsonObject();
        msg.addProperty("action", "pass");
        msg.addProperty("op", op);
        // Null arguments are left out of the JSON rather than sent as null.
        if (level != null) msg.addProperty("level", level);
        if (track != null) msg.addProperty("track", track);
        if (slot != null) msg.addProperty("slot", slot);
        if (cosmetic != null) msg.addProperty("cosmetic", cosmetic);
        MenuClient.request(msg.toString());
    }

    /** Баннер поверх игрового HUD при повышении уровня. */
    static void drawHud(GuiGraphicsExtractor g) {
        long age = System.currentTimeMillis() - bannerAt;
        if (bannerAt == 0 || age > 3500) return;
        Font f = Minecraft.getInstance().font;
        boolean perf = MenuClient.lowPerformance();
        // Alpha is the lower of a 300 ms fade-in and a 500 ms fade-out; age 150 gives fadeIn 0.5,
        // so alpha is 127 and y is 8-10=-2. Low-performance mode fixes fadeIn at 1, which also
        // removes the slide.
        float fadeIn = perf ? 1f : Math.min(1f, age / 300f);
        float fadeOut = Math.min(1f, (3500 - age) / 500f);
        float a = Math.max(0f, Math.min(fadeIn, fadeOut));
        int alpha = (int) (a * 255f);

        int w = 210, h = 40;
        int x = (g.guiWidth() - w) / 2;
        int y = 8 - (int) ((1f - fadeIn) * 20f); // лёгкое выезжание сверху

        g.fillGradient(x, y, x + w, y + h, ((int) (a * 230) << 24) | 0x0C2025, ((int) (a * 240) << 24) | 0x050B0E);
        g.outline(x, y, w, h, (alpha << 24) | 0x5EF0DC);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, (alpha << 24) | 0x5EF0DC);
        if (!perf) {
            // The shine cycles over w+40=250 positions, from -20 to 229, and is clamped inside the
            // border; age 400 gives shine 80 and a stripe from x+80 to x+94.
            int shine = (int) (((age / 4) % (w + 40)) - 20);
            g.fill(x + Math.max(1, shine), y + 1,
                    x + Math.min(w - 1, shine + 14), y + h - 1, ((int) (a * 34) << 24) | 0xFFFFFF);
        }
        g.centeredText(f, "CALRAREL PASS", x + w / 2, y + 6, (alpha << 24) | 0x8FAFB0);
        // A gain of more than one level shows a range: from 3 to 6 reads УРОВНИ 4–6!, while from 5
        // to 6 reads УРОВЕНЬ 6!.
        String head = (bannerTo - bannerFrom) > 1
                ? "УРОВНИ " + (bannerFrom + 1) + "–" + bannerTo + "!"
                : "УРОВЕНЬ " + bannerTo + "!";
        g.pose().pushMatrix();
        g.pose().translate(x + w / 2f, y + 18);
        g.pose().scale(1.4f, 1.4f);
        g.centeredText(f, head, 0, 0, (alpha << 24) | 0x5EF0DC);
        g.pose().popMatrix();
    }
}
