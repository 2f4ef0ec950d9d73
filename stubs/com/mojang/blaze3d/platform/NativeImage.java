// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage (host stub, not the real class).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** An ARGB pixel array in memory; PNGs are read with javax.imageio. */
public class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        // The clear flag is ignored because a Java array always starts zeroed, whereas Minecraft
        // zeroes its native buffer only when the flag is true.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("not an image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        img.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public static NativeImage read(byte[] bytes) throws IOException { return read(new ByteArrayInputStream(bytes)); }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public int getPixel(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("out of bounds: " + x + "," + y);
        return pixels[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("out of bounds: " + x + "," + y);
        pixels[y * width + x] = argb;
    }

    public void fillRect(int x, int y, int w, int h, int argb) {
        for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) setPixel(x + i, y + j, argb);
    }

    /** Copies the overlapping top-left area of another image into this one. */
    public void copyFrom(NativeImage other) {
        int w = Math.min(width, other.width), h = Math.min(height, other.height);
        for (int y = 0; y < h; y++) System.arraycopy(other.pixels, y * other.width, pixels, y * width, w);
    }

    /** Copies a w×h block at x,y to x+dx,y+dy, optionally mirrored. */
    public void copyRect(int x, int y, int dx, int dy, int w, int h, boolean flipX, boolean flipY) {
        int[] block = new int[w * h];
        for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) block[j * w + i] = getPixel(x + i, y + j);
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                setPixel(x + dx + (flipX ? w - 1 - i : i), y + dy + (flipY ? h - 1 - j : j), block[j * w + i]);
    }

    /**
     * Frees nothing, unlike Minecraft, which releases the native pixel memory here.
     */
    @Override
    public void close() {}
}
