/*
 * Formats money with space-separated thousands plus ◈ (1234567 → "1 234 567 ◈") and times as m:ss.
 */
package ru.calrarel.sync;

import java.util.Locale;

/** Форматирование денег и времени. */
final class FamiliarServerless {
    private FamiliarServerless() {}

    static String money(long v) {
        return String.format(Locale.ROOT, "%,d", v).replace(',', ' ') + " ◈";
    }

    static String mmss(long ms) {
        // Partial seconds round up; negative input shows 0:00.
        long s = Math.max(0, (ms + 999) / 1000);
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }
}
