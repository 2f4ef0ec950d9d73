// Stand-in for Minecraft's net.minecraft.client.gui.Gui (host stub, not the real class).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Holds the open screen and the HUD; every open and close is logged in screenLog. */
public class Gui {
    private final Minecraft minecraft;
    public final Hud hud = new Hud();
    /** "open <class>" / "close <class>" lines, in order. */
    public final List<String> screenLog = new ArrayList<>();
    private Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    /**
     * Null just closes here, while the real client may open a title or death screen instead.
     */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null) {
            screen = null;
            old.removed();
            screenLog.add("close " + old.getClass().getName());
        }
        screen = next;
        if (next != null) {
            screenLog.add("open " + next.getClass().getName());
            next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }
}
