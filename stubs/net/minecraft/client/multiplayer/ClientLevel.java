// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (host stub, not the real class).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

/** The client's copy of a level: entities the launcher adds, its own scoreboard; local sounds go to the SoundManager log. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true, new Scoreboard());
    }

    public void addEntity(Entity e) {
        e.setLevel(this);
        if (!entities.contains(e)) entities.add(e);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = getEntity(id);
        if (e == null) return;
        e.remove(reason);
        entities.remove(e);
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof AbstractClientPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        // Source, volume, pitch and distanceDelay are ignored and nothing is heard; the game's
        // level plays the sound, delayed by distance when asked.
        Minecraft.getInstance().getSoundManager().log.add("play " + sound.location() + " at " + Math.round(x) + "," + Math.round(y) + "," + Math.round(z));
    }
}
