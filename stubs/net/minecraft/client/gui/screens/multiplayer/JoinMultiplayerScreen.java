// Stand-in for Minecraft's net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen (host stub, not the real class).
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    private final Screen parent;

    /**
     * No server list or buttons, unlike the game's.
     */
    public JoinMultiplayerScreen(Screen parent) {
        super(Component.literal("Play Multiplayer"));
        this.parent = parent;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }
}
