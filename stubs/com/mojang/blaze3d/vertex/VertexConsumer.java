// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer (host stub, not the real class).
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

/** Receives vertices; the stand-in's collectors never hand one out, so nothing is drawn. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    VertexConsumer setUv(float u, float v);

    /**
     * In Minecraft, setOverlay and setLight are defaults that split the packed value into setUv1
     * and setUv2; this stub declares both abstract instead.
     */
    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f p = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(p.x, p.y, p.z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.transformNormal(new Vector3f(x, y, z), new Vector3f());
        return setNormal(n.x, n.y, n.z);
    }

    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                           float nx, float ny, float nz) {
        addVertex(x, y, z).setColor(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24)
                .setUv(u, v).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
    }
}
