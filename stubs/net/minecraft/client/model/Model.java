// Stand-in for Minecraft's net.minecraft.client.model.Model (host stub, not the real class).
package net.minecraft.client.model;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/** A baked part tree plus the render type it is drawn with; {@code S} is the state it is posed from. */
public abstract class Model<S> {
    protected final ModelPart root;
    private final Function<Identifier, RenderType> renderType;

    protected Model(ModelPart root, Function<Identifier, RenderType> renderType) {
        this.root = root;
        this.renderType = renderType;
    }

    public final RenderType renderType(Identifier texture) {
        return renderType.apply(texture);
    }

    public final ModelPart root() {
        return root;
    }

    /** Puts every part back to its initial pose. */
    public final void resetPose() {
        for (ModelPart part : root.getAllParts()) part.resetPose();
    }

    public void setupAnim(S state) {
        resetPose();
    }

    /** A model with no state of its own. */
    public static class Simple extends Model<Object> {
        public Simple(ModelPart root, Function<Identifier, RenderType> renderType) {
            super(root, renderType);
        }
    }
}
