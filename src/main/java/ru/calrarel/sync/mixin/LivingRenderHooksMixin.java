/*
 * Carries four per-entity facts onto the living-entity render state and acts on them when drawing.
 * extractRenderState fills them from the entity. submit then cancels all drawing when
 * FamiliarHooks.submit drew the entity itself or the body offset is NaN; otherwise it shifts the
 * pose by that offset on y. getRenderType swaps the render type for the two flagged kinds. Every
 * hook uses require = 0, so a hook whose target is not found is skipped instead of failing the
 * mixin.
 */
package ru.calrarel.sync.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.calrarel.sync.FamState;
import ru.calrarel.sync.FamiliarHooks;
import ru.calrarel.sync.GhostState;
import ru.calrarel.sync.WardenFormBridge;
import ru.calrarel.sync.WardenFormState;

/** Фамильяры, призрак-страж и Облик Варда: данные на рендер-стейт и отрисовка по ним. */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingRenderHooksMixin {
    /**
     * Runs at TAIL, after vanilla has filled the state. Each setter gets a value in both cases
     * (-1, false, 0f), so nothing is left over from an earlier entity unless an exception stops
     * the block midway.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"), require = 0)
    private void calrarel$extract(LivingEntity e, LivingEntityRenderState s, float pt, CallbackInfo ci) {
        try {
            ((FamState) s).calrarel$setFam(FamiliarHooks.isFamiliar(e) ? e.getId() : -1);
            ((GhostState) s).calrarel$setGhost(GhostState.isGuardian(e));
            ((WardenFormState) s).calrarel$setBodyOffset(e instanceof Player ? WardenFormBridge.bodyOffset(e.getId()) : 0f);
            ((WardenFormState) s).calrarel$setFormSkin(e instanceof Warden && WardenFormBridge.owner(e) != null);
        } catch (Throwable ignored) {}
    }

    /** Наш фамильяр рисуется своей моделью; спрятанное Обликом тело не рисуется. */
    @Inject(method = "submit", at = @At("HEAD"), cancellable = true, require = 0)
    private void calrarel$submit(LivingEntityRenderState s, PoseStack pose, SubmitNodeCollector out, CameraRenderState cam, CallbackInfo ci) {
        // Checked at HEAD, so a cancel skips the whole vanilla submit. A NaN offset is how a
        // hidden body is marked.
        if (FamiliarHooks.submit(s, pose, out, cam) || Float.isNaN(((WardenFormState) s).calrarel$bodyOffset())) ci.cancel();
    }

    /** Тело уходит под землю на смещение Облика (внутри pushPose рендера). */
    @Inject(method = "submit", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V", shift = At.Shift.AFTER), require = 0)
    private void calrarel$sink(LivingEntityRenderState s, PoseStack pose, SubmitNodeCollector out, CameraRenderState cam, CallbackInfo ci) {
        float off = ((WardenFormState) s).calrarel$bodyOffset();
        // Zero needs no move, and NaN was already cancelled in submit. The translate lands right
        // after pushPose, so the matching pop removes it.
        if (off != 0f && !Float.isNaN(off)) pose.translate(0f, off, 0f);
    }

    /** Призрак-страж полупрозрачный; варден-напарник носит скин Облика. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Inject(method = "getRenderType", at = @At("HEAD"), cancellable = true, require = 0)
    private void calrarel$look(LivingEntityRenderState s, boolean body, boolean translucent, boolean glowing, CallbackInfoReturnable<RenderType> cir) {
        try {
            // The form skin is checked first, so a warden with an owner gets the cutout skin even
            // if it is also flagged as a ghost. The ghost branch keeps the renderer's own texture
            // and only switches to translucent blending.
            if (((WardenFormState) s).calrarel$formSkin()) cir.setReturnValue(RenderTypes.entityCutout(WardenFormBridge.skin()));
            else if (((GhostState) s).calrarel$ghost())
                cir.setReturnValue(RenderTypes.entityTranslucent(((LivingEntityRenderer) (Object) this).getTextureLocation(s)));
        } catch (Throwable ignored) {}
    }
}
