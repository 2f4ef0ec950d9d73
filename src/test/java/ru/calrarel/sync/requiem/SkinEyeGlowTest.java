/*
 * Starts one client for both tests and writes a blank base PNG onto the classpath, then paints
 * synthetic skins into the client's texture manager and checks the eye-glow textures
 * SkinEyeGlow.texture builds from them: where red pupils land for face eyes and gold ones for hat
 * eyes, that a repeat call hits the cache, and that unusable skins or bases give back the base id.
 */
package ru.calrarel.sync.requiem;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.NativeImage;
import host.Launcher;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The eye-glow texture: SkinEyeGlow.texture on a skin in the client. */
class SkinEyeGlowTest {
    /**
     * WHITE and IRIS make up each eye; only output scaled from IRIS pixels is expected to be
     * painted.
     */
    private static final int SKIN = 0xFFC68E6B, WHITE = 0xFFFFFFFF, IRIS = 0xFF2B3A8F;
    private static Launcher l;
    /** A transparent 384×128 base, found on the classpath as the resource pack would have it. */
    private static final Identifier BASE = Identifier.fromNamespaceAndPath("calrarel_sync", "textures/entity/eye_glow_test.png");

    @BeforeAll
    static void start() throws Exception {
        l = Launcher.start(Files.createTempDirectory("eyes"), "Steve");
        // The directory the test classes load from, so a PNG written under assets/calrarel_sync/
        // there is found at BASE's path.
        Path root = Path.of(SkinEyeGlowTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path png = root.resolve("assets/calrarel_sync/" + BASE.getPath());
        Files.createDirectories(png.getParent());
        // 384×128 is the 48×16 top band of the skin at 8 output pixels per skin pixel, which
        // matches the coordinates the tests expect.
        ImageIO.write(new BufferedImage(384, 128, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
    }

    @AfterAll
    static void stop() { l.stop(); }

    /** A 64×64 skin whose face (8..15, 8..15) has eyes on row 4: white+iris on the left, iris+white on the right. */
    private static Identifier skin(String name, int width, boolean hatEyes) {
        NativeImage img = new NativeImage(width, 64, true);
        // The hat layer's face starts at x 40 rather than 8; the face at 8..15 is filled either
        // way, so a skin with hat eyes has none on its face.
        int fx = hatEyes ? 40 : 8;
        for (int y = 8; y < 16; y++) for (int x = 8; x < 16; x++) img.setPixel(x, y, SKIN);
        // The 48-wide minimum keeps hat eyes, which reach x 46, inside the image; the 60-wide skin
        // in the fallback test still gets eyes.
        if (width >= 48) {
            img.setPixel(fx + 1, 12, WHITE); img.setPixel(fx + 2, 12, IRIS);
            img.setPixel(fx + 5, 12, IRIS); img.setPixel(fx + 6, 12, WHITE);
        }
        Identifier id = Identifier.fromNamespaceAndPath("calrarel", "skins/" + name);
        l.client().getTextureManager().register(id, new DynamicTexture(() -> name, img));
        return id;
    }

    private static NativeImage pixels(Identifier id) {
        return ((DynamicTexture) l.client().getTextureManager().getTexture(id)).getPixels();
    }

    @Test
    void pupilsArePaintedRedOnTheFaceAndGoldOnTheHat() {
        TextureManager tm = l.client().getTextureManager();
        Identifier red = SkinEyeGlow.texture(skin("steve", 64, false), false, MarkPayload.Color.RED, BASE);
        assertTrue(red.getPath().startsWith("generated/eye_glow/"), red.toString());
        assertNotNull(tm.getTexture(red));
        NativeImage g = pixels(red);
        // The iris pixel (face x 2 / x 5) is 4×4 cells of the 32-grid; each pupil cell is painted 2×2 from
        // x 64, y 64: the pupils are found inside the irises (x 80..83 and 108..111, rows 96..103), the top
        // row in the light edge colour.
        for (int x : new int[]{80, 83, 108, 111}) {
            // Output coordinates are 8 times skin ones: the irises at skin x 10 and 13 start at 80
            // and 104, and row 12 starts at 96; the pupil is the 4-pixel half of each iris beside
            // its white.
            assertEquals(0xFFFF9D99, g.getPixel(x, 96), "top edge at x " + x);
            assertEquals(0xFFFF4249, g.getPixel(x, 100), "pupil at x " + x);
        }
        // the whites beside the pupils and the rest of the face stay unpainted
        for (int[] p : new int[][]{{78, 100}, {112, 100}, {92, 100}, {82, 94}, {82, 104}})
            assertEquals(0, g.getPixel(p[0], p[1]), p[0] + "," + p[1]);
        // the same skin and colour come back from the cache
        assertEquals(red, SkinEyeGlow.texture(Identifier.fromNamespaceAndPath("calrarel", "skins/steve"), false, MarkPayload.Color.RED, BASE));

        Identifier gold = SkinEyeGlow.texture(skin("alex", 64, true), true, MarkPayload.Color.GOLD, BASE);
        assertNotEquals(red, gold);
        // The hat iris at skin x 42 gives 42·8 = 336, which is 320 + 16.
        assertEquals(0xFFFFF3B5, pixels(gold).getPixel(320 + 16, 96));
        assertEquals(0xFFFFDA60, pixels(gold).getPixel(320 + 16, 100));
        assertEquals(0, pixels(gold).getPixel(80, 100), "the hat variant paints only the hat area");
    }

    @Test
    void unusableSkinsAndBasesGiveTheFallback() {
        // a skin that is not 64·n wide has no face to read
        assertEquals(BASE, SkinEyeGlow.texture(skin("odd", 60, false), false, MarkPayload.Color.RED, BASE));
        // an unknown skin, and a base that does not exist, also give the fallback
        Identifier none = Identifier.fromNamespaceAndPath("calrarel", "skins/nobody");
        assertEquals(BASE, SkinEyeGlow.texture(none, false, MarkPayload.Color.RED, BASE));
        Identifier missing = Identifier.fromNamespaceAndPath("calrarel_sync", "textures/entity/none.png");
        // The fallback is the base id passed in, even one with no file behind it.
        assertEquals(missing, SkinEyeGlow.texture(skin("kai", 64, false), false, MarkPayload.Color.RED, missing));
    }
}
