// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent (host stub, not the real class).
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}
}
