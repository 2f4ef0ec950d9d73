/*
 * Draws a familiar each frame. submit picks one of three model kinds (a dragon breed, a look-based
 * custom model, or the built-in mesh), resets its pose, animates it, then queues its parts with
 * hover, spawn spin, death tilt and glow layers. Models are cached per entity id, or per look or
 * skeleton plus a tag, in concurrent maps that are wiped once they grow past a bound. Bite and
 * ability timing come from wall-clock timestamps on the Info record, not from ticks. The animation
 * adds onto the reset pose, so resetPose must run before each animate call, as submit and both
 * preview methods do.
 */
package ru.calrarel.sync;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.WolfRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** Рендер фамильяра: меш, ригг, хувер. */
final class FamiliarRender {
    private FamiliarRender() {}

    /**
     * Flying familiars are listed by texture name, plus any name starting with "dragon_"; a null
     * texture counts as ground-bound.
     */
    static boolean flyer(String tex) {
        return tex != null && (tex.equals("fire_dragon") || tex.equals("sculken_raven") || tex.equals("lantern_wraith")
                || tex.equals("aurelion") || tex.equals("fenaris") || tex.equals("salarion") || tex.startsWith("dragon_"));
    }
    // высота парения: плавное всплытие при взлёте/посадке + мягкое покачивание.
    private static final java.util.Map<Integer, float[]> HOVER = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Each HOVER entry holds {current height, last ageInTicks}. The height eases toward 0.85, or 0
     * when sitting or dying, by 12% of the gap per tick. Elapsed ticks are clamped to 0..5, so a
     * stall moves it at most 60%; starting from 0, one tick gives 0.102. A sine bob of 12% of the
     * height is added with its phase set by id, so a grounded familiar doesn't bob.
     */
    static float hover(LivingEntityRenderState c, FamiliarClient.Info info) {
        if (!flyer(info.texture)) return 0f;
        boolean sitting = c instanceof WolfRenderState ws && ws.isSitting;
        float target = (sitting || c.deathTime > 0f) ? 0f : 0.85f; // сидя или при смерти — на земле
        float[] s = HOVER.computeIfAbsent(info.id, k -> new float[]{target, c.ageInTicks});
        // The whole map is dropped past 256 entries to bound memory; each entity then restarts at
        // its target height.
        if (HOVER.size() > 256) HOVER.clear();
        float dt = Math.max(0f, Math.min(5f, c.ageInTicks - s[1]));
        s[1] = c.ageInTicks;
        s[0] += (target - s[0]) * Math.min(1f, dt * 0.12f); // плавный подъём/спуск
        return s[0] + s[0] * 0.12f * (float) Math.sin(c.ageInTicks * 0.13f + info.id);
    }
    /**
     * Built-in mesh models, one per entity id so that entities never share posed parts; the map is
     * cleared wholesale past 64 entries.
     */
    private static final Map<Integer, Model.Simple> MODELS = new ConcurrentHashMap<>();
    /**
     * Built lazily on the first model() call, then baked into every built-in model.
     */
    private static LayerDefinition layer;
    private static final float PI = (float) Math.PI;

    static Model.Simple model(int id) {
        if (layer == null) layer = FamiliarMesh.create();
        if (MODELS.size() > 64) MODELS.clear();
        return MODELS.computeIfAbsent(id, k -> new Model.Simple(layer.bakeRoot(), RenderTypes::entityCutout));
    }

    // самодельные фамильяры: look по имени текстуры
    static FamiliarLooks.Look look(String tex) {
        // A look from FamiliarLooks.LOOKS takes priority; FamiliarBB is only asked when that map
        // has none.
        if (tex == null) return null;
        FamiliarLooks.Look l = FamiliarLooks.LOOKS.get(tex);
        return l != null ? l : FamiliarBB.look(tex);
    }

    private static final Map<String, Model.Simple> LOOK_MODELS = new ConcurrentHashMap<>();

    /**
     * The cache key is the look id plus the caller's tag (an entity id or "preview:" plus the
     * texture), so each entity and each preview gets its own baked root. The FamiliarBB model is
     * used when it has that id, otherwise the FamiliarLooks layer.
     */
    static Model.Simple lookModel(String tag, FamiliarLooks.Look lk) {
        if (LOOK_MODELS.size() > 64) LOOK_MODELS.clear();
        return LOOK_MODELS.computeIfAbsent(lk.id() + ":" + tag,
                k -> new Model.Simple(FamiliarBB.has(lk.id()) ? FamiliarBB.bake(lk.id())
                        : FamiliarLooks.layer(lk.id()).bakeRoot(), RenderTypes::entityCutout));
    }

    /**
     * Walk position stored by submit just before the look animation runs. animateLook reads it
     * instead of taking a parameter, so a preview uses whatever value the last submit left.
     */
    static float WALK_POS;

    /**
     * Blends the clips: idle gets weight 1-m and walk gets weight m, where m = min(1, walk*1.6);
     * walk 0.5 gives 0.8 walk and 0.2 idle. In low mode idle is skipped.
     */
    static void animateLook(ModelPart root, FamiliarLooks.Look lk, int stage, float walk,
                            float age, float yaw, float pit, float attack, float jump, boolean low) {
        Map<String, FamiliarAnim.Clip> clips = FamiliarAnim.clips(lk);
        float m = Math.min(1f, walk * 1.6f);
        float t = age / 20f;
        if (!low) FamiliarAnim.apply(root, clips, "idle", t, 1f - m);
        FamiliarAnim.Clip wck = clips.get("walk");
        // The walk clip time scales WALK_POS so that 11 units of walk position span one clip
        // length.
        FamiliarAnim.apply(root, clips, "walk", wck != null ? (WALK_POS / 11f) * wck.len : 0f, m);
        // выпад: клип attack, а если его нет — jump, по более свежему из двух событий
        float and = Math.min(attack, jump);
        if (and < 3f)
            if (!FamiliarAnim.apply(root, clips, "attack", and, 1f))
                FamiliarAnim.apply(root, clips, "jump", and, 1f);
        // 👁 взгляд: голова следует за поворотом и наклоном
        ModelPart headPart = FamiliarAnim.part(root, lk.head());
        if (headPart != null) {
            headPart.yRot += yaw * PI / 180f;
            headPart.xRot += pit * PI / 180f * 0.6f;
        }
        // For example, fit 1 at stage 2 scales by 1.12, and root.y becomes 24*(1-1.12) = -2.88.
        float fit = lk.fit() * (1f + 0.06f * stage); // осанка чуть крупнее по стадии
        root.zScale = fit;
        root.yScale = fit;
        root.xScale = fit;
        root.y = 24f * (1f - fit); // «ножки» на полу
    }

    /**
     * Shares LOOK_MODELS with lookModel; the "dragon"+skeleton prefix keeps the keys apart, so
     * breeds with the same skeleton and tag share one model.
     */
    static Model.Simple dragonModel(String tag, FamiliarDragon.Breed b) {
        if (LOOK_MODELS.size() > 64) LOOK_MODELS.clear();
        return LOOK_MODELS.computeIfAbsent("dragon" + b.skeleton() + ":" + tag,
                k -> new Model.Simple(FamiliarDragon.layer(b.skeleton()).bakeRoot(), RenderTypes::entityCutout));
    }

    // подгонка дракона под его костяк
    private static float[] dragonFit(FamiliarDragon.Breed b) {
        // Bakes a fresh root on every call just to compute the fit values; that root is not
        // cached.
        return FamiliarDragon.fit(FamiliarDragon.layer(b.skeleton()).bakeRoot(), b);
    }

    // textures/entity/familiar/<name>.png
    static Identifier tex(String nat) {
        return Identifier.fromNamespaceAndPath("calrarel_sync", "textures/entity/familiar/" + safe(nat) + ".png");
    }

    // look-фамильяры с пиксельным *_glow.png, которые рисуются светящимся слоем
    static final Set<String> GLOWING = Set.of("the_entity", "brambleback", "lantern_wraith", "abyssal_warden", "skeleton_lord");

    static Identifier glow(String nat) {
        return Identifier.fromNamespaceAndPath("calrarel_sync", "textures/entity/familiar/" + safe(nat) + "_glow.png");
    }

    private static String safe(String nat) {
        // Only 1 to 40 lowercase letters, digits or underscores reach the resource path; anything
        // else, null included, falls back to sculk_mite.
        return nat != null && nat.matches("[a-z0-9_]{1,40}") ? nat : "sculk_mite";
    }

    // видимость частей меша: по стадии и по сохранённому состоянию
    static void parts(ModelPart root, java.util.Set<String> parts, int stage) {
        // FamiliarMesh.GROUP maps part names to groups. The stage gates stage1 and stage2;
        // crystals, tip and horns also show when named in the saved parts set before their stage.
        // Any other group stays visible.
        for (var e : FamiliarMesh.GROUP.entrySet()) {
            ModelPart p = find(root, e.getKey());
            // Parts that find cannot resolve are skipped.
            if (p == null) continue;
            p.visible = switch (e.getValue()) {
                case "stage1" -> stage >= 1;
                case "stage2" -> stage >= 2;
                case "crystals" -> parts.contains("crystals") || stage >= 1;
                case "tip" -> parts.contains("tip") || stage >= 1;
                case "horns" -> parts.contains("horns") || stage >= 2;
                default -> true;
            };
        }
    }

    static ModelPart find(ModelPart root, String name) {
        // Any exception from getChild, such as a missing child, becomes null so callers can skip
        // the part; names outside the switch also give null.
        try {
            return switch (name) {
                case "body" -> root.getChild("body");
                case "head" -> root.getChild("head");
                case "tail" -> root.getChild("tail");
                case "legFL" -> root.getChild("legFL");
                case "legFR" -> root.getChild("legFR");
                case "legBL" -> root.getChild("legBL");
                case "legBR" -> root.getChild("legBR");
                case "ribs", "crystal0", "crystal1", "crystal2", "plateL", "plateR" -> root.getChild("body").getChild(name);
                case "crown", "jaw", "tendrilL", "tendrilR", "hornL", "hornR" -> root.getChild("head").getChild(name);
                case "tailTip" -> root.getChild("tail").getChild(name);
                default -> null;
            };
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Several angles are added with +=, so the pose must be reset before each call. The legs swing
     * in diagonal pairs, front-left with back-right. Yaw and pitch arrive in degrees and are
     * converted to radians.
     */
    static void animate(ModelPart root, int stage, float walkPos, float walkSpeed, float ageInTicks,
                        float yaw, float pitch, float attackAmt, float jumpAmt, boolean low) {
        ModelPart body = root.getChild("body");
        ModelPart head = root.getChild("head");
        ModelPart tail = root.getChild("tail");
        float speed = Math.min(1f, walkSpeed);
        float swing = (float) Math.cos(walkPos * 0.6662f) * 1.3f * speed;
        root.getChild("legFL").xRot = swing;
        root.getChild("legBR").xRot = swing;
        root.getChild("legFR").xRot = -swing;
        root.getChild("legBL").xRot = -swing;
        head.yRot = yaw * PI / 180f;
        head.xRot = pitch * PI / 180f;
        if (low) return; // 🔋 без процедурного idle: лапы/взгляд остаются, дыхание/щупальца стоп
        float breath = (float) Math.sin(ageInTicks * 0.09f);
        body.y += breath * 0.25f;
        head.y += breath * 0.2f;
        body.zRot = (float) Math.sin(walkPos * 0.6662f) * 0.05f * speed; // покачивание при ходьбе
        // хвост: холостое вилянье + реакция на скорость ходьбы
        tail.xRot += (float) Math.sin(ageInTicks * 0.1f) * 0.08f - 0.25f * speed;
        tail.yRot = (float) Math.sin(ageInTicks * 0.13f + walkPos * 0.3f) * (0.22f + 0.2f * speed);
        // щупальца: дышат сильнее со стадией, распускаются при атаке/прыжке
        float openness = 0.15f * stage + 0.35f * Math.max(attackAmt, jumpAmt);
        ModelPart tl = head.getChild("tendrilL"), tr = head.getChild("tendrilR");
        float flutter = (float) Math.sin(ageInTicks * 0.16f) * 0.12f;
        tl.zRot += flutter + openness;
        tr.zRot -= flutter + openness;
        // при ходьбе щупальца отводятся вбок
        tl.yRot = -0.15f * speed;
        tr.yRot = 0.15f * speed;
        float grow = 1f + 0.15f * stage;
        tl.yScale = grow; tl.xScale = grow; tr.yScale = grow; tr.xScale = grow;
        head.getChild("jaw").xRot = 0.65f * attackAmt + 0.06f * (1f + breath); // рык + лёгкое дыхание
        // The bite also pushes the head forward and tips it, in proportion to attackAmt.
        head.z -= 1.4f * attackAmt;
        head.xRot -= 0.25f * attackAmt;
        body.xRot = -0.08f * jumpAmt;
        // кристаллы мерцают разной фазой
        for (int i = 0; i < 3; i++) {
            // Expects crystal0..2 under body; unlike find, these getChild calls are not guarded.
            body.getChild("crystal" + i).yScale = 1f + 0.08f * (float) Math.sin(ageInTicks * 0.2f + i * 1.7f);
        }
    }

    /**
     * The model is chosen in this order: dragon breed, then look, then built-in mesh; the entity
     * id is the cache tag.
     */
    static void submit(LivingEntityRenderState co, FamiliarClient.Info info, PoseStack pose,
                       SubmitNodeCollector queue, CameraRenderState camera) {
        if (SpringtrapRender.hidden(info)) return; // скрытый фамильяр не рисуется
        FamiliarLooks.Look look = look(info.texture);
        FamiliarDragon.Breed drg = FamiliarDragon.breed(info.texture);
        Model.Simple model = drg != null ? dragonModel(String.valueOf(info.id), drg)
                : look != null ? lookModel(String.valueOf(info.id), look) : model(info.id);
        model.resetPose();
        ModelPart root = model.root();
        long now = System.currentTimeMillis();
        // The bite falls linearly from 1 to 0 over 300 ms, then sin(x·π) makes it rise and fall:
        // it peaks at 1 at 150 ms and is 0 at 0 and 300 ms.
        float atk = 1f - Math.min(1f, (now - info.biteAt) / 300f);
        if (atk < 0) atk = 0;
        atk = (float) Math.sin(atk * PI);
        // The ability pulse decays linearly over 500 ms with no sine; 250 ms gives 0.5.
        float jmp = 1f - Math.min(1f, (now - info.abilityAt) / 500f);
        if (jmp < 0) jmp = 0;
        boolean low = MenuClient.lowPerformance();
        if (drg != null) {
            FamiliarDragon.pose(root, drg, co.ageInTicks, co.walkAnimationPos, co.walkAnimationSpeed,
                    co.yRot, co.xRot, Math.max(atk, jmp));
            FamiliarDragon.applyFit(root, dragonFit(drg), info.stage);
        } else if (look != null) {
            WALK_POS = co.walkAnimationPos;
            // Look models get raw seconds since bite and ability instead of the curves. Flyers get
            // a quarter of the walk speed, so their legs barely move in the air.
            SpringtrapRender.animate(root, look, info.stage, flyer(info.texture) ? co.walkAnimationSpeed * 0.25f : co.walkAnimationSpeed,
                    co.ageInTicks, co.yRot, co.xRot, (now - info.biteAt) / 1000f,
                    (now - info.abilityAt) / 1000f, low, info);
        } else {
            parts(root, info.parts, info.stage);
            animate(root, info.stage, co.walkAnimationPos, co.walkAnimationSpeed, co.ageInTicks,
                    co.yRot, co.xRot, atk, jmp, low);
        }
        // Computed once and reused for the name tag.
        float hov = hover(co, info);
        pose.pushPose();
        pose.translate(0f, hov, 0f);                 // парение летуна
        pose.scale(co.scale, co.scale, co.scale);
        pose.mulPose(Axis.YP.rotationDegrees(180f - co.bodyRot));
        float cer = (now - info.ceremonyAt) / 1000f; // 🎉 спавн-церемония: ускоряющееся вращение
        // The spin angle grows as 140·t² degrees: 140° at 1 s, 1260° at 3 s. There is no spin
        // after 3.5 s, before the timestamp (t<0), or in low mode.
        if (cer >= 0 && cer < 3.5f && !low) pose.mulPose(Axis.YP.rotationDegrees(cer * cer * 140f));
        // 💀 смерть не мгновенным исчезновением: валится набок и оседает в пол
        if (co.deathTime > 0f) {
            // deathTime 10 gives f=0.5: the body sinks 0.125 and rolls 80·√0.5 ≈ 57°; the effect
            // is full by deathTime 19.
            float f = Math.min(1f, (co.deathTime - 1f) / 18f);
            pose.translate(0f, -0.25f * f, 0f);
            pose.mulPose(Axis.ZP.rotationDegrees(80f * (float) Math.sqrt(f)));
        }
        pose.scale(-1f, -1f, 1f);                    // корень в Mojang-блоках → ванильная масштабировка
        pose.translate(0f, -1.501f, 0f);
        int ov = LivingEntityRenderer.getOverlayCoords(co, 0f);
        queue.submitModelPart(root, pose, RenderTypes.entityCutout(tex(info.texture)), co.lightCoords, ov, null);
        SpringtrapRender.glow(root, info, pose, queue);
        // 👁 слой свечения из *_glow.png на полной яркости
        if (co.deathTime < 12f && look == null) { // встроенный меш светится всегда
            queue.submitModelPart(root, pose, RenderTypes.eyes(glow(info.texture)),
                    15728880, OverlayTexture.NO_OVERLAY, null);
        }
        // Look models glow only when their texture is listed in GLOWING.
        if (co.deathTime < 12f && look != null && GLOWING.contains(info.texture)) {
            queue.submitModelPart(root, pose, RenderTypes.eyes(glow(info.texture)),
                    15728880, OverlayTexture.NO_OVERLAY, null);
        }
        pose.popPose();
        // имя: отдельный pose с тем же хувером, что у тела
        if (co.nameTag != null && co.nameTagAttachment != null) {
            pose.pushPose();
            pose.translate(0f, hov, 0f);
            queue.submitNameTag(pose, co.nameTagAttachment, 0, co.nameTag, !co.isDiscrete, co.lightCoords, camera);
            pose.popPose();
        }
    }

    // превью без анимации ходьбы/укуса
    static Model.Simple preview(String tex, Set<String> parts, int stage, float age, String selector) {
        // selector chooses between dragon and look; tex only forms the cache tag and feeds the
        // built-in fallback.
        FamiliarDragon.Breed drg = FamiliarDragon.breed(selector);
        if (drg != null) {
            Model.Simple m = dragonModel("preview:" + tex, drg);
            m.resetPose();
            FamiliarDragon.pose(m.root(), drg, age, 0f, 0f, 0f, 0f, 0f);
            FamiliarDragon.applyFit(m.root(), dragonFit(drg), stage);
            return m;
        }
        FamiliarLooks.Look look = look(selector);
        // Falls back to the built-in mesh preview when selector matches neither a breed nor a
        // look.
        if (look == null) return preview(tex, parts, stage, age);
        Model.Simple m = lookModel("preview:" + tex, look);
        m.resetPose();
        animateLook(m.root(), look, stage, 0f, age, 0f, 0f, 99f, 99f, false);
        return m;
    }

    static Model.Simple preview(String tex, Set<String> parts, int stage, float age) {
        // Keyed by the string's hash, in the same MODELS map as the entity ids.
        Model.Simple m = model(("preview:" + tex).hashCode());
        m.resetPose();
        parts(m.root(), parts, stage);
        animate(m.root(), stage, 0f, 0f, age, 0f, 0f, 0f, 0f, false);
        return m;
    }
}
