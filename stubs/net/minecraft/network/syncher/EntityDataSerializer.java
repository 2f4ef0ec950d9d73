// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer (host stub, not the real class).
package net.minecraft.network.syncher;

public record EntityDataSerializer<T>(String name) {}
