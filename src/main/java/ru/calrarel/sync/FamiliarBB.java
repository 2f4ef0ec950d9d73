/*
 * Loads gzipped JSON model descriptions from classpath resources, caches the parsed data, and
 * bakes it into ModelPart trees whose bones carry arbitrary quad meshes. Model ids listed in
 * MODELS map to an attribution string. look() turns a model's fit, head and anims fields into a
 * FamiliarLooks.Look, whose anims text FamiliarAnim.clips parses. bake() and bakeFile() both go
 * through bakeData(), which creates one part per bone, links children by parent index and hangs
 * parentless bones under an empty root. QuadCube draws each bone's quads directly with the current
 * pose.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Запечённые Blockbench-модели familiar-животных. Иерархия костей с
 * pivot/rot берётся из JSON; меши несут произвольное число quad-полигонов,
 * поэтому дерево строится через Map-children и небольшой собственный
 * рендерер quad-ов.
 */
final class FamiliarBB {
    /** id модели → строка с указанием авторства. */
    static final Map<String, String> MODELS = SpringtrapRender.register(Map.ofEntries(
            Map.entry("case_chest", "«Legendary Crate 2» by author_one — Blockbench Workshop (CC BY, converted for CALRAREL)"),
            Map.entry("case_effects", "«Rare Crate» by author_one — Blockbench Workshop (CC BY, converted for CALRAREL)"),
            Map.entry("case_skins", "«Epic Crate» by author_one — Blockbench Workshop (CC BY, converted for CALRAREL)"),
            Map.entry("bastion", "«Redstone Golem (Minecraft Dungeons)» by author_two — Blockbench Workshop (converted for CALRAREL)"),
            Map.entry("tavraks", "«Minotaur» by author_three — Blockbench Workshop (converted for CALRAREL)"),
            Map.entry("aurelion", "«Visage of War» by author_three — Blockbench Workshop (converted for CALRAREL)"),
            Map.entry("ekhorn", "«Skulk Golem» by author_four — Blockbench Workshop (converted for CALRAREL)"),
            Map.entry("salarion", "«Blaze Reimagined» by author_four — Blockbench Workshop (converted for CALRAREL)"),
            Map.entry("fenaris", "«Phoenix Guardian» by author_three — Blockbench Workshop (converted for CALRAREL)"),
            Map.entry("morgul", "«Morghul — Bestia Otchłani» by author_five — Blockbench Workshop (converted for CALRAREL)"),
            Map.entry("brambleback", "«Brambleback» by author_six — Blockbench Workshop (CC BY-SA 4.0, converted for CALRAREL)"),
            Map.entry("the_entity", "«The Entity» by author_seven — Blockbench Workshop (CC BY 4.0, converted for CALRAREL)"),
            Map.entry("fire_dragon", "«Fire Dragon Minecraft» by author_five — Blockbench Workshop (CC BY 4.0, converted for CALRAREL)"),
            Map.entry("dead_traveler", "«Dead Traveler (Skeleton)» by author_two — Blockbench Workshop (CC BY 4.0, converted for CALRAREL)"),
            Map.entry("peridot_scout", "«Peridot Scout» by author_eight — Blockbench Workshop (CC0, converted for CALRAREL)"),
            Map.entry("skeleton_lord", "«Skeleton Lord» by author_nine — Blockbench Workshop (CC BY 4.0, converted for CALRAREL)"),
            Map.entry("irritator", "«The Irritator» by author_ten — Blockbench Workshop (CC BY 4.0, converted for CALRAREL)"),
            Map.entry("sculken_raven", "«Sculken Raven» by author_three — Blockbench Workshop (CC0, converted for CALRAREL)"),
            Map.entry("abyssal_warden", "«Abyssal Warden» by author_eleven — Blockbench Workshop (CC BY 4.0, converted for CALRAREL)"),
            Map.entry("lantern_wraith", "«Lantern Wraith» by author_eleven — Blockbench Workshop (CC BY 4.0, converted for CALRAREL)"),
            Map.entry("elderbark_treant", "«Elderbark Treant» by author_eleven — Blockbench Workshop (CC BY 4.0, converted for CALRAREL)"),
            Map.entry("stormfeather_griffin", "«Stormfeather Griffin» by author_eleven — Blockbench Workshop (CC BY 4.0, converted for CALRAREL)"),
            Map.entry("moss_golem", "«Moss Golem» by author_eleven — Blockbench Workshop (CC BY 4.0, converted for CALRAREL)")));

    /**
     * Parsed JSON per model id; a missing resource or failed parse caches an empty object, so the
     * load is not retried and the model bakes to a bare root.
     */
    private static final Map<String, JsonObject> DATA = new ConcurrentHashMap<>();
    /**
     * Look per model id, built once from DATA.
     */
    private static final Map<String, FamiliarLooks.Look> LOOKS = new ConcurrentHashMap<>();

    private FamiliarBB() {}

    /**
     * Only ids present in MODELS count, and null is rejected before the lookup.
     */
    static boolean has(String model) {
        return model != null && MODELS.containsKey(model);
    }

    private static JsonObject data(String model) {
        return DATA.computeIfAbsent(model, m -> {
        try (InputStream in = FamiliarBB.class.getResourceAsStream(
                "/assets/calrarel_sync/familiar/" + m + ".json.gz")) {
            // A missing resource yields an empty object silently; only read or parse errors are
            // logged.
            if (in == null) return new JsonObject();
            return JsonParser.parseReader(new InputStreamReader(
                    new GZIPInputStream(in), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            CalrarelSync.LOG.warn("CALRAREL familiar model {} failed to load: {}", m, e.toString());
            return new JsonObject();
        }
    }); }

    static FamiliarLooks.Look look(String model) {
        if (!has(model)) return null;
        return LOOKS.computeIfAbsent(model, m -> {
            JsonObject d = data(m);
            // Missing fields default to fit 0.5, an empty head path and anims "{}", which parses
            // to no clips.
            float fit = d.has("fit") ? d.get("fit").getAsFloat() : 0.5f;
            String head = d.has("head") ? d.get("head").getAsString() : "";
            // Anims are kept as JSON text via toString so FamiliarAnim can parse them again.
            String anims = d.has("anims") ? d.get("anims").toString() : "{}";
            return new FamiliarLooks.Look(m, fit, head, anims, MODELS.get(m));
        });
    }

    /** Кэш моделей, загружаемых по пути ресурса; формат JSON тот же. */
    private static final Map<String, JsonObject> FILES = new ConcurrentHashMap<>();

    /**
     * Takes a full classpath path and caches its JSON in FILES, apart from the id-keyed DATA;
     * every call still bakes a new part tree, so each caller poses its own copy.
     */
    static ModelPart bakeFile(String resource) {
        return bakeData(FILES.computeIfAbsent(resource, r -> {
            try (InputStream in = FamiliarBB.class.getResourceAsStream(r)) {
                if (in == null) return new JsonObject();
                return JsonParser.parseReader(new InputStreamReader(
                        new GZIPInputStream(in), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                CalrarelSync.LOG.warn("CALRAREL model {} failed to load: {}", r, e.toString());
                return new JsonObject();
            }
        }));
    }

    /** Дерево ModelPart; корень — невидимый узел без мешей. */
    static ModelPart bake(String model) {
        // Same as bakeFile: the JSON is cached, but each call returns new ModelParts.
        return bakeData(data(model));
    }

    private static ModelPart bakeData(JsonObject d) {
        JsonArray tex = d.has("tex") ? d.getAsJsonArray("tex") : null;
        // Without a bones array n is 0 and the result is a root with no children.
        JsonArray srcBones = d.has("bones") ? d.getAsJsonArray("bones") : new JsonArray();
        int n = srcBones.size();

        // ModelPart receives its children map at construction, so each part gets its map now and
        // the second pass fills it once every part exists.
        List<Map<String, ModelPart>> childMaps = new ArrayList<>(n);
        for (int i = 0; i < n; i++) childMaps.add(new LinkedHashMap<>());
        ModelPart[] parts = new ModelPart[n];
        // части получают пока пустые Map детей; заполняются они ниже
        for (int i = n - 1; i >= 0; i--) {
            JsonObject b = srcBones.get(i).getAsJsonObject();
            ModelPart part = new ModelPart(cubes(b.getAsJsonArray("q")), childMaps.get(i));
            JsonArray o = b.getAsJsonArray("o");
            JsonArray r = b.getAsJsonArray("r");
            // Each bone supplies its pivot offset in "o" and rotation in "r", passed straight into
            // PartPose.
            part.setInitialPose(PartPose.offsetAndRotation(
                    o.get(0).getAsFloat(), o.get(1).getAsFloat(), o.get(2).getAsFloat(),
                    r.get(0).getAsFloat(), r.get(1).getAsFloat(), r.get(2).getAsFloat()));
            // resetPose copies the initial pose into the live fields, so the part starts in its
            // bind pose and later resets return to it.
            part.resetPose();
            parts[i] = part;
        }

        Map<String, ModelPart> rootChildren = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            JsonObject b = srcBones.get(i).getAsJsonObject();
            // "p" is the parent bone index; any out-of-range value such as -1 attaches the bone to
            // the root.
            int p = b.get("p").getAsInt();
            String name = b.get("n").getAsString();
            // A bone whose name repeats under the same parent replaces the earlier one in the map,
            // dropping the earlier bone from the tree.
            if (p >= 0 && p < n) childMaps.get(p).put(name, parts[i]);
            else rootChildren.put(name, parts[i]);
        }
        // The root has no cubes and a zero pose, so it only groups the top-level bones.
        ModelPart root = new ModelPart(new ArrayList<>(), rootChildren);
        root.setInitialPose(PartPose.ZERO);
        return root;
    }

    /**
     * All quads of a bone are packed into one QuadCube; a bone without quads gets an empty list.
     */
    private static List<ModelPart.Cube> cubes(JsonArray quads) {
        List<ModelPart.Cube> out = new ArrayList<>();
        if (quads == null || quads.isEmpty()) return out;
        ModelPart.Polygon[] polys = new ModelPart.Polygon[quads.size()];
        int i = 0;
        for (JsonElement qe : quads) {
            JsonArray q = qe.getAsJsonArray();
            ModelPart.Vertex[] verts = new ModelPart.Vertex[4];
            for (int v = 0; v < 4; v++) {
                // Each quad is 23 floats: four vertices of x, y, z, u, v at offsets 0 to 19, then
                // the normal at 20 to 22; vertex 2, for example, reads offsets 10 to 14.
                verts[v] = new ModelPart.Vertex(q.get(v * 5).getAsFloat(), q.get(v * 5 + 1).getAsFloat(),
                        q.get(v * 5 + 2).getAsFloat(), q.get(v * 5 + 3).getAsFloat(), q.get(v * 5 + 4).getAsFloat());
            }
            // нормаль берётся готовой из JSON
            polys[i++] = new ModelPart.Polygon(verts,
                    new Vector3f(q.get(20).getAsFloat(), q.get(21).getAsFloat(), q.get(22).getAsFloat()));
        }
        out.add(new QuadCube(polys));
        return out;
    }

    /** Куб из произвольного набора quad-полигонов, выводит их напрямую. */
    static final class QuadCube extends ModelPart.Cube {
        private final ModelPart.Polygon[] quads;

        QuadCube(ModelPart.Polygon[] quads) {
            // The base cube is built with zero size and an empty face set, so it builds no faces
            // of its own and only the overridden compile() draws.
            super(0, 0, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, false, 16f, 16f, EnumSet.noneOf(Direction.class));
            this.quads = quads;
        }

        @Override
        public void compile(PoseStack.Pose pose, VertexConsumer buf, int light, int overlay, int color) {
            Matrix4f mat = pose.pose();
            Vector3f n = new Vector3f();
            Vector3f v = new Vector3f();
            // n and v are reused for every vertex; addVertex reads their values before the next
            // transform overwrites them.
            for (ModelPart.Polygon q : quads) {
                pose.transformNormal(q.normal(), n);
                for (ModelPart.Vertex vert : q.vertices()) {
                    mat.transformPosition(vert.worldX(), vert.worldY(), vert.worldZ(), v);
                    buf.addVertex(v.x(), v.y(), v.z(), color, vert.u(), vert.v(), overlay, light,
                            n.x(), n.y(), n.z());
                }
            }
        }
    }

    /** Вырожденный полигон из четырёх нулевых вершин. */
    private static ModelPart.Polygon empty() {
        // All four slots share one zero vertex, so the polygon has no area; its normal points
        // along +Y.
        ModelPart.Vertex z = new ModelPart.Vertex(0, 0, 0, 0, 0);
        return new ModelPart.Polygon(new ModelPart.Vertex[] { z, z, z, z }, new Vector3f(0, 1, 0));
    }
}
