// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext (host stub, not the real class).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** What a level render listener draws with. */
public interface LevelRenderContext {
    PoseStack poseStack();

    LevelRenderState levelState();

    SubmitNodeCollector submitNodeCollector();
}
