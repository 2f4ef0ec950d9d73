package ru.calrarel.sync.mixin;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.calrarel.sync.CeremonyHooks;

/** Поза игрока в церемонии: после ванильного setupAnim ставим руки и ноги по CeremonyHooks. */
@Mixin(PlayerModel.class)
public abstract class CeremonyPoseMixin {
    /**
     * Runs at TAIL, so these rotations overwrite whatever vanilla setupAnim set for this frame.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"), require = 0)
    private void calrarel$ceremonyPose(AvatarRenderState s, CallbackInfo ci) {
        try {
            float[] p = CeremonyHooks.pose(s.id);
            // Null means no ceremony pose for this entity; the vanilla pose stays untouched.
            if (p == null) return;
            @SuppressWarnings("DataFlowIssue")
            PlayerModel m = (PlayerModel) (Object) this;
            // Порядок массива: правая рука x,y,z, левая рука x,y,z, right_leg x.
            m.rightArm.xRot = p[0];
            m.rightArm.yRot = p[1];
            m.rightArm.zRot = p[2];
            m.leftArm.xRot = p[3];
            m.leftArm.yRot = p[4];
            m.leftArm.zRot = p[5];
            // Левая нога в противофазе правой, с меньшей амплитудой.
            m.rightLeg.xRot = p[6];
            // For p[6] = 1.0 the left leg gets -0.6.
            m.leftLeg.xRot = -p[6] * 0.6f;
        } catch (Throwable ignored) {}
    }
}
