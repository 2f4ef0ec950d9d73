// Stand-in for Minecraft's net.minecraft.world.level.Level (host stub, not the real class).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

/**
 * A world: its entities (added, ticked each tick, dropped once removed), game and day time,
 * weather, difficulty and the block states that were set (every other position is air).
 * Sounds and particles are no-ops here; ServerLevel records them per player.
 */
public class Level {
    public static final ResourceKey<Level> OVERWORLD = dim("overworld");
    public static final ResourceKey<Level> NETHER = dim("the_nether");
    public static final ResourceKey<Level> END = dim("the_end");

    private static ResourceKey<Level> dim(String name) {
        return ResourceKey.create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension")),
                Identifier.withDefaultNamespace(name));
    }

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final RandomSource random = RandomSource.create();
    private final DamageSources damageSources = new DamageSources();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Scoreboard scoreboard;
    private long gameTime;
    private long dayTime = 1000;
    private boolean raining, thundering;
    private Difficulty difficulty = Difficulty.NORMAL;
    public Holder<Biome> biome = Biome.PLAINS;

    public Level(ResourceKey<Level> dimension, boolean clientSide, Scoreboard scoreboard) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.scoreboard = scoreboard;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    /**
     * Always null in this stub; a real server-side level returns its server.
     */
    public MinecraftServer getServer() { return null; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return damageSources; }

    // time and weather
    public long getGameTime() { return gameTime; }
    public void setDayTime(long t) { dayTime = t; }
    public long getOverworldClockTime() { return dayTime; }
    /**
     * Dark means a fixed window of the 24000-tick day, 13000 to 22999, so rain and thunder never
     * darken it; in the real game weather also darkens the sky.
     */
    public boolean isDarkOutside() { long t = dayTime % 24000L; return t >= 13000 && t < 23000; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public Difficulty getDifficulty() { return difficulty; }

    // blocks
    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    /**
     * The flags are ignored and true is always returned: no neighbour updates are sent, and an
     * unchanged state or a position outside the world is not refused as it is in the real level.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos.immutable(), state);
        return true;
    }
    /**
     * Every position has the single biome held in the public field, unlike the real level's biomes
     * per position.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }
    /** Sky light only: 15 by day, 4 at night; 0 under a solid block directly above. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        for (BlockPos p : blocks.keySet())
            if (p.getX() == pos.getX() && p.getZ() == pos.getZ() && p.getY() > pos.getY() && blocks.get(p).isSolid()) return 0;
        return isDarkOutside() ? 4 : 15;
    }

    /** True when no solid block overlaps the box. */
    public boolean noCollision(AABB box) { return !anyBlock(box, BlockState::isSolid); }
    /**
     * The entity is ignored, so solid entity boxes such as boats never block movement here.
     */
    public boolean noCollision(Entity entity, AABB box) { return noCollision(box); }
    public boolean noCollision(Entity entity) { return noCollision(entity.getBoundingBox()); }
    public boolean containsAnyLiquid(AABB box) { return anyBlock(box, BlockState::isLiquid); }

    /**
     * Every matching block counts as a full cube; the real checks use each block's own collision
     * shape, so slabs, stairs and fences act here as whole blocks.
     */
    private boolean anyBlock(AABB box, Predicate<BlockState> test) {
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (test.test(e.getValue()) && box.intersects(new AABB(p))) return true;
        }
        return false;
    }

    /** Walks the segment in small steps and stops in the first solid (or, if asked, liquid) block. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double len = from.distanceTo(to);
        // The segment is sampled every 0.05 blocks and ClipContext.Block is ignored, so a block
        // corner thinner than a step can be missed; the real clip visits every block on the line
        // and tests its shape.
        int steps = Math.max(1, (int) Math.ceil(len / 0.05));
        BlockPos prev = BlockPos.containing(from);
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.lerp(to, i / (double) steps);
            BlockPos pos = BlockPos.containing(at);
            BlockState st = getBlockState(pos);
            if (st.isSolid() || (ctx.fluid() != ClipContext.Fluid.NONE && st.isLiquid()))
                return new BlockHitResult(at, face(prev, pos), pos, false);
            prev = pos;
        }
        // A miss always reports UP here; the real miss gives the face nearest to the direction
        // opposite the segment.
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }

    /**
     * The face is guessed from the cell the walk came from, checking Y first, then X, then Z. A
     * diagonal step from (0,1,0) into (1,0,0) gives UP even where the ray meets the side, while
     * the real clip gives the face the ray actually crosses.
     */
    private static Direction face(BlockPos prev, BlockPos hit) {
        if (prev.getY() > hit.getY()) return Direction.UP;
        if (prev.getY() < hit.getY()) return Direction.DOWN;
        if (prev.getX() < hit.getX()) return Direction.WEST;
        if (prev.getX() > hit.getX()) return Direction.EAST;
        if (prev.getZ() < hit.getZ()) return Direction.NORTH;
        return Direction.SOUTH;
    }

    // entities
    public boolean addFreshEntity(Entity e) {
        if (e.isRemoved() || entities.contains(e)) return false;
        e.setLevel(this);
        entities.add(e);
        return true;
    }
    public Iterable<Entity> entitiesForRendering() { return new ArrayList<>(entities); }
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }
    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id)) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities))
            if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e)))
                out.add(type.cast(e));
        return out;
    }

    /** One tick: time advances, every live entity ticks, removed ones (or ones moved away) are dropped. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved() || e.level() != this) continue;
            e.tick();
        }
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved()) entities.remove(e);
            else if (e.level() != this) { entities.remove(e); e.level().entities.add(e); }
        }
    }

    // effects: nothing to show on a bare level
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void addParticle(ParticleOptions particle, boolean force, boolean always, double x, double y, double z, double dx, double dy, double dz) {}
    public void broadcastEntityEvent(Entity entity, byte event) {}
}
