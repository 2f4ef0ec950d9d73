// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.LevelRenderState (host stub, not the real class).
package net.minecraft.client.renderer.state.level;

/** Per-frame level state handed to level render events. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
