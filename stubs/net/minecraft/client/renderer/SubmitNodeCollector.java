// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector (host stub, not the real class).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** Where renderers queue what they draw. Every method is a no-op by default; {@code new SubmitNodeCollector() {}} is a working collector. */
public interface SubmitNodeCollector {
    default void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay,
                                 TextureAtlasSprite sprite) { }

    default void submitNameTag(PoseStack pose, Vec3 attachment, int offsetY, Component text, boolean seeThrough,
                               int light, CameraRenderState camera) { }

    /**
     * The renderer callback is never run in this stub, whereas real collectors call it with the
     * pose and buffer when drawing.
     */
    default void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) { }

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
