/*
 * Opens the panel editor from the separate Calrarel Legacy mod by looking it up through
 * reflection, and tells the local player in chat when that fails.
 */
package ru.calrarel.sync;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

final class LegacyEditorBridge {
    static void open(Screen parent) {
        try {
            Class.forName("ru.calrarel.legacy.client.LegacyPanelEditor")
                    .getMethod("open", Screen.class)
                    .invoke(null, parent);
        } catch (ReflectiveOperationException | LinkageError e) {
            LocalPlayer p = Minecraft.getInstance().player;
            if (p != null) {
                p.sendSystemMessage(Component.literal(
                        "Для настройки панели обновите Calrarel Legacy."));
            }
        }
    }
}
