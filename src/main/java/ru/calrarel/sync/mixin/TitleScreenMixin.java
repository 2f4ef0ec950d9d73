/*
 * Swaps the vanilla title screen for CalrarelTitleScreen one client task after init starts, unless
 * this screen was marked vanilla or the replacement is disabled. The swapping flag links the two
 * injections: init sets it, the scheduled task clears it, and while it is set rendering is
 * cancelled and replaced by a dark fill. As a result, the vanilla menu does not show while the
 * swap waits.
 */
package ru.calrarel.sync.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.calrarel.sync.CalrarelTitleScreen;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin {
    /**
     * Boxed so that null means not yet asked; consumeVanilla is called once per screen instance,
     * and its answer is kept for later init calls such as those after a resize.
     */
    @Unique private Boolean calrarel$vanilla;
    @Unique private boolean calrarel$swapping;

    @Inject(method = "init", at = @At("HEAD"))
    private void calrarel$swap(CallbackInfo ci) {
        try {
            if (this.calrarel$vanilla == null) this.calrarel$vanilla = CalrarelTitleScreen.consumeVanilla();
            if (this.calrarel$vanilla || !CalrarelTitleScreen.enabled() || this.calrarel$swapping) return;
            this.calrarel$swapping = true; // повторный init во время ожидания замену не планирует
            final Object self = this;
            Minecraft mc = Minecraft.getInstance();
            // Замена откладывается на следующую задачу клиента и срабатывает, только если этот экран ещё текущий.
            mc.execute(() -> {
                // The swap only happens if this instance is still the current screen; the flag is
                // cleared either way, so a later init can schedule again.
                if (mc.gui.screen() == (Object) self) mc.gui.setScreen(new ru.calrarel.sync.CalrarelTitleScreen());
                this.calrarel$swapping = false;
            });
        } catch (Throwable ignored) {}
    }

    /** Пока замена ожидает, вместо ванильного title рисуем сплошной тёмный фон. */
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void calrarel$hide(GuiGraphicsExtractor g, int mx, int my, float pt, CallbackInfo ci) {
        if (this.calrarel$swapping) {
            // The fill extends well past any real screen size, covering the whole area before
            // vanilla draws anything, and cancelling skips vanilla rendering for that frame.
            g.fill(0, 0, 100000, 100000, 0xFF040A0E);
            ci.cancel();
        }
    }
}
