/*
 * Static catalog of car specs keyed by id in insertion order and filled once by the static
 * initializer. get returns the matching Spec, and unknown or null ids fall back to the mustang
 * entry. Spec values drive seat placement, exhaust and dust positions, and wheel spin radius. They
 * also give the bone paths the renderer turns as wheels and doors.
 */
package ru.calrarel.sync;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Каталог моделей машин: id → Spec. Неизвестный id даёт mustang. */
final class CarModels {
    /** Колесо: путь от корня модели до бона. */
    record Wheel(String path, boolean front) {}

    /**
     * Lengths are in blocks except wheelRadiusPx, which is in model pixels before scale. rearZ and
     * exhaustY place the exhaust pipes, and seatSide, seatY and seatZ place the first seat,
     * mirrored for the second. Wheel and door paths are slash-separated child names from the model
     * root.
     */
    record Spec(String id, String name, float scale, float wheelRadiusPx,
                double seatSide, double seatY, double seatZ, double rearZ,
                double exhaustY, List<Wheel> wheels,
                List<String> doorsLeft, List<String> doorsRight,
                String credit, boolean deluxe) {}

    static final Map<String, Spec> ALL = new LinkedHashMap<>();

    private static void add(Spec s) { ALL.put(s.id(), s); }

    static Spec get(String id) {
        Spec s = ALL.get(id);
        // The mustang entry must stay registered, because every fallback depends on it.
        return s != null ? s : ALL.get("mustang");
    }

    static {
        // Empty door lists mean that model animates no doors.
        add(new Spec("mustang", "Мустанг", 0.72f, 7f,
                0.42, -0.36, 0.1, 2.25, 0.28,
                List.of(new Wheel("mustang_wheels/left_front_wheel", true),
                        new Wheel("mustang_wheels/right_front_wheel", true),
                        new Wheel("mustang_wheels/left_back_wheel", false),
                        new Wheel("mustang_wheels/right_back_wheel", false)),
                List.of("mustang/left_door"), List.of("mustang/right_door"),
                "«Ford Mustang 65-69 Modified» by sample_author_a — Blockbench Workshop (CC BY 4.0)",
                false));
        add(new Spec("ae86", "Тойота Спринтер Труэно AE86", 0.6f, 7.5f,
                0.31, -0.18, 0.12, 2.0, 0.22,
                List.of(new Wheel("car/wheels/wheel_1", true),
                        new Wheel("car/wheels/wheel_3", true),
                        new Wheel("car/wheels/wheel_2", false),
                        new Wheel("car/wheels/wheel_4", false)),
                List.of(), List.of(),
                "«Toyota Trueno A86» by sample_author_b — Blockbench Workshop (CC BY 4.0)",
                false));
        add(new Spec("lambo", "Ламборгини", 0.85f, 6f,
                0.36, -0.46, 0.05, 1.9, 0.3,
                List.of(new Wheel("wheel_front_right", true),
                        new Wheel("wheel_front_left", true),
                        new Wheel("wheel_rear_right", false),
                        new Wheel("wheel_rear_left", false)),
                List.of(), List.of(),
                "«Lambo» by sample_author_c — Blockbench Workshop (CC0)",
                true));
    }
}
