/*
 * Holds a fixed catalog of companion looks and builds the Minecraft model layer for each one. Each
 * LOOKS entry pairs an id with a fit value, a slash-separated head path, an animation set kept as
 * a JSON string, and a credit line. The layer method takes the same ids and builds a new
 * LayerDefinition from one of the four builder methods. Bone paths inside each JSON string and the
 * head path name a part by its chain of names from the mesh root down, such as body/h_head/arm_r.
 * Renaming or re-parenting a part in a builder therefore means renaming it in that look's JSON and
 * head path too. Nothing is cached, so every layer call builds a new mesh.
 */
package ru.calrarel.sync;

import java.util.Map;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Виды компаньонов: описания, анимации в JSON и сборка слоёв моделей.
 */
final class FamiliarLooks {

    /** Вид компаньона: id, fit, путь к кости головы, анимации в JSON и подпись автора. */
    record Look(String id, float fit, String head, String anims, String credit) { }

    /**
     * Map.ofEntries gives an unmodifiable map that throws at class initialization on a duplicate
     * key or a null. Each key repeats its Look's id, and these are the same four ids that layer
     * handles. Each animation string maps a clip name to its length "len", a "loop" flag and a
     * "bones" object keyed by part path. Under each bone, the "r" and "p" lists hold rows whose
     * first number is a time from 0 up to len, followed by four more numbers. For example, the
     * krab idle clip has len 4.0 and its rows run at 0.0, 2.0 and 4.0.
     */
    static final Map<String, Look> LOOKS = Map.ofEntries(
        Map.entry("krab", new Look("krab", 0.5161f, "body/h_head",
            "{\"jump\":{\"len\":0.8333,\"loop\":false,\"bones\":{\"body/h_head/arm_r\":{\"r\":[[0.0,2.61799,-0.0,1.00356,0]]},\"body/h_head/arm_r/arm_r_upper\":{\"r\":[[0.0,-0.0,-0.0,-0.56723,0]]},\"body/leg1\":{\"r\":[[0.0,-0.0,-0.0,-0.30543,0]]},\"body/leg1/leg1_upper\":{\"r\":[[0.0,-0.0,-0.0,1.0472,0]]},\"body/h_head/arm_l\":{\"r\":[[0.0,2.8486,0.02926,-1.08658,0]]},\"body/h_head/arm_l/arm_l_upper\":{\"r\":[[0.0,-0.0,-0.0,0.43633,0]]},\"body/leg2\":{\"r\":[[0.0,-0.0,-0.0,0.30543,0]]},\"body/leg2/leg1_upper2\":{\"r\":[[0.0,-0.0,-0.0,-0.7854,0]]},\"body/leg3\":{\"r\":[[0.0,-0.0,-0.0,0.34907,0]]},\"body/leg3/leg1_upper3\":{\"r\":[[0.0,-0.0,-0.0,-1.0472,0]]},\"body/leg4\":{\"r\":[[0.0,-0.0,-0.0,-0.30543,0]]},\"body/leg4/leg1_upper4\":{\"r\":[[0.0,-0.0,-0.0,1.09083,0]]}}},\"idle\":{\"len\":4.0,\"loop\":true,\"bones\":{\"body/h_head/arm_r\":{\"r\":[[0.0,3.14159,-0.0,0.0,1],[4.0,3.14159,-0.0,0.0,1]]},\"body/h_head/arm_r/arm_r_upper\":{\"r\":[[0.0,-0.0,-0.0,-1.52716,1],[2.0,-0.0,-0.0,-1.74533,1],[4.0,-0.0,-0.0,-1.52716,1]]},\"body/h_head/arm_l\":{\"r\":[[0.0,3.09796,-0.0,0.0,1],[2.0,3.18523,-0.0,0.0,1],[4.0,3.09796,-0.0,0.0,1]]},\"body/h_head/arm_l/arm_l_upper\":{\"r\":[[0.0,-0.0,-0.0,1.52716,1],[2.0,-0.0,-0.0,1.7017,1],[4.0,-0.0,-0.0,1.52716,1]]}}},\"walk\":{\"len\":0.5,\"loop\":true,\"bones\":{\"body\":{\"r\":[[0.0,-0.0,1.5708,0.0,1],[0.5,-0.0,1.5708,0.0,1]],\"p\":[[0.0,-0.0,-1.0,0.0,0],[0.125,-0.0,-0.0,0.0,0],[0.25,-0.0,-1.0,0.0,0],[0.375,-0.0,-0.0,0.0,0],[0.5,-0.0,-1.0,0.0,0]]},\"body/h_head/arm_r\":{\"r\":[[0.0,-0.0,-0.0,0.43633,1]]},\"body/h_head/arm_r/arm_r_upper\":{\"r\":[[0.0,-0.0,-0.0,-0.30543,1]]},\"body/leg1\":{\"r\":[[0.0,-0.0,-0.0,-0.3927,1],[0.125,-0.0,-0.0,-0.5236,1],[0.2083,-0.08521,-0.01887,-0.52279,1],[0.375,-0.0,-0.0,0.0,1],[0.5,-0.0,-0.0,-0.3927,1]]},\"body/leg1/leg1_upper\":{\"r\":[[0.0,-0.0,-0.0,0.7854,1],[0.125,-0.0,-0.0,1.74533,1],[0.2083,-0.0,-0.0,0.65083,1],[0.375,-0.0,-0.0,0.0,1],[0.5,-0.0,-0.0,0.7854,1]]},\"body/h_head/arm_r/arm_r_upper/claw_r\":{\"r\":[[0.0,-0.0,-0.0,-0.2618,0]]},\"body/h_head/arm_l\":{\"r\":[[0.0,3.09796,-0.0,0.0,1],[0.5,3.09796,-0.0,0.0,1]]},\"body/h_head/arm_l/arm_l_upper\":{\"r\":[[0.0,-0.0,-0.0,1.52716,1],[0.5,-0.0,-0.0,1.52716,1]]},\"body/leg2\":{\"r\":[[0.0,-0.0,-0.0,0.0,1],[0.1667,-0.0,-0.0,0.82903,1],[0.3333,-0.0,-0.0,0.56723,1],[0.5,-0.0,-0.0,0.0,1]]},\"body/leg2/leg1_upper2\":{\"r\":[[0.0,-0.0,-0.0,0.0,1],[0.1667,-0.0,-0.0,-1.52716,1],[0.3333,-0.0,-0.0,-1.91986,1],[0.5,-0.0,-0.0,0.0,1]]},\"body/leg3\":{\"r\":[[0.0,-0.0,-0.0,0.43633,1],[0.1667,-0.0,-0.0,0.0,1],[0.3333,-0.0,-0.0,0.6545,1],[0.5,-0.0,-0.0,0.43633,1]]},\"body/leg3/leg1_upper3\":{\"r\":[[0.0,-0.0,-0.0,-2.0944,1],[0.1667,-0.0,-0.0,0.0,1],[0.3333,-0.0,-0.0,-1.26536,1],[0.5,-0.0,-0.0,-2.0944,1]]},\"body/leg4\":{\"r\":[[0.0,-0.0,-0.0,-0.61087,1],[0.1667,-0.0,-0.0,0.0,1],[0.3333,-0.0,-0.0,-0.56723,1],[0.5,-0.0,-0.0,-0.61087,1]]},\"body/leg4/leg1_upper4\":{\"r\":[[0.0,-0.0,-0.0,0.82903,1],[0.1667,-0.0,-0.0,0.0,1],[0.3333,-0.0,-0.0,1.35263,1],[0.5,-0.0,-0.0,0.82903,1]]}}}}",
            "«krab» by ModelSmith — models.example/mc-blockbench-models — CC BY 4.0 (converted for CALRAREL)")),
        Map.entry("styx_fish", new Look("styx_fish", 0.5476f, "",
            "{\"idle\":{\"len\":1.5,\"loop\":true,\"bones\":{\"body\":{\"p\":[[0.0,-0.0,-0.0,0.0,0],[0.1667,-0.0,1.0,0.0,0],[0.5,-0.0,-0.0,0.0,0]]},\"tail\":{\"r\":[[0.0,-0.0,-0.0,0.0,1],[0.125,-0.0,0.9163,0.0,1],[0.25,-0.0,-0.0,0.0,1],[0.375,-0.0,-0.69813,0.0,1],[0.5,-0.0,-0.0,0.0,1]]},\"jaw\":{\"r\":[[0.0,-0.0,-0.0,0.0,0],[0.2917,0.21817,-0.0,0.0,0],[0.5,-0.0,-0.0,0.0,0]]}}},\"walk\":{\"len\":1.3333,\"loop\":true,\"bones\":{\"body\":{\"p\":[[0.0,-0.0,-0.0,0.0,1],[0.25,-0.0,-1.0,0.0,1],[0.625,-0.0,-0.0,0.0,1],[0.875,-0.0,-1.0,0.0,1],[1.2917,-0.0,-0.0,0.0,1]]},\"tail\":{\"r\":[[0.0,-0.0,-0.7854,0.0,1],[0.3333,-0.0,0.82903,0.0,1],[0.6667,-0.0,-0.7854,0.0,1],[1.0,-0.0,0.82903,0.0,1],[1.2917,-0.0,-0.7854,0.0,1]]},\"leg_r\":{\"r\":[[0.0,-0.0,-0.0,0.0,1],[0.25,1.02947,-0.7317,0.59094,1],[0.5,0.91901,-0.16879,0.10847,1],[0.625,-0.0,-0.0,0.0,1],[0.75,-0.97549,-0.26281,0.32087,1],[1.2917,-0.0,-0.0,0.0,1]]},\"jaw\":{\"r\":[[0.0,0.43633,-0.0,0.0,1],[0.25,-0.34907,-0.0,0.0,1],[0.7083,0.43633,-0.0,0.0,1],[1.125,-0.61087,-0.0,0.0,1],[1.2917,0.43633,-0.0,0.0,1]]},\"leg_r2\":{\"r\":[[0.0,-0.0,-0.0,0.0,1],[0.1667,-0.74176,-0.0,0.0,1],[0.375,-0.53108,-0.25447,-0.65022,1],[0.5833,-0.04363,-0.0,0.0,1],[0.875,0.94497,0.58366,-0.42782,1],[1.0,0.84599,0.0596,0.10419,1],[1.2917,-0.0,-0.0,0.0,1]]}}}}",
            "«styx_fish» by ModelSmith — models.example/mc-blockbench-models — CC BY 4.0 (converted for CALRAREL)")),
        Map.entry("tree_monster_small", new Look("tree_monster_small", 0.2165f, "h_head",
            "{\"idle\":{\"len\":4.0,\"loop\":true,\"bones\":{\"leaves1\":{\"p\":[[0.0,-0.0,-0.0,0.0,1],[2.0833,-5.0,-3.0,-8.0,1],[4.0,-0.0,-0.0,0.0,1]]},\"leaves2\":{\"p\":[[0.0,-0.0,-0.0,0.0,1],[2.0,-0.0,1.0,3.0,1],[4.0,-0.0,-0.0,0.0,1]]},\"leaves3\":{\"p\":[[0.0,-0.0,-0.0,0.0,0],[1.875,4.0,-4.0,0.0,0],[4.0,-0.0,-0.0,0.0,0]]}}},\"attack\":{\"len\":0.4167,\"loop\":false,\"bones\":{\"h_head/face\":{\"p\":[[0.0,-0.0,-0.0,0.0,1],[0.0417,9.0,-10.0,0.0,1],[0.0833,-0.0,13.0,0.0,1],[0.1667,5.0,-7.0,0.0,1],[0.2083,17.0,14.0,0.0,1],[0.25,-0.0,-2.0,0.0,1],[0.2917,-0.0,-0.0,0.0,1]]}}}}",
            "«tree_monster_small» by ModelSmith — models.example/mc-blockbench-models — CC BY 4.0 (converted for CALRAREL)")),
        Map.entry("reindeer", new Look("reindeer", 0.2532f, "body/h_head",
            "{\"idle\":{\"len\":2.0,\"loop\":true,\"bones\":{\"body/h_head\":{\"r\":[[0.0,-0.21817,-0.0,0.0,1],[1.0,-0.17453,-0.0,0.0,1],[2.0,-0.21817,-0.0,0.0,1]]}}},\"walk\":{\"len\":0.7917,\"loop\":true,\"bones\":{\"body/leg_fr\":{\"r\":[[0.0,-0.0,-0.0,0.0,0],[0.1667,0.87266,-0.0,0.0,0],[0.375,-0.0,-0.0,0.0,0],[0.5833,-0.87266,-0.0,0.0,0],[0.7917,-0.0,-0.0,0.0,0]]},\"body/leg_fl\":{\"r\":[[0.0,-0.0,-0.0,0.0,0],[0.1667,-0.87266,-0.0,0.0,0],[0.375,-0.0,-0.0,0.0,0],[0.5833,1.00356,-0.0,0.0,0],[0.7917,-0.0,-0.0,0.0,0]]},\"body/leg_br\":{\"r\":[[0.0,-0.0,-0.0,0.0,0],[0.1667,-1.00356,-0.0,0.0,0],[0.375,-0.0,-0.0,0.0,0],[0.5833,0.82903,-0.0,0.0,0],[0.7917,-0.0,-0.0,0.0,0]]},\"body/leg_bl\":{\"r\":[[0.0,-0.0,-0.0,0.0,0],[0.1667,0.9163,-0.0,0.0,0],[0.375,-0.0,-0.0,0.0,0],[0.5833,-0.69813,-0.0,0.0,0],[0.7917,-0.0,-0.0,0.0,0]]}}},\"attack\":{\"len\":0.6667,\"loop\":false,\"bones\":{\"body\":{\"r\":[[0.0,-0.0,-0.0,0.0,0],[0.0833,-3.12414,-0.0,0.0,0],[0.2083,-6.28301,-0.0,0.0,0]]}}}}",
            "«reindeer» by ModelSmith — models.example/mc-blockbench-models — CC BY 4.0 (converted for CALRAREL)")));

    /**
     * The class has only static members, so instances are never needed.
     */
    private FamiliarLooks() { }

    /** Слой модели для вида с данным id; для неизвестного id — null. */
    static LayerDefinition layer(String id) {
        // A switch on a String throws NullPointerException for a null id before any case is tried.
        // A matching id builds a new layer on every call.
        return switch (id) {
            case "krab" -> krab();
            case "styx_fish" -> styx_fish();
            case "tree_monster_small" -> tree_monster_small();
            case "reindeer" -> reindeer();
            // An id with no builder returns null rather than throwing, so callers must check the
            // result.
            default -> null;
        };
    }

    /**
     * Uses an empty body pivot that carries the head group, two three-part arm chains hung from
     * the head, and four legs of two segments each. It is laid out on a 64 by 64 texture.
     */
    static LayerDefinition krab() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Body has no cubes and serves only as a pivot, at Y 18 where Y grows downward. Because
        // every other part descends from it, the walk clip's "body" rows move the whole model.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 18.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The zero offset puts the head pivot on the body pivot. Its first box, 8x5x4 at
        // texOffs(32,0), takes a UV strip 2*(8+4)=24 pixels wide and 4+5=9 tall, so u runs from 32
        // to 56, inside the 64 width.
        PartDefinition h_head = body.addOrReplaceChild("h_head", CubeListBuilder.create().texOffs(32, 0).addBox(-4.0F, -5.0F, -2.0F, 8.0F, 5.0F, 4.0F).texOffs(10, 27).addBox(-4.0F, -7.0F, -1.0F, 1.0F, 2.0F, 3.0F).texOffs(18, 27).addBox(3.0F, -7.0F, -1.0F, 1.0F, 2.0F, 3.0F).texOffs(58, 27).addBox(-3.0F, -1.0F, -3.0F, 1.0F, 1.0F, 1.0F).texOffs(0, 10).addBox(-5.0F, 0.0F, -3.0F, 10.0F, 3.0F, 6.0F).texOffs(0, 34).addBox(2.0F, -1.0F, -3.0F, 1.0F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Each link of the right arm chain steps another -4 in X. Arm_r sits at X -4 in the head,
        // arm_r_upper at -4 more, and claw_r at -4 more, which puts the claw pivot at (-12, 17.5,
        // 0.5) in model space. Rows on arm_r therefore swing the whole chain.
        PartDefinition arm_r = h_head.addOrReplaceChild("arm_r", CubeListBuilder.create().texOffs(4, 34).addBox(-4.0F, -0.5F, -0.5F, 4.0F, 1.0F, 1.0F), PartPose.offsetAndRotation(-4.0F, -0.5F, 0.5F, 0.0F, 0.0F, 0.0F));
        PartDefinition arm_r_upper = arm_r.addOrReplaceChild("arm_r_upper", CubeListBuilder.create().texOffs(14, 34).addBox(-4.0F, -0.5F, -0.5F, 4.0F, 1.0F, 1.0F).texOffs(32, 10).addBox(-11.0F, -4.0F, -2.0F, 7.0F, 4.0F, 4.0F).texOffs(54, 19).addBox(-12.0F, -2.0F, -2.0F, 1.0F, 3.0F, 4.0F), PartPose.offsetAndRotation(-4.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        arm_r_upper.addOrReplaceChild("claw_r", CubeListBuilder.create().texOffs(26, 27).addBox(-6.0F, 0.0F, -1.0F, 6.0F, 2.0F, 2.0F), PartPose.offsetAndRotation(-4.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Mirrors the right chain on the positive X side: arm_l at X 4 and arm_l_upper at X 4
        // more.
        PartDefinition arm_l = h_head.addOrReplaceChild("arm_l", CubeListBuilder.create().texOffs(24, 34).addBox(0.0F, -0.5F, -0.5F, 4.0F, 1.0F, 1.0F), PartPose.offsetAndRotation(4.0F, -0.5F, 0.5F, 0.0F, 0.0F, 0.0F));
        PartDefinition arm_l_upper = arm_l.addOrReplaceChild("arm_l_upper", CubeListBuilder.create().texOffs(34, 34).addBox(0.0F, -0.5F, -0.5F, 4.0F, 1.0F, 1.0F).texOffs(0, 19).addBox(4.0F, -4.0F, -2.0F, 7.0F, 4.0F, 4.0F).texOffs(0, 27).addBox(11.0F, -2.0F, -2.0F, 1.0F, 3.0F, 4.0F), PartPose.offsetAndRotation(4.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        arm_l_upper.addOrReplaceChild("claw_l", CubeListBuilder.create().texOffs(42, 27).addBox(4.0F, 0.0F, -1.0F, 6.0F, 2.0F, 2.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Each leg hangs from the body: pivot at body Y 18 + 3 = 21, box spanning Y -7..0 above
        // it. Leg1_upper is offset -7, so its pivot is at 14. Its boxes reach down 9+1=10, putting
        // the foot at Y 24.
        PartDefinition leg1 = body.addOrReplaceChild("leg1", CubeListBuilder.create().texOffs(22, 19).addBox(-1.0F, -7.0F, -1.0F, 1.0F, 7.0F, 1.0F).texOffs(26, 19).addBox(-1.0F, -7.0F, -1.0F, 1.0F, 7.0F, 1.0F), PartPose.offsetAndRotation(-5.0F, 3.0F, -3.0F, 0.0F, 0.0F, 0.0F));
        // Being a child of leg1, this part is addressed as body/leg1/leg1_upper in the JSON clips.
        leg1.addOrReplaceChild("leg1_upper", CubeListBuilder.create().texOffs(44, 34).addBox(-3.0F, 9.0F, -1.0F, 3.0F, 1.0F, 1.0F).texOffs(0, 0).addBox(-1.0F, 0.0F, -1.0F, 1.0F, 9.0F, 1.0F).texOffs(52, 34).addBox(-3.0F, 9.0F, -1.0F, 3.0F, 1.0F, 1.0F).texOffs(4, 0).addBox(-1.0F, 0.0F, -1.0F, 1.0F, 9.0F, 1.0F), PartPose.offsetAndRotation(-1.0F, -7.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Same shape as leg1 but at Z 4 instead of -3. Its upper segment keeps the name
        // leg1_upper4, which the clips use as body/leg4/leg1_upper4.
        PartDefinition leg4 = body.addOrReplaceChild("leg4", CubeListBuilder.create().texOffs(30, 19).addBox(-1.0F, -7.0F, -1.0F, 1.0F, 7.0F, 1.0F).texOffs(34, 19).addBox(-1.0F, -7.0F, -1.0F, 1.0F, 7.0F, 1.0F), PartPose.offsetAndRotation(-5.0F, 3.0F, 4.0F, 0.0F, 0.0F, 0.0F));
        leg4.addOrReplaceChild("leg1_upper4", CubeListBuilder.create().texOffs(0, 36).addBox(-3.0F, 9.0F, -1.0F, 3.0F, 1.0F, 1.0F).texOffs(8, 0).addBox(-1.0F, 0.0F, -1.0F, 1.0F, 9.0F, 1.0F).texOffs(8, 36).addBox(-3.0F, 9.0F, -1.0F, 3.0F, 1.0F, 1.0F).texOffs(12, 0).addBox(-1.0F, 0.0F, -1.0F, 1.0F, 9.0F, 1.0F), PartPose.offsetAndRotation(-1.0F, -7.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Legs 2 and 3 are the +X mirrors of legs 1 and 4: boxes start at x 0, and the feet extend
        // toward +3 instead of -3.
        PartDefinition leg2 = body.addOrReplaceChild("leg2", CubeListBuilder.create().texOffs(38, 19).addBox(0.0F, -7.0F, -1.0F, 1.0F, 7.0F, 1.0F).texOffs(42, 19).addBox(0.0F, -7.0F, -1.0F, 1.0F, 7.0F, 1.0F), PartPose.offsetAndRotation(5.0F, 3.0F, -3.0F, 0.0F, 0.0F, 0.0F));
        leg2.addOrReplaceChild("leg1_upper2", CubeListBuilder.create().texOffs(16, 36).addBox(0.0F, 9.0F, -1.0F, 3.0F, 1.0F, 1.0F).texOffs(16, 0).addBox(0.0F, 0.0F, -1.0F, 1.0F, 9.0F, 1.0F).texOffs(24, 36).addBox(0.0F, 9.0F, -1.0F, 3.0F, 1.0F, 1.0F).texOffs(20, 0).addBox(0.0F, 0.0F, -1.0F, 1.0F, 9.0F, 1.0F), PartPose.offsetAndRotation(1.0F, -7.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        PartDefinition leg3 = body.addOrReplaceChild("leg3", CubeListBuilder.create().texOffs(46, 19).addBox(0.0F, -7.0F, -1.0F, 1.0F, 7.0F, 1.0F).texOffs(50, 19).addBox(0.0F, -7.0F, -1.0F, 1.0F, 7.0F, 1.0F), PartPose.offsetAndRotation(5.0F, 3.0F, 4.0F, 0.0F, 0.0F, 0.0F));
        leg3.addOrReplaceChild("leg1_upper3", CubeListBuilder.create().texOffs(32, 36).addBox(0.0F, 9.0F, -1.0F, 3.0F, 1.0F, 1.0F).texOffs(24, 0).addBox(0.0F, 0.0F, -1.0F, 1.0F, 9.0F, 1.0F).texOffs(40, 36).addBox(0.0F, 9.0F, -1.0F, 3.0F, 1.0F, 1.0F).texOffs(28, 0).addBox(0.0F, 0.0F, -1.0F, 1.0F, 9.0F, 1.0F), PartPose.offsetAndRotation(1.0F, -7.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Texture width and height must cover every texOffs strip. For example, texOffs(58,27)
        // with a 1x1x1 box needs 2*(1+1)=4 pixels, ending at u 62.
        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * Hangs five parts directly from root: body, tail, leg_r, jaw and leg_r2. All boxes other than
     * body's sit on their children, so clip paths here are single names. The texture is 128 by
     * 128.
     */
    static LayerDefinition styx_fish() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // With the pivot at Y 24, the main body box spanning Y -21..-11 ends up at 3..13 in model
        // space. Moving "body" in the clips moves it and its three fins.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0).addBox(-3.0F, -21.0F, -11.0F, 6.0F, 10.0F, 24.0F).texOffs(62, 34).addBox(-2.0F, -21.0F, -19.0F, 4.0F, 6.0F, 8.0F).texOffs(60, 69).addBox(-5.0F, -20.0F, -9.0F, 2.0F, 2.0F, 2.0F).texOffs(68, 69).addBox(3.0F, -20.0F, -9.0F, 2.0F, 2.0F, 2.0F), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // 0.7854 rad is π/4, so the dorsal fin is tilted 45 degrees about X.
        body.addOrReplaceChild("body_fin_dorsal", CubeListBuilder.create().texOffs(34, 34).addBox(-1.0F, -2.5F, -5.0F, 2.0F, 5.0F, 12.0F), PartPose.offsetAndRotation(0.0F, -22.5F, 1.0F, 0.7854F, 0.0F, 0.0F));
        // The two side fins mirror each other by the sign of their X offset and their Y rotation.
        body.addOrReplaceChild("body_fin_r", CubeListBuilder.create().texOffs(0, 56).addBox(-1.0F, -9.0F, 4.0F, 2.0F, 5.0F, 8.0F), PartPose.offsetAndRotation(1.0F, -6.0F, -8.0F, 0.0F, -0.7854F, 0.0F));
        body.addOrReplaceChild("body_fin_r2", CubeListBuilder.create().texOffs(20, 56).addBox(-1.0F, -9.0F, 4.0F, 2.0F, 5.0F, 8.0F), PartPose.offsetAndRotation(-1.0F, -6.0F, -8.0F, 0.0F, 0.7854F, 0.0F));
        // Tail is an empty pivot at (-1,10,15). Its two child boxes are tilted ±0.3927 rad (π/8),
        // so a tail rotation in the clips swings both halves together.
        PartDefinition tail = root.addOrReplaceChild("tail", CubeListBuilder.create(), PartPose.offsetAndRotation(-1.0F, 10.0F, 15.0F, 0.0F, 0.0F, 0.0F));
        tail.addOrReplaceChild("tail_tail", CubeListBuilder.create().texOffs(60, 0).addBox(-0.75F, -8.0F, -10.5F, 3.0F, 8.0F, 15.0F), PartPose.offsetAndRotation(0.0F, 6.0F, 2.5F, -0.3927F, 0.0F, 0.0F));
        tail.addOrReplaceChild("tail_tail2", CubeListBuilder.create().texOffs(0, 34).addBox(-0.5F, -15.0F, -2.5F, 3.0F, 8.0F, 14.0F), PartPose.offsetAndRotation(0.0F, 6.0F, 2.5F, 0.3927F, 0.0F, 0.0F));
        // Leg_r is a root part, not a body child, so moving body does not carry it; its two tilted
        // cubes follow leg_r.
        PartDefinition leg_r = root.addOrReplaceChild("leg_r", CubeListBuilder.create().texOffs(0, 69).addBox(-10.0F, 7.0F, -10.0F, 11.0F, 3.0F, 4.0F), PartPose.offsetAndRotation(-3.0F, 14.0F, 11.0F, 0.0F, 0.0F, 0.0F));
        leg_r.addOrReplaceChild("leg_r_cube", CubeListBuilder.create().texOffs(40, 56).addBox(-1.0F, -8.0F, -3.0F, 4.0F, 8.0F, 4.0F), PartPose.offsetAndRotation(-2.0F, 9.0F, -7.0F, 0.0F, 0.0F, -0.7854F));
        leg_r.addOrReplaceChild("leg_r_cube2", CubeListBuilder.create().texOffs(56, 56).addBox(-1.0F, -8.0F, -3.0F, 4.0F, 8.0F, 4.0F), PartPose.offsetAndRotation(-5.0F, 2.0F, -7.0F, 0.0F, 0.0F, 0.7854F));
        // Jaw is an empty pivot. Jaw_jaw holds the box, offset and tilted π/8, so jaw rows open it
        // about the pivot at (0,13,-1).
        PartDefinition jaw = root.addOrReplaceChild("jaw", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 13.0F, -1.0F, 0.0F, 0.0F, 0.0F));
        jaw.addOrReplaceChild("jaw_jaw", CubeListBuilder.create().texOffs(86, 34).addBox(-2.75F, -11.0F, -11.0F, 3.5F, 5.0F, 9.0F), PartPose.offsetAndRotation(1.0F, 5.0F, -1.0F, 0.3927F, 0.0F, 0.0F));
        // Leg_r2 is the +X mirror of leg_r, at X 3 instead of -3 and with opposite Z tilts on its
        // cubes.
        PartDefinition leg_r2 = root.addOrReplaceChild("leg_r2", CubeListBuilder.create().texOffs(30, 69).addBox(-1.0F, 7.0F, -10.0F, 11.0F, 3.0F, 4.0F), PartPose.offsetAndRotation(3.0F, 14.0F, 11.0F, 0.0F, 0.0F, 0.0F));
        leg_r2.addOrReplaceChild("leg_r2_cube", CubeListBuilder.create().texOffs(72, 56).addBox(-3.0F, -8.0F, -3.0F, 4.0F, 8.0F, 4.0F), PartPose.offsetAndRotation(2.0F, 9.0F, -7.0F, 0.0F, 0.0F, 0.7854F));
        leg_r2.addOrReplaceChild("leg_r2_cube2", CubeListBuilder.create().texOffs(88, 56).addBox(-3.0F, -8.0F, -3.0F, 4.0F, 8.0F, 4.0F), PartPose.offsetAndRotation(5.0F, 2.0F, -7.0F, 0.0F, 0.0F, -0.7854F));
        // The highest strip is texOffs(88,56) with a 4x8x4 box: 2*(4+4)=16 wide and 4+8=12 tall,
        // ending at (104,68).
        return LayerDefinition.create(mesh, 128, 128);
    }

    /**
     * Builds a tall log with two branch groups, three leaf clusters, a roots group and a head
     * pivot holding a flat face, all directly under root. It uses a 512 by 256 texture.
     */
    static LayerDefinition tree_monster_small() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Two 16x32x16 boxes are stacked at Y -32..0 and -64..-32 from a pivot at 24, so the log
        // spans Y -40..24, 64 units tall.
        root.addOrReplaceChild("log", CubeListBuilder.create().texOffs(92, 0).addBox(-5.0F, -32.0F, -11.0F, 16.0F, 32.0F, 16.0F).texOffs(156, 0).addBox(-5.0F, -64.0F, -11.0F, 16.0F, 32.0F, 16.0F), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Both branch groups are empty pivots at Y 8. With child offsets such as -64, their boxes
        // sit well above the pivot, e.g. 8-64=-56.
        PartDefinition branches2 = root.addOrReplaceChild("branches2", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 8.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        branches2.addOrReplaceChild("branches2_cube", CubeListBuilder.create().texOffs(152, 140).addBox(-15.0F, 21.0F, -1.0F, 31.0F, -3.0F, -2.0F), PartPose.offsetAndRotation(0.0F, -64.0F, 0.0F, 0.0F, 0.0F, 0.7854F));
        branches2.addOrReplaceChild("branches2_cube2", CubeListBuilder.create().texOffs(378, 98).addBox(-40.0F, 4.0F, -5.0F, 37.0F, 5.0F, 7.0F), PartPose.offsetAndRotation(4.0F, -27.0F, 0.0F, 0.0F, 0.0F, 0.7854F));
        branches2.addOrReplaceChild("branches2_cube3", CubeListBuilder.create().texOffs(0, 98).addBox(2.0F, 18.0F, -2.0F, 2.0F, 5.0F, 37.0F), PartPose.offsetAndRotation(0.0F, -64.0F, 0.0F, 0.0F, -0.7854F, 0.0F));
        branches2.addOrReplaceChild("branches2_cube4", CubeListBuilder.create().texOffs(78, 98).addBox(5.0F, 26.0F, 4.0F, 2.0F, 5.0F, 37.0F), PartPose.offsetAndRotation(0.0F, -64.0F, 0.0F, 0.0F, 0.3927F, 0.0F));
        PartDefinition branches1 = root.addOrReplaceChild("branches1", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 8.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        branches1.addOrReplaceChild("branches1_cube", CubeListBuilder.create().texOffs(0, 140).addBox(9.0F, 4.0F, -4.0F, 24.0F, 3.0F, 4.0F), PartPose.offsetAndRotation(0.0F, -39.0F, 0.0F, 0.0F, 0.0F, -0.3927F));
        branches1.addOrReplaceChild("branches1_cube2", CubeListBuilder.create().texOffs(156, 98).addBox(-6.0F, 15.0F, -49.0F, 4.0F, 3.0F, 39.0F), PartPose.offsetAndRotation(0.0F, -52.0F, 12.0F, -0.3927F, 0.0F, 0.0F));
        branches1.addOrReplaceChild("branches1_cube3", CubeListBuilder.create().texOffs(288, 98).addBox(-2.0F, 4.0F, -27.0F, 4.0F, 3.0F, 19.0F), PartPose.offsetAndRotation(0.0F, -45.0F, 0.0F, 0.0F, -0.3927F, 0.0F));
        // The leaf clusters are root parts rather than children of branches, so the idle clip
        // moves them by the names leaves1 to leaves3 with "p" rows alone.
        root.addOrReplaceChild("leaves1", CubeListBuilder.create().texOffs(0, 0).addBox(-22.3333F, -23.8333F, -27.3333F, 20.0F, 24.0F, 26.0F).texOffs(220, 0).addBox(-16.3333F, -6.8333F, -7.3333F, 25.0F, 22.0F, 26.0F).texOffs(362, 50).addBox(24.6667F, 2.1667F, -7.3333F, 23.0F, 19.0F, 24.0F), PartPose.offsetAndRotation(-17.6667F, -37.1667F, 19.3333F, 0.0F, 0.0F, 0.0F));
        root.addOrReplaceChild("leaves2", CubeListBuilder.create().texOffs(322, 0).addBox(-0.5F, 2.6667F, 8.8333F, 26.0F, 24.0F, 24.0F).texOffs(102, 50).addBox(-15.5F, 1.6667F, -6.1667F, 22.0F, 28.0F, 19.0F).texOffs(184, 50).addBox(3.5F, 5.6667F, -20.1667F, 24.0F, 25.0F, 22.0F), PartPose.offsetAndRotation(-13.5F, -58.6667F, -21.8333F, 0.0F, 0.0F, 0.0F));
        root.addOrReplaceChild("leaves3", CubeListBuilder.create().texOffs(276, 50).addBox(-15.5F, 25.0F, -11.5F, 21.0F, 22.0F, 22.0F).texOffs(0, 50).addBox(-28.5F, 19.0F, -3.5F, 25.0F, 22.0F, 26.0F), PartPose.offsetAndRotation(32.5F, -73.0F, 0.5F, 0.0F, 0.0F, 0.0F));
        // The roots group pivots at Y 24 like the log, so its children sit near the base.
        PartDefinition roots = root.addOrReplaceChild("roots", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        roots.addOrReplaceChild("roots_root1", CubeListBuilder.create().texOffs(466, 98).addBox(-4.5F, -2.5F, -2.0F, 14.0F, 5.0F, 4.0F), PartPose.offsetAndRotation(11.3358F, -3.4782F, -4.0F, 0.0F, 0.0F, -0.3927F));
        roots.addOrReplaceChild("roots_root1b", CubeListBuilder.create().texOffs(104, 140).addBox(1.5F, -7.0F, -2.0F, 20.0F, -3.0F, 4.0F), PartPose.offsetAndRotation(11.3358F, -3.4782F, -4.0F, 0.0F, 0.0F, 0.7854F));
        roots.addOrReplaceChild("roots_root2", CubeListBuilder.create().texOffs(334, 98).addBox(-1.0F, -0.5F, -16.0F, 2.0F, 1.0F, 20.0F), PartPose.offsetAndRotation(4.0F, -0.7424F, 17.8701F, -0.3927F, 0.0F, 0.0F));
        roots.addOrReplaceChild("roots_root3", CubeListBuilder.create().texOffs(56, 140).addBox(-4.0F, -1.5F, -2.0F, 20.0F, 3.0F, 4.0F), PartPose.offsetAndRotation(-17.9755F, 0.4367F, -4.0F, 0.0F, 0.0F, -0.3927F));
        // H_head is an empty pivot, matching the head path "h_head" in LOOKS. Its face child has a
        // depth-0 box, a flat 23x25 panel that the attack clip shifts through "h_head/face".
        PartDefinition h_head = root.addOrReplaceChild("h_head", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -16.0F, 12.0F, 0.0F, 0.0F, 0.0F));
        h_head.addOrReplaceChild("face", CubeListBuilder.create().texOffs(242, 98).addBox(-7.5F, 0.5F, -26.0F, 23.0F, 25.0F, 0.0F), PartPose.offsetAndRotation(0.5F, -0.5F, -1.0F, 0.0F, 0.0F, 0.0F));
        // The widest strip is texOffs(466,98) with a 14x5x4 box, 2*(14+4)=36 wide, ending at u
        // 502, within the 512 width.
        return LayerDefinition.create(mesh, 512, 256);
    }

    /**
     * Legs and head are children of body, so a single body rotation, as in the attack clip, turns
     * the whole model.
     */
    static LayerDefinition reindeer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The body pivot at Y -5 and box Y -4..10 put the body at Y -9..5. Legs start at body Y
        // 10, which is 5 in model space; with a height of 19 their bottoms reach 24.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0).addBox(-9.0F, -4.0F, -15.0F, 18.0F, 14.0F, 34.0F).texOffs(8, 72).addBox(-2.0F, -6.0F, 19.0F, 4.0F, 9.0F, 4.0F), PartPose.offsetAndRotation(0.0F, -5.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The leg pivots sit at the body's corners: X ±7, Z -13 at the front, Z 17 at the back.
        // The walk clip rotates each leg about its pivot.
        body.addOrReplaceChild("leg_fr", CubeListBuilder.create().texOffs(104, 0).addBox(-2.0F, 0.0F, -2.0F, 5.0F, 19.0F, 5.0F), PartPose.offsetAndRotation(-7.0F, 10.0F, -13.0F, 0.0F, 0.0F, 0.0F));
        body.addOrReplaceChild("leg_fl", CubeListBuilder.create().texOffs(0, 48).addBox(-3.0F, 0.0F, -2.0F, 5.0F, 19.0F, 5.0F), PartPose.offsetAndRotation(7.0F, 10.0F, -13.0F, 0.0F, 0.0F, 0.0F));
        body.addOrReplaceChild("leg_bl", CubeListBuilder.create().texOffs(20, 48).addBox(-3.0F, 0.0F, -3.0F, 5.0F, 19.0F, 5.0F), PartPose.offsetAndRotation(7.0F, 10.0F, 17.0F, 0.0F, 0.0F, 0.0F));
        body.addOrReplaceChild("leg_br", CubeListBuilder.create().texOffs(40, 48).addBox(-2.0F, 0.0F, -3.0F, 5.0F, 19.0F, 5.0F), PartPose.offsetAndRotation(-7.0F, 10.0F, 17.0F, 0.0F, 0.0F, 0.0F));
        // The head pivot at (0,-4,-15) lies on the top front edge of the body box. The head box
        // extends 13 forward in Z, and the antler boxes rise as high as Y -36.5 above the pivot.
        PartDefinition h_head = body.addOrReplaceChild("h_head", CubeListBuilder.create().texOffs(60, 48).addBox(-4.0F, -4.0F, -13.0F, 8.0F, 9.0F, 13.0F).texOffs(116, 72).addBox(-4.0F, -8.0F, -5.0F, 2.0F, 4.0F, 2.0F).texOffs(56, 72).addBox(-4.0F, -18.25F, -10.5F, 2.0F, 6.0F, 2.0F).texOffs(102, 48).addBox(-4.0F, -36.5F, 5.25F, 2.0F, 19.0F, 2.0F).texOffs(100, 72).addBox(-9.0F, -27.25F, 5.5F, 2.0F, 5.0F, 2.0F).texOffs(64, 72).addBox(2.0F, -18.25F, -10.5F, 2.0F, 6.0F, 2.0F).texOffs(110, 48).addBox(2.0F, -36.5F, 5.25F, 2.0F, 19.0F, 2.0F).texOffs(108, 72).addBox(7.0F, -27.25F, 5.5F, 2.0F, 5.0F, 2.0F).texOffs(0, 89).addBox(2.0F, -8.0F, -5.0F, 2.0F, 4.0F, 2.0F).texOffs(72, 72).addBox(-6.0F, -5.0F, -2.0F, 2.0F, 3.0F, 5.0F).texOffs(86, 72).addBox(4.0F, -5.0F, -2.0F, 2.0F, 3.0F, 5.0F), PartPose.offsetAndRotation(0.0F, -4.0F, -15.0F, 0.0F, 0.0F, 0.0F));
        // Each antler segment is its own child of h_head, tilted ±π/4. Left parts mirror right
        // parts with positive X offsets.
        h_head.addOrReplaceChild("h_head_antler_r", CubeListBuilder.create().texOffs(24, 72).addBox(-1.0F, -6.0F, -1.0F, 2.0F, 8.0F, 2.0F), PartPose.offsetAndRotation(-3.0F, -8.75F, -5.5F, 0.7854F, 0.0F, 0.0F));
        h_head.addOrReplaceChild("h_head_antler_r2", CubeListBuilder.create().texOffs(40, 72).addBox(-1.0F, -5.0F, -1.0F, 2.0F, 7.0F, 2.0F), PartPose.offsetAndRotation(-5.0F, -19.25F, 6.5F, 0.0F, 0.0F, -0.7854F));
        h_head.addOrReplaceChild("h_head_antler_r3", CubeListBuilder.create().texOffs(118, 48).addBox(-1.0F, -13.0F, -1.0F, 2.0F, 15.0F, 2.0F), PartPose.offsetAndRotation(-3.0F, -8.75F, -2.5F, -0.7854F, 0.0F, 0.0F));
        h_head.addOrReplaceChild("h_head_antler_l", CubeListBuilder.create().texOffs(32, 72).addBox(-1.0F, -6.0F, -1.0F, 2.0F, 8.0F, 2.0F), PartPose.offsetAndRotation(3.0F, -8.75F, -5.5F, 0.7854F, 0.0F, 0.0F));
        h_head.addOrReplaceChild("h_head_antler_l2", CubeListBuilder.create().texOffs(0, 72).addBox(-1.0F, -13.0F, -1.0F, 2.0F, 15.0F, 2.0F), PartPose.offsetAndRotation(3.0F, -8.75F, -2.5F, -0.7854F, 0.0F, 0.0F));
        h_head.addOrReplaceChild("h_head_antler_l3", CubeListBuilder.create().texOffs(48, 72).addBox(-1.0F, -5.0F, -1.0F, 2.0F, 7.0F, 2.0F), PartPose.offsetAndRotation(5.0F, -19.25F, 6.5F, 0.0F, 0.0F, 0.7854F));
        // The texture must cover strips such as texOffs(104,0) with a 5x19x5 box: 2*(5+5)=20 wide
        // and 5+19=24 tall, ending at (124,24).
        return LayerDefinition.create(mesh, 128, 128);
    }
}
