// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemStackRenderState (host stub, not the real class).
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

/** The resolved model of one item stack; here it keeps the stack it was resolved from. */
public class ItemStackRenderState {
    ItemStack stack;

    public boolean isEmpty() {
        return stack == null || stack.isEmpty();
    }

    public void clear() {
        stack = null;
    }

    /**
     * Draws nothing here; the real state submits each resolved layer.
     */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) { }
}
