// Stand-in for Minecraft's net.minecraft.client.renderer.special.SpecialModelRenderer (host stub, not the real class).
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3fc;

/** A code-drawn item model; {@code T} is the per-stack argument it extracts. */
public interface SpecialModelRenderer<T> {
    void submit(T argument, PoseStack pose, SubmitNodeCollector collector, int light, int overlay, boolean glint, int color);

    void getExtents(Consumer<Vector3fc> output);

    T extractArgument(ItemStack stack);

    /** The codec-loaded description a renderer is baked from. */
    interface Unbaked<T> {
        SpecialModelRenderer<T> bake(BakingContext context);

        MapCodec<? extends Unbaked<T>> type();
    }

    /** What baking may use; nothing is needed here. */
    interface BakingContext { }
}
