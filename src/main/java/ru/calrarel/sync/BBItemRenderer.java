/*
 * Draws item models stored as gzipped JSON quad lists under assets/calrarel_sync/bbitem, as a
 * special item renderer that takes no per-stack argument. register adds the Unbaked codec under
 * calrarel_sync:bb_item, so item definitions can name a model id, and baking turns that id into a
 * renderer. Both submit and getExtents go through model. It parses a model the first time its id
 * is asked for and keeps it in a static cache shared by every renderer instance. Each draw uses
 * the texture textures/item/weapon/<id>.png in the same namespace.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class BBItemRenderer implements SpecialModelRenderer<Void> {

    public static final Map<String, String> CREDITS = Map.of(
            "sword_void",
            "«Ostrze Pustki» by Korvath — Blockbench Workshop (CC BY 4.0, converted for CALRAREL)");

    /**
     * Decoded from the item definition as a map with a single string field, id. bake passes the id
     * straight to the renderer without checking that a matching resource exists.
     */
    public record Unbaked(String id) implements SpecialModelRenderer.Unbaked<Void> {
        public static final MapCodec<Unbaked> MAP_CODEC =
                RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.STRING.fieldOf("id").forGetter(Unbaked::id)
                ).apply(i, Unbaked::new));

        @Override
        public SpecialModelRenderer<Void> bake(BakingContext c) {
            return new BBItemRenderer(id);
        }

        @Override
        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }
    }

    /**
     * Puts the bb_item codec into the private vanilla ID_MAPPER by reflection. If that fails, it
     * is only logged, and item definitions that use calrarel_sync:bb_item will not decode.
     */
    static void register() {
        try {
            Field f = SpecialModelRenderers.class.getDeclaredField("ID_MAPPER");
            f.setAccessible(true);
            // The field is static, so get reads it with a null receiver. The raw cast that follows
            // lets put accept the codec despite the wildcard types.
            ExtraCodecs.LateBoundIdMapper<?, ?> mapper = (ExtraCodecs.LateBoundIdMapper<?, ?>) f.get(null);
            ((ExtraCodecs.LateBoundIdMapper) mapper).put(
                    Identifier.fromNamespaceAndPath("calrarel_sync", "bb_item"), Unbaked.MAP_CODEC);
        } catch (Throwable t) {
            CalrarelSync.LOG.error("CALRAREL bb_item renderer not registered: {}", t.toString());
        }
    }

    /**
     * Shared across instances and threads, so each id is parsed once. A missing or failed load is
     * cached as well and is not retried.
     */
    private static final Map<String, Model> CACHE = new ConcurrentHashMap<>();
    /**
     * The bounds lo and hi are in model units, sixteen to a block, which is why getExtents divides
     * them by 16.
     */
    private record Model(ModelPart part, Vector3f lo, Vector3f hi) {}

    private final String id;

    private BBItemRenderer(String id) {
        this.id = id;
    }

    private static Model model(String id) {
        return CACHE.computeIfAbsent(id, key -> {
            // These defaults stay in place when the resource is missing: the full 0..16 cube as
            // bounds and no polygons, so the item draws nothing but still has extents.
            Vector3f lo = new Vector3f(0, 0, 0);
            Vector3f hi = new Vector3f(16, 16, 16);
            ModelPart.Polygon[] polys = new ModelPart.Polygon[0];
            try (var in = BBItemRenderer.class.getResourceAsStream(
                    "/assets/calrarel_sync/bbitem/" + key + ".json.gz")) {
                if (in != null) {
                    JsonObject o = JsonParser.parseReader(
                            new InputStreamReader(new GZIPInputStream(in), StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    // The file must hold lo and hi as arrays of at least three numbers, and q as
                    // an array of quads. A missing key or a short array throws and is logged by
                    // the catch below.
                    JsonArray l = o.getAsJsonArray("lo");
                    JsonArray h = o.getAsJsonArray("hi");
                    lo.set(l.get(0).getAsFloat(), l.get(1).getAsFloat(), l.get(2).getAsFloat());
                    hi.set(h.get(0).getAsFloat(), h.get(1).getAsFloat(), h.get(2).getAsFloat());
                    JsonArray q = o.getAsJsonArray("q");
                    polys = new ModelPart.Polygon[q.size()];
                    int pi = 0;
                    for (JsonElement el : q) {
                        JsonArray a = el.getAsJsonArray();
                        ModelPart.Vertex[] vs = new ModelPart.Vertex[4];
                        // Each quad array holds four vertices of five floats each, at offsets v*5
                        // to v*5+4, passed in order to the Vertex constructor. The fourth vertex
                        // ends at index 19.
                        for (int v = 0; v < 4; v++) {
                            vs[v] = new ModelPart.Vertex(
                                    a.get(v * 5).getAsFloat(),
                                    a.get(v * 5 + 1).getAsFloat(),
                                    a.get(v * 5 + 2).getAsFloat(),
                                    a.get(v * 5 + 3).getAsFloat(),
                                    a.get(v * 5 + 4).getAsFloat());
                        }
                        // Indices 20 to 22 form the Vector3f passed to the Polygon along with the
                        // vertices, so every quad array needs at least 23 numbers.
                        polys[pi++] = new ModelPart.Polygon(
                                vs, new Vector3f(a.get(20).getAsFloat(), a.get(21).getAsFloat(), a.get(22).getAsFloat()));
                    }
                }
            } catch (Exception e) {
                CalrarelSync.LOG.warn("CALRAREL bb item {} failed: {}", key, e.toString());
            }
            // The part is built even after a failure. Its pose is set to zero and reset, so it
            // draws at the origin of the pose stack that submit receives.
            ModelPart part = new ModelPart(List.of(new FamiliarBB.QuadCube(polys)), Map.of());
            part.setInitialPose(PartPose.ZERO);
            part.resetPose();
            return new Model(part, lo, hi);
        });
    }

    @Override
    public void submit(Void argument, PoseStack pose, SubmitNodeCollector col,
                       int light, int overlay, boolean glint, int color) {
        Model m = model(id);
        col.submitModelPart(m.part(), pose,
                RenderTypes.entityCutout(Identifier.fromNamespaceAndPath(
                        "calrarel_sync", "textures/item/weapon/" + id + ".png")),
                light, overlay, null);
    }

    @Override
    public void getExtents(Consumer<Vector3fc> accept) {
        Model m = model(id);
        Vector3f lo = m.lo(), hi = m.hi();
        // Emits the eight corners of the lo/hi box, scaled to blocks. With the default bounds,
        // corner (16,16,16) becomes (1,1,1).
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) {
                for (int z = 0; z < 2; z++) {
                    accept.accept(new Vector3f(
                            x == 0 ? lo.x : hi.x,
                            y == 0 ? lo.y : hi.y,
                            z == 0 ? lo.z : hi.z).div(16f));
                }
            }
        }
    }

    @Override
    public Void extractArgument(ItemStack stack) {
        // No per-stack data is used, so the argument is always null and submit ignores it.
        return null;
    }
}
