/*
 * Keeps mutable static render settings for the trident and rotates a pose stack to match a
 * numbered variant.
 */
package ru.calrarel.sync;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

/** Параметры отрисовки трезубца. */
final class TridentSkin {
    static float FLY_SHIFT = 0F, FLY_SCALE = 0.6F;
    static int VARIANT = 2;

    private TridentSkin() {}

    /** Поворачивает модель по варианту (1..5, иначе без поворота);
     * отрицательный variant — берётся VARIANT. */
    static void orient(PoseStack pose, int variant) {
        // A negative variant falls back to VARIANT, so orient(pose, -1) with VARIANT 2 turns −90°
        // about X. Zero or values above 5 leave the pose unchanged.
        switch (variant >= 0 ? variant : VARIANT) {
            case 1 -> pose.mulPose(Axis.XP.rotationDegrees(90F));
            case 2 -> pose.mulPose(Axis.XP.rotationDegrees(-90F));
            case 3 -> pose.mulPose(Axis.ZP.rotationDegrees(90F));
            case 4 -> pose.mulPose(Axis.ZP.rotationDegrees(-90F));
            case 5 -> pose.mulPose(Axis.XP.rotationDegrees(180F));
            default -> { }
        }
    }
}
