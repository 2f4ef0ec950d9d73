/*
 * Runs a client-side cinematic driven by JSON payloads from the server. A payload either starts a
 * scripted camera scene, starts a glide that moves the player along an arc, or marks the current
 * scene as ending. All state lives in one static scene. The tick handler decides when that scene
 * stops and keeps the cinematic screen open. That screen's render pass moves the player's view
 * (and, for a glide, position) on every frame, then draws letterbox bars, flashes, subtitles and
 * an achievement panel. Scripted time is real time remapped through a shared timeline, so the
 * beats in target and in the render code follow that mapping.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class EternalClient {
    private EternalClient() {}

    /**
     * The active scene, or null. start and startGlide replace it whole, and stop clears it.
     * Readers copy it to a local first, so a stop during their work cannot null it under them.
     */
    private static Scene scene;

    /** Приём сигналов сцены с сервера и слежение за ней каждый тик. */
    static void register() {
        ClientPlayNetworking.registerGlobalReceiver(Eternal.Cine.TYPE, (payload, ctx) -> {
            // Deferred to the client thread, so the scene is only changed on the thread that also
            // ticks and renders it.
            ctx.client().execute(() -> applySignal(payload));
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            Scene sc = scene;
            if (sc == null) return;
            try {
                // Hard limits on real time: a glide gets 8 s past its duration and a scripted
                // scene gets 60 s. After that it is stopped even if no end signal arrives.
                if (client.player == null || client.level == null || client.player.isDeadOrDying()
                        || sc.real() > (sc.glide ? sc.dur + 8.0 : 60.0)) {
                    stop();
                    return;
                }
                // An end signal cuts a glide off at once.
                if (sc.glide && sc.ending) { stop(); return; }
                // For a scripted scene, an end signal stops it only before 22 s or after endAt
                // (25.1 s) of scripted time. Between those points the closing shot and the bar
                // slide-out finish first, and the first tick past 25.1 s then stops it.
                if (!sc.glide && sc.ending && (sc.time() < 22.0 || sc.time() > sc.endAt())) {
                    stop();
                    return;
                }
                // Reopens the screen if anything replaced it, because the camera is only driven
                // from that screen's render pass.
                if (!(client.gui.screen() instanceof CineScreen)) {
                    client.gui.setScreen(new CineScreen());
                }
            } catch (Throwable t) {
                stop(); // сцена не должна валить тик — камеру вернём безусловно
            }
        });
    }

    private static void applySignal(Eternal.Cine payload) {
        try {
            JsonObject j = JsonParser.parseString(payload.json()).getAsJsonObject();
            // An "end" key takes precedence over any other key in the same message.
            if (j.has("end")) {
                if (scene != null) scene.ending = true;
            } else {
                // When both keys arrive together, the glide is built first. start then sees a
                // glide as the previous scene and marks its bars as already full.
                if (j.has("glide")) startGlide(j);
                if (j.has("start")) start(j);
            }
        } catch (Exception e) {
            // A missing key or a payload that is not a JSON object ends up here, and the scene is
            // stopped.
            AdminServer.LOG.warn("Eternal camera: {}", e.toString());
            stop();
        }
    }

    private static void start(JsonObject j) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        Scene s = new Scene();
        s.x = j.get("x").getAsDouble(); s.y = j.get("y").getAsDouble(); s.z = j.get("z").getAsDouble();
        s.yaw = j.get("yaw").getAsFloat();
        s.d = j.get("d").getAsDouble(); s.wh = j.get("wh").getAsDouble(); s.rh = j.get("rh").getAsDouble();
        double yr = Math.toRadians(s.yaw);
        // Forward unit vector in the game's yaw convention: yaw 0 gives (0, 1), pointing along +z,
        // and yaw 90 gives about (-1, 0), pointing along -x.
        s.fx = -Math.sin(yr); s.fz = Math.cos(yr);
        // Smoothing starts from the player's current view, so the camera does not jump on the
        // first frame.
        s.camYaw = mc.player.getYRot();
        s.camPitch = mc.player.getXRot();
        // t0 anchors real() and time(). last is the previous frame's timestamp, used to compute
        // dt.
        s.t0 = System.nanoTime();
        s.last = s.t0;
        s.barsFull = scene != null && scene.glide; // после полёта шторки уже закрыты
        scene = s;
        if (!(mc.gui.screen() instanceof CineScreen)) mc.gui.setScreen(new CineScreen());
    }

    private static void startGlide(JsonObject j) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        Scene s = new Scene();
        s.glide = true;
        s.sx = j.get("sx").getAsDouble(); s.sy = j.get("sy").getAsDouble(); s.sz = j.get("sz").getAsDouble();
        s.ex = j.get("ex").getAsDouble(); s.ey = j.get("ey").getAsDouble(); s.ez = j.get("ez").getAsDouble();
        s.arc = j.get("arc").getAsDouble();
        s.yaw = j.get("yaw").getAsFloat();
        s.dur = j.get("dur").getAsDouble();
        s.camYaw = mc.player.getYRot();
        s.camPitch = mc.player.getXRot();
        s.t0 = System.nanoTime();
        s.last = s.t0;
        scene = s;
        // Unlike start, this always installs a fresh screen, so init runs again and hides the
        // cursor.
        mc.gui.setScreen(new CineScreen());
    }

    /** Полёт: ставим игрока на заскриптованную дугу и ведём взгляд по ходу движения. */
    private static void driveGlide(Minecraft mc, Scene s) {
        LocalPlayer p = mc.player;
        if (p == null) return;
        long now = System.nanoTime();
        // dt is capped at 0.1 s, so a stalled frame cannot make the smoothing leap.
        double dt = Math.min(0.1, (now - s.last) / 1.0e9);
        s.last = now;
        // Once dur has passed, the position stays at the end of the arc.
        double t = Math.min(s.real(), s.dur);
        double[] at = Eternal.glidePos(s.sx, s.sy, s.sz, s.ex, s.ey, s.ez, s.arc, t, s.dur);
        p.setPos(at[0], at[1], at[2]);
        // The previous-position fields are set to the same point, so the renderer's interpolation
        // between frames neither smears nor snaps back.
        p.xo = at[0]; p.yo = at[1]; p.zo = at[2];
        p.xOld = at[0]; p.yOld = at[1]; p.zOld = at[2];
        p.setDeltaMovement(0, 0, 0);
        double k = Eternal.glideK(t, s.dur);
        // The travel heading is taken from a point 1.2 s further along the arc, clamped to the
        // arc's end.
        double[] ah = Eternal.glidePos(s.sx, s.sy, s.sz, s.ex, s.ey, s.ez, s.arc, Math.min(s.dur, t + 1.2), s.dur);
        double hx = ah[0] - at[0], hz = ah[2] - at[2];
        // When horizontal movement is under 0.01 blocks, the heading is undefined and the scene's
        // yaw is used instead.
        double moveYaw = (hx * hx + hz * hz > 1e-4) ? Math.toDegrees(Math.atan2(-hx, hz)) : s.yaw;
        // Maps k from 0.6..1 onto 0..1 and smooths it. For example, k = 0.8 gives kt = 0.5 and kk
        // = 0.5, so the view sits halfway between the travel heading and the final yaw.
        double kt = Math.max(0, Math.min(1, (k - 0.6) / 0.4));
        double kk = kt * kt * (3 - 2 * kt);
        double targetYaw = moveYaw + wrapDegrees(s.yaw - moveYaw) * kk;
        if (t < 2.0) targetYaw = s.camYaw;                              // старт с нашего взгляда
        // During the first 2 s, pitch blends linearly from the player's own pitch to 10°. After
        // that it goes from 8° to -2° as kk rises; positive pitch looks down.
        double targetPitch = t < 2.0 ? s.camPitch * (1 - t / 2) + 10.0 * (t / 2) : 8.0 * (1 - kk) - 2.0 * kk;
        // Exponential smoothing that does not depend on frame rate. At dt = 0.05 s, a ≈ 0.086, so
        // about 8.6% of the remaining gap closes per frame.
        double a = 1.0 - Math.exp(-dt * 1.8);
        s.camYaw += wrapDegrees(targetYaw - s.camYaw) * a;
        s.camPitch += (targetPitch - s.camPitch) * a;
        // A slow sway of at most 0.4° in yaw and 0.3° in pitch, on top of the smoothed view.
        float yaw = (float) (s.camYaw + Math.sin(t * 0.8) * 0.4);
        float pitch = (float) (s.camPitch + Math.sin(t * 0.6 + 1.0) * 0.3);
        p.setYRot(yaw); p.setXRot(pitch);
        // The previous-rotation fields are set equal to the new values, so interpolation does not
        // lag a frame behind.
        p.yRotO = yaw; p.xRotO = pitch;
        p.setYHeadRot(yaw);
    }

    /**
     * Works with or without a scene. Closing the cinematic screen fires its removed hook, which
     * brings the cursor back.
     */
    static void stop() {
        scene = null;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.gui.screen() instanceof CineScreen) mc.gui.setScreen(null);
        } catch (Throwable ignored) {}
    }

    /**
     * Clamped smoothstep: ease(0.25) = 0.15625, ease(0.5) = 0.5, and inputs outside 0..1 give 0 or
     * 1.
     */
    private static double ease(double x) {
        double c = Math.max(0, Math.min(1, x));
        return c * c * (3 - 2 * c);
    }

    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }

    private static double wrapDegrees(double d) {
        // Java's % keeps the sign, so d first lands in (-360, 360). For example, 270 becomes -90,
        // -270 becomes 90, and 180 stays 180.
        d %= 360.0;
        if (d > 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** Сценарно: где смотреть камере в момент t (секунды). */
    private static double[] target(Scene s, double t) {
        // Eye height, 1.62 above the scene's base y.
        double e = s.y + 1.62;
        // gx1/gz1 lie d blocks ahead of the origin and in* lies 2.2 blocks further on. face* is 12
        // blocks ahead at eye level, the resting look used at the start and at the end.
        double gx1 = s.x + s.fx * s.d, gz1 = s.z + s.fz * s.d;
        double inx = s.x + s.fx * (s.d + 2.2), inz = s.z + s.fz * (s.d + 2.2);
        double faceX = s.x + s.fx * 12.0, faceZ = s.z + s.fz * 12.0;
        if (t < 3.0) return new double[]{faceX, e, faceZ};
        // From 3 to 6.5 s, the aim moves to the point just beyond gx1 and tilts up from 1.6 to
        // 0.75·rh.
        if (t < 6.5) return new double[]{inx, s.y + lerp(1.6, s.rh * 0.75, ease((t - 3.0) / 3.5)), inz};
        if (t < 12.0) {
            double top = s.y + s.wh * 0.92;
            double ty = lerp(s.y + s.rh * 0.75, top, ease((t - 6.5) / 4.0));
            // From 11.6 s, the aim starts dropping back from the top toward 0.72·wh.
            if (t > 11.6) ty = lerp(top, s.y + s.wh * 0.72, ease((t - 11.6) / 1.4));
            return new double[]{gx1, ty, gz1};
        }
        double midY = s.y + s.wh * 0.55;
        // face*1 is pulled back from gx1 toward the origin by 0.45·wh/2.9.
        double faceX1 = gx1 - s.fx * s.wh / 2.9 * 0.45, faceZ1 = gz1 - s.fz * s.wh / 2.9 * 0.45;
        double dcx = s.x + s.fx * s.d * 0.45, dcz = s.z + s.fz * s.d * 0.45;
        // dcy is capped at 4.2 blocks above the base.
        double dcy = s.y + Math.min(4.2, s.wh);
        // From 12 to 13 s, ease(t - 12) spans exactly one second.
        if (t < 13.0) return new double[]{lerp(gx1, faceX1, ease(t - 12.0)), lerp(s.y + s.wh * 0.72, midY, ease(t - 12.0)), lerp(gz1, faceZ1, ease(t - 12.0))};
        // The ease saturates at 14.4 s, so the aim holds on the dc point until 15 s.
        if (t < 15.0) return new double[]{lerp(faceX1, dcx, ease((t - 13.0) / 1.4)), lerp(midY, dcy, ease((t - 13.0) / 1.4)), lerp(faceZ1, dcz, ease((t - 13.0) / 1.4))};
        // A half-second drop to a point 3 blocks ahead and 0.6 above the base. drive uses its
        // fastest rate here.
        if (t < 15.5) return new double[]{lerp(dcx, s.x + s.fx * 3.0, ease((t - 15.0) / 0.5)), lerp(dcy, s.y + 0.6, ease((t - 15.0) / 0.5)), lerp(dcz, s.z + s.fz * 3.0, ease((t - 15.0) / 0.5))};
        if (t < 16.3) return new double[]{s.x + s.fx * 3.0, s.y + 0.6, s.z + s.fz * 3.0};
        if (t < 19.3) return new double[]{gx1, lerp(s.y + 0.6, s.y + s.wh * 0.62, ease((t - 16.3) / 1.6)), gz1};     // наверх
        if (t < 22.0) return new double[]{gx1, lerp(s.y + s.wh * 0.62, s.y + s.wh * 0.9, ease((t - 19.3) / 1.0)), gz1};
        // After 22 s, the aim returns over 3 s to the resting face point at eye level and stays
        // there.
        return new double[]{lerp(gx1, faceX, ease((t - 22.0) / 3.0)), lerp(s.y + s.wh * 0.9, e, ease((t - 22.0) / 3.0)), lerp(gz1, faceZ, ease((t - 22.0) / 3.0))};
    }

    /** Ведём игрока-камеру: плавно к цели сценария + тряска + дыхание. */
    private static void drive(Minecraft mc, Scene s) {
        LocalPlayer p = mc.player;
        if (p == null) return;
        long now = System.nanoTime();
        double dt = Math.min(0.1, (now - s.last) / 1.0e9);
        s.last = now;
        // Choreography runs on scripted seconds. One trauma band below deliberately uses real
        // seconds instead.
        double t = s.time(); // секунды по сценарию

        double[] tg = target(s, t);
        double px = p.getX(), py = p.getEyeY(), pz = p.getZ();
        double dx = tg[0] - px, dy = tg[1] - py, dz = tg[2] - pz;
        // Same yaw convention as fx/fz: a target straight along +z gives 0°.
        double wantYaw = Math.toDegrees(Math.atan2(-dx, dz));
        // Negated because positive pitch looks down in the game, so a target above eye level gives
        // a negative pitch.
        double wantPitch = -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // быстрый рывок около 15 с, медленный разгон в начале
        double rate = (t > 14.9 && t < 15.6) ? 7.0 : (t < 1.5 ? 1.6 : 2.4);
        double a = 1.0 - Math.exp(-dt * rate);
        s.camYaw += wrapDegrees(wantYaw - s.camYaw) * a;
        s.camPitch += (wantPitch - s.camPitch) * a;

        // env rises from 0 to 1 over the first 2 s and falls back to 0 between 24 and 25 s; at t =
        // 1 it is 0.5.
        double env = Math.min(1.0, t / 2.0) * Math.min(1.0, Math.max(0.0, 25.0 - t));
        double shakeY = 0, shakeP = 0;
        shakeY += Math.sin(t * 0.7) * 0.5 * env;
        shakeP += Math.sin(t * 0.93 + 1.0) * 0.35 * env;
        double trauma = 0;
        // A 2.2° burst at 15.5 s, decaying by a factor of e³ per second (about 0.11° one second
        // later), plus a 1.0° burst at 20.6 s.
        if (t > 15.5) trauma += 2.2 * Math.exp(-(t - 15.5) * 3.0);
        if (t > 20.6) trauma += 1.0 * Math.exp(-(t - 20.6) * 3.0);
        // эта полоса считается по реальному времени, а не по сценарию
        double re = s.real();
        // Ramps in over the first third of a second after 21 s of real time, and ramps out over
        // the last second before 24.8 s.
        if (re > 21.0 && re < 24.8) trauma += 0.9 * Math.min(1.0, (re - 21.0) * 3.0) * Math.min(1.0, 24.8 - re);
        if (t > 19.6 && t < 21.6) trauma += 0.35;
        // Fast sines turn the trauma amount, in degrees, into jitter.
        shakeY += Math.sin(t * 47.0) * trauma;
        shakeP += Math.cos(t * 53.0) * trauma * 0.8;

        float yaw = (float) (s.camYaw + shakeY);
        // Only pitch is clamped to ±89°. Yaw can run past ±180° because wrapDegrees is applied
        // only to differences.
        float pitch = (float) Math.max(-89.0, Math.min(89.0, s.camPitch + shakeP));
        p.setYRot(yaw); p.setXRot(pitch);
        p.yRotO = yaw; p.xRotO = pitch;
        p.setYHeadRot(yaw);
    }

    /**
     * Blends each RGB channel linearly with t clamped to 0..1 and drops the alpha bits, which
     * callers OR back in. For example, mix(0xF2C46B, 0x6FFFE9, 0.5) gives red (242+111)/2,
     * truncated to 176.
     */
    private static int mix(int c1, int c2, double t) {
        double k = Math.max(0, Math.min(1, t));
        int r = (int) (((c1 >> 16) & 0xFF) * (1 - k) + ((c2 >> 16) & 0xFF) * k);
        int gg = (int) (((c1 >> 8) & 0xFF) * (1 - k) + ((c2 >> 8) & 0xFF) * k);
        int b = (int) ((c1 & 0xFF) * (1 - k) + (c2 & 0xFF) * k);
        return (r << 16) | (gg << 8) | b;
    }

    /** Медальон на весь экран (как анимация тотема) и пара торжественных звуков.
     *  Всё best-effort: упадёт — промолчим. */
    private static void emblemOnScreen(Minecraft mc) {
        try {
            // A paper stack given a custom item model, so displayItemActivation shows the emblem
            // with the totem-pop animation.
            net.minecraft.world.item.ItemStack s = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.PAPER);
            s.set(net.minecraft.core.component.DataComponents.ITEM_MODEL,
                    Identifier.fromNamespaceAndPath("calrarel_sync", "fx/eternal_icon"));
            mc.gameRenderer.displayItemActivation(s);
        } catch (Throwable t) { AdminServer.LOG.warn("Eternal emblem: {}", t.toString()); }
        // The sounds sit in their own try block, so a failure to show the emblem does not silence
        // them.
        try { // звон челленджа + звук тотема
            mc.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                    net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.9f, 1.0f));
            mc.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                    net.minecraft.sounds.SoundEvents.TOTEM_USE, 0.7f, 0.6f));
        } catch (Throwable ignored) {}
    }

    /** GLFW через рефлексию — чтобы не дёргать класс библиотеки руками. */
    private static void cursor(boolean on) {
        try {
            // Passing true hides the cursor and false restores the normal one. Any failure leaves
            // the cursor as it was.
            Class<?> g = Class.forName("org.lwjgl.glfw.GLFW");
            long window = Minecraft.getInstance().getWindow().handle();
            int cursorMode = g.getField("GLFW_CURSOR").getInt(null);
            int value = g.getField(on ? "GLFW_CURSOR_HIDDEN" : "GLFW_CURSOR_NORMAL").getInt(null);
            g.getMethod("glfwSetInputMode", long.class, int.class, int.class).invoke(null, window, cursorMode, value);
        } catch (Throwable ignored) {}
    }

    /**
     * Экран сцены: без фона, игру не ставит на паузу, глотает ввод с клавиатуры
     * и прячет курсор, пока камерой управляет сцена.
     */
    static final class CineScreen extends Screen {
        CineScreen() { super(Component.empty()); }

        /**
         * init hides the cursor and removed restores it, so the cursor follows the screen's
         * lifetime.
         */
        @Override protected void init() { cursor(true); }
        @Override public boolean isPauseScreen() { return false; } // чтоб тики мира шли
        /**
         * Esc cannot close the screen; only stop or the tick handler can.
         */
        @Override public boolean shouldCloseOnEsc() { return false; }
        @Override public boolean isInGameUi() { return true; }
        @Override public boolean keyPressed(KeyEvent event) { return true; } // проглатываем ввод
        @Override public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) { /* мир просвечивает */ }

        @Override public void removed() { cursor(false); }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            // Each render frame moves the camera before drawing, so dt inside drive and driveGlide
            // is the frame interval.
            Scene s = scene;
            if (s == null) return;
            int sw = g.guiWidth(), sh = g.guiHeight();
            Minecraft mc = Minecraft.getInstance();
            if (s.glide) {
                try { EternalClient.driveGlide(mc, s); }
                catch (Throwable t) { AdminServer.LOG.warn("Eternal flight error: {}", t.toString()); stop(); return; }
                // Glide bars grow to 12% of the screen height over the first 1.5 s of real time.
                int bh = (int) Math.round(sh * 0.12 * ease(s.real() / 1.5));
                if (bh > 0) { g.fill(0, 0, sw, bh, 0xFF000000); g.fill(0, sh - bh, sw, sh, 0xFF000000); }
                // The glide subtitle shows from 1 s until 0.5 s before dur.
                sub(g, mc.font, sw, sh, bh, s.real(), 1.0, s.dur - 0.5, "Хранитель зовёт тебя…", 0x8FFBEE);
                return;
            }
            try { EternalClient.drive(mc, s); }
            catch (Throwable t) { AdminServer.LOG.warn("Eternal camera error: {}", t.toString()); stop(); return; }
            double t = s.time();
            // barsFull skips the slide-in when the scene follows a glide whose bars are already
            // closed.
            double slide = s.barsFull ? 1.0 : ease(t / 1.2);
            // Bars slide out between 23.6 and 25.0 s. On a 1000 px tall GUI, full bars are 120 px
            // each.
            double out = 1.0 - ease((t - 23.6) / 1.4);
            int bh = (int) Math.round(sh * 0.12 * (slide * out));
            if (bh > 0) {
                g.fill(0, 0, sw, bh, 0xFF000000);
                g.fill(0, sh - bh, sw, sh, 0xFF000000);
            }
            // Вспышки на кульминациях.
            if (t > 15.45 && t < 16.4) {
                double hq = 1.0 - (t - 15.45) / 0.95;
                // Alpha falls from 200 to 0 over 0.95 s and is shifted into the top byte. The tint
                // changes at 15.7 s.
                g.fill(0, 0, sw, sh, (int)(Math.max(0, hq) * 200) << 24 | (t < 15.7 ? 0xBFFFF6 : 0xFFE3A0));
            }
            if (t > 20.55 && t < 21.1)
                g.fill(0, 0, sw, sh, (int)((1.0 - (t - 20.55) / 0.55) * 90) << 24 | 0xA8FFF2);

            Font f = mc.font;
            int mid = 0x8FFBEE;
            sub(g, f, sw, sh, bh, t, 3.2, 6.8, "Пробуждается древняя сила…", mid);
            sub(g, f, sw, sh, bh, t, 16.6, 21.6, "Древний Хранитель признал тебя достойным", 0xF2C46B);
            // The totem flag fires the emblem and sounds once per scene; a new Scene object starts
            // with it unset.
            if (t >= 15.5 && !s.totem) {
                s.totem = true;
                EternalClient.emblemOnScreen(mc);
            }
            // Окно достижения.
            if (t > 15.7 && t < 23.4) window(g, f, sw, sh, bh, t);
        }

        /** Окно достижения: ореол, градиент, переливающаяся рамка, бегущий блик, иконка,
         *  золотой заголовок и мерцающий титул. Выезжает сверху и растворяется. */
        private void window(GuiGraphicsExtractor g, Font f, int sw, int sh, int bh, double t) {
            // open eases from 0 to 1 over 0.45 s. fade is the smaller of that and a 0.6 s fade-out
            // ending at 23.4 s; below 0.01 nothing is drawn.
            double open = ease((t - 15.7) / 0.45);
            double fade = Math.min(open, ease((23.4 - t) / 0.6));
            if (fade <= 0.01) return;
            int w = 286, h = 82;
            int x = (sw - w) / 2;
            // The panel slides down from 24 px above its resting spot, 10 px under the top bar.
            int y = bh + 10 + (int)((1.0 - open) * -24);
            int a = (int)(fade * 255);
            // Four halo rings drawn from the outside in, each 2 px wider than the last. The inner
            // ring gets alpha fade·40 and the outer ring fade·10.
            for (int i = 4; i >= 1; i--) // ореол
                g.fill(x - i * 2, y - i * 2, x + w + i * 2, y + h + i * 2, (int)(fade * (5 - i) * 10) << 24 | 0x6FFFE9);
            g.fillGradient(x, y, x + w, y + h, (int)(fade * 238) << 24 | 0x0B2329, (int)(fade * 244) << 24 | 0x04090C);
            int hue = (int)(t * 60) % 360;
            // mg swings between 0 and 1, so the two rim colours trade places over time.
            double mg = (Math.sin(t * 2.4) + 1) / 2;
            g.outline(x, y, w, h, a << 24 | mix(0xF2C46B, 0x6FFFE9, mg));
            g.outline(x + 2, y + 2, w - 4, h - 4, (int)(fade * 90) << 24 | mix(0x6FFFE9, 0xF2C46B, mg));
            // The glint's left edge cycles from -0.3 to 1.3 of the panel width, with a period of
            // 1.6/0.7 ≈ 2.29 s.
            int sx = x + (int)(((t - 15.7) * 0.7 % 1.6 - 0.3) * w); // бегущий блик
            for (int i = 0; i < 18; i++) {
                // An 18 px strip with alpha peaking at 40 in column 9 and dropping 4 per column,
                // clipped to the inside of the panel.
                int al = (int)(fade * Math.max(0, 40 - Math.abs(i - 9) * 4));
                if (al > 0 && sx + i > x && sx + i < x + w) g.fill(sx + i, y + 1, sx + i + 1, y + h - 1, al << 24 | 0xFFFFFF);
            }
            try { // картинка награды, появляется с пульсом
                Identifier ICON = Identifier.fromNamespaceAndPath("calrarel_sync", "textures/gui/achievements/eternal_guardian.png");
                // The icon scales by 1 ± 0.12, a wobble that decays linearly to nothing by 0.5 s,
                // and stays centred in its 64 px slot.
                double pop = 1.0 + 0.12 * Math.max(0, 1 - (t - 15.7) / 0.5) * Math.sin((t - 15.7) * 18);
                int iz = (int)(64 * pop);
                g.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, ICON, x + 10 + (64 - iz) / 2, y + (h - iz) / 2, 0.0f, 0.0f, iz, iz, 256, 256, 256, 256);
            } catch (Throwable ignored) {}
            int tx = x + 84;
            g.text(f, "✦ ВЕЧНОЕ ДОСТИЖЕНИЕ ✦", tx, y + 9, a << 24 | 0xF2C46B, false);
            String nick = "СТРАЖ CALRAREL";
            g.pose().pushMatrix();
            g.pose().translate(tx, y + 22);
            g.pose().scale(1.55f, 1.55f);
            int px = 0;
            // Drawn one code point at a time, so each character gets its own phase along the
            // colour wave.
            int[] cps = nick.codePoints().toArray();
            for (int k = 0; k < cps.length; k++) {
                String ch = new String(Character.toChars(cps[k]));
                double wave = 0.5 + 0.5 * Math.sin(t * 4.0 - k * 0.55); // волна-шиммер вдоль ника
                g.text(f, ch, px, 0, a << 24 | mix(0xF2C46B, 0x6FFFE9, wave), true);
                // px advances in unscaled font units, because the pose scale applies to everything
                // inside the push.
                px += f.width(ch);
            }
            g.pose().popMatrix();
            g.text(f, "Древний Хранитель признал тебя достойным", tx, y + 43, (int)(fade * 230) << 24 | 0xBFD6D4, false);
            String rw = "Награда: титул «Страж CALRAREL»";
            // The badge adds 5 px of padding on each side of the text.
            int bw = f.width(rw) + 10;
            g.fill(tx, y + 57, tx + bw, y + 70, (int)(fade * 60) << 24 | 0x6FFFE9);
            g.outline(tx, y + 57, bw, 13, (int)(fade * 200) << 24 | 0x6FFFE9);
            g.text(f, rw, tx + 5, y + 60, a << 24 | 0xE9FBF8, false);
        }

        private void sub(GuiGraphicsExtractor g, Font f, int sw, int sh, int bh, double t, double t0, double t1, String text, int color) {
            // Hidden while the bars are thinner than 12 px, so subtitles appear only once the
            // bottom bar can hold them.
            if (t < t0 || t > t1 || bh < 12) return;
            double alpha = Math.min(1.0, Math.min((t - t0) / 0.6, (t1 - t) / 0.6));
            // Fades in and out over 0.6 s at each end, with alpha never below 8.
            int a = Math.max(8, (int) (alpha * 255));
            // Centred horizontally, and vertically within the bottom bar over an 8 px band.
            g.text(f, text, (sw - f.width(text)) / 2, sh - bh + (bh - 8) / 2, (a << 24) | color, false);
        }
    }

    /**
     * Both kinds of scene use this type. A glide reads the s*, e*, arc and dur fields; a scripted
     * scene reads x through rh and fx/fz.
     */
    private static final class Scene {
        double x, y, z, fx, fz, d, wh, rh;
        float yaw;
        long t0, last;
        boolean ending, totem, glide, barsFull;
        double sx, sy, sz, ex, ey, ez, arc, dur, camYaw, camPitch;

        double real() { return (System.nanoTime() - t0) / 1.0e9; }
        /**
         * Converts real ticks to scripted ticks through TIMELINE's [real tick, scripted tick]
         * pairs by linear interpolation. With pairs (0,0) and (100,50), 2.5 s real is tick 50,
         * which maps to 25 scripted ticks, or 1.25 s. Real ticks must increase with no repeats.
         */
        double time() {
            double tick = real() * 20.0;
            int[][] tl = Eternal.TIMELINE;
            for (int i = 1; i < tl.length; i++) {
                if (tick <= tl[i][0]) {
                    return (tl[i - 1][1] + (tick - tl[i - 1][0]) * (tl[i][1] - tl[i - 1][1]) / (tl[i][0] - tl[i - 1][0])) / 20.0;
                }
            }
            int[] last = tl[tl.length - 1];
            return (last[1] + (tick - last[0])) / 20.0; // хвост — 1:1 с реальным временем
        }
        /**
         * The scripted second after which the tick handler stops an ending scene, just past the
         * point where the bars finish sliding out.
         */
        double endAt() { return 25.1; }
    }
}
