// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox (host stub, not the real class).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;
    private int textColor = 0xFFE0E0E0;
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int w, int h, Component message) {
        super(x, y, w, h, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String v) {
        String next = v == null ? "" : v;
        if (next.length() > maxLength) next = next.substring(0, maxLength);
        boolean changed = !next.equals(value);
        value = next;
        if (changed && responder != null) responder.accept(value);
    }

    public void setMaxLength(int max) {
        maxLength = max;
        if (value.length() > max) setValue(value);
    }

    public void setHint(Component hint) { this.hint = hint; }
    /**
     * Ignored here; the real box drops its background and text inset.
     */
    public void setBordered(boolean bordered) {}
    public void setTextColor(int color) { textColor = color; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    @Override
    public boolean charTyped(CharacterEvent e) {
        if (!focused || !visible || !active || !editable) return false;
        // This always appends at the end, with no cursor, selection or filtering of disallowed
        // characters as the real box has.
        if (value.length() < maxLength) setValue(value + Character.toString(e.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (!focused || !visible || !active) return false;
        if (e.key() == 259 && editable && !value.isEmpty()) {
            // Removes the last code point only, while the real box deletes at the cursor.
            setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
            return true;
        }
        return e.key() != 256 && e.key() != 258;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        int ty = y + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !focused) g.text(font, hint, x + 4, ty, 0xFF707070, false);
        else g.text(font, value, x + 4, ty, textColor, false);
    }
}
