// Stand-in for Minecraft's net.minecraft.core.ClientAsset (host stub, not the real class).
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** A client-side asset named by id. */
public interface ClientAsset {
    Identifier id();

    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {}
}
