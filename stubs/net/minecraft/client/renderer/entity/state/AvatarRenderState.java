// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.AvatarRenderState (host stub, not the real class).
package net.minecraft.client.renderer.entity.state;

/** Render state of a player-like avatar; {@code id} is the entity id. */
public class AvatarRenderState extends HumanoidRenderState {
    public int id;
}
