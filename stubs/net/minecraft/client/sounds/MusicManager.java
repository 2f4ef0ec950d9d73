// Stand-in for Minecraft's net.minecraft.client.sounds.MusicManager (host stub, not the real class).
package net.minecraft.client.sounds;

public class MusicManager {
    public boolean playing;

    public void stopPlaying() { playing = false; }
}
