package ru.calrarel.sync.mixin;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import ru.calrarel.sync.FamState;

/** Вешает FamState (id, по умолчанию -1) на рендер-стейты живых сущностей. */
@Mixin(LivingEntityRenderState.class)
public abstract class FamStateMixin implements FamState {
    /**
     * Each new render state starts at -1 until calrarel$setFam is called.
     */
    @Unique private int calrarel$famId = -1;

    @Override public int calrarel$fam() { return this.calrarel$famId; }
    @Override public void calrarel$setFam(int v) { this.calrarel$famId = v; }
}
