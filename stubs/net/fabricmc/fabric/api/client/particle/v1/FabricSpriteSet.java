// Stand-in for Fabric API's net.fabricmc.fabric.api.client.particle.v1.FabricSpriteSet (host stub, not the real class).
package net.fabricmc.fabric.api.client.particle.v1;

import net.minecraft.client.particle.SpriteSet;

/** The sprites of a mod particle type, handed to its provider factory. */
public interface FabricSpriteSet extends SpriteSet {
}
