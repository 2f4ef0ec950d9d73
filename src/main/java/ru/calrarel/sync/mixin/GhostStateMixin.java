/*
 * Adds three fields to every living-entity render state and exposes them through GhostState and
 * WardenFormState, so code holding a render state can cast it to either interface to read or set
 * the body offset, form-skin flag and ghost flag.
 */
package ru.calrarel.sync.mixin;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import ru.calrarel.sync.GhostState;
import ru.calrarel.sync.WardenFormState;

/** Держит GhostState и WardenFormState на рендер-стейтах живых сущностей. */
@Mixin(LivingEntityRenderState.class)
public abstract class GhostStateMixin implements GhostState, WardenFormState {
    /**
     * All three start at Java defaults, 0 and false, on each new render state until a setter runs.
     */
    @Unique private float calrarel$offset;
    @Unique private boolean calrarel$skin;
    @Unique private boolean calrarel$ghostFlag;

    @Override public float calrarel$bodyOffset() { return this.calrarel$offset; }
    @Override public void calrarel$setBodyOffset(float v) { this.calrarel$offset = v; }
    @Override public boolean calrarel$formSkin() { return this.calrarel$skin; }
    @Override public void calrarel$setFormSkin(boolean v) { this.calrarel$skin = v; }
    @Override public boolean calrarel$ghost() { return this.calrarel$ghostFlag; }
    @Override public void calrarel$setGhost(boolean v) { this.calrarel$ghostFlag = v; }
}
