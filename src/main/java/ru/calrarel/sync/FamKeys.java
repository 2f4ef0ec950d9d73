/*
 * Registers three key mappings in a familiar category, with K, O and U as defaults. After every
 * client tick it drains their clicks and sends a cast request with the key's index 0–2 when a
 * player exists and no screen is open.
 */
package ru.calrarel.sync;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/** Биндинги активируемых способностей фамильяра: K / O / U. */
final class FamKeys {
    private FamKeys() {}

    static final KeyMapping[] KEYS = new KeyMapping[3];
    private static final int[] DEFAULTS = {GLFW.GLFW_KEY_K, GLFW.GLFW_KEY_O, GLFW.GLFW_KEY_U};

    static void register() {
        KeyMapping.Category cat = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("calrarel_sync", "familiar"));
        for (int i = 0; i < 3; i++) {
            KEYS[i] = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.calrarel_sync.fam_cast_" + i, DEFAULTS[i], cat));
        }
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (mc.player == null) return;
            // Clicks are drained even while a screen is open, so presses made in a menu are
            // dropped rather than replayed later.
            for (int i = 0; i < 3; i++) while (KEYS[i].consumeClick()) {
                if (mc.gui.screen() == null) FamiliarClient.request("cast", null, i);
            }
        });
    }
}
