// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager (host stub, not the real class).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Registered textures by identifier. */
public class TextureManager {
    public final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    /** Registers a texture, closing any texture it replaces. */
    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** The texture registered under {@code id}, or null if none is. */
    public AbstractTexture getTexture(Identifier id) {
        // Gives null for an id never registered, where Minecraft loads that texture from resources
        // and registers it.
        return textures.get(id);
    }

    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }
}
