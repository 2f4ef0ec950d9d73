package ru.calrarel.sync;

/** Число с пробелами вместо запятых между разрядами. */
final class TradeServerFmt {
    /**
     * In a comma-grouping locale, 1234567 becomes "1 234 567".
     */
    static String fmt(long n) {
        return String.format("%,d", n).replace(',', ' ');
    }
}
