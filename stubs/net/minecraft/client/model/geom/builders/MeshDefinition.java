// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.MeshDefinition (host stub, not the real class).
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

/** A model definition: a root part with no cubes at the origin. */
public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(CubeListBuilder.create(), PartPose.ZERO);

    public PartDefinition getRoot() {
        return root;
    }
}
