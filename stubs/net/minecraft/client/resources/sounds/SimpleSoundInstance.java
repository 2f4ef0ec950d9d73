// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance (host stub, not the real class).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final Identifier id;
    private final SoundSource source;
    private final float volume, pitch;
    public final boolean looping;
    public final double x, y, z;

    /**
     * The random source, delay, attenuation and relative flag are dropped here, while Minecraft's
     * class keeps them on the instance.
     */
    public SimpleSoundInstance(Identifier id, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, SoundInstance.Attenuation attenuation,
                               double x, double y, double z, boolean relative) {
        this.id = id;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.x = x; this.y = y; this.z = z;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.location(), SoundSource.MASTER, volume, pitch, RandomSource.create(),
                false, 0, Attenuation.NONE, 0, 0, 0, true);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) { return forUI(sound, pitch, 0.25f); }

    @Override public Identifier getIdentifier() { return id; }
    @Override public SoundSource getSource() { return source; }
    @Override public float getVolume() { return volume; }
    @Override public float getPitch() { return pitch; }

    @Override
    public String toString() { return id + " (" + source + ", volume " + volume + ", pitch " + pitch + ")"; }
}
