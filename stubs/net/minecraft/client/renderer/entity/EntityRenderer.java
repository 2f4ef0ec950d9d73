// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer (host stub, not the real class).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

/** Turns an entity into a render state, then submits it. The base submit draws nothing. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) { }

    public abstract S createRenderState();

    /** Copies the entity's position into the state. */
    public void extractRenderState(T entity, S state, float partialTick) {
        // The current position is copied and partialTick is ignored; the real renderer
        // interpolates between the previous and current tick positions.
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
    }

    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) { }
}
