package ru.calrarel.sync;

import com.google.gson.JsonObject;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Скример: полноэкранное трясущееся лицо, тёмная подложка с багровыми краями,
 * белая вспышка и наложенные друг на друга крики.
 */
final class Screamer {
    private static final Identifier FACE =
            Identifier.fromNamespaceAndPath("calrarel_sync", "textures/gui/screamer_entity.png");
    private static final Identifier FACE_IRRITATOR =
            Identifier.fromNamespaceAndPath("calrarel_sync", "textures/gui/screamer_irritator.png");
    /**
     * Chosen on each trigger and kept until the next one.
     */
    private static Identifier face = FACE;
    private static final long LEN = 950;

    private static long start;
    private static long last;

    private Screamer() {}

    private static final Random RND = new Random();

    static void on(JsonObject p) {
        long now = System.currentTimeMillis();
        // A trigger within 3 s of the last is dropped whole, sounds included.
        if (now - last < 3000) return; // не чаще раза в 3 секунды
        last = now;
        start = now;
        // A missing face field or any other value falls back to the default face.
        face = p != null && p.has("face") && "irritator".equals(p.get("face").getAsString())
                ? FACE_IRRITATOR : FACE;
        CalrarelSync.LOG.info("CALRAREL screamer");
        // Три крика слоями.
        play(SoundEvents.GHAST_SCREAM, 1.0f, 0.5f);
        play(SoundEvents.ENDERMAN_SCREAM, 0.9f, 0.55f);
        play(SoundEvents.WARDEN_ROAR, 0.5f, 1.6f);
    }

    /** Само гаснет через LEN мс после запуска. */
    static void draw(GuiGraphicsExtractor g) {
        // start == 0 means idle. It is set back to 0 once age passes LEN.
        if (start == 0) return;
        long age = System.currentTimeMillis() - start;
        if (age > LEN) { start = 0; return; }
        int W = g.guiWidth(), H = g.guiHeight();
        // Огибающая: полная яркость до 650 мс, затем затухание за 300 мс.
        float env = age < 650 ? 1f : 1f - (age - 650) / 300f;
        // Quadratic ease-out from 0 to 1 over 160 ms. At 80 ms sc is 0.75.
        float sc = age < 160 ? (float) (1 - (1 - age / 160f) * (1 - age / 160f)) : 1f; // влёт

        // Тёмная подложка и багровые градиенты сверху и снизу.
        g.fill(0, 0, W, H, argb(0x050000, 0.82f * env));
        g.fillGradient(0, 0, W, H / 3, argb(0x6A0008, 0.45f * env), argb(0, 0));
        g.fillGradient(0, H - H / 3, W, H, argb(0, 0), argb(0x6A0008, 0.45f * env));

        // Лицо растёт почти до размера экрана и трясётся.
        int E = (int) (Math.min(W, H) * (0.75f + 0.55f * sc + 0.08f * (age / (float) LEN)));
        int sh = age < 500 ? 6 : 2; // первые ~полсекунды — жёсткая тряска
        // Shake offsets fall in [−sh, sh] on each axis, and are redrawn every frame.
        int shx = RND.nextInt(sh * 2 + 1) - sh, shy = RND.nextInt(sh * 2 + 1) - sh;
        int ex = (W - E) / 2 + shx, ey = (H - E) / 2 + shy;
        try {
            g.blit(RenderPipelines.GUI_TEXTURED, face, ex, ey, 0, 0, E, E, 256, 256, 256, 256, argb(0xFFFFFF, env));
        } catch (Throwable ignored) {}

        // Вспышка-удар при появлении.
        if (age < 90) g.fill(0, 0, W, H, argb(0xFFFFFF, 0.35f * (1 - age / 90f)));
    }

    /** Проигрывает звук интерфейса; ошибки глушатся. */
    private static void play(SoundEvent sfx, float vol, float pitch) {
        try {
            // forUI takes pitch before volume, hence the swapped order here.
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(sfx, pitch, vol));
        } catch (Throwable ignored) {}
    }

    private static int argb(int rgb, float a) {
        // Alpha is clamped to 0..255 so an out-of-range fraction can't spill into other bits.
        return (Math.max(0, Math.min(255, (int) (a * 255))) << 24) | (rgb & 0xFFFFFF);
    }
}
