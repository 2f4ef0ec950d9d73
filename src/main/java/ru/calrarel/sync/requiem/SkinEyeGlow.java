/*
 * Builds and caches glow textures that light up the pupils found in a player skin's face.
 * texture() gets the skin's pixels, either from a DynamicTexture the texture manager already holds
 * or from the resource manager. It passes them through mask() to SkinEyes.find, paints the
 * returned cells into a copy of the fallback image with paint(), and registers that image under a
 * generated id. texture() fills the static CACHE and clear() releases the generated ids in it and
 * empties it.
 */
package ru.calrarel.sync.requiem;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

final class SkinEyeGlow {
    /**
     * The live texture object is part of the key, so if the manager holds a different texture for
     * the same skin id, that skin gets a new entry.
     */
    private record Key(Identifier skin, AbstractTexture source, boolean hat, MarkPayload.Color color) {
    }

    private static final Map<Key, Identifier> CACHE = new HashMap<>();
    private static final int LIMIT = 96;
    private static long serial;

    static Identifier texture(Identifier skin, boolean hat, MarkPayload.Color color, Identifier fallback) {
        Minecraft minecraft = Minecraft.getInstance();
        TextureManager textures = minecraft.getTextureManager();
        AbstractTexture texture = textures.getTexture(skin);
        Key key = new Key(skin, texture, hat, color);
        if (CACHE.containsKey(key))
            return CACHE.get(key);
        // Once LIMIT keys are stored, every new key gets the fallback without being cached, until
        // clear() runs.
        if (CACHE.size() >= LIMIT)
            return fallback;

        Identifier result = fallback;
        try {
            boolean[] eyes;
            if (texture instanceof DynamicTexture dynamic && dynamic.getPixels() != null) {
                eyes = mask(dynamic.getPixels(), hat);
            } else {
                try (InputStream stream = minecraft.getResourceManager().open(skin);
                     NativeImage skinImage = NativeImage.read(stream)) {
                    eyes = mask(skinImage, hat);
                }
            }
            if (eyes != null) {
                try (InputStream resource = minecraft.getResourceManager().open(fallback)) {
                    NativeImage glow = NativeImage.read(resource);
                    paint(glow, eyes, hat, color);
                    // The counter makes each generated path unique, and clear() recognises these
                    // textures by this path prefix.
                    result = Identifier.fromNamespaceAndPath("calrarel_sync", "generated/eye_glow/" + serial++);
                    textures.register(result, new DynamicTexture(result::toString, glow));
                }
            }
        } catch (IOException | IllegalArgumentException ignored) {
            // Failures are not cached, so the same key is tried again on the next call.
            return fallback;
        }
        // The fallback is cached too when the skin has unusable dimensions, so that skin is not
        // read again.
        CACHE.put(key, result);
        return result;
    }

    static void clear() {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        for (Identifier texture : CACHE.values()) {
            if (texture.getPath().startsWith("generated/eye_glow/"))
                textures.release(texture);
        }
        CACHE.clear();
    }

    private static boolean[] mask(NativeImage skin, boolean hat) {
        // A 128x128 skin gives scale 2, so the face square at (16,16) is 16 pixels wide; a width
        // that is not a multiple of 64 yields null.
        int scale = skin.getWidth() / 64;
        if (scale < 1 || skin.getWidth() != scale * 64 || skin.getHeight() < scale * 16)
            return null;
        int size = SkinEyes.SIZE;
        int[] pixels = new int[size * size];
        int source = 8 * scale;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // At scale 1, sx = x*8/32, so each skin pixel fills a 4x4 block of the 32x32 grid.
                int sx = x * source / size;
                int sy = y * source / size;
                int base = skin.getPixel(8 * scale + sx, 8 * scale + sy);
                int second = hat ? skin.getPixel(40 * scale + sx, 8 * scale + sy) : 0;
                // The overlay pixel wins only at alpha 160 or more; without the hat, second is 0
                // and the base is always used.
                pixels[y * size + x] = second >>> 24 >= 160 ? second : base;
            }
        }
        return SkinEyes.find(pixels);
    }

    private static void paint(NativeImage glow, boolean[] eyes, boolean hat, MarkPayload.Color color) {
        // Each grid cell becomes a 2x2 block inside a 64x64 area starting at row 64, so cell
        // (5,12) without the hat fills (74,88) to (75,89).
        int offsetX = hat ? 320 : 64;
        int light = color == MarkPayload.Color.RED ? 0xFFFF4249 : 0xFFFFDA60;
        int topEdge = color == MarkPayload.Color.RED ? 0xFFFF9D99 : 0xFFFFF3B5;
        for (int y = 0; y < SkinEyes.SIZE; y++) {
            for (int x = 0; x < SkinEyes.SIZE; x++) {
                if (!eyes[y * SkinEyes.SIZE + x])
                    continue;
                // Cells with no eye cell directly above them, including row 0, get the paler
                // top-edge colour.
                glow.fillRect(offsetX + x * 2, 64 + y * 2, 2, 2, y > 0 && eyes[(y - 1) * SkinEyes.SIZE + x] ? light : topEdge);
            }
        }
    }

}
