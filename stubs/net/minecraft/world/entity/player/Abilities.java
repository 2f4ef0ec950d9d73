// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities (host stub, not the real class).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild;
    public boolean mayBuild = true;
}
