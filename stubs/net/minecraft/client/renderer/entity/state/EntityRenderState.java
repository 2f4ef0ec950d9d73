// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState (host stub, not the real class).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** What a renderer extracted from an entity for one frame. */
public class EntityRenderState {
    public double x, y, z;
    public float ageInTicks;
    public boolean isInvisible;
    public boolean isDiscrete;
    public int lightCoords = 0xF000F0;
    public int outlineColor;
    public Component nameTag;
    public Vec3 nameTagAttachment;
}
