// Stand-in for Minecraft's net.minecraft.world.item.DyeColor (host stub, not the real class).
package net.minecraft.world.item;

import java.util.Locale;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** The sixteen dye colours; serialized by lower-case name. */
public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY,
    LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    public static final Codec<DyeColor> CODEC = Codec.STRING.comapFlatMap(s -> {
        DyeColor c = byName(s);
        return c != null ? DataResult.success(c) : DataResult.error(() -> "Unknown dye colour: " + s);
    }, DyeColor::getName);

    public int getId() { return ordinal(); }

    public String getName() { return name().toLowerCase(Locale.ROOT); }

    /**
     * An unknown name gives null here; the real byName takes a fallback colour and returns that.
     */
    public static DyeColor byName(String name) {
        for (DyeColor c : values()) if (c.getName().equals(name)) return c;
        return null;
    }
}
