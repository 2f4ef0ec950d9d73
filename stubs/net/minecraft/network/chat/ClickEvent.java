// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent (host stub, not the real class).
package net.minecraft.network.chat;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {}
}
