package ru.calrarel.sync;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

/**
 * Точки входа для отрисовки фамильяров: проверка, наш ли зверь, и отрисовка нашей модели.
 */
public final class FamiliarHooks {

    private FamiliarHooks() {}

    /** После первой ошибки наша модель отключается до конца сессии. */
    private static boolean broken;

    /** Есть ли у сущности с этим id данные фамильяра. */
    public static boolean isFamiliar(Entity entity) {
        // The lookup is keyed by the entity's numeric id.
        return !broken && entity != null && FamiliarClient.INFO.containsKey(entity.getId());
    }

    /**
     * Нарисовать нашу модель вместо ванильной. Возвращает {@code true}, если модель отправлена на
     * отрисовку; {@code false} — не наш зверь или модель отключена, и рисует ванильный рендер.
     */
    public static boolean submit(LivingEntityRenderState state, PoseStack pose, SubmitNodeCollector out,
                                 CameraRenderState cams) {
        // Once broken is set, nothing in this class clears it.
        if (broken) return false;
        // The cast requires the render state to implement FamState. A negative value means no
        // familiar is attached.
        int familiar = ((FamState) state).calrarel$fam();
        if (familiar < 0) return false;
        FamiliarClient.Info info = FamiliarClient.INFO.get(familiar);
        if (info == null) return false;
        try {
            FamiliarRender.submit(state, info, pose, out, cams);
            return true;
        } catch (Throwable t) {
            broken = true;
            AdminServer.LOG.error("CALRAREL familiar model disabled after an error (wolves are shown instead)", t);
            return false;
        }
    }
}
