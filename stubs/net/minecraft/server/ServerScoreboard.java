// Stand-in for Minecraft's net.minecraft.server.ServerScoreboard (host stub, not the real class).
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

/**
 * This class adds nothing to Scoreboard; the game's ServerScoreboard sends score changes to
 * players.
 */
public class ServerScoreboard extends Scoreboard {
}
