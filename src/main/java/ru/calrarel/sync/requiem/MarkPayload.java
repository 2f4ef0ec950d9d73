/*
 * Holds only the two-value Color enum, RED and GOLD.
 */
package ru.calrarel.sync.requiem;

/** Метка Реквиема: цвет, которым светятся глаза на скине. */
final class MarkPayload {
    enum Color { RED, GOLD }
}
