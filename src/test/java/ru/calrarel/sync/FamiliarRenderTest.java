/*
 * Checks the built-in familiar model against what FamiliarRender does with it. Every part that the
 * animation and the visibility code look up must exist in the model. Animating must run without
 * error and move a leg. Parts must show or hide according to the stage number and the set of saved
 * part names.
 */
package ru.calrarel.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import org.junit.jupiter.api.Test;

class FamiliarRenderTest {
    /**
     * These are the names looked up with FamiliarRender.find; if one is missing, the loop below
     * fails with that name as its message.
     */
    private static final List<String> PARTS = List.of("body", "head", "tail", "legFL", "legFR", "legBL", "legBR",
            "ribs", "crystal0", "crystal1", "crystal2", "plateL", "plateR",
            "crown", "jaw", "tendrilL", "tendrilR", "hornL", "hornR", "tailTip");

    @Test
    void builtInModelHasEveryPartTheRendererAnimates() {
        ModelPart root = FamiliarRender.model(7).root();
        for (String name : PARTS) assertNotNull(FamiliarRender.find(root, name), name);
        assertDoesNotThrow(() -> FamiliarRender.animate(root, 2, 1f, 0.5f, 40f, 10f, 5f, 0.3f, 0.2f, false));
        // A nonzero pitch on the front-left leg shows that animate actually wrote rotations, and
        // did not just return without throwing.
        assertNotEquals(0f, root.getChild("legFL").xRot);
    }

    @Test
    void partsShowByStageAndSavedState() {
        ModelPart root = FamiliarRender.model(8).root();
        // With stage 0 and nothing saved, the ribs and crystals are hidden but the jaw shows.
        // Saving "crystals" shows the crystals but not the horns. Stage 2 shows the horns and
        // plates with nothing saved.
        FamiliarRender.parts(root, Set.of(), 0);
        assertFalse(FamiliarRender.find(root, "ribs").visible);
        assertFalse(FamiliarRender.find(root, "crystal0").visible);
        assertTrue(FamiliarRender.find(root, "jaw").visible);
        FamiliarRender.parts(root, Set.of("crystals"), 0);
        assertTrue(FamiliarRender.find(root, "crystal2").visible);
        assertFalse(FamiliarRender.find(root, "hornL").visible);
        FamiliarRender.parts(root, Set.of(), 2);
        assertTrue(FamiliarRender.find(root, "hornR").visible);
        assertTrue(FamiliarRender.find(root, "plateL").visible);
    }
}
