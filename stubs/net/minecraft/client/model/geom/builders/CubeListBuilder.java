// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeListBuilder (host stub, not the real class).
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

/** Collects boxes for one part; texture offset and mirror flag apply to the boxes added after them. */
public class CubeListBuilder {
    private final List<Box> boxes = new ArrayList<>();
    private int u, v;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        boxes.add(new Box(u, v, x, y, z, w, h, d, mirror));
        return this;
    }

    List<ModelPart.Cube> bake(int texW, int texH) {
        List<ModelPart.Cube> out = new ArrayList<>();
        for (Box b : boxes)
            out.add(new ModelPart.Cube(b.u, b.v, b.x, b.y, b.z, b.w, b.h, b.d, 0, 0, 0, b.mirror,
                    texW, texH, EnumSet.allOf(Direction.class)));
        return out;
    }

    private record Box(int u, int v, float x, float y, float z, float w, float h, float d, boolean mirror) { }
}
