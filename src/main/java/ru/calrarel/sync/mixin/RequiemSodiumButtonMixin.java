/*
 * Redirects the background fill of Sodium's FlatButtonWidget to RequiemWidgetSkin; @Pseudo and
 * require = 0 let the game load when Sodium or the call is absent.
 */
package ru.calrarel.sync.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

import ru.calrarel.sync.RequiemWidgetSkin;

/** Кнопки настроек Sodium: фон первого drawRect рисуем скином RequiemWidgetSkin. */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gui.widgets.FlatButtonWidget", remap = false)
abstract class RequiemSodiumButtonMixin {
    /**
     * Read from the target widget at draw time and forwarded to RequiemWidgetSkin.
     */
    @Shadow private boolean enabled;
    @Shadow private boolean selected;

    /**
     * Only the first drawRect call (ordinal 0) is redirected; corners become width and height,
     * e.g. y1 20 and y2 40 give height 20, and the original color is ignored in favour of -1.
     */
    @Redirect(method = "extractRenderState",
            at = @At(value = "INVOKE", ordinal = 0,
                    target = "Lnet/caffeinemc/mods/sodium/client/gui/widgets/FlatButtonWidget;drawRect(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIIII)V"),
            require = 0)
    private void calrarel(@Coerce Object self, GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int color) {
        RequiemWidgetSkin.draw(g, x1, y1, x2 - x1, y2 - y1, this.enabled, this.selected, -1);
    }
}
