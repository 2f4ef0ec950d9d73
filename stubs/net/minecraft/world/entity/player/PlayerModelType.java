// Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerModelType (host stub, not the real class).
package net.minecraft.world.entity.player;

public enum PlayerModelType { SLIM, WIDE }
