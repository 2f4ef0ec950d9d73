/*
 * Parses a look's animation JSON into per-bone keyframe clips, caches them by look id, and adds
 * sampled rotation and position offsets, scaled by a weight, onto a ModelPart tree. clips() parses
 * each id once. apply() resolves every bone path through part(), samples that bone's tracks with
 * sample(), and adds the result with += so it accumulates onto whatever pose the part already
 * holds.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Запечённые клипы familiar-животных: name → {len, loop, ключи по костям}.
 * Сэмплинг — линейный между ключами, либо Catmull-Rom, если хотя бы один
 * из соседних ключей помечен как гладкий. Кости, которых нет в модели,
 * тихо пропускаются.
 */
final class FamiliarAnim {
    /**
     * Keyed by look id. A parse exception keeps the clips already added to the map before it, and
     * that partial map stays cached for the id.
     */
    private static final Map<String, Map<String, Clip>> CACHE = new ConcurrentHashMap<>();

    /**
     * Parallel arrays indexed by keyframe: time, xyz value, and whether the key asks for spline
     * interpolation; sample() scans the times in order, so they are expected to ascend.
     */
    static final class Track {
        float[] t;
        float[][] v;      // [ключ][x, y, z]
        boolean[] smooth;
    }

    static final class Clip {
        float len;
        boolean loop;
        final Map<String, Track[]> bones = new HashMap<>(); // bone → [rot, pos], каждый может быть null
    }

    private FamiliarAnim() {}

    static Map<String, Clip> clips(FamiliarLooks.Look look) {
        return CACHE.computeIfAbsent(look.id(), id -> {
            Map<String, Clip> out = new HashMap<>();
            try {
                JsonObject all = JsonParser.parseString(look.anims()).getAsJsonObject();
                for (var e : all.entrySet()) {
                    JsonObject src = e.getValue().getAsJsonObject();
                    Clip c = new Clip();
                    // Length is floored at 0.05 so the modulo in apply() never works with a zero
                    // length.
                    c.len = Math.max(0.05f, src.get("len").getAsFloat());
                    // Clips named idle or walk loop even when their JSON flag is false.
                    c.loop = src.get("loop").getAsBoolean()
                            || "idle".equals(e.getKey()) || "walk".equals(e.getKey());
                    for (var b : src.getAsJsonObject("bones").entrySet()) {
                        JsonObject tr = b.getValue().getAsJsonObject();
                        // Slot 0 holds rotation from "r" and slot 1 position from "p"; a missing
                        // or empty array becomes null.
                        c.bones.put(b.getKey(), new Track[] { track(tr.getAsJsonArray("r")), track(tr.getAsJsonArray("p")) });
                    }
                    out.put(e.getKey(), c);
                }
            } catch (Exception ignored) {}
            return out;
        });
    }

    /**
     * Each keyframe is [time, x, y, z, flag], where a flag of 1 marks the key smooth and any other
     * integer leaves it linear.
     */
    private static Track track(JsonArray arr) {
        if (arr == null || arr.isEmpty()) return null;
        Track tr = new Track();
        int n = arr.size();
        tr.t = new float[n];
        tr.v = new float[n][3];
        tr.smooth = new boolean[n];
        for (int i = 0; i < n; i++) {
            JsonArray kf = arr.get(i).getAsJsonArray();
            tr.t[i] = kf.get(0).getAsFloat();
            tr.v[i][0] = kf.get(1).getAsFloat();
            tr.v[i][1] = kf.get(2).getAsFloat();
            tr.v[i][2] = kf.get(3).getAsFloat();
            tr.smooth[i] = kf.get(4).getAsInt() == 1;
        }
        return tr;
    }

    private static void sample(Track tr, float t, float[] out) {
        int n = tr.t.length;
        // With one key, or before the first key, the first value is held; after the last key the
        // last value is held.
        if (n == 1 || t <= tr.t[0]) { System.arraycopy(tr.v[0], 0, out, 0, 3); return; }
        if (t >= tr.t[n - 1]) { System.arraycopy(tr.v[n - 1], 0, out, 0, 3); return; }
        int k = 0;
        while (k < n - 2 && t >= tr.t[k + 1]) k++;
        float span = tr.t[k + 1] - tr.t[k];
        // Duplicate key times make span zero, and f is forced to 0 instead of dividing by it.
        float f = span <= 0 ? 0 : (t - tr.t[k]) / span;
        float[] p0 = tr.v[k], p1 = tr.v[k + 1];
        if (!tr.smooth[k] && !tr.smooth[k + 1]) {
            for (int i = 0; i < 3; i++) out[i] = p0[i] + (p1[i] - p0[i]) * f;
            return;
        }
        // Neighbours are clamped at the ends, so the first segment reuses p0 as its previous point
        // and the last segment reuses p1 as its next.
        float[] pm = tr.v[Math.max(0, k - 1)];
        float[] pn = tr.v[Math.min(n - 1, k + 2)];
        float f2 = f * f, f3 = f2 * f;
        for (int i = 0; i < 3; i++) {
            // Uniform Catmull-Rom: f=0 yields p0 and f=1 yields p1, so curved segments meet linear
            // ones without jumps.
            out[i] = 0.5f * ((2f * p0[i]) + (-pm[i] + p1[i]) * f
                    + (2f * pm[i] - 5f * p0[i] + 4f * p1[i] - pn[i]) * f2
                    + (-pm[i] + 3f * p0[i] - 3f * p1[i] + pn[i]) * f3);
        }
    }

    /** Часть модели по пути вида "child/child"; null, если пути нет. */
    static ModelPart part(ModelPart root, String path) {
        if (path == null || path.isEmpty()) return null;
        try {
            ModelPart cur = root;
            // getChild throws for an unknown name; the catch turns that into null, which apply()
            // treats as a bone to skip.
            for (String name : path.split("/")) cur = cur.getChild(name);
            return cur;
        } catch (Exception e) {
            return null;
        }
    }

    static boolean apply(ModelPart root, Map<String, Clip> clips, String name, float time, float w) {
        Clip c = clips.get(name);
        // An unknown clip returns false, while a known clip with negligible weight returns true
        // without touching the model.
        if (c == null || w <= 0.001f) return c != null;
        // Looping clips wrap, e.g. len 2 and time 5.5 sample at 1.5; one-shot clips clamp and hold
        // their final pose.
        float t = c.loop ? (time % c.len) : Math.min(time, c.len);
        float[] buf = new float[3];
        for (var be : c.bones.entrySet()) {
            ModelPart b = part(root, be.getKey());
            if (b == null) continue;
            Track rot = be.getValue()[0], pos = be.getValue()[1];
            if (rot != null) {
                sample(rot, t, buf);
                // Offsets are added rather than assigned, so several weighted clips can blend on
                // the same part.
                b.xRot += buf[0] * w; b.yRot += buf[1] * w; b.zRot += buf[2] * w;
            }
            if (pos != null) {
                sample(pos, t, buf);
                b.x += buf[0] * w; b.y += buf[1] * w; b.z += buf[2] * w;
            }
        }
        return true;
    }
}
