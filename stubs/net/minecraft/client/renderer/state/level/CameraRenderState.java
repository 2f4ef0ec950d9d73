// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraRenderState (host stub, not the real class).
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Camera position and orientation for one frame. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public final Quaternionf orientation = new Quaternionf();
}
