// Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerSkin (host stub, not the real class).
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra,
                         PlayerModelType model, boolean secure) {
    /** The built-in skin for a profile without one: Steve, wide arms. */
    public static PlayerSkin defaultFor(UUID id) {
        // The UUID is ignored here; the game picks one of several default skins from the UUID's
        // hash.
        Identifier steve = Identifier.withDefaultNamespace("entity/player/wide/steve");
        return new PlayerSkin(new ClientAsset.ResourceTexture(steve, steve), null, null, PlayerModelType.WIDE, true);
    }
}
