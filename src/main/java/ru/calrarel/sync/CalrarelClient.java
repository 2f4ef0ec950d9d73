/*
 * Shows a queued, tiered achievement reveal on the HUD, played as a full-screen cinematic followed
 * by a banner that slides in from the top. Payloads from the server are queued on the client
 * thread, and the draw pass takes the next one whenever none is showing. The skip key and the draw
 * pass share current, started and skipCinematicAt. A press only stamps skipCinematicAt, and draw
 * turns that into a time shift by moving started back. Any throwable while drawing sets broken,
 * which turns the element off for good and drops both the current reveal and the queue.
 */
package ru.calrarel.sync;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityTypes;

public final class CalrarelClient implements ClientModInitializer {
    /**
     * Pending reveals, read and written only on the client thread. The network receiver adds
     * through client().execute, and both the tick handler and the HUD render run there, so no
     * locking is used.
     */
    private static final Queue<RevealPayload> QUEUE = new ArrayDeque<>();
    /**
     * Reveal on screen, or null when idle. Setting it to null ends the show, and the next frame
     * polls the queue again.
     */
    private static RevealPayload current;
    /**
     * Wall-clock start of the current reveal in ms. It is moved back to skip ahead, so now -
     * started is the effective elapsed time rather than the real time.
     */
    private static long started;
    /**
     * Time of a pending skip request, or -1 when there is none. draw only checks for a value above
     * zero.
     */
    private static long skipCinematicAt = -1L;
    /**
     * Latched true by render after the first draw failure. Nothing shown here clears it.
     */
    private static boolean broken;
    private static KeyMapping SKIP;

    // палитры тиров и подписи
    private static final int[] COLORS =
            {0xFF9AA2AC, 0xFF62AAF3, 0xFFB08AFF, 0xFFF28FC1, 0xFFE8BB69};
    private static final String[] RARITY =
            {"ОБЫЧНОЕ", "РЕДКОЕ", "ЭПИЧЕСКОЕ", "МИФИЧЕСКОЕ", "ЛЕГЕНДАРНОЕ"};
    /**
     * Separator inside the payload name. Text before it is the achievement title and text after it
     * is the reward list, e.g. "X · Награда: A, B" gives ach "X" and reward "A, B".
     */
    private static final String REWARD_SPLIT = " · Награда: ";

    // частицы взрыва: угол, скорость, размер
    private static final int SPARKS = 46;
    /**
     * Per-reveal spark layout, refilled from a fresh seed whenever a new reveal starts and read
     * each frame by cinematic.
     */
    private static final float[] SPARK_A = new float[SPARKS];
    private static final float[] SPARK_V = new float[SPARKS];
    private static final float[] SPARK_S = new float[SPARKS];

    // длительности фаз (мс)
    // Cinematic length per tier in ms, indexed by rarity 1..5 (index 0 is never used). A
    // tier-3 reveal lasts 2300 + FOLD 650 + BANNER 3800 = 6750 ms.
    private static final long[] PH = {0, 1300, 2300, 4300, 6200, 10200};
    /**
     * The cinematic fades out over this many ms after the tier's length runs out, while the banner
     * is already sliding in.
     */
    private static final long FOLD = 650;    // затухание кинематографа
    private static final long BANNER = 3800; // хвост-баннер после ядра

    @Override public void onInitializeClient() {
        // пакет версии на этапе конфигурации принимается без обработки
        net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking
                .registerGlobalReceiver(VersionGate.Proto.TYPE, (p, c) -> {});
        ConnDiag.init(); // диагностика подключения
        FamKeys.register();
        BBItemRenderer.register();
        AutoTest.init();
        CaseWorldFx.register();
        Armor3D.register();
        CarClient.register();
        EntityRendererRegistry.register(EntityTypes.TRIDENT, TridentSkinRenderer::new);

        ClientPlayNetworking.registerGlobalReceiver(RevealPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    // Payloads beyond 60 waiting ones are dropped silently.
                    if (QUEUE.size() < 60) QUEUE.add(payload);
                }));

        SKIP = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.calrarel_sync.skip", 259 /* Backspace */, KeyMapping.Category.MISC));
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            while (SKIP.consumeClick()) {
                boolean shift = false;
                try {
                    // 340 / 344 — левый и правый Shift
                    shift = InputConstants.isKeyDown(mc.getWindow(), 340)
                            || InputConstants.isKeyDown(mc.getWindow(), 344);
                } catch (Throwable ignored) {}
                // Shift plus the skip key clears every queued reveal and the current one. continue
                // drains any remaining clicks in the same tick.
                if (shift) { QUEUE.clear(); current = null; continue; }
                if (current == null) continue;
                long age = System.currentTimeMillis() - started;
                // Inside the tier's cinematic length the press only marks a skip, which draw turns
                // into a jump to the banner. Later presses close the reveal at once.
                if (age < PH[Math.max(1, Math.min(5, current.rarity()))]) {
                    // во время кинематографа — перейти к баннеру, на баннере — закрыть
                    skipCinematicAt = System.currentTimeMillis();
                } else {
                    current = null;
                }
            }
        });

        // Drawn just before the vanilla chat, so chat stays on top of the reveal.
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("calrarel_sync", "achievement_reveal"),
                this::render);
    }

    // ───────── утилиты ─────────
    private static int argb(int rgb, float a) {
        // Opacity 0..1 maps to 0..255 with clamping, e.g. 0.5 gives 128, 1.4 gives 255 and -0.2
        // gives 0. The top byte of rgb is discarded.
        int ai = Math.max(0, Math.min(255, Math.round(a * 255)));
        return (ai << 24) | (rgb & 0xFFFFFF);
    }
    private static int mix(int a, int b, float t) {
        // Per-channel linear blend where t=0 gives a and t=1 gives b. The result carries no alpha
        // byte, so callers wrap it in argb.
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int c = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | c;
    }
    private static float clamp(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
    private static float easeOutBack(float t) {
        // Returns 0 at t=0 and 1 at t=1, but rises past 1 in between. Icons and the banner
        // therefore overshoot briefly before they settle.
        float c1 = 1.70158f, c3 = c1 + 1;
        return 1 + c3 * (float) Math.pow(t - 1, 3) + c1 * (float) Math.pow(t - 1, 2);
    }
    private static float easeOutCubic(float t) { return 1 - (float) Math.pow(1 - t, 3); }
    private static int width(Font f, String s) {
        // If the font throws, the width is estimated at 6 px per character.
        try { return f.width(s); } catch (Throwable t) { return s.length() * 6; }
    }

    private void render(GuiGraphicsExtractor gfx, DeltaTracker tickDelta) {
        if (broken) return;
        // A single failure ends the current reveal and the queue, and later frames return at once.
        try { draw(gfx); } catch (Throwable t) { broken = true; current = null; QUEUE.clear(); }
    }

    private void draw(GuiGraphicsExtractor gfx) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player nothing is drawn and the queue is left alone, so reveals wait until a
        // world is loaded.
        if (mc.player == null) return;
        long now = System.currentTimeMillis();

        if (current == null) {
            current = QUEUE.poll();
            if (current == null) return;
            started = now;
            skipCinematicAt = -1L;
            // раскладка искр для нового показа
            Random r = new Random(current.achievementId().hashCode() ^ now);
            for (int i = 0; i < SPARKS; i++) {
                // Spreads the 46 angles evenly around the circle with up to 0.3 rad of jitter.
                // Speeds fall in 0.45 to 1.35 and sizes in 1 to 3 px.
                SPARK_A[i] = (float) (i * Math.PI * 2 / SPARKS + r.nextFloat() * 0.3f);
                SPARK_V[i] = 0.45f + r.nextFloat() * 0.9f;
                SPARK_S[i] = 1 + r.nextInt(3);
            }
            try {
                // Maps rarity 1..N to a sound index 0..N-1, clamped into the array. A failed
                // playback never blocks the visuals.
                int rarity = Math.max(0, Math.min(CalrarelSounds.SOUNDS.length - 1, current.rarity() - 1));
                mc.player.playSound(CalrarelSounds.SOUNDS[rarity], 0.9f, 1.0f);
            } catch (Exception ignored) {}
        }
        int rarity1 = Math.max(1, Math.min(5, current.rarity()));
        long total = PH[rarity1];
        // During the first 60 ms of a reveal, a skip is requested automatically when the menu
        // settings set fxSkipSelf or clear fxScreen. The user then sees only the fade and the
        // banner.
        if (now - started < 60
                && (MenuClient.settings.fxSkipSelf
                || !MenuClient.settings.fxScreen)) skipCinematicAt = now;
        // A skip moves started back by the time left in the cinematic, so elapsed lands exactly on
        // total. For example, tier 3 (total 2300) skipped at 1000 ms moves started back by 1300,
        // and the fade and banner still play in full. A skip at or after total is simply dropped.
        if (skipCinematicAt > 0 && now - started < total) { started -= (total - (now - started)); skipCinematicAt = -1L; }
        long cinEnd = total + FOLD + BANNER;
        long elapsed = now - started;
        // Past the end the slot is freed, and the next frame pulls the next payload.
        if (elapsed > cinEnd) { current = null; return; }

        String raw = current.name();
        String ach = raw, reward = "";
        int ri = raw.indexOf(REWARD_SPLIT);
        if (ri >= 0) { ach = raw.substring(0, ri); reward = raw.substring(ri + REWARD_SPLIT.length()); }
        // цвет тира
        int tone = COLORS[rarity1 - 1] & 0xFFFFFF;
        Font font = mc.font;
        int sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();

        // During the fold the cinematic fades out: fold runs 0 to 1 over FOLD, and alpha = 1 -
        // easeOutCubic(fold). Before total, fold is clamped to 0, so alpha stays 1.
        if (elapsed < total + FOLD) {
            // ─── кинематограф: затемнение+винет+лучи + частицы + иконка + шрифт ───
            float fold = clamp((elapsed - total) / (float) FOLD);
            float foldk = easeOutCubic(fold);
            float t = elapsed / 1000f;
            float alpha = 1f - foldk;
            // The first-person layers draw under and over the 2D cinematic only when
            // low-performance mode is off and the 3D quality is not zero. Their errors are
            // swallowed so the 2D reveal continues.
            boolean fx3d = !MenuClient.lowPerformance() && AchFx3D.quality() != 0;
            if (fx3d) {
                try { FirstPersonFx.under(gfx, sw, sh, t, alpha, rarity1, tone); } catch (Throwable ignored) {}
            }
            // легендарный тир: 2D-кинематограф начинается на 2 с позже
            if (rarity1 != 5 || t >= 2f) {
                cinematic(gfx, mc, font, sw, sh, rarity1 == 5 ? t - 2f : t, alpha, rarity1, tone, ach, reward, total);
            }
            if (fx3d) {
                try { FirstPersonFx.over(gfx, font, sw, sh, t, alpha, rarity1, tone); } catch (Throwable ignored) {}
            }
        }

        // ─── баннер после ядра: сползает сверху, задерживается, уходит ───
        if (elapsed > total) {
            // The banner gets seconds since the cinematic ended and seconds left until cinEnd. It
            // starts with 4.45 s left.
            banner(gfx, font, sw, (elapsed - total) / 1000f, (cinEnd - elapsed) / 1000f, rarity1, tone, ach, reward);
        }
    }

    /** Кинематографическая фаза (alpha — непрозрачность при затухании). */
    private void cinematic(GuiGraphicsExtractor gfx, Minecraft mc, Font font, int sw, int sh,
                           float t, float alpha, int rarity, int tone, String ach, String reward, long total) {
        // Below 1% opacity nothing is drawn. Every later alpha is multiplied by this fade.
        if (alpha <= 0.01f) return;
        int light = mix(tone, 0xFFFFFF, 0.55f);
        int cx = sw / 2;
        int cy = Math.round(sh * 0.4f); // центр композиции на 40% высоты экрана
        float rampIn = clamp(t / 0.35f);

        // 1) затемнение мира (усиливается с тиром) + полосы сверху и снизу
        float darken = new float[]{0, 0.12f, 0.30f, 0.58f, 0.62f, 0.66f}[rarity] * rampIn * alpha;
        gfx.fill(0, 0, sw, sh, argb(0x02070B, darken * 0.55f));
        // Ten strips of growing height overlap at the top and bottom edges. Each adds 5% of
        // darken, so the edges darken up to ten layers deep.
        for (int i = 0; i < 10; i++) { // затемнение к верхнему и нижнему краям
            int k = i * Math.min(sw, sh) / 22;
            gfx.fill(0, 0, sw, k / 2, argb(0x000000, darken * 0.05f));
            gfx.fill(0, sh - k / 2, sw, sh, argb(0x000000, darken * 0.05f));
        }

        // 2) вспышка (на высших тирах ярче)
        float flash = clamp(1 - (t - 0.15f) / 0.6f) * (t > 0.15f ? 1 : 0) * alpha;
        if (flash > 0.01f) gfx.fill(0, 0, sw, sh, argb(light, flash * (rarity >= 4 ? 0.35f : 0.22f)));

        // 3) лучи + свечение от центра
        float rayFade = (rarity == 1 ? 0.35f : 1f) * clamp((t - 0.25f) / 0.5f) * alpha;
        if (rayFade > 0.01f) {
            // Ray count is 12 at tier 1 up to 20 at tier 5. The whole fan turns at 0.35 rad/s.
            int rays = 10 + rarity * 2;
            for (int i = 0; i < rays; i++) {
                double ang = i * Math.PI * 2 / rays + t * 0.35;
                float len = 70 + 30 * (float) Math.sin(t * 1.3 + i);
                // Each ray is a row of 3x3 dots every 3 px, starting 22 px from the center. It is
                // 40 to 100 px long and fades toward its tip.
                for (int s = 0; s < len; s += 3) {
                    float f = 1f - s / len;
                    int ex = cx + (int) (Math.cos(ang) * (22 + s)), ey = cy + (int) (Math.sin(ang) * (22 + s));
                    gfx.fill(ex - 1, ey - 1, ex + 2, ey + 2, argb(tone, rayFade * 0.28f * f));
                }
            }
            // Eight nested squares are drawn from outermost (half size 74) to innermost (32).
            // Opacity weights run from 1 to 8, so the stacked center is brightest.
            for (int i = 8; i >= 1; i--) { // мягкое ядро свечения
                int r = 26 + i * 6;
                gfx.fill(cx - r, cy - r, cx + r, cy + r, argb(tone, rayFade * 0.022f * (9 - i)));
            }
        }

        // 4) кольца энергии
        for (int i = 0; i < 2; i++) {
            // Ring 0 starts at t=0.55 and ring 1 at t=0.80. Each grows from radius 30 to 140 over
            // 0.9 s while fading, and is not drawn at its start or end point.
            float rt = clamp((t - 0.55f - i * 0.25f) / 0.9f);
            if (rt <= 0 || rt >= 1) continue;
            ring(gfx, cx, cy, (int) (30 + rt * 110), argb(i == 0 ? light : tone, (1 - rt) * 0.8f * alpha));
        }

        // 5) искры (разлетаются + гравитация)
        float spark = t - 0.5f;
        if (spark > 0 && spark < 2.2f) {
            for (int i = 0; i < SPARKS; i++) {
                // A spark flies out to its speed times 120 px, eased over 1.6 s. A drop of
                // 26·spark² px then pulls it down, and it fades out by 2.2 s after launch.
                float dist = SPARK_V[i] * 120 * easeOutCubic(clamp(spark / 1.6f));
                int sx = cx + (int) (Math.cos(SPARK_A[i]) * dist);
                int sy = cy + (int) (Math.sin(SPARK_A[i]) * dist + 26 * spark * spark);
                int sz = (int) SPARK_S[i];
                // Every third spark is pure white and the rest use the lightened tier color.
                gfx.fill(sx, sy, sx + sz, sy + sz, argb(i % 3 == 0 ? 0xFFFFFF : light,
                        clamp(1 - spark / 2.2f) * alpha));
            }
        }

        // 6) иконка ачивки (ease-out back) с рамкой + блик
        float iconAnim = easeOutBack(clamp((t - 0.25f) / 0.6f));
        // The icon scales toward 72 px with overshoot. The frame appears only once the size passes
        // 4 px.
        int size = Math.max(2, Math.round(72 * iconAnim));
        if (size > 4) {
            int half = size / 2 + 6;
            gfx.fill(cx - half, cy - half, cx + half, cy + half, argb(0x06141A, 0.85f * alpha));
            gfx.outline(cx - half, cy - half, half * 2, half * 2, argb(tone, 0.9f * alpha));
            gfx.outline(cx - half + 2, cy - half + 2, half * 2 - 4, half * 2 - 4, argb(tone, 0.3f * alpha));
            // мягкая имитация свечения по периметру
            float halo = 0.5f + 0.5f * (float) Math.sin(t * 3);
            gfx.outline(cx - half - 3, cy - half - 3, half * 2 + 6, half * 2 + 6,
                    argb(light, (0.15f + 0.25f * halo) * alpha));
            String id2 = current.achievementId();
            // The texture is drawn only for lowercase words with underscores, optionally ending in
            // _I to _V. Lowercasing turns that suffix into a path segment like miner_iii.png.
            if (id2 != null && id2.matches("[a-z_]+_(?:I|II|III|IV|V)|[a-z_]+")) {
                var tex = Identifier.fromNamespaceAndPath("calrarel_sync", "textures/gui/achievements/" + id2.toLowerCase(Locale.ROOT) + ".png");
                gfx.blit(RenderPipelines.GUI_TEXTURED, tex, cx - size / 2, cy - size / 2, 0, 0, size, size, 96, 96, 96, 96);
            }
            // бегущий блик по иконке
            float sweep = ((t - 0.9f) % 2.4f) / 0.7f;
            if (t > 0.9f && sweep >= 0 && sweep <= 1) {
                int sx = cx - half + (int) (sweep * half * 2);
                for (int w = -4; w <= 4; w++) {
                    int px = sx + w;
                    // The 9 px sheen band is clipped to the frame's inner width.
                    if (px < cx - half || px >= cx + half) continue;
                    gfx.fill(px, cy - half + 1, px + 1, cy + half - 1,
                            argb(0xFFFFFF, 0.12f * (1 - Math.abs(w) / 5f) * alpha));
                }
            }
        }

        // 7) подписи: заголовок, название, тир
        int y = cy + 50;
        float subA = clamp((t - 0.6f) / 0.35f) * alpha;
        if (subA > 0.01f) {
            String s = "✦  НОВОЕ ДОСТИЖЕНИЕ  ✦";
            gfx.text(font, s, cx - width(font, s) / 2, y, argb(tone, subA), true);
        }
        y += 13;
        float nameA = clamp((t - 0.8f) / 0.3f) * alpha;
        if (nameA > 0.01f) {
            // строка «печатается» по 32 симв/с после t=0.8
            String shown = ach.substring(0, Math.min(ach.length(), (int) Math.max(0f, (t - 0.8f) * 32f)));
            float es = ach.length() > 22 ? 1.5f : 2f; // длинные имена мельче
            // The box is centered on the full title's scaled width, so the text does not shift
            // sideways while typing. Titles over 22 characters use scale 1.5 instead of 2.
            int sBox = Math.round(width(font, ach) * es);
            gfx.pose().pushMatrix();
            gfx.pose().translate(cx - sBox / 2f, y);
            gfx.pose().scale(es, es);
            gfx.text(font, shown, 0, 0, argb(0xFFFFFF, nameA), true);
            gfx.pose().popMatrix();
        }
        y += 22;
        float tierA = clamp((t - 1.3f) / 0.3f) * alpha;
        if (tierA > 0.01f) {
            // rarity is already clamped to 1..5 by draw, so the label index stays within RARITY.
            String tilte = RARITY[rarity - 1];
            int tw = width(font, tilte) + 14;
            gfx.fill(cx - tw / 2, y, cx + tw / 2, y + 12, argb(tone, 0.2f * tierA));
            gfx.outline(cx - tw / 2, y, tw, 12, argb(tone, 0.75f * tierA));
            gfx.text(font, tilte, cx - width(font, tilte) / 2, y + 2, argb(light, tierA), false);
        }

        // 8) награда — плашки с каскадным появлением
        if (!reward.isEmpty()) {
            float reA = clamp((t - 1.6f) / 0.4f) * alpha;
            if (reA > 0.01f) {
                String[] parts = reward.split(", ");
                y += 20;
                String hdr = "НАГРАДА";
                gfx.text(font, hdr, cx - width(font, hdr) / 2, y, argb(0x8FFBEE, reA * 0.8f), false);
                y += 12;
                int tw = 0;
                // Each chip is its text plus 16 px of padding, followed by a 6 px gap. The
                // trailing gap is removed before centering.
                for (String p : parts) tw += width(font, p) + 16 + 6;
                int px = cx - (tw - 6) / 2;
                for (int i = 0; i < parts.length; i++) {
                    // Chip i fades in 150 ms after chip i-1 and slides up 6 px as it becomes
                    // opaque.
                    float ia = clamp((t - 1.7f - i * 0.15f) / 0.3f) * alpha; // каскад +150мс
                    int w = width(font, parts[i]) + 16;
                    int dy = (int) ((1 - ia) * 6);
                    gfx.fill(px, y + dy, px + w, y + 14 + dy, argb(0x0B2A30, 0.85f * ia));
                    gfx.outline(px, y + dy, w, 14, argb(0x8FFBEE, 0.55f * ia));
                    gfx.text(font, parts[i], px + 8, y + 3 + dy, argb(0xE9FBF8, ia), false);
                    px += w + 6;
                }
            }
        }

        // 9) подсказки клавиш + шкала оставшегося времени
        float hintA = clamp((t - 1.8f) / 0.5f) * alpha * 0.75f;
        if (hintA > 0.01f) {
            // Falls back to this label if the key's translated name cannot be read.
            String key = "Backspace";
            try { key = SKIP.getTranslatedKeyMessage().getString(); } catch (Throwable ignored) {}
            String hint = key + " — пропустить   ·   Shift + " + key + " — пропустить все"
                    + (QUEUE.isEmpty() ? "" : "   ·   ещё " + QUEUE.size());
            gfx.text(font, hint, cx - width(font, hint) / 2, sh - 58, argb(0xBFD8D6, hintA), false);
            // The bar shows the share of cinematic time left, measured against total in ms.
            float frac = clamp(1f - (t * 1000f) / total);
            int bw = 140;
            gfx.fill(cx - bw / 2, sh - 46, cx + bw / 2, sh - 45, argb(0xFFFFFF, 0.1f * alpha));
            gfx.fill(cx - bw / 2, sh - 46, cx - bw / 2 + Math.round(bw * frac), sh - 45, argb(tone, 0.9f * alpha));
        }
    }

    private static void ring(GuiGraphicsExtractor gfx, int cx, int cy, int r, int color) {
        // Uses at least 24 dots, or one per pixel of radius for larger rings, so big rings stay
        // unbroken.
        int seg = Math.max(24, r);
        for (int i = 0; i < seg; i++) {
            double a = i * Math.PI * 2 / seg;
            int x = cx + (int) Math.round(Math.cos(a) * r), y = cy + (int) Math.round(Math.sin(a) * r);
            gfx.fill(x, y, x + 2, y + 2, color);
        }
    }

    /** Хвост: баннер сползает сверху и уходит. */
    private void banner(GuiGraphicsExtractor gfx, Font tr, int sw, float t, float timeLeft,
                        int rarity, int tone, String ach, String reward) {
        // Entry and exit each take 0.45 s. swiftOut scales both position and opacity, so the
        // banner slides back up as time runs out.
        float swiftIn = clamp(t / 0.45f), swiftOut = clamp(timeLeft / 0.45f);
        float enterE = easeOutBack(swiftIn) * swiftOut;
        // Opacity reaches full at 62.5% of the entry, about 0.28 s, before the slide finishes.
        float alpha = clamp(swiftIn * 1.6f) * swiftOut;
        if (alpha <= 0.01f) return;
        int light = mix(tone, 0xFFFFFF, 0.55f);
        String sub = reward.isEmpty() ? "" : "Награда: " + reward;
        // Width is the wider text plus 70 px, capped at sw - 20, but never under 220 px. The floor
        // is applied last, so it wins on very narrow screens.
        int w = Math.max(220, Math.min(sw - 20, Math.max(width(tr, ach), width(tr, sub)) + 70));
        int h = sub.isEmpty() ? 40 : 50;
        int x = (sw - w) / 2;
        // Top edge moves from -h-8 (off screen) to 8 px at enterE=1, with a brief overshoot below
        // that from easeOutBack.
        int y = Math.round(-h - 8 + (h + 16) * enterE);
        for (int i = 4; i >= 1; i--)
            gfx.fill(x - i * 2, y - i * 2, x + w + i * 2, y + h + i * 2, argb(tone, alpha * 0.04f * (5 - i)));
        for (int s = 0; s < 8; s++)
            gfx.fill(x, y + h * s / 8, x + w, y + h * (s + 1) / 8,
                    argb(mix(0x0B1A20, mix(0x050B0E, tone, 0.1f), s / 7f), alpha * 0.92f));
        gfx.outline(x, y, w, h, argb(tone, alpha * 0.85f));
        gfx.fill(x, y, x + w, y + 1, argb(0xFFFFFF, alpha * 0.2f));
        String id = current.achievementId();
        if (id != null && id.matches("[a-z_]+_(?:I|II|III|IV|V)|[a-z_]+")) {
            var tex = Identifier.fromNamespaceAndPath("calrarel_sync", "textures/gui/achievements/" + id.toLowerCase(Locale.ROOT) + ".png");
            gfx.blit(RenderPipelines.GUI_TEXTURED, tex, x + 6, y + (h - 32) / 2, 0, 0, 32, 32, 96, 96, 96, 96);
        }
        int tx = x + 46;
        gfx.text(tr, "CALRAREL · " + RARITY[rarity - 1], tx, y + 7, argb(tone, alpha), true);
        gfx.text(tr, ach, tx, y + 19, argb(0xFFFFFF, alpha), true);
        if (!sub.isEmpty()) gfx.text(tr, sub, tx, y + 32, argb(0xD6F5EF, alpha * 0.9f), false);
        // The bar stays full until 3.8 s remain (BANNER), then shrinks to nothing at cinEnd.
        gfx.fill(x + 4, y + h - 3, x + 4 + Math.round((w - 8) * clamp(timeLeft / 3.8f)), y + h - 2, argb(light, alpha * 0.8f));
    }

}
