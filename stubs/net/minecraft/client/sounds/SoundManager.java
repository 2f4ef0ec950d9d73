// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager (host stub, not the real class).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays nothing: records each sound started ("play <id>") and stopped ("stop <id>" / "stop all"). */
public class SoundManager {
    public final List<String> log = new ArrayList<>();
    public final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
        log.add("play " + sound.getIdentifier());
    }

    public void stop(SoundInstance sound) {
        if (playing.remove(sound)) log.add("stop " + sound.getIdentifier());
    }

    public void stop() {
        playing.clear();
        log.add("stop all");
    }
}
