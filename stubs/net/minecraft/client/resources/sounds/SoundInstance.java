// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance (host stub, not the real class).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    Identifier getIdentifier();
    SoundSource getSource();
    float getVolume();
    float getPitch();
}
