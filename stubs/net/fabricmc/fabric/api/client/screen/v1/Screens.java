// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.Screens (host stub, not the real class).
package net.fabricmc.fabric.api.client.screen.v1;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

import java.util.List;

/** Access to a screen's widgets and font. */
public final class Screens {
    private Screens() {}

    /** Adding to this list adds a drawn, clickable widget to the screen. */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return screen.widgets;
    }

    public static Font getFont(Screen screen) {
        return screen.font;
    }
}
