// Stand-in for Minecraft's net.minecraft.client.gui.screens.options.controls.KeyBindsScreen (host stub, not the real class).
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class KeyBindsScreen extends Screen {
    private final Screen parent;

    /**
     * Ignores options; builds no key binding list.
     */
    public KeyBindsScreen(Screen parent, Options options) {
        super(Component.literal("Key Binds"));
        this.parent = parent;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }
}
