/*
 * Client side of a server-driven menu: it registers two key bindings, a tick handler, a payload
 * receiver and one HUD layer, then routes incoming JSON messages by their "type" field to screens
 * and effect handlers. The last "menu" message is cached in data, and later "title_result",
 * "q_saved" and "ts_edit" messages patch that cache in place so it stays current. Toasts are
 * queued by toast() under a lock and drawn each frame by drawToasts, while a questionnaire prompt
 * armed by "q_prompt" is drawn by drawPrompt once the player is free. Settings are read from
 * calrarel-client.json in register(), and saveSettings relies on the path set there.
 */
package ru.calrarel.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/** Бэкенд клиент-меню на Fabric: приём/отправка, открытие, тосты, HUD-подсказка. */
public final class MenuClient {
    static KeyMapping OPEN;
    static KeyMapping FORM;
    /**
     * Wall-clock milliseconds. The prompt is visible while promptUntil is in the future;
     * promptShownAt stays 0 until the prompt is first actually drawn.
     */
    static long promptUntil, promptShownAt;
    /**
     * Null until the first "menu" message arrives; other message types mutate this same object
     * rather than replacing it.
     */
    static JsonObject data;
    static long dataAt;
    static Settings settings = new Settings();
    /**
     * Set only by loadSettings; until then saveSettings has no path to write to, and its exception
     * is logged.
     */
    private static Path settingsFile;

    private MenuClient() {}

    static void register() {
        loadSettings();
        OPEN = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.calrarel_sync.menu",
                82, KeyMapping.Category.MISC));
        FORM = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.calrarel_sync.questionnaire",
                74, KeyMapping.Category.MISC));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The loop drains every press queued this tick; presses made with no player or while a
            // screen is open are discarded, not deferred.
            while (OPEN.consumeClick()) {
                if (client.player == null) continue;
                if (client.gui.screen() != null) continue;
                open();
            }
            while (FORM.consumeClick()) {
                if (client.player == null || client.gui.screen() != null) continue;
                // Without the server channel the questionnaire key is silently ignored, unlike
                // open(), which shows an error toast.
                if (!ClientPlayNetworking.canSend(MenuServer.Req.TYPE)) continue;
                // Открытие по клавише снимает подсказку
                promptUntil = 0;
                QuestionnaireScreen.open(null);
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(MenuServer.Data.TYPE, (p, ctx) ->
                ctx.client().execute(() -> {
                    try {
                        // Malformed JSON, a non-object root or a throwing handler is only logged;
                        // whatever receive had already changed stays changed.
                        receive(JsonParser.parseString(p.json()).getAsJsonObject());
                    } catch (Exception e) {
                        AdminServer.LOG.warn("Menu data: {}", e.toString());
                    }
                }));

        // Each drawer group has its own try so one failure does not blank the others, but
        // drawToasts and drawPrompt share one, so a throw in toasts skips the prompt that frame.
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("calrarel_sync", "menu_toasts"), (g, tick) -> {
                    try { NearHud.draw(g); } catch (Throwable ignored) {}
                    try { PassClient.drawHud(g); } catch (Throwable ignored) {}
                    try { FamDropClient.drawHud(g); Screamer.draw(g); } catch (Throwable ignored) {}
                    try { drawToasts(g); drawPrompt(g); } catch (Throwable ignored) {}
                });
    }

    /**
     * The screen is chosen and shown before any reply; a later "menu" message reaches it through
     * onData only if it is a MenuScreen.
     */
    static void open() {
        Minecraft mc = Minecraft.getInstance();
        if (!ClientPlayNetworking.canSend(MenuServer.Req.TYPE)) {
            toast("error", "Меню доступно на сервере CALRAREL с модом CALRAREL Sync.");
            return;
        }
        // Экран открывается сразу, не дожидаясь ответа сервера.
        if (MenuScreen.lastPassFull()) {
            mc.gui.setScreen(new PassScreen());
        } else {
            mc.gui.setScreen(new MenuScreen());
        }
        request("{\"action\":\"open\"}");
    }

    /**
     * When the channel is unavailable the payload is dropped without any message.
     */
    static void request(String payload) {
        try {
            if (ClientPlayNetworking.canSend(MenuServer.Req.TYPE))
                ClientPlayNetworking.send(new MenuServer.Req(payload));
        } catch (Exception e) { AdminServer.LOG.warn("Menu request: {}", e.toString()); }
    }

    private static void receive(JsonObject o) {
        // A message without "type" becomes the empty string and falls to the default branch, so it
        // is ignored.
        String type = o.has("type") ? o.get("type").getAsString() : "";
        Minecraft mc = Minecraft.getInstance();
        switch (type) {
            case "menu" -> {
                // Если сайт не пришёл — сохраняем прошлый
                if (!o.has("site") && data != null && data.has("site"))
                    o.add("site", data.get("site"));
                data = o;
                dataAt = System.currentTimeMillis();
                // Only an open MenuScreen is notified; a PassScreen opened by open() gets no
                // callback here.
                if (mc.gui.screen() instanceof MenuScreen ms) ms.onData();
            }
            case "title_result" -> {
                // The cache is patched only when "ok" is true, but the open screen is told the
                // result in both cases.
                if (data != null && data.has("site") && o.has("ok") && o.get("ok").getAsBoolean()) {
                    JsonObject site = data.getAsJsonObject("site");
                    if (o.has("titles")) site.add("titles", o.get("titles"));
                    if (site.has("profile") && o.has("title"))
                        site.getAsJsonObject("profile").add("title", o.get("title"));
                }
                if (mc.gui.screen() instanceof MenuScreen ms)
                    ms.onTitleResult(o.has("ok") && o.get("ok").getAsBoolean());
            }
            // Both "kind" and "text" are required; if either is missing, get returns null, and the
            // exception ends up in the receiver's log.
            case "toast" -> toast(o.get("kind").getAsString(), o.get("text").getAsString());
            case "q" -> QuestionnaireScreen.onData(o.has("q") && o.get("q").isJsonObject()
                    ? o.getAsJsonObject("q") : null);
            case "q_saved" -> {
                QuestionnaireScreen.DRAFT.loaded = false;
                // A missing or non-object "q" is passed on as null.
                QuestionnaireScreen.onData(o.has("q") && o.get("q").isJsonObject() ? o.getAsJsonObject("q") : null);
                QuestionnaireScreen.onSaved(true, null);
                // Держим снимок меню согласованным с сохранённой анкетой
                if (data != null && data.has("site") && data.getAsJsonObject("site").has("profile") && o.has("q"))
                    data.getAsJsonObject("site").getAsJsonObject("profile").add("q", o.get("q"));
            }
            case "q_error" -> QuestionnaireScreen.onSaved(false,
                    o.has("errors") && o.get("errors").isJsonObject() ? o.getAsJsonObject("errors") : null);
            case "q_prompt" -> {
                // This 45-second window only keeps the prompt pending; drawPrompt restarts a fresh
                // 45 seconds when it first appears.
                promptUntil = System.currentTimeMillis() + 45_000L;
                promptShownAt = 0L; // показ начнётся, когда игрок свободен
            }
            // These handlers each receive the whole message object and switch on its type
            // themselves.
            case "near", "near_update", "near_done" -> NearHud.on(o);
            case "afx" -> AchFx3D.on(o);
            case "trident_skin" -> WeaponSkins.on(o);
            case "fam", "fam_xp", "fam_ent", "fam_gone", "fam_fx" -> FamiliarClient.on(o);
            case "fam_drop" -> FamDropClient.on(o);
            case "fam_scream" -> Screamer.on(o);
            case "case_world" -> CaseWorldFx.on(o);
            case "pass", "pass_level" -> PassClient.on(o);
            case "ts" -> TitleStudioScreen.onData(o);
            case "ts_open" -> TitleStudioScreen.open(mc.gui.screen());
            case "ts_edit" -> {
                // Обновляем кэш титулов, а не только открытый экран
                if (o.has("ok") && o.get("ok").getAsBoolean() && data != null && data.has("site")) {
                    JsonObject site = data.getAsJsonObject("site");
                    if (o.has("titles")) site.add("titles", o.get("titles"));
                    // The profile title is replaced with "look" only when the edit is reported
                    // active.
                    if (o.has("active") && o.get("active").getAsBoolean() && o.has("look") && site.has("profile"))
                        site.getAsJsonObject("profile").add("title", o.get("look"));
                }
                ExclusiveTitleScreen.onResult(o);
            }
            case "public_profile" -> PublicProfileScreen.onResult(
                    o.has("profile") && o.get("profile").isJsonObject() ? o.getAsJsonObject("profile") : null);
            default -> {}
        }
    }

    // Флаг «слабый клиент» из calrarel-performance.json.
    private static long perfCheckedAt;
    private static boolean perfFile;
    private static boolean ultraFile; // level == ultra при включённом low_performance_mode
    /**
     * Re-reads the shared performance config at most once per 5 seconds. Because perfCheckedAt
     * starts at 0, the first call always reads. A missing file or any parse error clears both
     * flags, and ultraFile can be true only when perfFile is.
     */
    private static void readPerf() {
        long now = System.currentTimeMillis();
        // Example: after a read at time T, calls up to T+5000 reuse the cached flags, and the
        // first call after that reads the file again.
        if (now - perfCheckedAt <= 5000) return;
        perfCheckedAt = now;
        try {
            Path p = FabricLoader.getInstance()
                    .getConfigDir().resolve("calrarel-performance.json");
            if (Files.exists(p)) {
                JsonObject o = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
                perfFile = o.has("low_performance_mode") && o.get("low_performance_mode").getAsBoolean();
                ultraFile = perfFile && o.has("level") && "ultra".equals(o.get("level").getAsString());
            } else { ultraFile = false; perfFile = false; }
        } catch (Throwable ignored) { ultraFile = false; perfFile = false; }
    }
    /** Режим экономии: свой тумблер меню ИЛИ слабый-клиент из общего конфига
     *  (calrarel-performance.json). */
    static boolean lowPerformance() {
        readPerf();
        // True if either the menu's own toggle or the shared config asks for economy; neither can
        // switch off the other.
        return settings.lowPerf || perfFile;
    }

    /** ULTRA из общего конфига. */
    static boolean ultraPerformance() {
        readPerf();
        return ultraFile;
    }

    // ── Тосты ──
    private record Toast(String kind, String text, long at) {}
    /**
     * Shared between toast() and the HUD drawer and always accessed inside synchronized(TOASTS);
     * holds at most 4 entries.
     */
    private static final List<Toast> TOASTS = new ArrayList<>();

    static void toast(String kind, String text) {
        // Error toasts bypass the user's toast switch; all other kinds are dropped when toasts are
        // off.
        if (!settings.toasts && !kind.equals("error")) return;
        synchronized (TOASTS) {
            TOASTS.add(new Toast(kind, text, System.currentTimeMillis()));
            while (TOASTS.size() > 4) TOASTS.remove(0);
        }
        if (settings.uiSounds) {
            // forUI takes pitch then volume: errors play bass at pitch 0.8, other kinds a chime at
            // 1.4, both at volume 0.5.
            try { Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                    (SoundEvent) (kind.equals("error") ? SoundEvents.NOTE_BLOCK_BASS.value() : SoundEvents.AMETHYST_BLOCK_CHIME),
                    kind.equals("error") ? 0.8F : 1.4F, 0.5F)); } catch (Throwable ignored) {}
        }
    }

    private static void drawToasts(GuiGraphicsExtractor g) {
        List<Toast> snap;
        synchronized (TOASTS) {
            // Toasts expire 4200 ms after creation; expiry happens only here, during drawing.
            TOASTS.removeIf(t -> System.currentTimeMillis() - t.at > 4200);
            snap = new ArrayList<>(TOASTS);
        }
        if (snap.isEmpty()) return;
        Font f = Minecraft.getInstance().font;
        int sw = g.guiWidth();
        int y = 8 + NearHud.height(); // ниже HUD NearHud
        for (Toast t : snap) {
            long age = System.currentTimeMillis() - t.at;
            // Alpha ramps in over 220 ms and out over the last 300 ms. Example: age 110 gives 0.5,
            // age 2000 gives 1, and age 4050 gives (4200-4050)/300 = 0.5.
            float a = Math.max(0, Math.min(Math.min(1f, age / 220f), Math.min(1f, (4200 - age) / 300f)));
            int accent = switch (t.kind()) {
                case "error" -> 0xFF8A9A; case "ach" -> 0xF2C46B; case "info" -> 0x9FC7FF; default -> 0x5EF0DC;
            };
            String ic = switch (t.kind()) {
                case "error" -> "✕"; case "ach" -> "✦"; case "info" -> "i"; default -> "✔";
            };
            int maxW = Math.min(240, sw / 2);
            String txt = t.text();
            while (f.width(txt) > maxW - 30 && txt.length() > 4) txt = txt.substring(0, txt.length() - 2);
            if (!txt.equals(t.text())) txt += "…";
            int tw = Math.min(maxW, f.width(txt) + 34), th = 22;
            // At a=0 the offset is tw+12, which puts x at sw+4, just past the right edge; at a=1
            // the toast rests 8 px from the edge.
            int x = sw - 8 - tw + (int) ((1f - a) * (tw + 12)); // выезд справа
            int ai = (int) (a * 255);
            // Colors are ARGB; the fade multiplies each layer's own maximum alpha, and that value
            // is shifted into the top byte over the RGB accent.
            g.fill(x - 1, y - 1, x + tw + 1, y + th + 1, ((int) (a * 60) << 24) | accent);
            g.fillGradient(x, y, x + tw, y + th, ((int) (a * 238) << 24) | 0x0E262C, ((int) (a * 242) << 24) | 0x050C10);
            g.fill(x, y, x + 2, y + th, (ai << 24) | accent);
            g.fill(x + 7, y + 5, x + 19, y + 17, ((int) (a * 70) << 24) | accent);
            g.centeredText(f, ic, x + 13, y + 7, (ai << 24) | accent);
            g.text(f, txt, x + 25, y + 7, (ai << 24) | 0xE9FBF8, false);
            // Toasts stack downward 26 px apart, starting below NearHud's height.
            y += th + 4;
        }
    }

    private static void drawPrompt(GuiGraphicsExtractor g) {
        long now = System.currentTimeMillis();
        if (promptUntil <= now) return;
        Minecraft mc = Minecraft.getInstance();
        var pl = mc.player;
        if (pl == null) return;
        // Не мешаем: ни открытому экрану, ни бою
        boolean inCombat = pl.hurtTime > 0
                || pl.tickCount - pl.getLastHurtByMobTimestamp() < 200 || pl.isDeadOrDying();
        // Before the first display, each blocked frame pushes the deadline to at least one second
        // ahead, so the prompt waits for as long as the player stays busy; once shown, blocking
        // only hides it while its timer keeps running.
        if (mc.gui.screen() != null || inCombat) { if (promptShownAt == 0) promptUntil = Math.max(promptUntil, now + 1000L); return; }
        if (promptShownAt == 0) {
            promptShownAt = now;
            // The deadline is reset here so the full 45 seconds count from when the player can
            // actually see the prompt.
            promptUntil = now + 45_000L; // 45 с с момента появления
            if (settings.uiSounds) try {
                mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 0.9F, 0.6F));
            } catch (Throwable ignored) {}
        }
        Font f = mc.font;
        int sw = g.guiWidth(), sh = g.guiHeight();
        // Fades in over 350 ms and out over the final 400 ms; eased is a quadratic ease-out, so
        // a=0.5 becomes 0.75.
        float a = Math.max(0f, Math.min(Math.min(1f, (now - promptShownAt) / 350f), Math.min(1f, (promptUntil - now) / 400f)));
        float eased = 1f - (1f - a) * (1f - a);
        int w = Math.min(190, sw / 3 + 40), th = 82;
        // The panel slides in from the right as eased grows and sits vertically 20 px above
        // centre.
        int x = sw - w - 8 + Math.round((1f - eased) * (w + 16)), y = sh / 2 - th / 2 - 20;
        int ai = (int) (eased * 255);
        int accent = 0x5EF0DC;
        // Three nested rectangles build the glow: the outermost (k=3) has alpha 14*eased and the
        // innermost (k=1) 42*eased, so it brightens toward the panel.
        for (int k = 3; k >= 1; k--) // неоновое свечение
            g.fill(x - k, y - k, x + w + k, y + th + k, ((int) (14 * eased * (4 - k)) << 24) | accent);
        g.fillGradient(x, y, x + w, y + th, ((int) (eased * 238) << 24) | 0x0E262C, ((int) (eased * 244) << 24) | 0x050C10);
        g.fill(x, y, x + w, y + 1, (ai << 24) | accent);
        g.text(f, "✦ CALRAREL — ЗНАКОМСТВО", x + 8, y + 7, (ai << 24) | accent, false);
        String txt = "Мы обновили систему профилей! Расскажи немного о себе и выбери свою роль в нашем мире.";
        int ty = y + 20;
        for (FormattedCharSequence ln : f.split(Component.literal(txt), w - 16)) {
            g.text(f, ln, x + 8, ty, (ai << 24) | 0xE9FBF8, false); ty += 10;
        }
        // Кнопка-подсказка (визуальная)
        String k = FORM.getTranslatedKeyMessage().getString().toUpperCase();
        int by = y + th - 20;
        int bw = w - 16;
        g.fill(x + 8, by, x + 8 + bw, by + 14, (ai << 24) | accent);
        g.fill(x + 8, by + 12, x + 8 + bw, by + 14, (ai << 24) | 0x23A89A);
        g.centeredText(f, "[" + k + "] ЗАПОЛНИТЬ АНКЕТУ", x + 8 + bw / 2, by + 3, (ai << 24) | 0x03201F);
        // Полоса времени
        long left = (promptUntil - now) / 1000L;
        // The bar width is proportional to the time remaining out of 45 s. Example: with 22.5 s
        // left and w=190, the bar is 95 px wide.
        g.fill(x, y + th - 2, x + Math.round(w * Math.min(1f, (promptUntil - now) / 45000f)), y + th - 1,
                ((int) (eased * 120) << 24) | accent);
    }

    // ── Настройки клиента ──
    static final class Settings {
        /**
         * These initializers are the defaults. Gson builds Settings through its no-arg
         * constructor, so any field absent from the JSON keeps its value here.
         */
        boolean fancyTab = true, balanceHud = true, newTitle = true, uiSounds = true,
                toasts = true, menuHint = true, niksHud = true, titleAnim = true;
        // HUD NearHud
        boolean nearEnabled = true, nearSound = true;
        int nearSeconds = 5, nearSize = 1, nearGap = 0, nearFirst = 50;
        // Режим экономии для слабых ПК
        boolean lowPerf = false;
        // Уровень FX
        int fxQuality = 2;
        // Тряска
        boolean fxShake = true;
        int fxVolume = 100, fxDistance = 96;
        boolean fxScreen = true;
        boolean fxSkipSelf = false; // пропускать свои эффекты
    }

    private static void loadSettings() {
        // Reading happens only here, at register(); edits to the file made later are not picked up
        // until the next start.
        settingsFile = FabricLoader.getInstance().getConfigDir().resolve("calrarel-client.json");
        try {
            if (Files.exists(settingsFile)) {
                Settings s = new Gson().fromJson(
                        Files.readString(settingsFile, StandardCharsets.UTF_8),
                        Settings.class);
                // An empty file makes fromJson return null; the check keeps the defaults instead
                // of storing null.
                if (s != null) settings = s;
            }
        } catch (Exception e) { AdminServer.LOG.warn("calrarel-client.json: {}", e.toString()); }
    }

    /**
     * Writes the whole settings object pretty-printed over the file; failures are logged and the
     * in-memory settings remain as they are.
     */
    static void saveSettings() {
        try {
            Gson g = new GsonBuilder().setPrettyPrinting().create();
            Files.writeString(settingsFile, g.toJson(settings),
                    StandardCharsets.UTF_8);
        } catch (Exception e) { AdminServer.LOG.warn("calrarel-client.json save: {}", e.toString()); }
    }

    /** Иконка меню из textures/gui/menu/<name>.png (16×16). */
    static void icon(GuiGraphicsExtractor g, String name, int x, int y, int size) {
        // The 16×16 texture is scaled to size×size; a missing texture or render error is
        // swallowed, so nothing is drawn.
        try {
            g.blit(RenderPipelines.GUI_TEXTURED,
                    Identifier.fromNamespaceAndPath("calrarel_sync", "textures/gui/menu/" + name + ".png"),
                    x, y, 0f, 0f, size, size, 16, 16, 16, 16);
        } catch (Throwable ignored) {}
    }
}
