// Stand-in for Minecraft's net.minecraft.network.DisconnectionDetails (host stub, not the real class).
package net.minecraft.network;

import net.minecraft.network.chat.Component;

/**
 * Holds only the reason; Minecraft's record also carries an optional report path and bug-report
 * link.
 */
public record DisconnectionDetails(Component reason) {}
