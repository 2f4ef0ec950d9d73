/*
 * Draws thrown tridents, swapping in a cosmetic item model when WeaponSkins.FLYING holds one for
 * the entity's id. The renderer makes a State through createRenderState. Each frame,
 * extractRenderState fills the stock fields, records whether a skin applies and resolves the
 * skinned item into the State. submit then reads only that State: it poses the resolved item by
 * hand, or hands the whole call to the stock renderer.
 */
package ru.calrarel.sync;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownTridentRenderer;
import net.minecraft.client.renderer.entity.state.ThrownTridentRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * {@link TridentSkin}'s in-flight counterpart. For a skinned trident this swaps the rendered item
 * to the cosmetic model and poses it with the same {@code yRot}/{@code xRot} rotations the stock
 * renderer uses; unskinned tridents fall through to the stock renderer.
 */
final class TridentSkinRenderer extends ThrownTridentRenderer {

    /**
     * Reused from frame to frame, so extractRenderState rewrites skinned and dbg every time and
     * either refills or clears item.
     */
    static final class State extends ThrownTridentRenderState {
        final ItemStackRenderState item = new ItemStackRenderState();
        boolean skinned;
        int dbg = -1;
    }

    private final ItemModelResolver items;

    TridentSkinRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.items = context.getItemModelResolver();
    }

    @Override
    public ThrownTridentRenderState createRenderState() {
        return new State();
    }

    // Fills the stock state, then resolves the cosmetic model into this renderer's own item state.
    @Override
    public void extractRenderState(ThrownTrident entity, ThrownTridentRenderState reusedState, float partialTicks) {
        super.extractRenderState(entity, reusedState, partialTicks);
        // Only states built by createRenderState carry the extra fields; any other state gets just
        // the stock extraction.
        if (reusedState instanceof State state) {
            Identifier model = WeaponSkins.FLYING.get(entity.getId());
            state.skinned = model != null;
            // Debug (-Dcalrarel.tridentdebug): picks one of six orientation variants by entity id.
            state.dbg = System.getProperty("calrarel.tridentdebug") != null ? entity.getId() % 6 : -1;
            if (model != null) {
                // A fresh trident stack whose ITEM_MODEL component points the resolver at the skin
                // model rather than the stock trident model.
                ItemStack skin = new ItemStack(Items.TRIDENT);
                skin.set(DataComponents.ITEM_MODEL, model);
                this.items.updateForNonLiving(state.item, skin, ItemDisplayContext.NONE, entity);
            } else {
                // Drops a model resolved in an earlier frame from this reused state.
                state.item.clear();
            }
        }
    }

    @Override
    public void submit(ThrownTridentRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState) {
        if (state instanceof State s && s.skinned) {
            // The push/pop pair keeps these transforms from leaking into later submissions that
            // share the pose stack.
            poseStack.pushPose();
            poseStack.mulPose(Axis.YP.rotationDegrees(state.yRot - 90.0F));
            poseStack.mulPose(Axis.ZP.rotationDegrees(state.xRot + 90.0F));
            TridentSkin.orient(poseStack, s.dbg);
            // Applied after orient and before scale, so FLY_SHIFT moves the model along the
            // oriented Y axis in unscaled units.
            poseStack.translate(0.0F, TridentSkin.FLY_SHIFT, 0.0F);
            poseStack.scale(TridentSkin.FLY_SCALE, TridentSkin.FLY_SCALE, TridentSkin.FLY_SCALE);
            s.item.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
            poseStack.popPose();
        } else {
            // Taken for unskinned tridents and for states not of type State.
            super.submit(state, poseStack, collector, cameraState);
        }
    }
}
