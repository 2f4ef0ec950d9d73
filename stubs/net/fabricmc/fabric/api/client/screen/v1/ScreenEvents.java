// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenEvents (host stub, not the real class).
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * AFTER_INIT after any screen was initialised (it is wired to Screen.afterInitHook); it first drops the screen's
 * own events, which the listeners then register anew. afterExtract(screen) belongs to one screen and is fired
 * after that screen was drawn.
 */
public final class ScreenEvents {
    private ScreenEvents() {}

    private static final Map<Screen, Event<AfterExtract>> AFTER_EXTRACT = new WeakHashMap<>();

    public static final Event<AfterInit> AFTER_INIT = new Event<>(ls -> (client, screen, w, h) -> {
        reset(screen);
        ScreenMouseEvents.reset(screen);
        ScreenKeyboardEvents.reset(screen);
        for (AfterInit l : ls) l.afterInit(client, screen, w, h);
    });

    static {
        Screen.afterInitHook = (client, screen) -> AFTER_INIT.invoker().afterInit(client, screen, screen.width, screen.height);
    }

    public static synchronized Event<AfterExtract> afterExtract(Screen screen) {
        return AFTER_EXTRACT.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, g, mx, my, delta) -> {
            for (AfterExtract l : ls) l.afterExtract(sc, g, mx, my, delta);
        }));
    }

    static synchronized void reset(Screen screen) {
        AFTER_EXTRACT.remove(screen);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}
