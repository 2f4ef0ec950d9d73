/*
 * Passes through to vanilla's inventory entity renderer, drawing e inside the given rectangle
 * turned toward the mouse, with a fixed 0.0625 y offset.
 */
package ru.calrarel.sync;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;

final class InventoryScreenHolder {
    private InventoryScreenHolder() {}

    static void draw(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int scale,
                     float mx, float my, LivingEntity e) {
        InventoryScreen.extractEntityInInventoryFollowsMouse(g, x0, y0, x1, y1, scale, 0.0625f, mx, my, e);
    }
}
