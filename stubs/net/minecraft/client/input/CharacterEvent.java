// Stand-in for Minecraft's net.minecraft.client.input.CharacterEvent (host stub, not the real class).
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public CharacterEvent(int codepoint) { this(codepoint, 0); }
}
