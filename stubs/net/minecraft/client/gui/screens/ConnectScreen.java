// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConnectScreen (host stub, not the real class).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** The stand-in never opens a socket: it records the address asked for and shows this screen. */
public class ConnectScreen extends Screen {
    public static final List<String> attempts = new ArrayList<>();
    private final Screen parent;

    private ConnectScreen(Screen parent) {
        super(Component.literal("Connecting"));
        this.parent = parent;
    }

    /**
     * quickPlay and transfer are ignored; the game's method hands them to the connection it
     * starts.
     */
    public static void startConnecting(Screen parent, Minecraft mc, ServerAddress address, ServerData data,
                                       boolean quickPlay, TransferState transfer) {
        attempts.add(data.name + " " + address.getHost() + ":" + address.getPort());
        mc.gui.setScreen(new ConnectScreen(parent));
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }
}
