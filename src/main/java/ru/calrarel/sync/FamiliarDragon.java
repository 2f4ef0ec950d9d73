/*
 * Builds a procedural dragon model and drives its animation: a 256×256-textured mesh with a body,
 * a seven-segment neck, a head with horns and a jaw, a twelve-segment tail, four four-link legs
 * and two wings with forearms and fingers. The mesh is built lazily and cached per skeleton flag.
 * Each frame, pose() moves the neck and tail segments as chains in root space, blends the legs
 * between a standing pose and walk keyframes, and sways the wings. It finds parts by the names
 * build() gives them. fit() measures the model once per skeleton flag in a neutral pose to get a
 * scale and offset, and applyFit() applies that result with an optional size step.
 */
package ru.calrarel.sync;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

import org.joml.Vector3f;

/**
 * Геометрия модели дракона и её процедурная анимация: туловище, шея из 7 сегментов, голова с рогами
 * и челюстью, хвост из 12 сегментов, четыре лапы и два крыла с предплечьем и четырьмя пальцами.
 */
final class FamiliarDragon {

    private FamiliarDragon() {}

    /** Порода: отображаемое имя, скелетная модель, огненные гребни на хвосте, водные рога на хвосте. */
    record Breed(String id, String name, boolean skeleton, boolean fire, boolean water) {}

    /**
     * Map.of gives an immutable map. Only the fire breed sets fire, only the water breed sets
     * water, and only the ghost breed sets skeleton.
     */
    static final Map<String, Breed> LOOKS = Map.of(
            "dragon_fire", new Breed("dragon_fire", "Огненный дракон", false, true, false),
            "dragon_ice", new Breed("dragon_ice", "Ледяной дракон", false, false, false),
            "dragon_forest", new Breed("dragon_forest", "Лесной дракон", false, false, false),
            "dragon_aether", new Breed("dragon_aether", "Эфирный дракон", false, false, false),
            "dragon_nether", new Breed("dragon_nether", "Незерский дракон", false, false, false),
            "dragon_water", new Breed("dragon_water", "Морской дракон", false, false, true),
            "dragon_ghost", new Breed("dragon_ghost", "Дракон-призрак", true, false, false));

    /** Число сегментов шеи и хвоста. */
    static final int NECK = 7;
    /**
     * build and pose loop over the literal counts 7 and 12, so these constants must be kept equal
     * to those literals by hand.
     */
    static final int TAIL = 12;
    private static final float PI = 3.1415927F;

    /** Лениво построенные каркасы: обычный и скелетный. */
    private static LayerDefinition normal;
    /**
     * Stays null until the first layer(true) call.
     */
    private static LayerDefinition skeleton;

    static Breed breed(String id) {
        // A null id returns null before the lookup, because Map.of maps throw on a null key. An
        // unknown id also yields null.
        return id == null ? null : LOOKS.get(id);
    }

    /**
     * The flag goes to build as strongJaw, where it only changes leg proportions. The parameter
     * shadows the field of the same name, so the field is written with the class name.
     */
    static LayerDefinition layer(boolean skeleton) {
        if (skeleton) {
            if (FamiliarDragon.skeleton == null) FamiliarDragon.skeleton = build(true);
            return FamiliarDragon.skeleton;
        }
        if (normal == null) normal = build(false);
        return normal;
    }

    /** Коробка; при {@code abs} она отражается по X, а флаг зеркала текстуры инвертируется. */
    private static CubeListBuilder box(int u, int v, boolean mirror, boolean abs,
                                       float x, float y, float z, float dx, float dy, float dz) {
        // With abs the span [x, x+dx] becomes [-(x+dx), -x], and the texture mirror flag is XORed.
        // For example, x=-28, dx=28 gives a box from 0 to 28.
        return CubeListBuilder.create().texOffs(u, v)
                .mirror(mirror != abs).addBox(abs ? -(x + dx) : x, y, z, dx, dy, dz);
    }

    /** Смещение, при {@code abs} отражённое по X. */
    private static PartPose at(boolean abs, float x, float y, float z) {
        return PartPose.offset(abs ? -x : x, y, z);
    }

    /** Смещение и поворот, при {@code abs} отражённые по X (повороты по Y и Z меняют знак). */
    private static PartPose atRot(boolean abs, float x, float y, float z,
                                  float rx, float ry, float rz) {
        // Reflecting across the YZ plane negates x and the Y and Z rotations, and keeps the X
        // rotation as it is.
        return PartPose.offsetAndRotation(abs ? -x : x, y, z, rx, abs ? -ry : ry, abs ? -rz : rz);
    }

    /**
     * Строит каркас дракона. Сегменты шеи и хвоста лежат прямо в корне: их положения выставляет
     * {@link #pose} на каждом кадре. Правая и левая стороны лап и крыльев получаются отражением по X.
     */
    static LayerDefinition build(boolean strongJaw) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // туловище со спинными гребнями
        root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-12, 0, -16, 24, 24, 64)
                        .texOffs(0, 32).addBox(-1, -6, 10, 2, 6, 12)
                        .texOffs(0, 32).addBox(-1, -6, 30, 2, 6, 12),
                PartPose.offset(0, 4, 8)).addOrReplaceChild("back",
                CubeListBuilder.create().texOffs(0, 32).addBox(-1, -6, -10, 2, 6, 12), PartPose.ZERO);

        // шея — 7 сегментов, у каждого гребень
        for (int i = 0; i < 7; i++) {
            // Every neck segment starts at PartPose.ZERO, because pose places it each frame. The
            // "scale" child is its crest.
            root.addOrReplaceChild("neck" + i, CubeListBuilder.create()
                            .texOffs(112, 88).addBox(-5, -5, -5, 10, 10, 10), PartPose.ZERO)
                    .addOrReplaceChild("scale", CubeListBuilder.create()
                            .texOffs(0, 0).addBox(-1, -7, -3, 2, 4, 6), PartPose.ZERO);
        }

        // голова с рогами и челюстью
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(56, 88).addBox(-6, -1, -8 + -16, 12, 5, 16)
                        .texOffs(0, 0).addBox(-8, -8, 6 + -16, 16, 16, 16)
                        .texOffs(48, 0).addBox(-5, -3, -6 + -16, 2, 2, 4)
                        .texOffs(48, 0).mirror().addBox(3, -3, -6 + -16, 2, 2, 4),
                PartPose.ZERO);
        for (int i = 0; i < 2; i++) {
            // abs is false here, so nothing is reflected. The second horn only mirrors its
            // texture, and its explicit x offset of +5 puts it on the other side.
            head.addOrReplaceChild("horn" + i, box(28, 32, i == 1, false, -1.5f, -1.5f, -1.5f, 3, 3, 12),
                    // рога разведены в стороны на 30°
                    PartPose.offsetAndRotation(i == 1 ? 5 : -5, -8, 0, rad(30), i == 1 ? rad(30) : rad(-30), 0));
        }
        // The jaw pivots at z=-8, its back edge, so the xRot set in pose opens it downward.
        head.addOrReplaceChild("jaw", CubeListBuilder.create().texOffs(0, 88).addBox(-6, 0, -16, 12, 4, 16),
                PartPose.offset(0, 4, 8 + -16));

        // хвост — 12 сегментов с тремя гребнями и парой рогов на каждом
        for (int i = 0; i < 12; i++) {
            // Tail segments are identical cubes in the root. Size and placement come from pose,
            // which scales each one down along the chain.
            PartDefinition tail = root.addOrReplaceChild("tail" + i, CubeListBuilder.create()
                    .texOffs(152, 88).addBox(-5, -5, -5, 10, 10, 10), PartPose.ZERO);
            // The side crests lean ±45° about Z. pose shows this pair only for fire breeds and the
            // middle crest otherwise.
            tail.addOrReplaceChild("scaleL", CubeListBuilder.create()
                    .texOffs(0, 0).addBox(-1, -8, -3, 2, 4, 6), PartPose.rotation(0, 0, rad(45)));
            tail.addOrReplaceChild("scaleM", CubeListBuilder.create()
                    .texOffs(0, 0).addBox(-1, -8, -3, 2, 4, 6), PartPose.ZERO);
            tail.addOrReplaceChild("scaleR", CubeListBuilder.create()
                    .texOffs(0, 0).addBox(-1, -8, -3, 2, 4, 6), PartPose.rotation(0, 0, rad(-45)));
            for (int j = 0; j < 2; j++) {
                // The pair of long horns turns ±145° about Y. pose makes them visible only on
                // segments 6–8 of water breeds.
                tail.addOrReplaceChild("horn" + j, box(0, 117, j == 1, false, -1.5f, -1.5f, -1.5f, 3, 3, 32),
                        PartPose.offsetAndRotation(0, -1.5f, 5, rad(-15), j == 1 ? rad(145) : rad(-145), 0));
            }
        }

        // Legs 1 and 3 get the front proportions and legs 2 and 3 are reflected to the other side.
        for (int i = 0; i < 4; i++) leg(root, i, i % 2 == 1, i > 1, strongJaw);

        // крылья: плечо с перепонкой, предплечье и четыре пальца с перепонками
        for (int i = 0; i < 2; i++) {
            // Wing 1 is the reflected wing. Its upper arm spans 0..28 instead of -28..0.
            boolean back = i == 1;
            // The membrane is a box with zero height, a flat plane that hangs below the arm bone.
            PartDefinition forearm = root.addOrReplaceChild("wing" + i,
                            box(0, 152, false, back, -28, -3, -3, 28, 6, 6)
                                    .texOffs(116, 232).mirror(back).addBox(back ? 0 : -28, 0, 2, 28, 0, 24),
                            at(back, -10, 5, 4))
                    .addOrReplaceChild("forearm", box(0, 164, false, back, -48, -2, -2, 48, 4, 4),
                            at(back, -28, 0, 0));
            // Each finger pivots at x=-47, near the far end of the 48-long forearm. The last
            // finger's membrane is 32 deep instead of 48 and uses a separate texture area.
            for (int fg = 0; fg < 4; fg++) {
                // у последнего пальца перепонка уже
                forearm.addOrReplaceChild("finger" + fg,
                                box(0, 172, false, back, -70, -1, -1, 70, 2, 2)
                                        .texOffs(fg == 3 ? -32 : -49, fg == 3 ? 224 : 176)
                                        .mirror(back).addBox(back ? 0 : -70, 0, 1, 70, 0, fg == 3 ? 32 : 48),
                                at(back, -47, 0, 0));
            }
        }
        // Texture offsets above must fit this 256×256 size.
        return LayerDefinition.create(mesh, 256, 256);
    }

    /** Лапа из четырёх звеньев: бедро, голень ({@code crus}), стопа и палец. */
    private static void leg(PartDefinition root, int n, boolean front, boolean right, boolean strongJaw) {
        // Trace for a rear leg without strongJaw: caN=9, caW=20, shN=7, shW=20, before=9, foF=8,
        // bly=-6, k=8. A front leg gets caN=10, caW=23, shN=7, shW=16, foF=17, bly=-12.75.
        // strongJaw thins the thigh and shin by 2 but adds 2 to before, so the foot width stays 9.
        float s = 26f;
        int caN = 9 - (strongJaw ? 2 : 0);
        int caW = (int) (s * (front ? 0.9f : 0.77f));
        float ok = 18f;
        if (front) {
            caN += 1;
            ok -= 5f;
        }
        float fE = -(caN / 2f);
        int shN = caN - 2;
        int shW = (int) (s * (front ? 0.7f : 0.8f));
        if (front) {
            shN -= 1;
            shW -= 2;
        }
        float for_ = -(shN / 2f);
        // The local float named at does not hide the at(...) method, because Java keeps method and
        // variable names apart.
        int before = shN + 2 + (strongJaw ? 2 : 0);
        int after = 4;
        int foF = (int) (s * (front ? 0.67f : 0.34f));
        float aft = -(before / 2f);
        float at = -(after / 2f);
        float bly = foF * -0.75f;
        int k = (int) (s * (front ? 0.27f : 0.33f));
        // текстурные смещения звеньев: бедро, голень, стопа, палец
        int[] chainUv = front ? new int[]{112, 29, 152, 29, 180, 29, 215, 29} : new int[]{112, 0, 148, 0, 210, 0, 176, 0};
        // Each link hangs from the one before. The thigh centres on X and Z, the shin pivots at
        // the thigh's bottom (caW+fE), the foot sits lower on the shin, and the toe pivots just
        // ahead of the foot's front edge (bly+1) and extends forward from there.
        root.addOrReplaceChild("leg" + n,
                        box(chainUv[0], chainUv[1], false, right, fE, fE, fE, caN, caW, caN),
                        at(right, -11, ok, front ? 46 : 4))
                .addOrReplaceChild("crus",
                        box(chainUv[2], chainUv[3], false, right, for_, for_, for_, shN, shW, shN),
                        at(right, 0, caW + fE, 0))
                .addOrReplaceChild("foot",
                        box(chainUv[4], chainUv[5], false, right, aft, at, bly, before, after, foF),
                        at(right, 0, shW + for_ / 2f, 0))
                .addOrReplaceChild("toe",
                        box(chainUv[6], chainUv[7], false, right, -(before / 2f), -(after / 2f), -k, before, after, k),
                        at(right, 0, 0, bly - at / 2f));
    }

    private static float rad(float degrees) { return degrees * PI / 180f; }

    private static float lin(float a, float b, float t) {
        // Clamped: any t outside [0, 1] returns the nearer endpoint.
        return t <= 0f ? a : t >= 1f ? b : a * (1f - t) + b * t;
    }

    private static float smooth(float a, float b, float t) {
        if (t <= 0f) return a;
        if (t >= 1f) return b;
        // Hermite 3t²−2t³: на краях производная нулевая
        float e = t * t * (3f - 2f * t);
        // Example: t=0.25 gives e=0.0625·2.5=0.15625, so the value stays close to a. t=0.5 gives
        // exactly the midpoint.
        return a * (1f - e) + b * e;
    }

    /** Сплайн Catmull-Rom по четырём опорным наборам; {@code x} зажимается в [0, 0.9999]. */
    private static void catmull(float x, float[] out, float[]... d) {
        // At x=0 the result is z1 and near x=1 it approaches z2. z0 and z3 only shape the
        // tangents. out.length sets how many channels are read, so every d array must be at least
        // that long.
        x = Math.max(0f, Math.min(0.9999f, x));
        for (int i = 0; i < out.length; i++) {
            float z0 = d[0][i], z1 = d[1][i], z2 = d[2][i], z3 = d[3][i];
            out[i] = 0.5f * ((-z0 + 3f * z1 - 3f * z2 + z3) * x * x * x
                    + (2f * z0 - 5f * z1 + 4f * z2 - z3) * x * x + (-z0 + z2) * x + 2f * z1);
        }
    }

    /** Циклический сплайн по ключевым кадрам; {@code neg} сдвигает фазу для второй пары лап. */
    private static void spline(float t, boolean neg, float[] out, float[]... kf) {
        // t must be non-negative, because a negative t gives a negative index. Example with three
        // keyframes and t=1.5: i0=1, i1=2, i2=0, f=0.5.
        int i0 = (int) t % kf.length;
        int i1 = (i0 + 1) % kf.length;
        int i2 = (i0 + 2) % kf.length;
        float f = t % kf.length - i0;
        // With neg the segment runs from kf[i2] to kf[i0], one keyframe ahead. With exactly three
        // keyframes the neighbour choices in both branches equal the true cyclic neighbours.
        if (neg) catmull(f, out, kf[i1], kf[i2], kf[i0], kf[i1]);
        else catmull(f, out, kf[i0], kf[i1], kf[i2], kf[i0]);
    }

    private static ModelPart childOf(ModelPart part, String name) {
        // Names must match those build creates, or the lookup fails.
        return part.getChild(name);
    }

    // ===== анимация =====

    /**
     * Выставляет позу: {@code age} — время, {@code walk} — фаза шага, {@code speed} — скорость ходьбы,
     * {@code headY}/{@code headX} — поворот головы в градусах, {@code hop} — раскрытие челюсти.
     */
    static void pose(ModelPart duck, Breed breed, float age, float walk, float speed,
                     float headY, float headX, float hop) {
        // One sin(t) cycle takes about 28.6 age units. or reaches 1 at speed 0.4, and zero or
        // negative speed keeps the standing pose.
        float t = age * 0.035f * PI * 2f;
        float or = Math.min(1f, speed * 2.5f);
        headY = Math.max(-120f, Math.min(120f, headY));
        headX = Math.max(-90f, Math.min(90f, headX));

        // шея: каждый сегмент ставится в конец предыдущего
        float nx = 0f, ny = 14f, nz = -8f, nr = 0f;
        // The starting point (0, 14, -8) is where the first segment sits. Each pass then moves the
        // point 4.6 units along that segment's yaw and pitch.
        for (int i = 0; i < 7; i++) {
            float f = (i + 1) / 7f;
            // A slow wave of 0.03 rad amplitude, phase-shifted by 0.45 per segment. The smooth
            // call halves it at full walk.
            float nk = (float) Math.cos(i * 0.45f + t) * 0.15f * 0.2f;
            // The arch peaks near f≈0.56 at 0.75 rad and falls to about 0.23 on the last segment.
            float arc = (float) Math.sin(f * PI * 0.9f) * 0.75f;
            float ny0 = nk * smooth(1f, 0.5f, or) - arc;
            // Yaw is spread along the neck. With headY=90, segment 0 turns about 12.9° and the
            // last segment the full 90°.
            nr = headY * PI / 180f * f;
            ModelPart neck = childOf(duck, "neck" + i);
            neck.x = nx;
            neck.y = ny;
            neck.z = nz;
            neck.xRot = ny0;
            neck.yRot = nr;
            neck.zRot = 0f;
            float scale = lin(1.6f, 1f, f);
            neck.xScale = neck.yScale = scale;
            neck.zScale = 0.6f;
            // Only segments 2, 4 and 6 show a crest.
            childOf(neck, "scale").visible = (i % 2 == 0) && i != 0;
            float step = 9.2f * 0.5f;
            // With zero yaw and pitch only nz changes, dropping by 4.6 per segment, so the neck
            // grows toward -z.
            nx -= (float) (Math.sin(nr) * Math.cos(ny0)) * step;
            ny += (float) Math.sin(ny0) * step;
            nz -= (float) (Math.cos(nr) * Math.cos(ny0)) * step;
        }
        // голова — в конце шеи
        ModelPart hd = childOf(duck, "head");
        hd.x = nx;
        hd.y = ny;
        hd.z = nz;
        hd.xRot = headX * PI / 180f;
        // The head takes the last segment's yaw, so it faces the neck's end direction. Its pitch
        // comes directly from headX.
        hd.yRot = nr;
        hd.zRot = 0f;
        // hop=1 opens the jaw by 0.75 rad.
        childOf(hd, "jaw").xRot = hop * 0.75f;

        // хвост: цепочка сегментов с уменьшающимся масштабом
        float tx = 0f, ty = 16f, tz = 62f, tr = 0f;
        for (int i = 0; i < 12; i++) {
            float f = (i + 1) / 12f;
            // Damping grows from 0.1 at the root to about 0.56 at the tip, so sway increases along
            // the tail.
            float d = 0.1f + i / 24f;
            float tk = (i - 7.2000003f) * -d * 0.4f
                    + ((float) (Math.sin(t * 0.2f) * Math.sin(t * 0.37f)) * 0.4f * d - 0.1f);
            // Each yaw builds on the previous one, times d·0.4 ≤ 0.23, so it stays bounded near
            // ±0.3 rad.
            tr = (tr + (float) Math.sin(i * 0.45f + t * 0.5f)) * d * 0.4f;
            // Adding π makes the same stepping formula as the neck run toward +z, behind the body.
            float tRy = tr + PI;
            ModelPart tail = childOf(duck, "tail" + i);
            tail.x = tx;
            tail.y = ty;
            tail.z = tz;
            tail.xRot = tk;
            tail.yRot = tRy;
            tail.zRot = 0f;
            // Scale runs from about 1.4 on the first segment to 0.3 on the last. tStep shrinks the
            // spacing with it, from 13.3 down to 2.3.
            float scale = lin(1.5f, 0.3f, f);
            tail.xScale = tail.yScale = tail.zScale = scale;
            // breed must be non-null here.
            childOf(tail, "scaleM").visible = !breed.fire();
            childOf(tail, "scaleL").visible = breed.fire();
            childOf(tail, "scaleR").visible = breed.fire();
            // рога у водной породы — только на средних сегментах
            boolean horns = breed.water() && i > 5 && i < 9;
            childOf(tail, "horn0").visible = horns;
            childOf(tail, "horn1").visible = horns;
            float tStep = 10f * scale - 0.7f;
            ty += (float) Math.sin(tk) * tStep;
            tz -= (float) (Math.cos(tRy) * Math.cos(tk)) * tStep;
            tx -= (float) (Math.sin(tRy) * Math.cos(tk)) * tStep;
        }

        // лапы: поза стоя плавно переходит в цикл шага по мере роста скорости
        float[] stand = new float[4];
        float[] wk = new float[4];
        for (int j = 0; j < 4; j++) {
            int side = j % 2;
            boolean front = j > 1;
            System.arraycopy(X_STAND[side], 0, stand, 0, 4);
            // The toe cancels the summed pitch of the three links above it so it stays level. For
            // side 0 the sum is 0.6, so the toe gets -0.6.
            stand[3] = -(stand[0] + stand[1] + stand[2]);
            if (or > 0f) {
                // Three keyframes make a cycle of 3 spline units, which is 5 units of walk. For
                // j>1 the phase is shifted one keyframe.
                spline(walk * 0.6f, j > 1, wk,
                        X_WALK[0][side], X_WALK[1][side], X_WALK[2][side]);
                // Keyframe toe values such as 0.6 add on top of the levelling correction.
                wk[3] -= wk[0] + wk[1] + wk[2];
                for (int m = 0; m < 4; m++) stand[m] = smooth(stand[m], wk[m], or);
            }
            float fz = smooth(Y_STAND[side], Y_WALK[side], or);
            ModelPart leg = childOf(duck, "leg" + j);
            ModelPart shin = childOf(leg, "crus");
            ModelPart fore = childOf(shin, "foot");
            ModelPart toe = childOf(fore, "toe");
            // For j>1 the yaw spread is negated, ±0.25 standing narrowing to ±0.1 at full walk.
            leg.yRot = front ? -fz : fz;
            leg.xRot = stand[0];
            shin.xRot = stand[1];
            fore.xRot = stand[2];
            toe.xRot = stand[3];
        }

        // крылья: лёгкое покачивание, при ходьбе чуть сильнее
        float nFlex = t * 0.35f;
        float fFlex = t * 0.5f;
        float nsp = t * 0.75f;
        // Base angles are 1.4 and 0.8 rad with small idle sway. Walking adds up to 0.02 and 0.05
        // rad more.
        float roll = 1.4f - (float) (Math.sin(nFlex) * Math.sin(fFlex)) * 0.02f
                + (float) Math.sin(walk * 0.5f) * 0.02f * or;
        float pitch = 0.8f + (float) (Math.sin(fFlex) * Math.sin(nsp)) * 0.05f
                + (float) Math.cos(walk * 0.5f) * 0.05f * or;
        float[] tip = {2.7f, 2.8f, 2.9f, 3.0f};
        float fSway = (float) (Math.sin(nFlex) * Math.sin(fFlex)) * 0.03f;
        for (int w = 0; w < 2; w++) {
            // Wing 1 was reflected in build, so its angles flip sign.
            float side = w == 0 ? 1f : -1f;
            ModelPart wing = childOf(duck, "wing" + w);
            ModelPart ahead = childOf(wing, "forearm");
            wing.xRot = 0f;
            wing.yRot = roll * side;
            wing.zRot = pitch * side;
            wing.zScale = wing.yScale = wing.xScale = 1.1f;
            ahead.xRot = 0f;
            // The forearm turns back by twice the roll, folding it against the upper arm.
            ahead.yRot = -roll * 2f * side;
            ahead.zRot = 0f;
            float fg = 0f;
            float tf = 1f;
            for (int c = 0; c < 4; c++) {
                ModelPart fing = childOf(ahead, "finger" + c);
                // Finger pitch rises by 0.005 per finger: 0.005, 0.01, 0.015, 0.02.
                fing.xRot = fg += 0.005f;
                // tip folds the fingers back by 2.7–3.0 rad. tf weakens the sway on each outer
                // finger: 1, 0.8, 0.6, 0.4.
                fing.yRot = (tip[c] + fSway * tf) * side;
                tf -= 0.2f;
            }
        }
    }

    // подгонка считается один раз на вид каркаса
    private static final Map<Boolean, float[]> FIT = new ConcurrentHashMap<>();

    /**
     * Подгонка модели под габарит: {@code {scale, y, z}} по охватывающим размерам в нулевой позе.
     * Высота вписывается в 1.25, глубина — в 2.6 блока; низ модели ставится на пол.
     */
    static float[] fit(ModelPart duck, Breed breed) {
        // The cache key is only the skeleton flag. The first call's part and breed decide the
        // result for every later call with the same flag.
        return FIT.computeIfAbsent(breed.skeleton(), k -> {
            // This leaves the parts in the neutral pose, so pose must run again before drawing.
            // The measurement also includes the root's own transform, so it should be taken before
            // applyFit changes it.
            pose(duck, breed, 0, 0, 0, 0, 0, 0);
            // Holds min Y, max Y, min Z and max Z, starting from ±1e9 sentinels.
            float[] e = {1e9f, -1e9f, 1e9f, -1e9f};
            duck.visit(new PoseStack(), (pose, path, idx, cube) -> {
                for (ModelPart.Polygon polygon : cube.polygons)
                    for (ModelPart.Vertex v : polygon.vertices()) {
                        Vector3f w = pose.pose().transformPosition(v.worldX(), v.worldY(), v.worldZ(), new Vector3f());
                        e[0] = Math.min(e[0], w.y());
                        e[1] = Math.max(e[1], w.y());
                        e[2] = Math.min(e[2], w.z());
                        e[3] = Math.max(e[3], w.z());
                    }
            });
            float height = e[1] - e[0];
            float deep = e[3] - e[2];
            // The 0.01 floor keeps an empty or flat model from dividing by zero. Example: height
            // 2.5 and depth 8 give min(0.5, 0.325)=0.325.
            float scale = Math.min(1.25f / Math.max(height, 0.01f), 2.6f / Math.max(deep, 0.01f));
            // Y grows downward here, so the largest Y is the bottom. Multiplying by 16 converts
            // blocks to model pixels.
            float bottomY = e[1] * 16f;
            float centerZ = (e[2] + e[3]) * 8f;
            // Y=24 is the floor line. A bottom at 24 px with scale 0.5 gives y=12, and the z
            // offset centres the depth.
            return new float[]{scale, 24f - scale * bottomY, -scale * centerZ};
        });
    }

    /** Применяет подгонку; каждая ступень {@code kind} увеличивает модель на 6%. */
    static void applyFit(ModelPart duck, float[] fit, int kind) {
        // kind=0 keeps the fitted scale. kind=5 gives 1.3 times it.
        float real = fit[0] * (1f + 0.06f * kind);
        duck.zScale = duck.yScale = duck.xScale = real;
        // The unscaled bottom and centre are recovered from the fit and re-placed at the new
        // scale. Example: fit {0.5, 12, -4} with kind 5 gives real=0.65, y=8.4 and z=-5.2.
        duck.y = 24 - ((24 - fit[1]) / fit[0]) * real;
        duck.z = (fit[2] / fit[0]) * real;
    }

    /** Наклоны звеньев лап (бедро, голень, стопа, палец) стоя и в трёх ключевых кадрах шага. */
    private static final float[][] X_STAND = {{0.8f, -1.5f, 1.3f, 0f}, {-0.3f, 1.5f, -0.2f, 0f}};
    /**
     * Indexed [keyframe][side][link].
     */
    private static final float[][][] X_WALK = {
            {{0.4f, -1.4f, 1.3f, 0f}, {0.1f, 1.2f, -0.5f, 0f}},
            {{1.2f, -1.6f, 1.3f, 0f}, {-0.3f, 2.1f, -0.9f, 0.6f}},
            {{0.9f, -2.1f, 1.8f, 0.6f}, {-0.7f, 1.4f, -0.2f, 0f}}};
    /**
     * Leg yaw per side when standing.
     */
    private static final float[] Y_STAND = {-0.25f, 0.25f};
    /**
     * Leg yaw per side at full walk.
     */
    private static final float[] Y_WALK = {-0.1f, 0.1f};

}
