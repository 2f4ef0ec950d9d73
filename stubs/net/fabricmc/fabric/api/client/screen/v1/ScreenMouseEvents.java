// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents (host stub, not the real class).
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

import java.util.Map;
import java.util.WeakHashMap;

/** allowMouseClick(screen) is asked before a click reaches that screen; any listener returning false cancels it. */
public final class ScreenMouseEvents {
    private ScreenMouseEvents() {}

    private static final Map<Screen, Event<AllowMouseClick>> ALLOW_MOUSE_CLICK = new WeakHashMap<>();

    public static synchronized Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ALLOW_MOUSE_CLICK.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, event) -> {
            for (AllowMouseClick l : ls) if (!l.allowMouseClick(sc, event)) return false;
            return true;
        }));
    }

    static synchronized void reset(Screen screen) {
        ALLOW_MOUSE_CLICK.remove(screen);
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent event);
    }
}
