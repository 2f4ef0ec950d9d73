// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent (host stub, not the real class).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) { this.text = text == null ? "" : text; }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override public Style getStyle() { return style; }

    @Override public List<Component> getSiblings() { return siblings; }

    /**
     * Copies each sibling too; Minecraft's copy puts the same sibling components into a new list.
     */
    @Override public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text);
        c.style = style;
        for (Component s : siblings) c.siblings.add(s.copy());
        return c;
    }

    public MutableComponent setStyle(Style style) { this.style = style == null ? Style.EMPTY : style; return this; }

    public MutableComponent append(Component c) { siblings.add(c); return this; }

    public MutableComponent append(String s) { return append(Component.literal(s)); }

    public MutableComponent withStyle(Style s) { return setStyle(s.applyTo(style)); }

    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Style s = style;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return setStyle(s);
    }

    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    /**
     * Gives the plain text; Minecraft's toString prints a debug form with contents, style and
     * siblings.
     */
    @Override public String toString() { return getString(); }
}
