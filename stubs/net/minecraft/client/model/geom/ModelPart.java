// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart (host stub, not the real class).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import net.minecraft.core.Direction;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A node of a model tree: its own pose, its cubes and its named children. */
public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
    public final List<Cube> cubes;
    public final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** This part and every part below it, parents before children. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> out = new ArrayList<>();
        out.add(this);
        for (ModelPart child : children.values()) out.addAll(child.getAllParts());
        return out;
    }

    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public PartPose storePose() {
        return new PartPose(x, y, z, xRot, yRot, zRot, xScale, yScale, zScale);
    }

    public void loadPose(PartPose pose) {
        x = pose.x(); y = pose.y(); z = pose.z();
        xRot = pose.xRot(); yRot = pose.yRot(); zRot = pose.zRot();
        xScale = pose.xScale(); yScale = pose.yScale(); zScale = pose.zScale();
    }

    /** Moves the stack into this part's space: offset in blocks (model units / 16), then rotation, then scale. */
    public void translateAndRotate(PoseStack stack) {
        stack.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0 || yRot != 0 || zRot != 0) stack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) stack.scale(xScale, yScale, zScale);
    }

    /** Calls the visitor for every cube in this tree with the pose of its part; paths are slash-joined names. */
    public void visit(PoseStack stack, Visitor visitor) {
        visit(stack, visitor, "");
    }

    private void visit(PoseStack stack, Visitor visitor, String path) {
        stack.pushPose();
        translateAndRotate(stack);
        for (int i = 0; i < cubes.size(); i++) visitor.visit(stack.last(), path, i, cubes.get(i));
        for (Map.Entry<String, ModelPart> e : children.entrySet())
            e.getValue().visit(stack, visitor, path.isEmpty() ? e.getKey() : path + "/" + e.getKey());
        stack.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    public record Vertex(float x, float y, float z, float u, float v) {
        /** Position in blocks. */
        public float worldX() { return x / 16f; }
        public float worldY() { return y / 16f; }
        public float worldZ() { return z / 16f; }
    }

    public record Polygon(Vertex[] vertices, Vector3f normal) { }

    /** A box made of up to six quads (one per visible face). */
    public static class Cube {
        public final Polygon[] polygons;
        public final float minX, minY, minZ, maxX, maxY, maxZ;

        public Cube(int texU, int texV, float x, float y, float z, float w, float h, float d,
                    float growX, float growY, float growZ, boolean mirror, float texW, float texH,
                    Set<Direction> faces) {
            minX = x - growX; minY = y - growY; minZ = z - growZ;
            maxX = x + w + growX; maxY = y + h + growY; maxZ = z + d + growZ;
            // With mirror set, this stub only swaps the two x bounds; Minecraft's cube also
            // reverses each face's vertex order and negates the x of its normal, so mirrored faces
            // here keep the unmirrored winding and normals.
            float x0 = mirror ? maxX : minX, x1 = mirror ? minX : maxX;
            // Texture layout: the box's sides unwrap into a strip 2(w+d) wide and d+h tall.
            float u0 = texU, u1 = texU + d, u2 = texU + d + w, u3 = texU + d + w + d, u4 = u3 + w, u5 = texU + d + w + w;
            float v0 = texV, v1 = texV + d, v2 = texV + d + h;
            List<Polygon> out = new ArrayList<>();
            if (faces.contains(Direction.DOWN)) out.add(quad(x1, minY, maxZ, x0, minY, minZ, u1, v0, u2, v1, texW, texH, 0, -1, 0, 'y'));
            if (faces.contains(Direction.UP)) out.add(quad(x0, maxY, maxZ, x1, maxY, minZ, u2, v0, u5, v1, texW, texH, 0, 1, 0, 'y'));
            if (faces.contains(Direction.NORTH)) out.add(quad(x1, minY, minZ, x0, maxY, minZ, u1, v1, u2, v2, texW, texH, 0, 0, -1, 'z'));
            if (faces.contains(Direction.SOUTH)) out.add(quad(x0, minY, maxZ, x1, maxY, maxZ, u3, v1, u4, v2, texW, texH, 0, 0, 1, 'z'));
            if (faces.contains(Direction.WEST)) out.add(quad(x0, minY, minZ, x0, maxY, maxZ, u0, v1, u1, v2, texW, texH, -1, 0, 0, 'x'));
            if (faces.contains(Direction.EAST)) out.add(quad(x1, minY, maxZ, x1, maxY, minZ, u2, v1, u3, v2, texW, texH, 1, 0, 0, 'x'));
            polygons = out.toArray(new Polygon[0]);
        }

        /** A face spanning two opposite corners in the plane named by {@code plane}, with its UV rectangle. */
        private static Polygon quad(float ax, float ay, float az, float bx, float by, float bz,
                                    float ua, float va, float ub, float vb, float texW, float texH,
                                    float nx, float ny, float nz, char plane) {
            float u0 = ua / texW, u1 = ub / texW, v0 = va / texH, v1 = vb / texH;
            Vertex[] v = switch (plane) {
                case 'y' -> new Vertex[]{new Vertex(ax, ay, az, u0, v0), new Vertex(bx, ay, az, u1, v0),
                        new Vertex(bx, ay, bz, u1, v1), new Vertex(ax, ay, bz, u0, v1)};
                case 'z' -> new Vertex[]{new Vertex(ax, ay, az, u0, v1), new Vertex(bx, ay, az, u1, v1),
                        new Vertex(bx, by, az, u1, v0), new Vertex(ax, by, az, u0, v0)};
                default -> new Vertex[]{new Vertex(ax, ay, az, u0, v1), new Vertex(ax, ay, bz, u1, v1),
                        new Vertex(ax, by, bz, u1, v0), new Vertex(ax, by, az, u0, v0)};
            };
            return new Polygon(v, new Vector3f(nx, ny, nz));
        }

        /** Writes this cube's quads; the stand-in's collectors never call it. */
        public void compile(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
            Vector3f n = new Vector3f();
            for (Polygon p : polygons) {
                pose.transformNormal(p.normal(), n);
                for (Vertex v : p.vertices()) {
                    Vector3f w = pose.pose().transformPosition(v.worldX(), v.worldY(), v.worldZ(), new Vector3f());
                    buffer.addVertex(w.x, w.y, w.z, color, v.u(), v.v(), overlay, light, n.x, n.y, n.z);
                }
            }
        }
    }
}
