package ru.calrarel.sync;

/** Static entry points for the warden form rendering. */
public final class WardenFormBridge {
    private WardenFormBridge() {}

    /** Vertical body offset for the player's form phase (0 without a phase, NaN while hidden). */
    public static float bodyOffset(int entityId) { return WardenFormClient.bodyOffset(entityId); }

    public static net.minecraft.resources.Identifier skin() { return WardenFormClient.SKIN; }

    /**
     * Find the player, "hidden" by the warden form server-side, nearest to the rendered warden.
     * Picked by proximity to the model itself (within 8 blocks).
     */
    public static net.minecraft.world.entity.player.Player owner(net.minecraft.world.entity.Entity warden) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) return null;
        // Starting at 64 caps the search at 8 blocks. The nearest hidden player wins, and on a tie
        // the first one found is kept.
        net.minecraft.world.entity.player.Player best = null; double bd = 8 * 8;
        for (net.minecraft.world.entity.player.Player p : mc.level.players()) {
            // Only players the server has put in the "hide" phase are candidates.
            if (!"hide".equals(WardenFormClient.phaseOf(p.getId()))) continue;
            double d = p.distanceToSqr(warden);
            if (d < bd) { bd = d; best = p; }
        }
        return best;
    }
}
