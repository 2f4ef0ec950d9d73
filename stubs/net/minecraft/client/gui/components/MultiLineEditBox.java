// Stand-in for Minecraft's net.minecraft.client.gui.components.MultiLineEditBox (host stub, not the real class).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int limit = Integer.MAX_VALUE;

    private MultiLineEditBox(Font font, int x, int y, int w, int h, Component placeholder, Component message) {
        super(x, y, w, h, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public static Builder builder() { return new Builder(); }

    public String getValue() { return value; }
    public void setValue(String v) { value = v == null ? "" : v.length() > limit ? v.substring(0, limit) : v; }
    public void setCharacterLimit(int limit) { this.limit = limit; setValue(value); }

    @Override
    public boolean charTyped(CharacterEvent e) {
        if (!focused || !visible) return false;
        // Appends at the end, while the real box edits at a cursor.
        if (value.length() < limit) value += Character.toString(e.codepoint());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (!focused || !visible) return false;
        if (e.key() == 259 && !value.isEmpty()) value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
        else if (e.key() == 257 && value.length() < limit) value += "\n";
        return e.key() != 256 && e.key() != 258;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        if (value.isEmpty()) {
            if (placeholder != null) g.text(font, placeholder, x + 4, y + 4, 0xFF707070, false);
            return;
        }
        int ty = y + 4;
        // Lines past the box height are still recorded, while the real box clips and scrolls them.
        for (String line : font.splitText(value, width - 8)) { g.text(font, line, x + 4, ty, 0xFFE0E0E0, false); ty += font.lineHeight; }
    }

    public static class Builder {
        private int x, y;
        private Component placeholder;

        public Builder setX(int x) { this.x = x; return this; }
        public Builder setY(int y) { this.y = y; return this; }
        public Builder setPlaceholder(Component placeholder) { this.placeholder = placeholder; return this; }
        /**
         * Ignored here, while the real builder toggles the background.
         */
        public Builder setShowBackground(boolean show) { return this; }

        public MultiLineEditBox build(Font font, int w, int h, Component message) {
            return new MultiLineEditBox(font, x, y, w, h, placeholder, message);
        }
    }
}
