/*
 * Static bridge from common code to client effects: each call reads the volatile handler once into
 * a local, forwards only when one is installed, and swallows any throwable so effect failures
 * never break the entity tick.
 */
package ru.calrarel.sync;

/**
 * Мост на клиентские эффекты. Все классы, которые ссылаются на клиентские
 * пакеты, живут только в CarClient. Общий код (CarEntity) вызывает этот
 * класс; на выделенном сервере поле h == null и вызовы ничего не делают.
 */
final class CarClientHook {
    interface H { void tick(CarEntity c, double speed); void seats(CarEntity c, int seats); }
    static volatile H h;

    private CarClientHook() {}

    static void tick(CarEntity c, double speed) {
        H x = h;
        if (x != null) try { x.tick(c, speed); } catch (Throwable ignored) {}
    }

    static void onSeats(CarEntity c, int seats) {
        H x = h;
        if (x != null) try { x.seats(c, seats); } catch (Throwable ignored) {}
    }
}
