// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor (host stub, not the real class).
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {}
