/*
 * Client-side playback state for the springtrap familiar, held in weak maps keyed by
 * FamiliarClient.Info. accept() takes springtrap_clip messages and records the clip name with its
 * local start time in PLAYING, and stores a separate timestamp for nightmare_0600. animate() plays
 * the recorded clip while it lasts and then falls back to FamiliarRender.animateLook. hidden()
 * reads the same record to hide the model during one window of hunt_in_the_dark. glow() draws a
 * separately baked eye model over the body for a timed window after nightmare_0600, copying joint
 * poses from the main model on each call.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** Клиентный спрингтрап: проигрывание клипов, скрытие во время «hunt_in_the_dark» и светящиеся глаза после «nightmare_0600». */
final class SpringtrapRender {
    /**
     * Start times are System.currentTimeMillis() at receipt on this client, so all clip timing
     * below is wall-clock time, not game ticks.
     */
    private record Playback(String clip, long start) {
    }

    // текущий клип и время его старта на клиенте
    private static final Map<FamiliarClient.Info, Playback> PLAYING = new WeakHashMap<>();
    // когда по этому спрингтрапу пришёл nightmare_0600: сияние гаснет через 13,65 с
    private static final Map<FamiliarClient.Info, Long> NIGHTMARE = new WeakHashMap<>();
    // отдельно запечённая модель глаз, которую светим поверх костюма
    private static final Map<FamiliarClient.Info, ModelPart> EYES = new WeakHashMap<>();
    /**
     * Two slash-separated joint paths from the model root to each eye; eyeJoints() expands them
     * into every ancestor joint.
     */
    private static final String[] EYE_PATHS = {
            "model_166/root_165/body_164/body2_163/bone32_114/head_113/eye_106/eye_104",
            "model_166/root_165/body_164/body2_163/bone32_114/head_113/eye2_76/eye2_74",
    };
    /**
     * Computed once at class load, with roots first, so a parent's pose is copied before its
     * children's.
     */
    private static final List<String> EYE_JOINTS = eyeJoints();
    private static final Identifier EYE_TEXTURE = Identifier.fromNamespaceAndPath("calrarel_sync",
            "textures/entity/familiar/springtrap_eyes.png");

    /**
     * Returns an unmodifiable copy of known with the springtrap credit added, replacing any
     * existing springtrap key; the input map is not modified.
     */
    static Map<String, String> register(Map<String, String> known) {
        Map<String, String> all = new HashMap<>(known);
        all.put("springtrap", "Springtrap by sample_modeler (CC BY 4.0)");
        return Map.copyOf(all);
    }

    /** Свои спрингтрап-сообщения; true — сообщение обработано здесь. */
    static boolean accept(JsonObject msg) {
        if (!msg.has("kind") || !msg.has("arg") || !msg.has("id")
                || !"springtrap_clip".equals(msg.get("kind").getAsString())) {
            return false;
        }
        // The message is reported as handled even when no familiar has this id; in that case it is
        // simply dropped.
        FamiliarClient.Info info = FamiliarClient.INFO.get(msg.get("id").getAsInt());
        if (info != null) {
            String clip = msg.get("arg").getAsString();
            // nightmare_0600 also falls through to become the playing clip, so it both starts the
            // glow timer and plays as a clip.
            if ("nightmare_0600".equals(clip)) {
                NIGHTMARE.put(info, System.currentTimeMillis());
            }
            // aftons_trace не перебивает клип, начатый меньше 2,2 с назад
            Playback p = PLAYING.get(info);
            // Any clip other than aftons_trace always restarts playback; e.g. an aftons_trace
            // arriving 1500 ms after another clip started is ignored, while one arriving at 2200
            // ms replaces it.
            if (!"aftons_trace".equals(clip) || p == null || System.currentTimeMillis() - p.start() >= 2200L) {
                PLAYING.put(info, new Playback(clip, System.currentTimeMillis()));
            }
        }
        return true;
    }

    /** Спрингтрап невидим на отрезке клипа «hunt_in_the_dark». */
    static boolean hidden(FamiliarClient.Info info) {
        if (!"springtrap".equals(info.texture)) {
            return false;
        }
        Playback p = PLAYING.get(info);
        if (p == null || !"hunt_in_the_dark".equals(p.clip())) {
            return false;
        }
        // The lower bound is inclusive and the upper exclusive: the model is hidden at 290 ms and
        // visible again at 610 ms.
        long at = System.currentTimeMillis() - p.start();
        return at >= 290L && at < 610L; // скрыт с 290 по 610 мс клипа
    }

    /** Светящиеся глаза после nightmare_0600. */
    static void glow(ModelPart root, FamiliarClient.Info info, PoseStack pose, SubmitNodeCollector out) {
        if (!"springtrap".equals(info.texture)) {
            return;
        }
        Long start = NIGHTMARE.get(info);
        if (start == null) {
            return;
        }
        long age = System.currentTimeMillis() - start;
        // After 13650 ms the timestamp is removed, so later calls return at the null check.
        if (age > 13650L) {
            NIGHTMARE.remove(info);
            return;
        }
        // до 1070 мс не светим, затем мигаем: гаснем на 1140–1240 и 1300–1400 мс
        if (age < 1070L || (age > 1140L && age < 1240L) || (age > 1300L && age < 1400L)) {
            return;
        }
        // The eye model is built once per Info and cached in the weak map.
        ModelPart glassyEyes = EYES.computeIfAbsent(info,
                i -> FamiliarBB.bakeFile("/assets/calrarel_sync/familiar/springtrap_eyes.json.gz"));
        // The root pose is copied first and then each joint below it, so the eye model follows the
        // body's current animation.
        glassyEyes.loadPose(root.storePose());
        // переносим позы всех суставов по пути к глазам
        for (String joint : EYE_JOINTS) {
            ModelPart src = FamiliarAnim.part(root, joint);
            ModelPart dst = FamiliarAnim.part(glassyEyes, joint);
            if (src == null || dst == null) {
                // Joints copied before the mismatch keep their new pose, but nothing is drawn on
                // this call.
                return; // геометрия не совпала — без сияния
            }
            dst.loadPose(src.storePose());
        }
        // 15728880 — полная яркость
        out.submitModelPart(glassyEyes, pose, RenderTypes.eyes(EYE_TEXTURE),
                15728880, OverlayTexture.NO_OVERLAY, null);
    }

    /** Все префиксы путей к глазам, от корня до листа, без повторов. */
    private static List<String> eyeJoints() {
        // Example: for a/b/c, indexOf yields 1, 3 and then −1, which adds a, a/b and a/b/c. The
        // set drops the prefixes shared with the first path, leaving 8 from the first path plus 2
        // distinct ones from the second, 10 in all.
        LinkedHashSet<String> joints = new LinkedHashSet<>();
        for (String path : EYE_PATHS) {
            int i = -1;
            do {
                i = path.indexOf('/', i + 1);
                joints.add(i < 0 ? path : path.substring(0, i));
            } while (i >= 0);
        }
        return List.copyOf(joints);
    }

    /** Анимация фамильяра; спрингтрапу во время клипа проигрываем клип. */
    static void animate(ModelPart root, FamiliarLooks.Look look, int scale, float phase, float amp, float age,
            float yaw, float headPitch, float stagger, boolean swing, FamiliarClient.Info info) {
        Playback p = PLAYING.get(info);
        // This check uses look.id(), while hidden() and glow() check info.texture.
        if ("springtrap".equals(look.id()) && p != null) {
            Map<String, FamiliarAnim.Clip> clips = FamiliarAnim.clips(look);
            FamiliarAnim.Clip clip = clips.get(p.clip());
            float time = (System.currentTimeMillis() - p.start()) / 1000f;
            // Once the clip's length has passed, or the clip name is not in this look's set, the
            // playback is removed and normal animation resumes.
            if (clip != null && time < clip.len) {
                // Example: scale 2 gives fit = look.fit()·1.12; with look.fit() equal to 1, the
                // root is scaled by 1.12 and root.y becomes 24·(1−1.12) = −2.88.
                float fit = look.fit() * (1f + 0.06f * scale);
                root.zScale = root.yScale = root.xScale = fit;
                root.y = 24f * (1f - fit);
                FamiliarAnim.apply(root, clips, p.clip(), time, 1f);
                return;
            }
            PLAYING.remove(info);
        }
        FamiliarRender.animateLook(root, look, scale, phase, amp, age, yaw, headPitch, stagger, swing);
    }
}
