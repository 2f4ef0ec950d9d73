/*
 * Renders the car by copying interpolated entity values into a State each frame, then posing a
 * cached model tree. Wheels are spun and front ones steered, and doors are swung. The whole model
 * is offset by the smoothed body height, turned to yaw, flipped and scaled per spec. Baked trees
 * are cached per entity id and rebuilt when that entity's model changes, and the texture path is
 * derived from the model id.
 */
package ru.calrarel.sync;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

final class CarRenderer extends EntityRenderer<CarEntity, CarRenderer.State> {
    /**
     * Texture identifier per model id, built once.
     */
    private static final Map<String, Identifier> TEX = new HashMap<>();
    static Identifier tex(String mdl) {
        return TEX.computeIfAbsent(mdl, id -> Identifier.fromNamespaceAndPath(
                "calrarel_sync", "textures/entity/car/" + id + ".png"));
    }
    /**
     * Keyed by entity id, so each car has its own tree, whose wheel and door rotations submit
     * overwrites.
     */
    private static final Map<Integer, ModelPart> MODELS = new HashMap<>();

    static final class State extends EntityRenderState {
        int id; float yaw; float spin; float steer; float door;
        float dy; String model = "mustang";
    }

    CarRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 1.4f;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(CarEntity e, State s, float a) {
        super.extractRenderState(e, s, a);
        s.id = e.getId();
        s.yaw = Mth.rotLerp(a, e.yRotO, e.getYRot());
        s.spin = Mth.lerp(a, e.wheelSpinO, e.wheelSpin);
        s.steer = Mth.lerp(a, e.steerO, e.steer);
        // The door follows a half sine over 26 ticks: 26 remaining gives 0, 13 gives fully open, 0
        // closed; submit scales the peak to 1.1 radians.
        float d = e.doorTicks > 0 ? e.doorTicks - a : 0;
        s.door = d <= 0 ? 0 : Mth.sin(Mth.clamp(d / 26f, 0, 1) * (float) Math.PI);
        s.model = e.model();
        // Interpolated gap between smoothed and real Y, or 0 before smoothing starts.
        s.dy = Double.isNaN(e.visY) ? 0 : (float) (Mth.lerp(a, e.visYO, e.visY)
                - Mth.lerp(a, e.yo, e.getY()));
    }

    private static final Map<Integer, String> KINDS = new HashMap<>();
    private static ModelPart model(int id, String kind) {
        // Once more than 64 entities are cached, everything is dropped and rebaked on demand.
        if (MODELS.size() > 64) { MODELS.clear(); KINDS.clear(); }
        // Rebakes when this id has no entry or one for a different model.
        if (!kind.equals(KINDS.get(id))) {
            MODELS.put(id, CarModel.bake(kind));
            KINDS.put(id, kind);
        }
        return MODELS.get(id);
    }

    private static ModelPart part(ModelPart root, String path) {
        ModelPart p = root;
        // A missing child name fails here; callers catch any exception, so a wrong path only
        // leaves that part unposed.
        for (String n : path.split("/")) p = p.getChild(n);
        return p;
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector queue,
                       CameraRenderState cam) {
        CarModels.Spec spec = CarModels.get(s.model);
        ModelPart root = model(s.id, spec.id());
        for (CarModels.Wheel w : spec.wheels()) {
            try {
                ModelPart wheel = part(root, w.path());
                // Front wheels also take the steering angle in radians; rear wheels are held
                // straight.
                wheel.xRot = -s.spin;
                wheel.yRot = w.front() ? s.steer * (float) (Math.PI / 180.0) : 0;
            } catch (Exception ignored) {}
        }
        // Left and right doors swing in opposite directions by the same angle.
        for (String d : spec.doorsLeft())
            try { part(root, d).yRot = -s.door * 1.1f; } catch (Exception ignored) {}
        for (String d : spec.doorsRight())
            try { part(root, d).yRot = s.door * 1.1f; } catch (Exception ignored) {}

        pose.pushPose();
        pose.translate(0, s.dy, 0);
        // Scaling x and y by -k flips the model and sizes it per spec, so the following translate
        // is in flipped, scaled units.
        pose.mulPose(Axis.YP.rotationDegrees(180.0f - s.yaw));
        float k = spec.scale();
        pose.scale(-k, -k, k);
        // опускаем перевёрнутую модель к земле
        pose.translate(0.0, -1.501, 0.0);
        queue.submitModelPart(root, pose, RenderTypes.entityCutout(tex(spec.id())),
                s.lightCoords, OverlayTexture.NO_OVERLAY, null);
        pose.popPose();
        // Called after popPose, so it sees the pose without the car's offset, rotation and scale.
        super.submit(s, pose, queue, cam);
    }
}
