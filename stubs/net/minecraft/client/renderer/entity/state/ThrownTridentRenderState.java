// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.ThrownTridentRenderState (host stub, not the real class).
package net.minecraft.client.renderer.entity.state;

/** Render state of a thrown trident: its yaw and pitch. */
public class ThrownTridentRenderState extends EntityRenderState {
    public float yRot;
    public float xRot;
}
