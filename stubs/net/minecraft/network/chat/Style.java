// Stand-in for Minecraft's net.minecraft.network.chat.Style (host stub, not the real class).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, Boolean bold, Boolean italic, ClickEvent clickEvent, HoverEvent hoverEvent,
                    FontDescription font) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    public TextColor getColor() { return color; }

    public FontDescription getFont() { return font; }

    public Style withColor(TextColor c) { return new Style(c, bold, italic, clickEvent, hoverEvent, font); }

    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }

    public Style withBold(Boolean b) { return new Style(color, b, italic, clickEvent, hoverEvent, font); }

    public Style withItalic(Boolean i) { return new Style(color, bold, i, clickEvent, hoverEvent, font); }

    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, e, hoverEvent, font); }

    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, clickEvent, e, font); }

    public Style withFont(FontDescription f) { return new Style(color, bold, italic, clickEvent, hoverEvent, f); }

    public Style applyFormat(ChatFormatting f) {
        // Only BOLD and colour codes change the style here; ITALIC, UNDERLINE and RESET, which the
        // game applies, return it unchanged.
        return switch (f) {
            case BOLD -> withBold(true);
            default -> f.isColor() ? withColor(f.getColor()) : this;
        };
    }

    /** Fields set on this style win; unset ones come from {@code base}. */
    public Style applyTo(Style base) {
        return new Style(color != null ? color : base.color, bold != null ? bold : base.bold,
                italic != null ? italic : base.italic, clickEvent != null ? clickEvent : base.clickEvent,
                hoverEvent != null ? hoverEvent : base.hoverEvent, font != null ? font : base.font);
    }
}
