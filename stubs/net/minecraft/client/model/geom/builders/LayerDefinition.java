// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.LayerDefinition (host stub, not the real class).
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** A mesh with its texture size; each bakeRoot builds a fresh part tree. */
public class LayerDefinition {
    private final MeshDefinition mesh;
    private final int texW, texH;

    private LayerDefinition(MeshDefinition mesh, int texW, int texH) {
        this.mesh = mesh;
        this.texW = texW;
        this.texH = texH;
    }

    public static LayerDefinition create(MeshDefinition mesh, int texW, int texH) {
        return new LayerDefinition(mesh, texW, texH);
    }

    public ModelPart bakeRoot() {
        return mesh.getRoot().bake(texW, texH);
    }
}
