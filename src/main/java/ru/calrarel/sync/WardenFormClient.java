package ru.calrarel.sync;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Client side of the Warden form.
 *
 * Tracks the form phase of each player from the server messages and, for the
 * own player, switches the camera to first person while hidden and back when
 * the form ends.
 */
final class WardenFormClient {
    static final Identifier SKIN = Identifier.fromNamespaceAndPath("calrarel_sync", "textures/entity/niks_warden.png");
    /** how deep the body sinks during the dig, in blocks */
    static final float SINK = 2.3f;

    /**
     * at is the local receive time in ms, and ms is the phase length.
     */
    private record Ph(String ph, long at, int ms) {}
    private static final Map<Integer, Ph> BODIES = new HashMap<>();
    /**
     * Camera type before hiding; null means the own player is not hidden.
     */
    private static net.minecraft.client.CameraType before;

    private WardenFormClient() {}

    static void onMsg(com.google.gson.JsonObject o) {
        int id = o.get("id").getAsInt();
        String ph = o.get("ph").getAsString();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        boolean self = mc.player != null && mc.player.getId() == id;
        synchronized (BODIES) {
            Ph cur = BODIES.get(id);
            // After "off" there is no entry, so bodyOffset() returns 0.
            if (ph.equals("off")) BODIES.remove(id);
            else if (cur == null || !cur.ph.equals(ph))
                BODIES.put(id, new Ph(ph, System.currentTimeMillis(), o.get("ms").getAsInt()));
            else BODIES.put(id, new Ph(ph, cur.at, cur.ms));   // "hide" can be repeated — don't reset it
        }
        if (self) {
            // Saved only once, so a repeated "hide" never overwrites the original camera with
            // first person.
            if (ph.equals("hide") && before == null) {
                before = mc.options.getCameraType();
                mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            }
            if (ph.equals("off") && before != null) {
                mc.options.setCameraType(before);
                before = null;
            }
        }
    }

    /** The form phase of the player, or null. */
    static String phaseOf(int id) { synchronized (BODIES) { Ph p = BODIES.get(id); return p == null ? null : p.ph; } }

    /**
     * Also forgets the saved camera without restoring it.
     */
    static void clear() { synchronized (BODIES) { BODIES.clear(); } before = null; }

    /** Vertical body offset at the current time of the last received phase. */
    static float bodyOffset(int id) {
        Ph b; synchronized (BODIES) { b = BODIES.get(id); }
        if (b == null) return 0;
        // raw is progress from 0 to 1; ms<=0 counts as complete. With dig ms=1800 and 900 ms
        // elapsed, raw=0.5 and the offset is -2.3*0.25 = -0.575.
        float raw = b.ms <= 0 ? 1f : Math.min(1f, (System.currentTimeMillis() - b.at) / (float) b.ms);
        return switch (b.ph) {
            case "dig" -> -SINK * raw * raw;                   // sink deeper and deeper
            case "rise" -> -SINK * (1f - raw) * (1f - raw);    // come up from underground
            // NaN compares false with everything, so callers have to test it with isNaN.
            case "hide" -> Float.NaN;                          // hidden
            default -> 0f;
        };
    }
}
