// Stand-in for Minecraft's net.minecraft.world.InteractionResult (host stub, not the real class).
package net.minecraft.world;

public enum InteractionResult { SUCCESS, FAIL, PASS }
