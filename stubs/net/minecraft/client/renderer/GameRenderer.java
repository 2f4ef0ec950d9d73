// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer (host stub, not the real class).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.world.item.ItemStack;

/** The client's frame renderer: its camera, its main target and the item-activation overlay. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    /** Last stack shown with displayItemActivation (totem-style overlay), or null. */
    public ItemStack itemActivation;

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public void displayItemActivation(ItemStack stack) {
        // Only the stack is kept; the real renderer also starts a timed, randomly offset animation
        // that ends it.
        itemActivation = stack;
    }
}
