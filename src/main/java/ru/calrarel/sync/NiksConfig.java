/*
 * Mutable holder of default settings for the owner's abilities, grouped by feature into toggles,
 * ranges, damage and heal amounts, effect durations and levels, and per-ability cooldowns. The
 * class has no logic, only field initializers. NiksHooks reads pvp_players,
 * guardian_attacks_players and wardens_friendly from NiksServer.cfg to decide guardian targeting
 * and warden behaviour.
 */
package ru.calrarel.sync;

/** Настройки способностей владельца (см. NiksServer). */
public final class NiksConfig {

    // Общее
    public boolean enabled = true;
    public String owner_name = "ExampleOwner";
    /** UUID владельца; пустая строка — не задан. */
    public String owner_uuid = "";
    /**
     * NiksHooks.guardianHitsPlayers requires both this flag and guardian_attacks_players. With
     * this default of false, the guardian never targets players, whatever the guardian flag says.
     */
    public boolean pvp_players = false;
    public boolean join_announce = true;
    // Сердцебиение
    public boolean heartbeat = true;
    public double heartbeat_range = 32;
    /**
     * Fields ending in _ticks count game ticks. At the standard 20 ticks per second, 30 ticks is
     * 1.5 s and 14 ticks is 0.7 s.
     */
    public int heartbeat_interval_ticks = 30;
    public int heartbeat_fast_interval_ticks = 14;
    public double heartbeat_fast_below_health = 0.3;
    public boolean infection_particles = true;
    /** Как часто спавнятся частицы, в тиках. */
    public int particles_every_ticks = 5;

    // Вардены
    public boolean wardens_friendly = true;
    public int warden_provoke_seconds = 30;

    // Зрение
    public boolean vision = true;
    public double vision_range = 40;

    // Поглощение душ
    public boolean soul_absorption = true;
    public double soul_range = 16;
    public float soul_heal = 2f;

    // Разлом (rift)
    public double rift_range = 30;
    public float rift_damage = 30f;
    public double rift_width = 1.6;
    public int rift_darkness_seconds = 6;
    public int rift_cooldown = 25;

    // Гнев (wrath)
    public double wrath_radius = 15;
    public float wrath_damage = 20f;
    public double wrath_knockback = 1.4;
    public int wrath_slow_seconds = 6;
    public int wrath_slow_level = 3;
    public int wrath_cooldown = 50;

    // Шаг (step)
    public double step_distance = 10;
    public double step_blast_radius = 4;
    public float step_blast_damage = 8f;
    public int step_cooldown = 20;

    // Печать (seal)
    public double seal_range = 30;
    public float seal_tick_damage = 4f;
    public int seal_seconds = 12;
    public int seal_spread_count = 3;
    public double seal_spread_radius = 8;
    public int seal_cooldown = 60;

    // Страж (guardian)
    public boolean guardian_attacks_players = true;
    public int guardian_seconds = 90;
    public double guardian_guard_range = 24;
    public int guardian_cooldown = 600;

    // Отказ от смерти
    public boolean death_refusal = true;
    public int refusal_seconds = 10;
    public float refusal_heal_fraction = 0.6f;
    public int refusal_resistance_level = 4;
    public int refusal_cooldown = 1800;

    // Эхо-рассечение (cleave) и Скалковая хватка (grasp)
    public double cleave_range = 9;
    /**
     * The angle applies on each side of the facing direction, so the full arc is 140 degrees.
     */
    public double cleave_angle = 70; // ± градусов
    public float cleave_damage = 9f;
    public int cleave_darkness_seconds = 3;
    public int cleave_cooldown = 8;
    public double grasp_range = 24;
    public double grasp_radius = 5;
    public float grasp_damage = 5f;
    public int grasp_root_seconds = 3;
    public int grasp_cooldown = 15;

    // Рывок глубин (dash)
    public double dash_distance = 9;
    public float dash_damage = 6f;
    public int dash_resist_seconds = 2;
    public int dash_cooldown = 10;

    // Пульс сердца (pulse)
    public double pulse_radius = 16;
    public float pulse_heal = 8f;
    public int pulse_shield_seconds = 10;
    public int pulse_cooldown = 35;

    // Форма Вардена
    public double form_heal_radius = 50;
    public float form_heal_amount = 2f;
    public int form_heal_interval_ticks = 40; // 2 сек
    public double form_ability_power = 1.25;
    public int form_seconds = 30;
    public int ult_form_cooldown = 120;

    public double form_scale = 1.6;
    public int form_strength_level = 1;
    public int form_resistance_level = 1;

    // Ульта
    public int ult_seconds = 30;
    public int ult_cooldown = 3600;
    public double ult_heartbeat_range = 100;
    public double ult_wave_radius = 20;
    public float ult_wave_damage = 40f;
    public double ult_melee_multiplier = 3;
    public double ult_ability_power = 1.5;
    public double ult_cooldown_factor = 0.5;
    public float ult_aura_damage = 10f;
    public double ult_aura_radius = 8;
    public int ult_aura_interval_ticks = 40; // 2 сек
}
