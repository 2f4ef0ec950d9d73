// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (host stub, not the real class).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;

/** A server world: a Level that knows its server and records sounds and particles per player. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final StructureManager structureManager = new StructureManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, server.getScoreboard());
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerScoreboard getScoreboard() { return server.getScoreboard(); }
    @Override public ServerLevel getLevel() { return this; }
    public StructureManager structureManager() { return structureManager; }
    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entities); }

    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }

    /** Adds the entity (ENTITY_LOAD); every player here starts tracking it (START_TRACKING). */
    @Override
    public boolean addFreshEntity(Entity e) {
        if (!super.addFreshEntity(e)) return false;
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(e, this);
        // Every player in the level starts tracking the entity at once; the game's server starts
        // tracking only within the player's range.
        for (ServerPlayer p : players())
            if (p != e) EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(e, p);
        return true;
    }

    /** A joining player enters the level and starts tracking everything already in it. */
    public void addNewPlayer(ServerPlayer p) {
        if (!addFreshEntity(p)) return;
        for (Entity e : new ArrayList<>(entities))
            if (e != p && !e.isRemoved()) EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(e, p);
    }
    public void removePlayer(ServerPlayer p) { entities.remove(p); }

    @Override
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // The sound goes to every player in the level but the excepted entity; the game's server
        // sends it only to players within hearing range.
        String line = String.format("%s %s @ %.1f %.1f %.1f vol %.2f pitch %.2f", sound.location(), source, x, y, z, volume, pitch);
        for (ServerPlayer p : players()) if (p != except) p.sounds.add(line);
    }

    @Override
    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    /** Shows particles to every player in this level; returns how many players were sent them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        int n = 0;
        for (ServerPlayer p : players())
            if (sendParticles(p, particle, false, false, x, y, z, count, dx, dy, dz, speed)) n++;
        return n;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, boolean force, boolean always, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        return sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer to, T particle, boolean force, boolean always,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // This method ignores force and always; the game's method also returns false for a player
        // farther than 32 blocks, or 512 when forced.
        if (to.level() != this) return false;
        to.particles.add(String.format("%s x%d @ %.1f %.1f %.1f", particle, count, x, y, z));
        return true;
    }

    @Override
    public void broadcastEntityEvent(Entity entity, byte event) {
        for (ServerPlayer p : players()) p.events.add("entity event " + event + " on " + entity.getType());
    }
}
