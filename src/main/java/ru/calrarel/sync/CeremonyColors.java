/*
 * Picks one of seven fixed colours by absolute value modulo seven.
 */
package ru.calrarel.sync;

final class CeremonyColors {
    static int of(int k) {
        return new int[] {0x8A3BFF, 0xE2B860, 0xFFD95A, 0x2EE68A, 0xC0392B, 0xF0A830, 0x5EF0DC}[Math.abs(k) % 7];
    }
}
