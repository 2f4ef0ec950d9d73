// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType (host stub, not the real class).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

/** A kind of item data component; a null codec means it is not written to JSON. */
public final class DataComponentType<T> {
    private final Identifier id;
    private final Codec<T> codec;

    public DataComponentType(Identifier id, Codec<T> codec) {
        this.id = id;
        this.codec = codec;
    }

    public Identifier id() { return id; }

    public Codec<T> codec() { return codec; }

    @Override
    public String toString() { return id.toString(); }
}
