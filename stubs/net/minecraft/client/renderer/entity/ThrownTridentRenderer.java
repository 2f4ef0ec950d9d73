// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ThrownTridentRenderer (host stub, not the real class).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.ThrownTridentRenderState;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;

/** Stock thrown-trident renderer: extracts yaw and pitch, draws nothing. */
public class ThrownTridentRenderer extends EntityRenderer<ThrownTrident, ThrownTridentRenderState> {
    public ThrownTridentRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ThrownTridentRenderState createRenderState() {
        return new ThrownTridentRenderState();
    }

    @Override
    public void extractRenderState(ThrownTrident entity, ThrownTridentRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Current yaw and pitch are copied with no partialTick interpolation, which the real
        // renderer applies.
        state.yRot = entity.getYRot();
        state.xRot = entity.getXRot();
    }
}
