// Stand-in for Minecraft's net.minecraft.client.model.player.PlayerModel (host stub, not the real class).
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/** The player's humanoid model (target of CeremonyPoseMixin's setupAnim hook). */
public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public PlayerModel(ModelPart root) {
        super(root);
    }

    /**
     * Only resets the pose, unlike the game's player model.
     */
    @Override
    public void setupAnim(AvatarRenderState state) {
        super.setupAnim(state);
    }
}
