/*
 * Runs the client-side world effect for an opened case. on() turns a JSON payload into an Ev and
 * queues it in the shared EVENTS list, which is guarded by synchronizing on the list itself.
 * tick() runs once per client tick: it expires events, plays sounds, spawns particles, and at
 * fixed times posts the owner's drop card and a chat line. render() draws the chest, the floating
 * labels and the emerging familiar from a copy of the list. Each event's timeline runs from 0 s
 * (chest opens) through 2.1 s (card) and 2.3 s (burst, chat, familiar) to a fade over the last
 * second of 7.5 s.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** CALRAREL — мировое событие открытия кейса: в мире появляется 3D-сундук
 *  выбранного типа и открывается по анимации, над ним всплывает название выпавшего
 *  и его редкость, из сундука вылетает фамильяр, а в чат идёт строка
 *  «<ник> открыл <кейс> — выпало: <фамильяр> (<редкость>)». Всё событие — 7.5 с. */
final class CaseWorldFx {
    /** Одно мировое событие открытия кейса. */
    static final class Ev {
        /**
         * Position and yaw come from the payload; start is wall-clock milliseconds and may be set
         * in the future, which makes t() negative while the event waits.
         */
        double x, y, z; float yaw;
        String texture; String chestId = "case_chest"; int rarity;
        long start = System.currentTimeMillis();
        /**
         * One-shot flags: tick runs every tick, so each timed action checks and sets its flag to
         * happen only once per event.
         */
        boolean burst, opened, mine, carded;
        String label = "", header = "", sub = "", who = "", caseName = "";
        boolean chatted;
        /**
         * Models are created lazily by render on first use and cached on the event.
         */
        Model.Simple chest, fam;

        /**
         * Seconds elapsed since start; the value is negative while the event is still queued.
         */
        float t() { return (System.currentTimeMillis() - start) / 1000f; }
    }

    /**
     * Every access from on() and tick() locks this list; render only copies it under the lock.
     */
    private static final List<Ev> EVENTS = new ArrayList<>();
    private static final Random RND = new Random();
    private static final float LEN = 7.5f;
    /**
     * Set once render throws and never cleared here, so drawing stops for the rest of the session
     * while tick keeps running.
     */
    private static boolean broken;

    private CaseWorldFx() {}

    static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(ctx -> {
            // A cheap exit on every frame; isEmpty is read without taking the lock.
            if (broken || EVENTS.isEmpty()) return;
            try { render(ctx); } catch (Throwable e) { broken = true;
                CalrarelSync.LOG.error("CALRAREL case opening effect disabled after an error", e); }
        });
        ClientTickEvents.END_CLIENT_TICK.register(CaseWorldFx::tick);
    }

    /** Событие «casefx»: ставит открытие кейса в очередь. Если дроп мой — закрывает
     *  открытый экран и потом показывает карточку дропа. */
    static void on(JsonObject p) {
        // x, y and z are read unconditionally, while yaw falls back to 0 when absent.
        Ev e = new Ev();
        e.x = p.get("x").getAsDouble(); e.y = p.get("y").getAsDouble(); e.z = p.get("z").getAsDouble();
        e.yaw = p.has("yaw") ? p.get("yaw").getAsFloat() : 0f;
        e.texture = TitleLook.str(p, "texture");
        // The chest model id changes only when FamiliarBB.has accepts the supplied one; otherwise
        // it stays "case_chest".
        if (p.has("chest") && FamiliarBB.has(TitleLook.str(p, "chest")))
            e.chestId = TitleLook.str(p, "chest");
        // Rarity is clamped to 1..5, so 0 becomes 1 and 9 becomes 5.
        e.rarity = Math.max(1, Math.min(5, TitleLook.num(p, "rarity")));
        e.label = TitleLook.str(p, "label");
        e.header = TitleLook.str(p, "header"); e.sub = TitleLook.str(p, "sub");
        e.who = TitleLook.str(p, "owner"); e.caseName = TitleLook.str(p, "case");
        // если это мой дроп — закрываем открытый экран
        Minecraft mc = Minecraft.getInstance();
        // Ownership is decided by comparing the local profile name with the owner field; any open
        // screen is closed so the player sees the effect.
        if (mc.player != null && mc.player.getGameProfile().name().equals(TitleLook.str(p, "owner"))) {
            e.mine = true;
            if (mc.gui.screen() != null) mc.gui.setScreen(null);
        }
        synchronized (EVENTS) {
            // очередь: старт сдвигается на 6.6 с после старта прошлого события
            // этого же владельца — два кейса подряд идут друг за другом
            String owner = TitleLook.str(p, "owner"); long after = 0;
            // Queueing rule: the new start becomes the latest start among the same owner's events
            // plus 6600 ms, if that is later than now. With one event started at S, the next
            // starts at S+6.6 s. A blank owner never queues.
            for (Ev q : EVENTS) if (owner != null && !owner.isEmpty() && owner.equals(q.who))
                after = Math.max(after, q.start + 6600L);
            if (after > e.start) e.start = after;
            // не больше 12 событий разом; лишние отбрасываются
            if (EVENTS.size() < 12) EVENTS.add(e);
        }
    }

    private static void tick(Minecraft mc) {
        if (EVENTS.isEmpty()) return;
        synchronized (EVENTS) {
            // Events older than 7.5 s are dropped, and all events are cleared while no level is
            // loaded.
            EVENTS.removeIf(e -> e.t() > LEN || mc.level == null);
            for (Ev e : EVENTS) { float t = e.t();
                if (t < 0) continue; // ещё в очереди
                // The chest-open sound plays once, on the first tick at which t reaches 0.
                if (!e.opened) { e.opened = true;
                    mc.level.playLocalSound(e.x, e.y, e.z, SoundEvents.CHEST_OPEN,
                            SoundSource.PLAYERS, 0.6f, 0.6f, false); }
            int c = FamiliarDefs.rarityColor(e.rarity);
            // 1) частицы над сундуком — до вылета фамильяра
            if (t > 0.6f && t < 2.3f && RND.nextInt(3) == 0)
                mc.level.addParticle(new DustParticleOptions(c, 1.0f), e.x + RND.nextGaussian() * 0.25,
                        e.y + 0.6, e.z + RND.nextGaussian() * 0.25, 0, 0.05, 0);
            // карточка дропа — только владельцу
            if (e.mine && !e.carded && t >= 2.1f) { e.carded = true;
                // At 2.1 s the owner's card is built with "?" or empty-string fallbacks for
                // missing fields and handed to FamDropClient.on.
                JsonObject card = new JsonObject();
                card.addProperty("name", e.label == null || e.label.isEmpty() ? "?" : e.label);
                card.addProperty("rarity", e.rarity);
                card.addProperty("texture", e.texture == null ? "" : e.texture);
                card.addProperty("reel", false);
                card.addProperty("header", e.header == null ? "" : e.header);
                card.addProperty("sub", e.sub == null ? "" : e.sub);
                card.addProperty("now", true);
                FamDropClient.on(card); }
            // строка в чат — каждому, кто получил событие
            if (!e.chatted && t >= 2.3f) { e.chatted = true;
                try {
                    // The case name is wrapped in «» when present; otherwise a generic word is
                    // used.
                    String caseName = e.caseName == null || e.caseName.isEmpty() ? "кейс" : "«" + e.caseName + "»";
                    String lab = e.label == null || e.label.isEmpty() ? "?" : e.label;
                    Component line = Component.literal("✦ " + (e.mine ? "Ты открыл " : e.who + " открыл ") + caseName
                            + " — выпало: ").withStyle(ChatFormatting.GRAY)
                            .append(Component.literal(lab).withColor(c))
                            .append(Component.literal(" (" + FamiliarDefs.rarityName(e.rarity) + ")").withColor(c));
                    // Errors while building or posting the chat line are swallowed, and chatted is
                    // already set, so a failure is not retried every tick.
                    mc.gui.hud.getChat().addClientSystemMessage(line);
                } catch (Throwable ignored) {}
            }
            // 2) взрыв лута — одним кадром в момент вылета фамильяра из сундука
            if (!e.burst && t >= 2.3f) { e.burst = true;
                // Burst size is 20 in low-performance mode, otherwise 26 + 12 × rarity; rarity 3
                // gives 62 and rarity 5 gives 86.
                int n = MenuClient.lowPerformance() ? 20 : 26 + e.rarity * 12;
                for (int i = 0; i < n; i++) {
                    // Each particle gets a random heading, a horizontal speed of 0.08–0.26 and an
                    // upward speed of 0.12–0.32; every third particle also emits an END_ROD at 60%
                    // of the horizontal speed.
                    double a = RND.nextDouble() * Math.PI * 2, sp = 0.08 + RND.nextDouble() * 0.18;
                    mc.level.addParticle(new DustParticleOptions(c, 1.6f), e.x, e.y + 0.8, e.z,
                            Math.cos(a) * sp, 0.12 + RND.nextDouble() * 0.2, Math.sin(a) * sp);
                    if (i % 3 == 0) mc.level.addParticle(ParticleTypes.END_ROD, e.x, e.y + 0.8, e.z,
                            Math.cos(a) * sp * 0.6, 0.1 + RND.nextDouble() * 0.15, Math.sin(a) * sp * 0.6);
                }
                // Rarity 4 and 5 play the challenge-complete sound; lower rarities play the
                // level-up sound.
                mc.level.playLocalSound(e.x, e.y, e.z,
                        e.rarity >= 4 ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.PLAYER_LEVELUP,
                        SoundSource.PLAYERS, 0.7f, 1.0f, false); }
            // 3) пока над сундуком висит надпись — редкие искры вокруг
            if (t > 2.3f && t < 6.5f && RND.nextInt(2) == 0) {
                // The angle grows with t × 3, so sparks circle the chest at radius 0.7 between 2.3
                // s and 6.5 s; rarity 5 uses END_ROD instead of dust.
                double ang = t * 3 + RND.nextDouble();
                mc.level.addParticle(e.rarity >= 5 ? ParticleTypes.END_ROD : new DustParticleOptions(c, 0.8f),
                        e.x + Math.cos(ang) * 0.7, e.y + 1.2 + RND.nextDouble() * 0.8,
                        e.z + Math.sin(ang) * 0.7, 0, 0.02, 0);
            }
            }
        }
    }

    private static void render(LevelRenderContext ctx) {
        if (Minecraft.getInstance().level == null) return;
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        List<Ev> snapshot;
        // Iterating a copy lets tick() and on() change EVENTS while this frame is being drawn.
        synchronized (EVENTS) { snapshot = new ArrayList<>(EVENTS); }
        for (Ev e : snapshot) {
            // Events more than 64 blocks from the camera are skipped.
            if (cam.distanceToSqr(e.x, e.y, e.z) > 64.0 * 64.0) continue;
            float t = e.t();
            if (t < 0) continue; // ещё в очереди
            PoseStack ps = ctx.poseStack();

            // ── сундук: клип «attack» модели ──
            if (e.chest == null) e.chest = FamiliarRender.lookModel("case:" + e.start, FamiliarBB.look(e.chestId));
            FamiliarLooks.Look cl = FamiliarBB.look(e.chestId);
            // The chest grows over 0.5 s, and fade drops linearly over the final second; at t =
            // 7.0 fade is 0.5.
            float appear = Math.min(1f, t / 0.5f);                 // вырастает за 0.5 с
            float fade = t > LEN - 1f ? Math.max(0, LEN - t) : 1f; // тает в конце
            // At t = 0.25, appear is 0.5 and easeOut gives 0.875, so the scale is 1.3 × 0.875 ≈
            // 1.14.
            float cs = 1.3f * easeOut(appear) * fade;
            if (cs > 0.01f) {
                e.chest.resetPose(); ModelPart root = e.chest.root();
                FamiliarAnim.Clip atk = FamiliarAnim.clips(cl).get("attack");
                float len = atk != null ? atk.len : 1.4f;
                float frac = len < 3f ? 0.93f : 0.75f; // клип не доигрывается до конца
                // From 0.7 s on, 2.2 s of real time map onto the clip length, capped at len ×
                // frac; with len 1.4 the cap is 1.302, and at t = 1.8 anim is 1.1 × 1.4 / 2.2 =
                // 0.7. Before 0.7 s, 99 is passed instead.
                float anim = Math.max(0f, Math.min(len * frac, (t - 0.7f) * len / 2.2f));
                FamiliarRender.animateLook(root, cl, 0, 0, t * 20f, 0, 0, t > 0.7f ? anim : 99f, 99f, true);
                ps.pushPose();
                // The pose stack is camera-relative, so the world position is offset by the camera
                // position.
                ps.translate((float) (e.x - cam.x), (float) (e.y - cam.y), (float) (e.z - cam.z));
                ps.mulPose(Axis.YP.rotationDegrees(180f - e.yaw));
                // The same mirror-and-shift sequence is applied to the familiar below.
                ps.scale(cs, cs, cs); ps.scale(-1, -1, 1); ps.translate(0, -1.501f, 0);
                ctx.submitNodeCollector().submitModelPart(root, ps,
                        RenderTypes.entityCutout(FamiliarRender.tex(e.chestId)), 15728880,
                        OverlayTexture.NO_OVERLAY, null);
                ps.popPose();
            }

            // ── надпись с названием и редкостью над сундуком ──
            if (t > 2.3f && e.label != null && !e.label.isEmpty()) {
                // The label rises 0.4 blocks over 0.6 s after 2.3 s and is hidden once its
                // progress times the fade drops to 0.05 or below.
                float pv = Math.min(1f, (t - 2.3f) / 0.6f);
                if (pv * (t > LEN - 1f ? Math.max(0, LEN - t) : 1f) > 0.05f) {
                    int c = FamiliarDefs.rarityColor(e.rarity);
                    ps.pushPose();
                    ps.translate((float) (e.x - cam.x), (float) (e.y - cam.y + 1.9 + 0.4 * easeOut(pv)), (float) (e.z - cam.z));
                    ctx.submitNodeCollector().submitNameTag(ps, Vec3.ZERO, 0,
                            Component.literal("✦ " + e.label + " ✦").withColor(c), false, 15728880,
                            ctx.levelState().cameraRenderState);
                    // The second line sits 0.27 below the first and shows the rarity name,
                    // followed by the owner when one is known.
                    ps.translate(0, -0.27f, 0);
                    ctx.submitNodeCollector().submitNameTag(ps, Vec3.ZERO, 0,
                            Component.literal(FamiliarDefs.rarityName(e.rarity)
                                    + (e.who != null && !e.who.isEmpty() ? " · " + e.who : ""))
                                    .withStyle(ChatFormatting.GRAY), false, 15728880,
                            ctx.levelState().cameraRenderState);
                    ps.popPose();
                }
            }

            // ── фамильяр вылетает из сундука и парит над ним ──
            FamiliarLooks.Look fl = FamiliarRender.look(e.texture);
            // The familiar appears only after 2.3 s, and only when its look resolves; continue
            // skips it for this event.
            if (t <= 2.3f || fl == null) continue;
            if (e.fam == null) e.fam = FamiliarRender.lookModel("caseFam:" + e.start, fl);
            // The familiar grows to scale 0.75 over 1.2 s, shares the chest's fade, and rises from
            // 0.45 to 1.05 blocks above the chest.
            float fv = Math.min(1f, (t - 2.3f) / 1.2f);
            float fs = 0.75f * easeOut(fv) * fade;
            if (fs <= 0.01f) continue;
            e.fam.resetPose();
            FamiliarRender.animateLook(e.fam.root(), fl, 0, 0, t * 20f, 0, 0, 99f, 99f, false);
            ps.pushPose();
            ps.translate((float) (e.x - cam.x), (float) (e.y - cam.y + 0.45 + 0.6 * easeOut(fv)), (float) (e.z - cam.z));
            // After emerging, the familiar turns 40 degrees per second.
            ps.mulPose(Axis.YP.rotationDegrees(180f - e.yaw + (t - 2.3f) * 40f)); // медленно вращается
            ps.scale(fs, fs, fs); ps.scale(-1, -1, 1); ps.translate(0, -1.501f, 0);
            ctx.submitNodeCollector().submitModelPart(e.fam.root(), ps,
                    RenderTypes.entityCutout(FamiliarRender.tex(e.texture)), 15728880,
                    OverlayTexture.NO_OVERLAY, null);
            ps.popPose();
        }
    }

    /**
     * Cubic ease-out, 1 − (1 − v)³: v = 0.5 gives 0.875, and v = 1 gives 1.
     */
    private static float easeOut(float v) { float u = 1 - v; return 1 - u * u * u; }
}
