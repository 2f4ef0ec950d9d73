// Stand-in for Minecraft's net.minecraft.world.entity.EntityReference (host stub, not the real class).
package net.minecraft.world.entity;

import java.util.UUID;

/** A reference to an entity by UUID, remembering the instance it was made from. */
public final class EntityReference<T extends Entity> {
    private final UUID uuid;
    private final T entity;

    public EntityReference(T entity) {
        this.uuid = entity.getUUID();
        this.entity = entity;
    }

    public UUID getUUID() { return uuid; }
    /**
     * This gives the stored instance; Minecraft looks the entity up by UUID.
     */
    public T getEntity() { return entity; }
}
