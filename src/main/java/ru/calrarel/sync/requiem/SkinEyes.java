/*
 * Locates pupils in a 32x32 ARGB face grid and returns them as a boolean mask with the same
 * indexing. find() estimates the face background colour and collects short horizontal runs of
 * contrasting pixels in rows 10 to 27, in a left band (columns 3 to 14) and a right band (17 to
 * 28). It scores every left/right pairing, flood-fills the best pair into eye regions with
 * trace(), and grows a dark pupil inside each region with pupil(). Colour tests use an RGB
 * Manhattan distance and an integer luminance. If no pair scores above zero, every cell of the
 * mask is false.
 */
package ru.calrarel.sync.requiem;

import java.util.ArrayList;
import java.util.List;

final class SkinEyes {
    static final int SIZE = 32;
    private static final int MIN_Y = 10;
    private static final int MAX_Y = 27;

    private record Run(int x0, int x1, int y, double contrast, boolean lightAndDark) {
        double center() {
            // This is the midpoint of the cells x0 to x1-1; cells 6 to 9 give 7.5.
            return (x0 + x1 - 1) * 0.5;
        }

        int width() {
            return x1 - x0;
        }
    }

    static boolean[] find(int[] pixels) {
        int bg = background(pixels);
        List<Run> left = runs(pixels, bg, 3, 15);
        List<Run> right = runs(pixels, bg, 17, 29);
        Run bestLeft = null;
        Run bestRight = null;
        // Starting at 0 means only pairs with a positive score can be chosen.
        double best = 0;
        for (Run l : left) {
            for (Run r : right) {
                int y = Math.abs(l.y - r.y);
                if (y > 4)
                    continue;
                // Two width-4 runs on row 19 with centres 7.5 and 23.5, contrast 100 and a
                // light-and-dark span each score 48 + 16 + 76 = 140. Their centres sum to 31
                // (mirrored about the grid) and their mean row is 19, so no penalty applies.
                double score = (l.contrast + r.contrast) * 0.24
                        + (l.width() + r.width()) * 2
                        + (l.lightAndDark ? 38 : 0) + (r.lightAndDark ? 38 : 0)
                        - y * 5
                        - Math.abs(l.center() + r.center() - (SIZE - 1)) * 2.0
                        - Math.abs((l.y + r.y) * 0.5 - 19.0) * 1.6;
                if (score > best) {
                    best = score;
                    bestLeft = l;
                    bestRight = r;
                }
            }
        }

        boolean[] eyes = new boolean[pixels.length];
        if (bestLeft != null) {
            trace(eyes, pixels, bg, bestLeft, 3, 15);
            trace(eyes, pixels, bg, bestRight, 17, 29);
        }
        // Only the pupil mask is returned; the eye regions are discarded.
        boolean[] pupils = new boolean[pixels.length];
        if (bestLeft != null) {
            pupil(pupils, eyes, pixels, 3, 15);
            pupil(pupils, eyes, pixels, 17, 29);
        }
        return pupils;
    }

    private static void pupil(boolean[] pupils, boolean[] eyes, int[] pixels, int x0, int x1) {
        // The extremes start inverted so that the first eye cell found sets them.
        int minX = x1, maxX = x0, minY = MAX_Y, maxY = MIN_Y, bright = 0, dark = 255;
        for (int py = MIN_Y; py <= MAX_Y; py++) {
            for (int px = x0; px < x1; px++) {
                int index = py * SIZE + px;
                if (!eyes[index])
                    continue;
                minX = Math.min(minX, px);
                maxX = Math.max(maxX, px);
                minY = Math.min(minY, py);
                maxY = Math.max(maxY, py);
                int lum = luminance(pixels[index]);
                bright = Math.max(bright, lum);
                dark = Math.min(dark, lum);
            }
        }
        // A region with a luminance span under 25 or fewer than three columns of extent gets no
        // pupil.
        if (bright - dark < 25 || maxX - minX < 2)
            return;
        double best = Double.POSITIVE_INFINITY;
        int seedX = -1, seedY = -1;
        for (int py = minY; py <= maxY; py++) {
            for (int px = minX; px <= maxX; px++) {
                int index = py * SIZE + px;
                // Only rows that also hold a bright sclera cell are considered, so the seed lies
                // beside something light.
                if (!eyes[index] || !hasSclera(eyes, pixels, py, minX, maxX, dark, bright))
                    continue;
                int lum = luminance(pixels[index]);
                if (lum > dark + (bright - dark) * 0.48)
                    continue;
                // Dark cells near the centre of the region's box score lowest, and a horizontal
                // offset costs more than a vertical one.
                double score = lum + 9.0 * Math.abs(px - (minX + maxX) * 0.5) + 7.0 * Math.abs(py - (minY + maxY) * 0.5);
                if (score < best) {
                    best = score;
                    seedX = px;
                    seedY = py;
                }
            }
        }
        if (seedX < 0)
            return;

        int seed = pixels[seedY * SIZE + seedX];
        // The radius is a quarter of the region's extent, clamped to 1 to 3 columns either side of
        // the seed.
        int radius = Math.max(1, Math.min(3, (maxX - minX) / 4));
        // For dark 40 and bright 200, the cut is 40 + 86 = 126, against 116.8 for the seed test
        // and 144 for sclera.
        int cut = dark + (int) ((bright - dark) * 0.54);
        pupils[seedY * SIZE + seedX] = true;
        boolean grown;
        do {
            grown = false;
            // The loop repeats whole sweeps until none adds a cell, because a cell can only join
            // when it touches one already marked.
            for (int py = Math.max(minY, seedY - 5); py <= Math.min(maxY, seedY + 5); py++) {
                if (!hasSclera(eyes, pixels, py, minX, maxX, dark, bright))
                    continue;
                for (int px = Math.max(minX, seedX - radius); px <= Math.min(maxX, seedX + radius); px++) {
                    int index = py * SIZE + px;
                    // A cell joins only if it is in the eye region, no brighter than the cut, and
                    // within colour distance 110 of the seed.
                    if (pupils[index] || !eyes[index] || luminance(pixels[index]) > cut || distance(seed, pixels[index]) > 110)
                        continue;
                    if (pupils[index - 1] || pupils[index + 1] || pupils[index - SIZE] || pupils[index + SIZE]) {
                        pupils[index] = true;
                        grown = true;
                    }
                }
            }
        } while (grown);
    }

    private static boolean hasSclera(boolean[] eyes, int[] pixels, int py, int minX, int maxX, int dark, int bright) {
        for (int px = minX; px <= maxX; px++) {
            int index = py * SIZE + px;
            if (eyes[index] && luminance(pixels[index]) >= dark + (bright - dark) * 0.65)
                return true;
        }
        return false;
    }

    private static int luminance(int argb) {
        // The weights sum to 256, so pure white maps to 255.
        return ((argb >> 16 & 255) * 54 + (argb >> 8 & 255) * 183 + (argb & 255) * 19) >> 8;
    }

    private static int background(int[] pixels) {
        // There is one bucket per 12-bit quantised colour; samples keeps the last pixel seen in
        // each bucket as its representative.
        int[] votes = new int[4096];
        int[] samples = new int[4096];
        for (int y = 13; y < 28; y++) {
            for (int x = 4; x < SIZE - 4; x++) {
                // The votes come from the lower rows and the middle columns between the eyes.
                if (y >= 21 || x >= 13 && x <= 18) {
                    int argb = pixels[y * SIZE + x];
                    // colour quantised to 4 bits per channel
                    int key = (argb >> 12 & 0xF00) | (argb >> 8 & 0xF0) | (argb >> 4 & 0xF);
                    votes[key]++;
                    samples[key] = argb;
                }
            }
        }
        int best = 0;
        // Ties keep the lower key.
        for (int i = 1; i < votes.length; i++) {
            if (votes[i] > votes[best])
                best = i;
        }
        return samples[best];
    }

    private static List<Run> runs(int[] pixels, int bg, int x0, int x1) {
        List<Run> result = new ArrayList<>();
        for (int y = MIN_Y; y <= MAX_Y; y++) {
            int x = x0;
            while (x < x1) {
                int start = x, contrast = 0, max = 0, min = 255;
                while (x < x1 && feature(pixels[y * SIZE + x], bg)) {
                    contrast += distance(pixels[y * SIZE + x], bg);
                    int lum = luminance(pixels[y * SIZE + x]);
                    max = Math.max(max, lum);
                    min = Math.min(min, lum);
                    x++;
                }
                int width = x - start;
                if (width >= 2 && width <= 10)
                    result.add(new Run(start, x, y, contrast / (double) width, max - min >= 55));
                // A non-feature cell ends no run, so the scan steps past it.
                if (x == start)
                    x++;
            }
        }
        return result;
    }

    private static void trace(boolean[] eyes, int[] pixels, int bg, Run seed, int x0, int x1) {
        for (int x = seed.x0; x < seed.x1; x++)
            eyes[seed.y * SIZE + x] = true;
        // The fill is confined to 2 columns either side of the seed run within its band, and 6
        // rows above and below it within rows 10 to 27.
        int left = Math.max(x0, seed.x0 - 2);
        int right = Math.min(x1, seed.x1 + 2);
        int top = Math.max(MIN_Y, seed.y - 6);
        int bottom = Math.min(MAX_Y, seed.y + 6);
        boolean changed;
        do {
            changed = false;
            for (int y = top; y <= bottom; y++) {
                for (int x = left; x < right; x++) {
                    int index = y * SIZE + x;
                    // Candidates must look like features and be within distance 95 of some cell of
                    // the seed run, which keeps the fill to colours like the seed.
                    if (eyes[index] || !feature(pixels[index], bg) || !matchesRun(pixels, pixels[index], seed))
                        continue;
                    // The bounds checks stop the fill from reaching through the box edge,
                    // including row wrap at the band edges.
                    if (x > left && eyes[index - 1] || x + 1 < right && eyes[index + 1]
                            || y > top && eyes[index - SIZE] || y < bottom && eyes[index + SIZE]) {
                        eyes[index] = true;
                        changed = true;
                    }
                }
            }
        } while (changed);
    }

    private static boolean matchesRun(int[] pixels, int pixel, Run run) {
        for (int x = run.x0; x < run.x1; x++) {
            if (distance(pixel, pixels[run.y * SIZE + x]) < 95)
                return true;
        }
        return false;
    }

    private static boolean feature(int argb, int bg) {
        // A cell is a feature if it is strongly different from the background (distance 61 or
        // more). A milder difference of at least 24 also counts when the cell is at most 17 darker
        // and at least 15 less saturated than the background.
        return distance(argb, bg) >= 61
                || distance(argb, bg) >= 24 && luminance(argb) >= luminance(bg) - 17 && saturation(argb) <= saturation(bg) - 15;
    }

    private static int saturation(int argb) {
        int r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255;
        // Saturation here is the spread between the largest and smallest channel, from 0 to 255.
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
    }

    private static int distance(int a, int b) {
        // This is the sum of the absolute channel differences, ignoring alpha, ranging from 0 to
        // 765.
        return Math.abs((a >> 16 & 255) - (b >> 16 & 255))
                + Math.abs((a >> 8 & 255) - (b >> 8 & 255)) + Math.abs((a & 255) - (b & 255));
    }

}
