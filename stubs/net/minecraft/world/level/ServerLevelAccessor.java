// Stand-in for Minecraft's net.minecraft.world.level.ServerLevelAccessor (host stub, not the real class).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor {
    ServerLevel getLevel();
}
