// Stand-in for Minecraft's net.minecraft.client.gui.screens.options.OptionsScreen (host stub, not the real class).
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    private final Screen parent;

    /**
     * Ignores options and inGame; builds no option buttons.
     */
    public OptionsScreen(Screen parent, Options options, boolean inGame) {
        super(Component.literal("Options"));
        this.parent = parent;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }
}
