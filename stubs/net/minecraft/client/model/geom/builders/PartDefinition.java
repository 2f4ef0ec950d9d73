// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.PartDefinition (host stub, not the real class).
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** Definition of one part: its cubes, its pose and its named children, in insertion order. */
public class PartDefinition {
    private final CubeListBuilder cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(CubeListBuilder cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    /** Adds a child, replacing any earlier child with the same name, and returns the new child. */
    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        // A replaced child's own children are dropped here; the game's method copies them onto the
        // new child.
        PartDefinition child = new PartDefinition(cubes, pose);
        children.put(name, child);
        return child;
    }

    public ModelPart bake(int texW, int texH) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(texW, texH)));
        ModelPart part = new ModelPart(cubes.bake(texW, texH), baked);
        part.setInitialPose(pose);
        part.resetPose();
        return part;
    }
}
