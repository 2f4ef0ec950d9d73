// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements (host stub, not the real class).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

/** Ids of the vanilla HUD layers other elements are placed against. */
public final class VanillaHudElements {
    private VanillaHudElements() {}

    public static final Identifier CHAT = Identifier.withDefaultNamespace("chat");
    /**
     * Fabric API also defines ids for the hotbar, crosshair, health bar and other layers.
     */
    public static final Identifier PLAYER_LIST = Identifier.withDefaultNamespace("player_list");
}
