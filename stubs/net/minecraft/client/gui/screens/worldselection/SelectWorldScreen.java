// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.SelectWorldScreen (host stub, not the real class).
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectWorldScreen extends Screen {
    private final Screen parent;

    /**
     * No world list or buttons, unlike the game's.
     */
    public SelectWorldScreen(Screen parent) {
        super(Component.literal("Select World"));
        this.parent = parent;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }
}
