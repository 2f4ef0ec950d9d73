// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.WolfRenderState (host stub, not the real class).
package net.minecraft.client.renderer.entity.state;

/** Render state of a wolf. */
public class WolfRenderState extends LivingEntityRenderState {
    public boolean isSitting;
}
