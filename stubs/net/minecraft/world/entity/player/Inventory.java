// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory (host stub, not the real class).
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/** 36 main slots (0-8 hotbar), 4 armour, 1 off-hand; a selected hotbar slot. */
public class Inventory {
    public static final int MAIN_SIZE = 36;
    private final Player player;
    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public Player getPlayer() { return player; }
    public int getContainerSize() { return items.length; }
    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }
    public void setItem(int slot, ItemStack stack) { if (slot >= 0 && slot < items.length) items[slot] = stack; }
    public void setSelectedSlot(int slot) { if (slot >= 0 && slot < 9) selected = slot; }

    /** Puts the stack into the first empty main slot; false (stack kept by the caller) when full. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int i = 0; i < MAIN_SIZE; i++) {
            if (items[i].isEmpty()) { items[i] = stack.copy(); stack.setCount(0); return true; }
        }
        return false;
    }

    /** Adds the stack, or drops it at the player's feet when there is no room. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack);
    }
}
