// Stand-in for Minecraft's net.minecraft.ChatFormatting (host stub, not the real class).
package net.minecraft;

public enum ChatFormatting {
    /**
     * Only five constants; the real enum has many more.
     */
    AQUA(0x55FFFF), GOLD(0xFFAA00), GRAY(0xAAAAAA), WHITE(0xFFFFFF), BOLD(null);

    private final Integer color;

    ChatFormatting(Integer color) { this.color = color; }

    public boolean isColor() { return color != null; }

    public Integer getColor() { return color; }
}
