// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemModelResolver (host stub, not the real class).
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Resolves item stacks into render states. */
public class ItemModelResolver {
    /**
     * Only records the stack; the real resolver builds the stack's model layers.
     */
    public void updateForNonLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Entity entity) {
        state.stack = stack;
    }
}
