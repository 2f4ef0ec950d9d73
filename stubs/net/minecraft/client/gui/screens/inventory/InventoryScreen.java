// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen (host stub, not the real class).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class InventoryScreen extends Screen {
    public final Player player;

    public InventoryScreen(Player player) {
        super(Component.literal("Inventory"));
        this.player = player;
    }

    /**
     * Empty: the game's method draws the entity facing the mouse; this draws nothing.
     */
    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1,
                                                           int scale, float yOffset, float mx, float my, LivingEntity e) {}
}
