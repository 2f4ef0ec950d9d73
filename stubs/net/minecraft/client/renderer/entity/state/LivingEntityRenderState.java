// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.LivingEntityRenderState (host stub, not the real class).
package net.minecraft.client.renderer.entity.state;

/** Render state of a living entity (target of FamStateMixin and GhostStateMixin). */
public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float deathTime;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public float scale = 1f;
}
