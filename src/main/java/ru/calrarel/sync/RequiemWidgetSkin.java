/*
 * Skins buttons with one of three textures chosen by state, and reports whether the open screen is
 * a settings screen by checking its class's package prefix.
 */
package ru.calrarel.sync;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Скин кнопок: обычная, наведённая и неактивная текстуры. */
public final class RequiemWidgetSkin {
    private static final Identifier NORMAL = texture("option");
    private static final Identifier HOVER = texture("option_hover");
    private static final Identifier INACTIVE = texture("option_press");

    private RequiemWidgetSkin() {}

    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("calrarel_sync",
                "textures/gui/title/" + name + ".png");
    }

    /**
     * Prefix matching also accepts subpackages. With no screen open, the answer is false.
     */
    public static boolean isSettingsScreen() {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null) return false;

        String type = screen.getClass().getName();
        return type.startsWith("net.minecraft.client.gui.screens.options.")
                || type.startsWith("net.minecraft.client.gui.screens.packs.")
                // Экраны настроек Sodium, Reese's Sodium Options и Iris.
                || type.startsWith("net.caffeinemc.mods.sodium.client.gui.")
                || type.startsWith("me.flashyreese.mods.reeses_sodium_options.client.gui.")
                || type.startsWith("net.irisshaders.iris.gui.screen.");
    }

    public static void draw(GuiGraphicsExtractor g, int x, int y, int width, int height,
                            boolean active, boolean hovered, int color) {
        // An inactive button gets INACTIVE even while hovered.
        Identifier texture = !active ? INACTIVE : hovered ? HOVER : NORMAL;
        // The whole 256×42 texture is stretched into the button box and tinted by color.
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0, 0,
                width, height, 256, 42, 256, 42, color);
    }

}
