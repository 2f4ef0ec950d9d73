// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry (host stub, not the real class).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The HUD layers in drawing order, starting with the vanilla ones (which draw nothing here). extractAll draws them
 * all; the client's HUD drawing calls it.
 */
public final class HudElementRegistry {
    private HudElementRegistry() {}

    private static final List<Identifier> ORDER = new ArrayList<>(List.of(VanillaHudElements.CHAT, VanillaHudElements.PLAYER_LIST));
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    static {
        reset();
    }

    /** Back to the vanilla layers only (the launcher starts the mod again in one JVM). */
    public static synchronized void reset() {
        ORDER.clear();
        ORDER.addAll(List.of(VanillaHudElements.CHAT, VanillaHudElements.PLAYER_LIST));
        ELEMENTS.clear();
        for (Identifier id : ORDER) ELEMENTS.put(id, (g, d) -> {});
    }

    public static synchronized void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        int at = ORDER.indexOf(beforeThis);
        // Only chat and player_list exist as anchors here. Placing an element before any other
        // vanilla layer that Fabric API defines, such as the hotbar or crosshair, throws here.
        if (at < 0) throw new IllegalArgumentException("No HUD element " + beforeThis);
        if (ELEMENTS.containsKey(id)) throw new IllegalArgumentException("HUD element " + id + " already exists");
        ORDER.add(at, id);
        ELEMENTS.put(id, element);
    }

    /** The replacer gets the current element and returns the one to draw instead. */
    public static synchronized void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        HudElement old = ELEMENTS.get(id);
        if (old == null) throw new IllegalArgumentException("No HUD element " + id);
        ELEMENTS.put(id, replacer.apply(old));
    }

    public static synchronized void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Identifier id : List.copyOf(ORDER)) ELEMENTS.get(id).extractRenderState(graphics, deltaTracker);
    }
}
