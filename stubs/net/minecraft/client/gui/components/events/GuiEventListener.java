// Stand-in for Minecraft's net.minecraft.client.gui.components.events.GuiEventListener (host stub, not the real class).
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * There are fewer methods than the real interface, for example no keyReleased.
 */
public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent e, boolean dbl) { return false; }
    default boolean mouseReleased(MouseButtonEvent e) { return false; }
    default boolean mouseDragged(MouseButtonEvent e, double dx, double dy) { return false; }
    default boolean mouseScrolled(double x, double y, double dx, double dy) { return false; }
    default boolean keyPressed(KeyEvent e) { return false; }
    default boolean charTyped(CharacterEvent e) { return false; }
    default boolean isMouseOver(double x, double y) { return false; }
    default void setFocused(boolean focused) {}
    default boolean isFocused() { return false; }
}
