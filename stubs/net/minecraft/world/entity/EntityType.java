// Stand-in for Minecraft's net.minecraft.world.entity.EntityType (host stub, not the real class).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** A kind of entity: its name, category, size and the factory that makes one. */
public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    private final String name;
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;

    public EntityType(String name, EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions) {
        this.name = name;
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
    }

    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public String toShortString() { return name; }

    /** A new entity of this type, not yet added to the level; null if the type can't be made. */
    public T create(Level level, EntitySpawnReason reason) {
        // A missing factory gives null here, but Minecraft returns null only for types disabled by
        // feature flags.
        return factory == null ? null : factory.create(this, level);
    }

    /** Creates one standing on the block at pos, finalizes it if it's a mob, and adds it to the level. */
    public T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
        T e = create(level, reason);
        if (e == null) return null;
        e.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // This finalizes the mob with a null difficulty, but Minecraft passes the difficulty at
        // the spawn position.
        if (e instanceof Mob m) m.finalizeSpawn(level, null, reason, null);
        level.addFreshEntity(e);
        return e;
    }

    public AABB getSpawnAABB(double x, double y, double z) {
        double w = dimensions.width() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + dimensions.height(), z + w);
    }

    @Override public String toString() { return "entity.minecraft." + name; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = new EntityDimensions(0.6f, 1.8f);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) { dimensions = new EntityDimensions(width, height); return this; }
        /**
         * Both tracking settings are dropped here, but Minecraft's builder stores them for network
         * tracking.
         */
        public Builder<T> clientTrackingRange(int chunks) { return this; }
        public Builder<T> updateInterval(int ticks) { return this; }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(key.toString(), factory, category, dimensions);
        }
    }
}
