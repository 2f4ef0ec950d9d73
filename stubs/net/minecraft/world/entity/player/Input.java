// Stand-in for Minecraft's net.minecraft.world.entity.player.Input (host stub, not the real class).
package net.minecraft.world.entity.player;

/** The movement keys a client last reported as held. */
public record Input(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean shift, boolean sprint) {
    public static final Input EMPTY = new Input(false, false, false, false, false, false, false);
}
