/*
 * Builds the familiar's model layer: body, head, tail and four legs hang from the root, and the
 * smaller parts are children of the body, head or tail, so they follow any pose given to their
 * parent. GROUP sorts some of those parts into display groups by part name, and a part without an
 * entry is always shown. Its keys must match the names used in create() exactly, including
 * crystal0 to crystal2, which the loop builds.
 */
package ru.calrarel.sync;

import java.util.Map;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** Встроенный меш фамильяра (размером с волка): части, которые оживляет FamiliarRender. */
final class FamiliarMesh {
    private FamiliarMesh() {}

    /** Часть → группа показа по стадии (FamiliarRender.parts); части без группы видны всегда. */
    static final Map<String, String> GROUP = Map.ofEntries(
            Map.entry("ribs", "stage1"), Map.entry("plateL", "stage2"), Map.entry("plateR", "stage2"),
            Map.entry("crown", "stage2"), Map.entry("crystal0", "crystals"), Map.entry("crystal1", "crystals"),
            Map.entry("crystal2", "crystals"), Map.entry("tailTip", "tip"),
            Map.entry("hornL", "horns"), Map.entry("hornR", "horns"));

    static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The body box spans ±3 on x and y and ±5 on z around its pivot at height 14. The child
        // parts below sit on those faces, with offsets measured from this pivot.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0).addBox(-3.0F, -3.0F, -5.0F, 6.0F, 6.0F, 10.0F), PartPose.offsetAndRotation(0.0F, 14.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        body.addOrReplaceChild("ribs", CubeListBuilder.create().texOffs(0, 16).addBox(-3.5F, -2.0F, -3.0F, 7.0F, 4.0F, 6.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // For i = 0, 1, 2 the crystals sit at z -3, 0 and 3 on the top face (y -3), and each one
        // rises 3 units above it.
        for (int i = 0; i < 3; i++)
            body.addOrReplaceChild("crystal" + i, CubeListBuilder.create().texOffs(32, 0).addBox(-0.5F, -3.0F, -0.5F, 1.0F, 3.0F, 1.0F), PartPose.offsetAndRotation(0.0F, -3.0F, -3.0F + i * 3.0F, 0.0F, 0.0F, 0.0F));
        // A box from x 0 to 1 on a pivot at x 3 puts the plate flat against the body's side;
        // plateR mirrors it.
        body.addOrReplaceChild("plateL", CubeListBuilder.create().texOffs(26, 16).addBox(0.0F, -2.0F, -4.0F, 1.0F, 4.0F, 8.0F), PartPose.offsetAndRotation(3.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        body.addOrReplaceChild("plateR", CubeListBuilder.create().texOffs(26, 16).addBox(-1.0F, -2.0F, -4.0F, 1.0F, 4.0F, 8.0F), PartPose.offsetAndRotation(-3.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Pivot z -5 is the body's front face (0 minus half of the 10 depth), and the 4-deep head
        // box extends forward from it.
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 28).addBox(-3.0F, -3.0F, -4.0F, 6.0F, 6.0F, 4.0F), PartPose.offsetAndRotation(0.0F, 12.5F, -5.0F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("crown", CubeListBuilder.create().texOffs(20, 28).addBox(-2.0F, -1.0F, -2.0F, 4.0F, 1.0F, 3.0F), PartPose.offsetAndRotation(0.0F, -3.0F, -1.0F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("jaw", CubeListBuilder.create().texOffs(0, 38).addBox(-1.5F, 0.0F, -3.0F, 3.0F, 1.0F, 3.0F), PartPose.offsetAndRotation(0.0F, 1.0F, -4.0F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("tendrilL", CubeListBuilder.create().texOffs(12, 38).addBox(0.0F, -4.0F, -0.5F, 1.0F, 4.0F, 1.0F), PartPose.offsetAndRotation(2.5F, -2.0F, -1.0F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("tendrilR", CubeListBuilder.create().texOffs(12, 38).addBox(-1.0F, -4.0F, -0.5F, 1.0F, 4.0F, 1.0F), PartPose.offsetAndRotation(-2.5F, -2.0F, -1.0F, 0.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("hornL", CubeListBuilder.create().texOffs(16, 38).addBox(0.0F, -3.0F, 0.0F, 1.0F, 3.0F, 1.0F), PartPose.offsetAndRotation(1.5F, -3.0F, -1.5F, -0.4F, 0.0F, 0.2F));
        head.addOrReplaceChild("hornR", CubeListBuilder.create().texOffs(16, 38).addBox(-1.0F, -3.0F, 0.0F, 1.0F, 3.0F, 1.0F), PartPose.offsetAndRotation(-1.5F, -3.0F, -1.5F, -0.4F, 0.0F, -0.2F));
        // The tail pivots on the back face at z 5 and is pitched 0.6 rad. tailTip, 6 units down,
        // sits at the end of the 6-long box and so follows that pitch.
        PartDefinition tail = root.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(40, 0).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 6.0F, 2.0F), PartPose.offsetAndRotation(0.0F, 12.0F, 5.0F, 0.6F, 0.0F, 0.0F));
        tail.addOrReplaceChild("tailTip", CubeListBuilder.create().texOffs(48, 0).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 2.0F, 3.0F), PartPose.offsetAndRotation(0.0F, 6.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Each leg hangs 8 units from a pivot at 16, down to 24. The front and back pairs use
        // different texture offsets, while left and right share one.
        root.addOrReplaceChild("legFL", CubeListBuilder.create().texOffs(40, 16).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 8.0F, 2.0F), PartPose.offsetAndRotation(1.5F, 16.0F, -3.5F, 0.0F, 0.0F, 0.0F));
        root.addOrReplaceChild("legFR", CubeListBuilder.create().texOffs(40, 16).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 8.0F, 2.0F), PartPose.offsetAndRotation(-1.5F, 16.0F, -3.5F, 0.0F, 0.0F, 0.0F));
        root.addOrReplaceChild("legBL", CubeListBuilder.create().texOffs(48, 16).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 8.0F, 2.0F), PartPose.offsetAndRotation(1.5F, 16.0F, 3.5F, 0.0F, 0.0F, 0.0F));
        root.addOrReplaceChild("legBR", CubeListBuilder.create().texOffs(48, 16).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 8.0F, 2.0F), PartPose.offsetAndRotation(-1.5F, 16.0F, 3.5F, 0.0F, 0.0F, 0.0F));
        return LayerDefinition.create(mesh, 64, 64);
    }
}
