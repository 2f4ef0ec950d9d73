/*
 * Draws extra 3D armour geometry on humanoid entities whose equipped items carry an equippable
 * asset in the calrarel_sync namespace with an arm3d_ prefix. register adds a Layer to each
 * living-entity renderer whose model is a HumanoidModel. On each submit the layer checks the four
 * armour slots and resolves each stack to a look through lookOf. It then takes that look's pieces,
 * loaded once from a gzipped JSON resource and cached, and submits each piece on its humanoid bone
 * with the look's texture. CREDITS also works as the whitelist of looks, so a new look needs an
 * entry there as well as its model and texture resources.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * 3D-броня из моделей Blockbench Workshop: предмет с equippable-ассетом calrarel_sync:arm3d_<look>
 * рисуется геометрией из assets/calrarel_sync/armor/<look>.json.gz и текстурой
 * textures/entity/armor/<look>.png поверх частей humanoid-модели.
 */
final class Armor3D {
    private Armor3D() {
    }

    /** look → подпись автора модели; заодно список известных look'ов. */
    static final java.util.Map<String, String> CREDITS = java.util.Map.ofEntries(
            java.util.Map.entry("malicious", "«Malicious Leathers» by kestrelmoth — Blockbench Workshop (CC BY, converted for CALRAREL)"),
            java.util.Map.entry("primal", "«Primal Visage Armor» by kestrelmoth — Blockbench Workshop (CC BY, converted for CALRAREL)"),
            java.util.Map.entry("battlemage", "«Battlemage Armor» by kestrelmoth — Blockbench Workshop (CC BY, converted for CALRAREL)"),
            java.util.Map.entry("reverent", "«Reverent Warplate» by kestrelmoth — Blockbench Workshop (CC BY, converted for CALRAREL)"),
            java.util.Map.entry("heavenly", "«Heavenly Mantle» by kestrelmoth — Blockbench Workshop (CC BY, converted for CALRAREL)"),
            java.util.Map.entry("plague", "«Plague Mask» by dunwoodfern — Blockbench Workshop (CC BY, converted for CALRAREL)"),
            java.util.Map.entry("barbossa", "«Barbossa's Hat» by quillbarrow — Blockbench Workshop (CC BY 4.0, converted for CALRAREL)"),
            java.util.Map.entry("archmage", "«Fire Archmage» by kestrelmoth — Blockbench Workshop (CC BY, converted for CALRAREL)"),
            java.util.Map.entry("reaver", "«Warded Reaver Armor» by kestrelmoth — Blockbench Workshop (CC BY, converted for CALRAREL)"),
            java.util.Map.entry("templar", "«Templar Armor» by kestrelmoth — Blockbench Workshop (CC BY, converted for CALRAREL)"),
            java.util.Map.entry("juggernaut", "«Juggernaut» by kestrelmoth — Blockbench Workshop (CC BY, converted for CALRAREL)"),
            java.util.Map.entry("sanguine", "«Sanguine Outfit» by kestrelmoth — Blockbench Workshop (CC BY 4.0, converted for CALRAREL)")
    );

    /** Вешает слой 3D-брони на все рендереры с humanoid-моделью. */
    @SuppressWarnings("unchecked")
    static void register() {
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
            // The instanceof check on the model is the only thing that justifies the cast through
            // Object to a humanoid render-state parent; renderers with any other model get no
            // layer.
            if (renderer.getModel() instanceof HumanoidModel) {
                helper.register(new Layer(
                        (RenderLayerParent<HumanoidRenderState, HumanoidModel<HumanoidRenderState>>) (Object) renderer));
            }
        });
    }

    /** Look предмета по его equippable-ассету (null — не 3D-броня). */
    static String lookOf(ItemStack s) {
        // Empty stacks, items without an equippable asset, and assets outside calrarel_sync:arm3d_
        // are not 3D armour.
        if (s == null || s.isEmpty()) return null;
        // A stack counts only if it has an equippable component that actually names an asset;
        // items with no asset id return null here.
        var eq = s.get(DataComponents.EQUIPPABLE);
        if (eq == null || eq.assetId().isEmpty()) return null;
        Identifier id = eq.assetId().get().identifier();
        if (!"calrarel_sync".equals(id.getNamespace()) || !id.getPath().startsWith("arm3d_")) return null;
        // Example: asset calrarel_sync:arm3d_templar has path "arm3d_templar", substring(6) drops
        // the six-character prefix and leaves "templar", which is returned because CREDITS has it;
        // "arm3d_unknown" gives null.
        String look = id.getPath().substring(6);
        return CREDITS.containsKey(look) ? look : null;
    }

    /** Часть 3D-брони: кость humanoid-модели, слот и геометрия. */
    record Piece(String part, EquipmentSlot slot, ModelPart model) {
    }

    /**
     * Pieces per look, filled lazily; computeIfAbsent on a ConcurrentHashMap runs the loader
     * atomically per key, and whatever list it returns, even an empty one after a failure, stays
     * cached and is not reloaded.
     */
    private static final java.util.Map<String, java.util.List<Piece>> CACHE = new ConcurrentHashMap<>();

    /**
     * Expects a JSON object whose "parts" array holds objects with "slot", "part" and "q"; a slot
     * string other than head, legs or feet falls back to CHEST.
     */
    static java.util.List<Piece> pieces(String look) {
        return CACHE.computeIfAbsent(look, l -> {
            var out = new java.util.ArrayList<Piece>();
            try (var in = Armor3D.class.getResourceAsStream("/assets/calrarel_sync/armor/" + l + ".json.gz")) {
                // A missing resource yields an empty list, so the look simply draws nothing.
                if (in == null) return out;
                var root = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(
                        new java.util.zip.GZIPInputStream(in), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                for (var e : root.getAsJsonArray("parts")) {
                    var po = e.getAsJsonObject();
                    EquipmentSlot slot = switch (po.get("slot").getAsString()) {
                        case "head" -> EquipmentSlot.HEAD;
                        case "legs" -> EquipmentSlot.LEGS;
                        case "feet" -> EquipmentSlot.FEET;
                        default -> EquipmentSlot.CHEST;
                    };
                    // Each part becomes a childless ModelPart; setting and then resetting a zero
                    // pose leaves it at the origin of whichever bone it is attached to at draw
                    // time.
                    ModelPart mp = new ModelPart(cubes(po.getAsJsonArray("q")), java.util.Map.of());
                    mp.setInitialPose(PartPose.ZERO);
                    mp.resetPose();
                    out.add(new Piece(po.get("part").getAsString(), slot, mp));
                }
            } catch (Exception t) {
                // Any parse or format error ends the loop, but parts already added stay in out and
                // are still cached and drawn.
                CalrarelSync.LOG.warn("CALRAREL armour model {} failed: {}", l, t.toString());
            }
            return out;
        });
    }

    /** Все четырёхугольники из q собираются в один куб: на каждый 4 вершины (x, y, z, u, v)
     *  и нормаль в элементах 20..22. */
    private static java.util.List<ModelPart.Cube> cubes(JsonArray q) {
        // Each element of q must hold at least 23 numbers: four vertices of five floats (x, y, z,
        // u, v) at indices 0..19, then the normal at 20..22; for example, vertex c = 2 reads
        // indices 10..14.
        var list = new java.util.ArrayList<ModelPart.Cube>();
        // Sized to q.size() and filled in order, so every slot gets a polygon; an empty q yields a
        // cube with no polygons.
        var polys = new ModelPart.Polygon[q.size()];
        int i = 0;
        for (var qe : q) {
            var a = qe.getAsJsonArray();
            var v = new ModelPart.Vertex[4];
            for (int c = 0; c < 4; c++) {
                v[c] = new ModelPart.Vertex(
                        a.get(c * 5).getAsFloat(), a.get(c * 5 + 1).getAsFloat(), a.get(c * 5 + 2).getAsFloat(),
                        a.get(c * 5 + 3).getAsFloat(), a.get(c * 5 + 4).getAsFloat());
            }
            polys[i++] = new ModelPart.Polygon(v, new Vector3f(a.get(20).getAsFloat(),
                    a.get(21).getAsFloat(), a.get(22).getAsFloat()));
        }
        list.add(new FamiliarBB.QuadCube(polys));
        return list;
    }

    /**
     * Texture path shares the look name with the model resource, so both must exist under the same
     * name.
     */
    static Identifier tex(String look) {
        return Identifier.fromNamespaceAndPath("calrarel_sync", "textures/entity/armor/" + look + ".png");
    }

    /** Слой, рисующий 3D-броню поверх частей humanoid-модели. */
    static final class Layer extends RenderLayer<HumanoidRenderState, HumanoidModel<HumanoidRenderState>> {
        Layer(RenderLayerParent<HumanoidRenderState, HumanoidModel<HumanoidRenderState>> parent) {
            super(parent);
        }

        /**
         * Slots are drawn in a fixed order (head, chest, legs, feet), each from its own equipment
         * stack in the render state.
         */
        @Override
        public void submit(PoseStack pm, SubmitNodeCollector col, int light,
                           HumanoidRenderState state, float yO, float xO) {
            // невидимым сущностям броню не рисуем
            if (state.isInvisible) return;
            var model = getParentModel();
            draw(pm, col, light, model, state.headEquipment, EquipmentSlot.HEAD);
            draw(pm, col, light, model, state.chestEquipment, EquipmentSlot.CHEST);
            draw(pm, col, light, model, state.legsEquipment, EquipmentSlot.LEGS);
            draw(pm, col, light, model, state.feetEquipment, EquipmentSlot.FEET);
        }

        /**
         * Only pieces tagged with the slot being drawn are used. For example, a templar item in
         * the chest slot draws only templar pieces marked chest, even if the file also has head
         * pieces.
         */
        private static void draw(PoseStack pm, SubmitNodeCollector col, int light, HumanoidModel<?> model,
                                 ItemStack stack, EquipmentSlot slot) {
            String look = lookOf(stack);
            if (look == null) return;
            for (var p : pieces(look)) {
                if (p.slot() != slot) continue;
                // Unknown part names attach to the body bone.
                ModelPart mp = switch (p.part()) {
                    case "head" -> model.head;
                    case "rarm" -> model.rightArm;
                    case "larm" -> model.leftArm;
                    case "rleg" -> model.rightLeg;
                    case "lleg" -> model.leftLeg;
                    default -> model.body;
                };
                // Pieces on a hidden bone are skipped, so hiding a humanoid part hides its 3D
                // armour too.
                if (!mp.visible) continue;
                // Push, apply the bone's transform, submit, pop: each piece inherits its bone's
                // current pose, and the stack is restored for the next piece.
                pm.pushPose();
                mp.translateAndRotate(pm);
                // armorCutoutNoCull turns off back-face culling, so both sides of each loaded quad
                // are drawn.
                col.submitModelPart(p.model(), pm, RenderTypes.armorCutoutNoCull(tex(look)), light,
                        OverlayTexture.NO_OVERLAY, null);
                pm.popPose();
            }
        }
    }
}
