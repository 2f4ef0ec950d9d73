// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.HumanoidRenderState (host stub, not the real class).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

/** Render state of a humanoid, with the armour it wears. */
public class HumanoidRenderState extends LivingEntityRenderState {
    public ItemStack headEquipment = ItemStack.EMPTY;
    public ItemStack chestEquipment = ItemStack.EMPTY;
    public ItemStack legsEquipment = ItemStack.EMPTY;
    public ItemStack feetEquipment = ItemStack.EMPTY;
}
