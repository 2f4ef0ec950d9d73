// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents (host stub, not the real class).
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

import java.util.Map;
import java.util.WeakHashMap;

/** allowKeyPress(screen) is asked before a key press reaches that screen; any listener returning false cancels it. */
public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {}

    private static final Map<Screen, Event<AllowKeyPress>> ALLOW_KEY_PRESS = new WeakHashMap<>();

    public static synchronized Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return ALLOW_KEY_PRESS.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, event) -> {
            for (AllowKeyPress l : ls) if (!l.allowKeyPress(sc, event)) return false;
            return true;
        }));
    }

    static synchronized void reset(Screen screen) {
        ALLOW_KEY_PRESS.remove(screen);
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(Screen screen, KeyEvent event);
    }
}
