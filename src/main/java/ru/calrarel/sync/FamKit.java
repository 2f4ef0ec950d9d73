/*
 * Defines five-slot ability kits for familiar species and runs them on the server. At class load a
 * static registry is filled with two passives, two actives and one ultimate per species, and
 * install copies the kits into the loaded familiar config. The periodic tick runs passives and
 * automatic casts, manual handles the owner's hotkeys, and onHit and onHurt adjust outgoing and
 * incoming damage from the two passive slots. Every active goes through cast, which dispatches on
 * the ability's type string and queues multi-step effects through later for serverTick to run.
 * Per-familiar combat state lives in the static ST map keyed by UUID, while cooldowns are
 * game-tick deadlines in the familiar's own cooldownUntil map.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Наборы способностей фамильяров: у каждого вида две пассивки (P), две активные (A)
 * и финальная (U); открываются по уровням.
 */
final class FamKit {

    private FamKit() {}

    /**
     * Visual and audio theme of an ability. The color feeds dust particles and the client fx JSON,
     * and cast and the passives use the particle and sound directly.
     */
    enum El {
        SCULK(0x1FC8BE, ParticleTypes.SCULK_SOUL, SoundEvents.SCULK_CLICKING),
        FIRE(0xFF7A1A, ParticleTypes.FLAME, SoundEvents.BLAZE_SHOOT),
        SUN(0xFFD23F, ParticleTypes.END_ROD, SoundEvents.BEACON_POWER_SELECT),
        PHOENIX(0xFFB03A, ParticleTypes.FLAME, SoundEvents.BLAZE_AMBIENT),
        HOLY(0xF5C542, ParticleTypes.END_ROD, SoundEvents.BELL_BLOCK),
        NATURE(0x6BD94F, ParticleTypes.HAPPY_VILLAGER, SoundEvents.AZALEA_LEAVES_PLACE),
        STONE(0xD8382B, ParticleTypes.CRIT, SoundEvents.ANVIL_LAND),
        STORM(0x8FD8FF, ParticleTypes.ELECTRIC_SPARK, SoundEvents.TRIDENT_THUNDER),
        SHADOW(0x3A2F4F, ParticleTypes.SQUID_INK, SoundEvents.PHANTOM_BITE),
        ABYSS(0x9B4DFF, ParticleTypes.REVERSE_PORTAL, SoundEvents.ENDERMAN_SCREAM),
        DEATH(0xC8D0D8, ParticleTypes.SOUL, SoundEvents.SKELETON_HURT),
        CRYSTAL(0x63E06B, ParticleTypes.WAX_ON, SoundEvents.AMETHYST_BLOCK_CHIME),
        SPIRIT(0x5AE0FF, ParticleTypes.SOUL_FIRE_FLAME, SoundEvents.SOUL_ESCAPE),
        PHYSICAL(0xC9A27A, ParticleTypes.CRIT, SoundEvents.PLAYER_ATTACK_KNOCKBACK);

        final int color;
        final ParticleOptions particle;
        final Holder<SoundEvent> sound;

        /**
         * The sound parameter is typed Object because the SoundEvents constants above come either
         * as holders or as bare SoundEvent values. Both kinds are normalized to a Holder, so
         * playSound always receives one type. Any other type would throw a ClassCastException
         * while the enum initializes.
         */
        El(int color, ParticleOptions particle, Object sound) {
            this.color = color;
            this.particle = particle;
            this.sound = sound instanceof Holder h ? h : Holder.direct((SoundEvent) sound);
        }

        /**
         * Builds a new dust option from the element's RGB color at the requested size on every
         * call. ring and the guard passive use it.
         */
        ParticleOptions dust(float scale) {
            return new DustParticleOptions(color, scale);
        }
    }

    /**
     * One ability definition. The meaning of a and b depends on type: a radius, a count, seconds,
     * a fraction or a damage multiplier. cd is in seconds. effectId names a status effect for
     * effect(), or for legacy types it is the key passed to FamiliarEntity.use. slot is P, A or U.
     */
    record Ab(String id, String name, String slot, String type, El el, int cd, double a, double b, String effectId, String desc) {
        /**
         * The category is written to the config and read by tick's behavior filter. Any type not
         * listed here counts as attack, including legacy, onhit, rage, thorns and lifesteal, so
         * behavior 3 skips every legacy active.
         */
        String kind() {
            return switch (type) {
                case "guard", "barrier", "dome", "toughness", "kb_immune", "taunt", "evade" -> "defense";
                case "aura", "heal_area", "grove", "detect", "regen_self", "owner_heal_low", "cleanse" -> "support";
                default -> "attack";
            };
        }

        /**
         * Only P slots count as passive; A and U are both castable slots.
         */
        boolean passive() {
            return slot.startsWith("P");
        }
    }

    /**
     * Read once at class load from the JVM system property calrarel.famDebug. It is true only when
     * the property equals "true", ignoring case, and it gates the manual-cast log lines.
     */
    static final boolean DEBUG = Boolean.getBoolean("calrarel.famDebug");
    /**
     * Maps species id to kit in insertion order. The order inside each list matters: positions 0
     * and 1 are passives, 2 and 3 actives, 4 the ultimate. open, manual, onHit and onHurt all
     * index by position.
     */
    static final Map<String, List<Ab>> KITS = new LinkedHashMap<>();
    /**
     * Maps ability id to definition across all species. Ids are built as species_suffix, so kits
     * for different species do not collide.
     */
    static final Map<String, Ab> BY_ID = new HashMap<>();
    /**
     * Runtime combat state per familiar UUID, created on demand by st(). tick, onHit, onHurt and
     * cast share it.
     */
    static final Map<UUID, St> ST = new HashMap<>();
    /**
     * Pending delayed actions. Each entry is an array of the due game tick as a Long, the
     * ServerLevel and the Runnable. later adds entries and serverTick drains them.
     */
    private static final List<Object[]> LATER = new ArrayList<>();
    /**
     * Fixed modifier ids. mod removes by id before adding, so applying a modifier again replaces
     * it instead of stacking, and endEmpower can remove the two empower modifiers by id.
     */
    private static final Identifier KB_ID = Identifier.fromNamespaceAndPath("calrarel_sync", "fam_kit_kb");
    private static final Identifier EMP_SCALE = Identifier.fromNamespaceAndPath("calrarel_sync", "fam_kit_scale");
    private static final Identifier EMP_SPEED = Identifier.fromNamespaceAndPath("calrarel_sync", "fam_kit_speed");

    /**
     * Registers a kit in both lookup maps. List.of makes the kit list immutable. A repeated
     * species key or ability id replaces the earlier entry.
     */
    private static void kit(String sp, Ab... list) {
        KITS.put(sp, List.of(list));
        for (Ab a : list) BY_ID.put(a.id, a);
    }

    /**
     * Builds a passive whose id is species_suffix, so P("bastion", "crimson", ...) yields
     * "bastion_crimson". A and U below differ only in the slot letter.
     */
    private static Ab P(String sp, String s, String name, String type, El el, int cd, double a, double b, String effect, String desc) {
        return new Ab(sp + "_" + s, name, "P", type, el, cd, a, b, effect, desc);
    }

    private static Ab A(String sp, String s, String name, String type, El el, int cd, double a, double b, String effect, String desc) {
        return new Ab(sp + "_" + s, name, "A", type, el, cd, a, b, effect, desc);
    }

    private static Ab U(String sp, String s, String name, String type, El el, int cd, double a, double b, String effect, String desc) {
        return new Ab(sp + "_" + s, name, "U", type, el, cd, a, b, effect, desc);
    }

    /**
     * Copies kits into the loaded config. For each kit whose species exists in config.species, it
     * creates or overwrites the config abilities by id, using kind() as the category. It then
     * replaces the species' ability list with the kit's ids in slot order. Kits for species
     * missing from the config are skipped.
     */
    static void install(FamiliarDefs.Config config) {
        for (Map.Entry<String, List<Ab>> e : KITS.entrySet()) {
            FamiliarDefs.Species species = config.species.get(e.getKey());
            if (species == null) continue;
            List<String> ids = new ArrayList<>();
            for (Ab a : e.getValue()) {
                FamiliarDefs.Ability ability = new FamiliarDefs.Ability(a.id, a.name, a.kind(), a.cd, a.desc);
                // Converts the one-letter slot into the config's slot names; anything other than P
                // or A becomes ult.
                ability.slot = a.slot.equals("P") ? "passive" : (a.slot.equals("A") ? "active" : "ult");
                config.abilities.put(a.id, ability);
                ids.add(a.id);
            }
            species.abilities = ids;
        }
        // Runs even when no kit matched a species. It sets five levels, one for each of the five
        // kit positions.
        config.unlock_levels = new int[]{1, 5, 10, 15, 20};
    }

    static {
        // Every kit lists five entries in the order P, P, A, A, U. Meaning of a and b by type:
        // onhit uses a as effect or burn seconds and b as the bonus damage fraction; rage uses a
        // as max stacks and b as the per-stack bonus; detect uses a as radius and b as glow
        // seconds. For nova, cone, pull and collapse, a is radius or range and b the damage
        // multiplier. For volley, chain, storm, blades and multicharge, a is a hit count. For mark
        // and empower, a is seconds and b the bonus. For barrier, a is the absorption amplifier
        // and b is seconds.
        kit("sculk_mite",
                P("sculk_mite", "jaws", "Цепкие жвала", "onhit", El.SCULK, 0, 2, 0, "slowness", "Каждый укус замедляет цель на 2 с."),
                P("sculk_mite", "tough", "Живучесть глубин", "regen_self", El.SCULK, 0, 1, 0, null, "Фамильяр понемногу восстанавливает здоровье."),
                A("sculk_mite", "echo", "Эхо-удар", "legacy", El.SCULK, 8, 0, 0, "echo_strike", "Следующий укус бьёт звуковой волной: доп. урон и отбрасывание."),
                A("sculk_mite", "spit", "Скалковый плевок", "volley", El.SCULK, 12, 1, 1.2, "slowness", "Плевок скалком в цель: урон и замедление."),
                U("sculk_mite", "swarm", "Рой глубин", "nova", El.SCULK, 40, 4, 1.5, "darkness", "Вокруг вырывается рой скалка: урон по области и тьма."));

        kit("whisperer",
                P("whisperer", "ear", "Чуткий слух", "detect", El.SCULK, 10, 16, 4, null, "Подсвечивает враждебных мобов в 16 блоках."),
                P("whisperer", "dread", "Шёпот страха", "onhit", El.SHADOW, 0, 3, 0, "weakness", "Укус ослабляет цель на 3 с."),
                A("whisperer", "snare", "Скалковые путы", "legacy", El.SCULK, 12, 0, 0, "sculk_snare", "Опутывает цель: замедление."),
                A("whisperer", "shield", "Щит глубин", "legacy", El.SCULK, 45, 0, 0, "deep_shield", "Когда у владельца меньше половины здоровья — поглощение урона."),
                U("whisperer", "silence", "Безмолвие", "pull", El.SHADOW, 40, 6, 1.0, "slowness", "Тишина стягивает врагов в 6 блоках к фамильяру и замедляет их."));

        kit("resonator",
                P("resonator", "echo_skin", "Кристальный отзвук", "thorns", El.CRYSTAL, 0, 0.25, 0, null, "Возвращает 25 % полученного урона нападающему."),
                P("resonator", "hum", "Гул", "aura", El.CRYSTAL, 8, 0, 0, "haste", "Владелец рядом копает и бьёт быстрее (Спешка)."),
                A("resonator", "pulse", "Звуковой импульс", "legacy", El.SCULK, 14, 0, 0, "sonic_pulse", "Волна по всем врагам рядом."),
                A("resonator", "chain", "Резонансная цепь", "chain", El.CRYSTAL, 14, 3, 1.0, null, "Звук перескакивает между тремя врагами."),
                U("resonator", "choir", "Кристальный хор", "storm", El.CRYSTAL, 45, 5, 1.4, null, "5 кристальных ударов по врагам вокруг за 4 с."));

        kit("echo_hunter",
                P("echo_hunter", "trail", "След звука", "detect", El.SCULK, 10, 24, 4, null, "Подсвечивает врагов в 24 блоках."),
                P("echo_hunter", "thrill", "Охотничий азарт", "rage", El.PHYSICAL, 0, 5, 0.06, null, "Каждый удар +6 % урона (до 5 раз), сбрасывается вне боя."),
                A("echo_hunter", "echo", "Эхо-удар", "legacy", El.SCULK, 8, 0, 0, "echo_strike", "Следующий укус бьёт звуковой волной."),
                A("echo_hunter", "leap", "Прыжок охотника", "charge", El.PHYSICAL, 12, 0, 1.6, null, "Прыжок на цель с тяжёлым ударом."),
                U("echo_hunter", "prey", "Метка добычи", "mark", El.SCULK, 40, 8, 0.4, null, "Цель помечена на 8 с: фамильяр бьёт её на 40 % сильнее."));

        kit("deep_warden",
                P("deep_warden", "heart", "Пульс сердца", "owner_heal_low", El.SCULK, 40, 6, 0, null, "Когда у владельца меньше 40 % здоровья — лечит его на 6."),
                P("deep_warden", "skin", "Скалковая кожа", "thorns", El.SCULK, 0, 0.2, 0, null, "Возвращает 20 % урона нападающему."),
                A("deep_warden", "pulse", "Звуковой импульс", "legacy", El.SCULK, 14, 0, 0, "sonic_pulse", "Волна по всем врагам рядом."),
                A("deep_warden", "snare", "Скалковые путы", "legacy", El.SCULK, 12, 0, 0, "sculk_snare", "Опутывает цель: замедление."),
                U("deep_warden", "boom", "Звуковой удар Хранителя", "cone", El.SCULK, 40, 10, 2.5, "darkness", "Звуковой удар Вардена конусом на 10 блоков."));

        // Bastion deals no damage through hurt or through onHit's bonus hit. Its kit therefore
        // works only through Resistance, knockback immunity, absorption, taunts and the dome's
        // pushback.
        kit("bastion",
                P("bastion", "crimson", "Алый бастион", "guard", El.STONE, 6, 10, 0, null, "Пока владелец в 10 блоках — у него Сопротивление."),
                P("bastion", "steadfast", "Непоколебимый страж", "kb_immune", El.STONE, 0, 0, 0, null, "Фамильяра невозможно отбросить."),
                A("bastion", "oath", "Клятва защитника", "barrier", El.STONE, 30, 2, 10, null, "Владелец получает сильное поглощение урона на 10 с."),
                A("bastion", "wall", "Каменная преграда", "taunt", El.STONE, 18, 10, 0, null, "Мобы, атакующие владельца, переключаются на Бастиона."),
                U("bastion", "dome", "Купол Бастиона", "dome", El.STONE, 60, 8, 8, null, "Купол на 8 с: союзники внутри получают Сопротивление II, враги выталкиваются наружу. Без урона."));

        kit("tavraks",
                P("tavraks", "fury", "Ярость лабиринта", "rage", El.PHYSICAL, 0, 6, 0.08, null, "Каждый удар +8 % урона (до 6 раз)."),
                P("tavraks", "hide", "Бычья шкура", "kb_immune", El.PHYSICAL, 0, 0, 0, null, "Тавракса невозможно отбросить."),
                A("tavraks", "charge", "Таранный рывок", "legacy", El.PHYSICAL, 12, 0, 0, "bull_charge", "Рывок к цели: тяжёлый удар и отбрасывание."),
                A("tavraks", "slam", "Сокрушительный удар", "nova", El.PHYSICAL, 16, 3.5, 2.0, "slowness", "Удар молотом о землю: урон вокруг и замедление."),
                U("tavraks", "rampage", "Бег по лабиринту", "multicharge", El.PHYSICAL, 45, 3, 1.8, null, "Три сокрушительных рывка подряд по разным врагам."));

        kit("aurelion",
                P("aurelion", "bless", "Боевое благословение", "aura", El.HOLY, 8, 0, 0, "strength", "Владелец рядом сильнее (Сила)."),
                P("aurelion", "seal", "Защитная печать", "guard", El.HOLY, 8, 12, 0, null, "Пока владелец в 12 блоках — у него Сопротивление."),
                A("aurelion", "blade", "Небесный клинок", "legacy", El.HOLY, 18, 0, 0, "divine_blade", "Золотой разрез по трём врагам; часть урона лечит владельца."),
                A("aurelion", "verdict", "Метка приговора", "mark", El.HOLY, 22, 6, 0.35, null, "Цель помечена на 6 с: урон Аурелиона по ней +35 %."),
                U("aurelion", "seven", "Семь золотых клинков", "blades", El.HOLY, 50, 7, 1.3, null, "Семь небесных клинков обрушиваются на врагов вокруг."));

        // Worked example for onhit: the blades passive ignites the target for 3 s and adds 0.15 to
        // the bonus fraction. With 6 rage stacks at 0.07 each, the fraction reaches 0.57. The
        // ultimate is the only zone whose id ends in _sun, so it pulses 8 times instead of 5.
        kit("salarion",
                P("salarion", "solar", "Солнечная энергия", "rage", El.SUN, 0, 6, 0.07, null, "Каждый удар копит свет: +7 % урона (до 6 раз)."),
                P("salarion", "blades", "Огненные клинки", "onhit", El.FIRE, 0, 3, 0.15, "fire", "Удары поджигают и наносят +15 % урона."),
                A("salarion", "nova", "Огненная нова", "legacy", El.FIRE, 16, 0, 0, "flame_nova", "Кольцо пламени вокруг."),
                A("salarion", "ray", "Луч солнца", "cone", El.SUN, 18, 9, 2.0, "fire", "Направленный луч света на 9 блоков."),
                U("salarion", "sun", "Малое солнце", "zone", El.SUN, 55, 6, 0.7, "fire", "Над полем боя загорается маленькое солнце: 8 с жара по врагам в 6 блоках."));

        kit("fenaris",
                P("fenaris", "wings", "Тёплые крылья", "aura", El.PHOENIX, 8, 0, 0, "regeneration", "Владелец рядом понемногу восстанавливается."),
                P("fenaris", "cleanse", "Очищающее пламя", "cleanse", El.PHOENIX, 15, 0, 0, null, "Снимает с владельца отрицательные эффекты."),
                A("fenaris", "feathers", "Огненные перья", "volley", El.PHOENIX, 14, 4, 1.0, "fire", "Пучок огненных перьев в четырёх врагов."),
                A("fenaris", "shield", "Защитные крылья", "barrier", El.PHOENIX, 35, 1, 8, null, "Крылья укрывают владельца: поглощение и лечение."),
                U("fenaris", "dawn", "Второй рассвет", "legacy", El.PHOENIX, 90, 0, 0, "phoenix_feather", "Когда у владельца мало здоровья — сильное лечение и защита (спасение от гибели)."));

        // Lifesteal heals 25 % of the familiar's base hit damage on every hit, not 25 % of the
        // damage actually dealt. The empower ultimate lasts 10 s and adds 0.6 to the bonus
        // fraction of each hit.
        kit("morgul",
                P("morgul", "fury", "Ярость Бездны", "rage", El.ABYSS, 0, 8, 0.07, null, "Каждый удар +7 % урона (до 8 раз)."),
                P("morgul", "drain", "Поглощение жизни", "lifesteal", El.ABYSS, 0, 0.25, 0, null, "Восстанавливает 25 % нанесённого урона."),
                A("morgul", "roar", "Рёв бездны", "legacy", El.ABYSS, 24, 0, 0, "abyss_roar", "Рёв: урон по области, иссушение и слабость."),
                A("morgul", "claws", "Призрачные когти", "charge", El.ABYSS, 14, 0, 1.8, "wither", "Рывок с когтями Бездны: урон и иссушение."),
                U("morgul", "beast", "Форма бестии", "empower", El.ABYSS, 60, 10, 0.6, null, "На 10 с Моргул растёт: урон +60 %, скорость и стойкость."));

        kit("ekhorn",
                P("ekhorn", "sense", "Обнаружение", "detect", El.SCULK, 10, 20, 4, null, "Подсвечивает врагов в 20 блоках."),
                P("ekhorn", "resonance", "Накопление резонанса", "rage", El.SCULK, 0, 5, 0.08, null, "Каждый удар +8 % урона (до 5 раз)."),
                A("ekhorn", "wave", "Резонанс скалка", "legacy", El.SCULK, 20, 0, 0, "sculk_resonance", "Звуковая волна скалка по области."),
                A("ekhorn", "pull", "Притяжение глубин", "pull", El.SCULK, 16, 7, 1.0, "slowness", "Стягивает врагов в 7 блоках к себе."),
                U("ekhorn", "sphere", "Схлопывающаяся сфера", "collapse", El.SCULK, 50, 9, 3, "darkness", "Сфера стягивает врагов и через 1,5 с схлопывается мощным ударом."));

        kit("brambleback",
                P("brambleback", "thorns", "Тернии", "thorns", El.NATURE, 0, 0.3, 0, null, "Возвращает 30 % урона нападающему."),
                P("brambleback", "roots", "Цепкие корни", "onhit", El.NATURE, 0, 2, 0, "slowness", "Удары замедляют цель."),
                A("brambleback", "burst", "Взрыв терний", "legacy", El.NATURE, 14, 0, 0, "bramble_burst", "Из земли вырываются горящие тернии."),
                A("brambleback", "trap", "Корневая ловушка", "zone", El.NATURE, 18, 4, 0.4, "slowness", "Корни 5 с держат врагов на месте."),
                U("brambleback", "thicket", "Пылающая чаща", "nova", El.FIRE, 45, 6, 2, "fire", "Чаща вспыхивает: урон и огонь в 6 блоках."));

        // A successful 20 % evade roll makes onHurt return 0 immediately.
        kit("the_entity",
                P("the_entity", "eyes", "Глаза из тьмы", "onhit", El.SHADOW, 0, 3, 0.1, "darkness", "Удары погружают цель во тьму."),
                P("the_entity", "elusive", "Неуловимость", "evade", El.SHADOW, 0, 0.2, 0, null, "20 % шанс полностью избежать удара."),
                A("the_entity", "scream", "Скример", "legacy", El.SHADOW, 30, 0, 0, "screamer", "Исчезает и появляется прямо перед врагом с жутким криком."),
                A("the_entity", "behind", "Тень за спиной", "charge", El.SHADOW, 14, 0, 1.6, "blindness", "Мгновенный рывок из тени: урон и слепота."),
                U("the_entity", "nightmare", "Кошмар", "nova", El.SHADOW, 50, 7, 2.2, "weakness", "Кошмар наяву: урон, слабость и тьма в 7 блоках."));

        kit("fire_dragon",
                P("fire_dragon", "scales", "Драконья чешуя", "aura", El.FIRE, 8, 0, 0, "fire_resistance", "Владелец рядом не боится огня."),
                P("fire_dragon", "claws", "Тлеющие когти", "onhit", El.FIRE, 0, 4, 0.1, "fire", "Удары поджигают цель."),
                A("fire_dragon", "fireball", "Огненный шар", "fireball", El.FIRE, 12, 2.5, 2.0, "fire", "Огненный шар взрывается у цели (без разрушения блоков)."),
                A("fire_dragon", "breath", "Драконье дыхание", "cone", El.FIRE, 16, 8, 2.0, "fire", "Пламя конусом на 8 блоков."),
                U("fire_dragon", "dive", "Огненное пикирование", "storm", El.FIRE, 50, 4, 1.8, "fire", "Дракон четырежды пикирует на врагов."));

        kit("dead_traveler",
                P("dead_traveler", "shield", "Щит странника", "toughness", El.DEATH, 0, 0.25, 0, null, "Получает на 25 % меньше урона."),
                P("dead_traveler", "path", "Последний путь", "onhit", El.DEATH, 0, 3, 0, "weakness", "Удары ослабляют цель."),
                A("dead_traveler", "bash", "Удар щитом", "nova", El.DEATH, 12, 2.5, 1.2, "slowness", "Удар щитом отбрасывает врагов рядом."),
                A("dead_traveler", "guard", "Стойкость мертвеца", "barrier", El.DEATH, 35, 1, 8, null, "Владелец получает поглощение урона."),
                U("dead_traveler", "march", "Марш мертвецов", "storm", El.DEATH, 45, 4, 1.4, null, "Призрачные мечи бьют врагов вокруг четыре раза."));

        kit("peridot_scout",
                P("peridot_scout", "sense", "Чутьё хищника", "detect", El.CRYSTAL, 10, 28, 4, null, "Подсвечивает врагов в 28 блоках."),
                P("peridot_scout", "claws", "Кристальные когти", "onhit", El.CRYSTAL, 0, 3, 0.2, "poison", "Удары +20 % урона и отравление."),
                A("peridot_scout", "pounce", "Бросок", "charge", El.CRYSTAL, 12, 0, 1.5, null, "Бросок на цель."),
                A("peridot_scout", "shards", "Осколки", "volley", El.CRYSTAL, 14, 3, 1.1, null, "Кристальные осколки в трёх врагов."),
                U("peridot_scout", "storm", "Кристальный шторм", "storm", El.CRYSTAL, 45, 6, 1.2, null, "Шесть кристальных ударов за 4 с."));

        kit("skeleton_lord",
                P("skeleton_lord", "crown", "Корона мёртвых", "toughness", El.DEATH, 0, 0.2, 0, null, "Получает на 20 % меньше урона."),
                P("skeleton_lord", "chill", "Могильный холод", "onhit", El.DEATH, 0, 3, 0, "slowness", "Удары замедляют цель."),
                A("skeleton_lord", "staff", "Удар посоха", "nova", El.DEATH, 14, 5, 1.2, "weakness", "Посох отбрасывает целые отряды."),
                A("skeleton_lord", "spikes", "Костяные шипы", "zone", El.DEATH, 18, 4, 0.5, "slowness", "Из земли 5 с растут костяные шипы."),
                U("skeleton_lord", "army", "Армия костей", "blades", El.DEATH, 50, 6, 1.4, null, "Шесть костяных копий падают на врагов."));

        kit("irritator",
                P("irritator", "seen", "Ты уже замечен", "detect", El.SHADOW, 10, 20, 4, null, "Подсвечивает врагов в 20 блоках."),
                P("irritator", "arms", "Длинные руки", "onhit", El.SHADOW, 0, 2, 0.15, "slowness", "Удары +15 % урона и замедление."),
                A("irritator", "scream", "Скример", "legacy", El.SHADOW, 30, 0, 0, "screamer", "Появляется прямо перед врагом с жутким криком."),
                A("irritator", "grab", "Хватка из темноты", "pull", El.SHADOW, 16, 6, 1.2, "blindness", "Тянет врагов из темноты к себе и ослепляет."),
                U("irritator", "panic", "Паника", "nova", El.SHADOW, 50, 8, 1.8, "weakness", "Ужас в 8 блоках: урон, слабость, замедление."));

        kit("sculken_raven",
                P("sculken_raven", "eye", "Острый глаз", "detect", El.SCULK, 10, 24, 4, null, "Подсвечивает врагов в 24 блоках."),
                P("sculken_raven", "peck", "Клевок в уязвимое", "onhit", El.SCULK, 0, 3, 0.2, "weakness", "Удары +20 % урона и слабость."),
                A("sculken_raven", "dive", "Пике", "charge", El.SCULK, 12, 0, 1.5, null, "Пикирует на цель."),
                A("sculken_raven", "flock", "Стая теней", "volley", El.SHADOW, 14, 4, 0.9, null, "Призрачные вороны клюют четырёх врагов."),
                U("sculken_raven", "feathers", "Буря перьев", "storm", El.SCULK, 45, 6, 1.1, null, "Шесть атак вихря перьев за 4 с."));

        kit("abyssal_warden",
                P("abyssal_warden", "pressure", "Давление глубин", "thorns", El.ABYSS, 0, 0.25, 0, null, "Возвращает 25 % урона нападающему."),
                P("abyssal_warden", "ancient", "Древняя стойкость", "toughness", El.ABYSS, 0, 0.2, 0, null, "Получает на 20 % меньше урона."),
                A("abyssal_warden", "roar", "Рёв бездны", "legacy", El.ABYSS, 24, 0, 0, "abyss_roar", "Рёв: урон, иссушение, слабость."),
                A("abyssal_warden", "boom", "Звуковой удар", "cone", El.SCULK, 18, 10, 2.2, "darkness", "Звуковой удар конусом на 10 блоков."),
                U("abyssal_warden", "tide", "Прилив бездны", "collapse", El.ABYSS, 55, 9, 2.5, "wither", "Глубина затягивает врагов и обрушивается на них."));

        kit("lantern_wraith",
                P("lantern_wraith", "light", "Свет фонаря", "aura", El.SPIRIT, 8, 0, 0, "night_vision", "Владелец рядом видит в темноте."),
                P("lantern_wraith", "soulfire", "Душевное пламя", "onhit", El.SPIRIT, 0, 3, 0.1, "fire", "Удары поджигают душевным пламенем."),
                A("lantern_wraith", "nova", "Огненная нова", "legacy", El.SPIRIT, 16, 0, 0, "flame_nova", "Кольцо пламени вокруг."),
                A("lantern_wraith", "guide", "Путеводный свет", "heal_area", El.SPIRIT, 30, 10, 6, null, "Лечит игроков в 10 блоках на 6."),
                U("lantern_wraith", "dance", "Хоровод душ", "storm", El.SPIRIT, 45, 5, 1.4, "fire", "Пять душ врезаются во врагов вокруг."));

        kit("elderbark_treant",
                P("elderbark_treant", "bark", "Древняя кора", "toughness", El.NATURE, 0, 0.2, 0, null, "Получает на 20 % меньше урона."),
                P("elderbark_treant", "blessing", "Благословение леса", "aura", El.NATURE, 8, 0, 0, "regeneration", "Владелец рядом понемногу восстанавливается."),
                A("elderbark_treant", "roots", "Удар корнями", "nova", El.NATURE, 14, 4, 1.5, "slowness", "Корни бьют из земли вокруг."),
                A("elderbark_treant", "grove", "Целебная роща", "grove", El.NATURE, 35, 6, 8, null, "Роща 8 с лечит союзников рядом."),
                U("elderbark_treant", "forest", "Древний лес", "grove", El.NATURE, 60, 9, 10, "slowness", "Лес на 10 с: лечит союзников, корни держат врагов."));

        kit("stormfeather_griffin",
                P("stormfeather_griffin", "static", "Грозовые перья", "onhit", El.STORM, 0, 2, 0.15, "slowness", "Удары бьют током: +15 % урона."),
                P("stormfeather_griffin", "wind", "Попутный ветер", "aura", El.STORM, 8, 0, 0, "speed", "Владелец рядом быстрее."),
                A("stormfeather_griffin", "dive", "Пикирование", "charge", El.STORM, 12, 0, 1.7, null, "Пикирует на цель быстрее молнии."),
                A("stormfeather_griffin", "chain", "Цепная молния", "chain", El.STORM, 15, 4, 1.1, null, "Молния перескакивает между четырьмя врагами."),
                U("stormfeather_griffin", "storm", "Гроза", "storm", El.STORM, 50, 6, 1.6, null, "Шесть ударов молний по врагам (без пожаров)."));

        // The second passive has type legacy, so passiveTick runs it through FamiliarEntity.use
        // with the key taunt. The ultimate's b of 0 gives an empower with no bonus damage but
        // Resistance III. While that empower lasts, onHurt also cuts this species' incoming damage
        // to 30 %.
        kit("moss_golem",
                P("moss_golem", "moss", "Мшистая броня", "toughness", El.NATURE, 0, 0.25, 0, null, "Получает на 25 % меньше урона."),
                P("moss_golem", "take", "Принять удар", "legacy", El.NATURE, 20, 0, 0, "taunt", "Мобы, напавшие на владельца, переключаются на голема."),
                A("moss_golem", "skin", "Каменная кожа", "barrier", El.NATURE, 30, 1, 10, null, "Владелец получает поглощение урона."),
                A("moss_golem", "spores", "Споры", "zone", El.NATURE, 18, 4, 0.3, "poison", "Облако спор 5 с: яд и урон врагам."),
                U("moss_golem", "hill", "Оживший холм", "empower", El.NATURE, 60, 8, 0, "taunt", "На 8 с голем каменеет: огромная стойкость, все враги рядом бьют только его."));
    }

    /**
     * State that must survive between calls: rage stacks and the tick of the last stacking hit;
     * one marked target by entity id (-1 means none) with its expiry tick and bonus; the empower
     * expiry tick and bonus; and whether the knockback modifier has been added.
     */
    static final class St {
        int rage;
        long rageAt;
        long markUntil;
        int markTarget = -1;
        double markBonus;
        long empowerUntil;
        double empowerBonus;
        boolean kbSet;
    }

    /**
     * Creates the state on first access, so callers never receive null.
     */
    static St st(FamiliarEntity f) {
        return ST.computeIfAbsent(f.getUUID(), k -> new St());
    }

    /**
     * Returns null when the familiar has no species or its species has no kit; every caller then
     * does nothing.
     */
    static List<Ab> kitOf(FamiliarEntity f) {
        return f.speciesId == null ? null : KITS.get(f.speciesId);
    }

    /**
     * Awakened familiars get a 1.25 multiplier through scale, an extra hit or amplifier level in
     * several abilities, and cooldowns cut by 15 %.
     */
    static boolean awakened(FamiliarEntity f) {
        return f.lvl >= FamiliarDefs.cfg.evolution2_level;
    }

    static double scale(FamiliarEntity f) {
        return awakened(f) ? 1.25 : 1.0;
    }

    /**
     * idx is a kit position, not a hotkey number.
     */
    static boolean open(FamiliarEntity f, int idx) {
        return f.lvl >= FamiliarDefs.unlockLevel(idx);
    }

    /**
     * Returns false only for familiars without a kit; otherwise it runs every unlocked ability
     * once and returns true.
     */
    static boolean tick(FamiliarEntity f, ServerLevel level, LivingEntity owner) {
        List<Ab> kit = kitOf(f);
        if (kit == null) return false;
        long now = level.getGameTime();
        int b = f.behavior();
        St st = st(f);
        // Rage clears all at once after more than 100 game ticks (5 s) without a stacking hit. For
        // example, if the last hit was at tick 1000, the stacks clear on the first call after tick
        // 1100.
        if (st.rage > 0 && now - st.rageAt > 100) st.rage = 0;
        // When the empower has expired, the empower fields reset and the scale and speed modifiers
        // are removed.
        if (st.empowerUntil > 0 && now > st.empowerUntil) endEmpower(f, st);
        for (int i = 0; i < kit.size(); i++) {
            // Locked positions are skipped, so a low-level familiar runs only its first unlocked
            // abilities.
            if (!open(f, i)) continue;
            Ab a = kit.get(i);
            if (a.passive()) {
                passiveTick(f, level, owner, a, now);
                continue;
            }
            // поведение 0 — только пассивки, 3 — лишь поддержка и защита
            if (b == 0) continue;
            if (b == 3 && !a.kind().equals("support") && !a.kind().equals("defense")) continue;
            // The cooldown starts only when cast reports success. An active that found no target
            // is retried on the next call instead of waiting out its cooldown.
            if (!ready(f, a, now)) continue;
            if (cast(f, level, owner, a, false)) startCd(f, a, now);
        }
        return true;
    }

    /**
     * Cooldowns are absolute game-tick deadlines keyed by ability id. With no entry, the ability
     * has never been used and is ready.
     */
    static boolean ready(FamiliarEntity f, Ab a, long now) {
        Long cd = f.cooldownUntil.get(a.id);
        return cd == null || cd <= now;
    }

    /**
     * The cooldown in seconds shrinks with evolution stage and awakening, is rounded, and is
     * floored at 1 s. Example: cd 40 at stage 2 gives 40 / 1.2 = 33.3; awakened, ×0.85 gives 28.3,
     * which rounds to 28, so the deadline becomes now + 560 ticks. A cd of 0 still yields 20
     * ticks.
     */
    static void startCd(FamiliarEntity f, Ab a, long now) {
        double cdSec = a.cd / (1.0 + 0.1 * FamiliarDefs.stage(f.lvl));
        if (awakened(f)) cdSec *= 0.85;
        f.cooldownUntil.put(a.id, now + 20L * Math.max(1, Math.round(cdSec)));
    }

    /** null — хотя бы одна способность сработала; иначе причина отказа. */
    static String manual(ServerPlayer p, int slot) {
        // All of the player's summoned familiars try the same slot, each with its own cooldown and
        // result.
        List<FamiliarEntity> fams = FamiliarServer.activeOf(p.getUUID());
        if (DEBUG) AdminServer.LOG.info("[fam kit] manual key {} by {} active={}", slot, p.getGameProfile().name(), fams.size());
        if (fams.isEmpty()) return "Нет призванного фамильяра.";
        // Only the message from the last failing familiar is kept. A success by any familiar makes
        // the method return null regardless.
        String reason = null;
        boolean any = false;
        for (FamiliarEntity f : fams) {
            List<Ab> kit = kitOf(f);
            if (kit == null) continue;
            int idx = slot == 0 ? 2 : (slot == 1 ? 3 : 4); // клавиши 0,1,2 → способности 2,3,4
            // Familiars whose kit is shorter than the requested position are skipped without
            // setting a reason.
            if (idx >= kit.size()) continue;
            Ab a = kit.get(idx);
            if (!open(f, idx)) {
                reason = a.name + " откроется на " + FamiliarDefs.unlockLevel(idx) + " уровне.";
                continue;
            }
            // The familiar's own level supplies the clock, because its cooldown deadlines were
            // written from that level's game time.
            ServerLevel level = (ServerLevel) f.level();
            long now = level.getGameTime();
            if (!ready(f, a, now)) {
                // Remaining seconds with one extra second added: 45 ticks left gives 45 / 20 + 1 =
                // 3.
                long left = (f.cooldownUntil.get(a.id) - now) / 20 + 1;
                reason = a.name + ": ещё " + left + " с.";
                continue;
            }
            // A manual cast passes true, so most types drop their automatic thresholds. When the
            // familiar has no target, they fall back to the nearest enemy within 12 blocks.
            boolean ok = cast(f, level, p, a, true);
            if (DEBUG) AdminServer.LOG.info("[fam kit] manual {} {} lvl={} -> {}", f.speciesId, a.id, f.lvl, ok);
            if (ok) {
                startCd(f, a, now);
                any = true;
            } else {
                reason = a.name + ": рядом нет подходящей цели.";
            }
        }
        return any ? null : reason;
    }

    /**
     * Runs one unlocked passive. Each periodic case uses the same test as regen_self below: the
     * pulse fires only when game time modulo the period is below 10.
     */
    private static void passiveTick(FamiliarEntity f, ServerLevel level, LivingEntity owner, Ab a, long now) {
        double sc = scale(f);
        switch (a.type) {
            case "regen_self" -> {
                // passiveTick runs on every 10th entity tick, so each periodic pulse fires on the
                // one call that lands in the first 10 ticks of its period. Here self-regen heals
                // a × scale every 40 ticks (2 s).
                if (now % 40 < 10 && f.getHealth() < f.getMaxHealth()) f.heal((float) (a.a * sc));
            }
            // Both types only add knockback resistance here: 1.0 for kb_immune and 0.5 for
            // toughness. toughness's damage cut is applied in onHurt. The kbSet flag makes this a
            // one-time step per state entry.
            case "kb_immune", "toughness" -> {
                St st = st(f);
                if (!st.kbSet) {
                    st.kbSet = true;
                    mod(f, Attributes.KNOCKBACK_RESISTANCE, KB_ID,
                            a.type.equals("kb_immune") ? 1.0 : 0.5,
                            AttributeModifier.Operation.ADD_VALUE);
                }
            }
            case "aura" -> {
                // The period is the cooldown in seconds, with a floor of 2. The effect lasts cd +
                // 3 seconds, so for cd 8 it refreshes every 160 ticks and lasts 220 ticks. That
                // leaves no gap while the owner stays within 16 blocks.
                if (owner == null || now % (20L * Math.max(2, a.cd)) >= 10) return;
                if (f.distanceToSqr(owner) > 16 * 16) return;
                Holder<MobEffect> e = effect(a.effectId);
                // effect() returns null for unknown ids, and then nothing is applied. Awakened
                // familiars raise the amplifier to II for every aura effect except night vision
                // and fire resistance. The three true flags make the effect ambient, with
                // particles and icon shown.
                if (e != null)
                    owner.addEffect(new MobEffectInstance(e, 20 * (a.cd + 3), awakened(f) && !a.effectId.equals("night_vision") && !a.effectId.equals("fire_resistance") ? 1 : 0, true, true, true), f);
            }
            case "guard" -> {
                if (owner == null || now % (20L * Math.max(2, a.cd)) >= 10) return;
                // The reach is a blocks, compared in squared form: bastion's 10 accepts owners up
                // to a squared distance of 100.
                if (f.distanceToSqr(owner) > a.a * a.a) return;
                // Gives Resistance II when awakened, lasting cd + 3 seconds like the auras.
                owner.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 20 * (a.cd + 3), awakened(f) ? 1 : 0, true, true, true), f);
                level.sendParticles(a.el.dust(1.0f), owner.getX(), owner.getY() + 1, owner.getZ(), 6, 0.4, 0.6, 0.4, 0);
            }
            case "detect" -> {
                // Needs no owner. Enemies within a × scale of the familiar glow for b seconds. For
                // example, an awakened whisperer scans 20 blocks every 200 ticks, and each glow
                // lasts 80 ticks.
                if (now % (20L * Math.max(2, a.cd)) >= 10) return;
                for (Mob t : enemies(f, level, f.position(), a.a * sc))
                    t.addEffect(new MobEffectInstance(MobEffects.GLOWING, (int) (20 * a.b), 0, true, false), f);
            }
            case "owner_heal_low" -> {
                // Fires only when the owner is at or below 40 % of max health and within 20
                // blocks. Unlike the other periodic passives, it is limited by the cooldown map
                // instead of the period test. Example: cd 40 at stage 0 heals 6, or 7.5 awakened,
                // at most once every 800 ticks.
                if (owner == null || owner.getHealth() > owner.getMaxHealth() * 0.4f) return;
                if (f.distanceToSqr(owner) > 20 * 20 || !ready(f, a, now)) return;
                owner.heal((float) (a.a * sc));
                level.sendParticles(ParticleTypes.HEART, owner.getX(), owner.getY() + 1.8, owner.getZ(), 4, 0.3, 0.3, 0.3, 0);
                startCd(f, a, now);
                FamiliarServer.fx(f, "ability", a.id);
            }
            case "cleanse" -> {
                if (owner == null || now % (20L * Math.max(2, a.cd)) >= 10) return;
                if (f.distanceToSqr(owner) > 16 * 16) return;
                boolean took = false;
                // Iterates a copy because removeEffect changes the owner's effect collection
                // during the loop.
                for (MobEffectInstance mi : new ArrayList<>(owner.getActiveEffects()))
                    if (mi.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                        owner.removeEffect(mi.getEffect());
                        took = true;
                    }
                // Particles and the client fx event are sent only when at least one harmful effect
                // was removed.
                if (took) {
                    level.sendParticles(a.el.particle, owner.getX(), owner.getY() + 1, owner.getZ(), 12, 0.4, 0.6, 0.4, 0.02);
                    FamiliarServer.fx(f, "ability", a.id);
                }
            }
            case "legacy" -> {
                // Legacy passives delegate to FamiliarEntity.use and start the cooldown only when
                // it reports success.
                if (ready(f, a, now) && f.use(level, a.effectId, owner)) startCd(f, a, now);
            }
            default -> {
            }
        }
    }

    /**
     * Adds kit effects to a hit on target; only kit positions 0 and 1 contribute. All bonuses add
     * up to one fraction. The extra damage is dealt as a separate mob-attack hit of base ×
     * fraction × scale; the original hit is not changed.
     */
    static void onHit(FamiliarEntity f, ServerLevel level, LivingEntity target) {
        List<Ab> kit = kitOf(f);
        if (kit == null) return;
        // base is the species damage at this level times the familiar's power, before scale is
        // applied.
        double base = FamiliarDefs.damage(f.species(), f.lvl) * f.power();
        St st = st(f);
        double bonus = 0;
        for (int i = 0; i < Math.min(2, kit.size()); i++) {
            if (!open(f, i)) continue;
            Ab a = kit.get(i);
            switch (a.type) {
                case "onhit" -> {
                    bonus += a.b;
                    // The fire id burns the target for a seconds instead of applying a status
                    // effect. Any other known id applies for a seconds at amplifier 0.
                    if ("fire".equals(a.effectId)) target.igniteForSeconds((float) a.a);
                    else {
                        Holder<MobEffect> e = effect(a.effectId);
                        if (e != null) target.addEffect(new MobEffectInstance(e, (int) (20 * a.a), 0), f);
                    }
                    level.sendParticles(a.el.particle, target.getX(), target.getY() + target.getBbHeight() * 0.6, target.getZ(), 4, 0.25, 0.25, 0.25, 0.02);
                }
                case "rage" -> {
                    // Stacks are capped at a, and the bonus uses the new count: tavraks at 6
                    // stacks adds 6 × 0.08 = 0.48.
                    st.rage = Math.min((int) a.a, st.rage + 1);
                    st.rageAt = level.getGameTime();
                    bonus += a.b * st.rage;
                }
                // Heals base × a whatever the hit actually did, and adds nothing to the bonus.
                case "lifesteal" -> f.heal((float) (base * a.a));
                default -> {
                }
            }
        }
        // The mark and empower bonuses are set by cast and stay valid until their stored game
        // ticks.
        if (st.markTarget == target.getId() && level.getGameTime() < st.markUntil) bonus += st.markBonus;
        if (st.empowerUntil > level.getGameTime()) bonus += st.empowerBonus;
        // The bonus must be positive. Example: base 10, with 3 rage stacks × 0.07 plus the blades
        // 0.15, gives 0.36; awakened ×1.25, that deals an extra 4.5. Bastion never deals this hit.
        if (bonus > 0.001 && !isBastion(f))
            target.hurtServer(level, f.damageSources().mobAttack(f), (float) (base * bonus * scale(f)));
    }

    /** Возвращает новый урон входящего удара. */
    static float onHurt(FamiliarEntity f, ServerLevel level, LivingEntity attacker, float damage) {
        // Checks only kit positions 0 and 1, in order, then applies the empowered-golem cut.
        List<Ab> kit = kitOf(f);
        if (kit == null) return damage;
        float dmg = damage;
        for (int i = 0; i < Math.min(2, kit.size()); i++) {
            if (!open(f, i)) continue;
            Ab a = kit.get(i);
            switch (a.type) {
                // scale also enlarges the reduction: 0.25 awakened becomes 0.3125, leaving 68.75 %
                // of the damage.
                case "toughness" -> dmg *= (float) (1.0 - a.a * scale(f));
                case "evade" -> {
                    // A successful dodge returns 0 at once, so no later slot and no golem cut
                    // runs.
                    if (level.getRandom().nextDouble() < a.a) {
                        level.sendParticles(a.el.particle, f.getX(), f.getY() + 0.8, f.getZ(), 10, 0.4, 0.5, 0.4, 0.02);
                        return 0;
                    }
                }
                case "thorns" -> {
                    // Thorns reflect a fraction of the original incoming damage, not the reduced
                    // amount. They never hit players or dead attackers. For example, 8 damage with
                    // 0.25 awakened returns 2.5.
                    if (attacker != null && !(attacker instanceof Player) && attacker.isAlive())
                        attacker.hurtServer(level, f.damageSources().thorns(f), (float) (damage * a.a * scale(f)));
                }
                default -> {
                }
            }
        }
        // An empowered moss golem keeps 30 % of whatever damage remains after the passives.
        if (st(f).empowerUntil > level.getGameTime() && "moss_golem".equals(f.speciesId)) dmg *= 0.3f;
        return dmg;
    }

    // ── движок способностей ───────────────────────────────────

    /** true — способность сработала. */
    static boolean cast(FamiliarEntity f, ServerLevel level, LivingEntity owner, Ab a, boolean manual) {
        // Unlike in onHit, scale is already in base here, so each type multiplies base only by its
        // own b.
        double sc = scale(f);
        double base = FamiliarDefs.damage(f.species(), f.lvl) * f.power() * sc;
        LivingEntity t = f.getTarget();
        // Players and dead entities are never used as the primary target.
        if (t != null && (!t.isAlive() || t instanceof Player)) t = null;
        // Only manual casts look for a fallback target: the nearest enemy within 12 blocks,
        // because enemies sorts nearest first.
        if (t == null && manual)
            t = enemies(f, level, f.position(), 12).stream().findFirst().orElse(null);
        boolean bastion = isBastion(f);
        switch (a.type) {
            case "legacy" -> {
                // Sets the fallback as the familiar's target, only in manual mode and only when it
                // had none, so the legacy effect has someone to act on.
                if (manual && f.getTarget() == null && t != null) f.setTarget(t);
                return f.use(level, a.effectId, owner);
            }
            case "nova" -> {
                List<Mob> hit = enemies(f, level, f.position(), a.a * sc);
                // An automatic cast needs two enemies in range, or a current target with at least
                // one enemy in range. A manual cast needs one enemy.
                if (hit.isEmpty() || !manual && hit.size() < 2 && t == null) return false;
                for (Mob e : hit) {
                    hurt(f, level, e, base * a.b, bastion);
                    apply(f, e, a.effectId, 4);
                    // Pushes each enemy away from the familiar with a horizontal force of 0.6.
                    push(e, e.position().subtract(f.position()), 0.6);
                }
                fx(level, "nova", a.el, f.position().add(0, 0.6, 0), null, null, a.a * sc, 900, -1);
                ring(level, a.el, f.position(), a.a * sc);
                sound(level, f, a.el, 1f, 0.8f);
            }
            case "cone" -> {
                // The target must be within the cone's scaled range.
                if (t == null || f.distanceTo(t) > a.a * sc) return false;
                Vec3 eye = f.getEyePosition();
                // The cone's axis runs from the familiar's eyes to the centre of the target's
                // bounding box.
                Vec3 dir = t.getBoundingBox().getCenter().subtract(eye).normalize();
                for (Mob e : enemies(f, level, f.position(), a.a * sc)) {
                    Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
                    // A dot product of unit vectors above 0.75 keeps enemies within about 41
                    // degrees of the axis. The length check avoids normalizing a vector for an
                    // enemy centred on the eye.
                    if (to.lengthSqr() > 0.01 && to.normalize().dot(dir) > 0.75) {
                        hurt(f, level, e, base * a.b, bastion);
                        apply(f, e, a.effectId, 4);
                        push(e, dir, 0.7);
                    }
                }
                // The cone effect is built here, not through fx, because it needs both endpoints
                // and no centre point.
                JsonObject j = LegacyServer.fxo("cone", a.el.color, 750);
                j.add("a", LegacyServer.ja(eye.add(dir.scale(0.5))));
                j.add("b", LegacyServer.ja(eye.add(dir.scale(a.a * sc))));
                LegacyServer.fx(level, eye, j);
                // Sculk cones play the warden sonic boom instead of the element's sound.
                if (a.el == El.SCULK) level.playSound(null, f.getX(), f.getY(), f.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.NEUTRAL, 1.2f, 1.1f);
                else sound(level, f, a.el, 1.2f, 0.9f);
            }
            case "volley" -> {
                // The search radius is a fixed 14 blocks; a only sets how many targets are struck.
                List<Mob> hit = enemies(f, level, f.position(), 14);
                if (hit.isEmpty()) return false;
                // Moves the current target to the front when it is in range, so it is always
                // struck first. remove succeeds only if it was in the list.
                if (t instanceof Mob tm && hit.remove(tm)) hit.add(0, tm);
                // Awakening adds one target: fenaris feathers strikes up to 5, or fewer if fewer
                // enemies are near.
                int n = (int) Math.max(1, a.a + (awakened(f) ? 1 : 0));
                for (int i = 0; i < Math.min(n, hit.size()); i++) {
                    Mob e = hit.get(i);
                    hurt(f, level, e, base * a.b, bastion);
                    apply(f, e, a.effectId, 4);
                    fx(level, "bolt", a.el, null, f.getEyePosition(), e.getBoundingBox().getCenter(), 0.4, 500, -1);
                }
                sound(level, f, a.el, 0.9f, 1.2f);
            }
            case "fireball" -> {
                // The range is a fixed 18 blocks; a is the splash radius around the target's feet.
                if (t == null || f.distanceTo(t) > 18) return false;
                Vec3 at = t.position();
                for (Mob e : enemies(f, level, at, a.a * sc)) {
                    // Deals full damage to the target and 60 % to every other enemy in the splash.
                    hurt(f, level, e, base * a.b * (e == t ? 1.0 : 0.6), bastion);
                    apply(f, e, a.effectId, 4);
                }
                fx(level, "bolt", a.el, null, f.getEyePosition(), at.add(0, 0.5, 0), 0.7, 500, -1);
                fx(level, "nova", a.el, at.add(0, 0.5, 0), null, null, a.a * sc, 700, -1);
                level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE, SoundSource.NEUTRAL, 0.8f, 1.2f);
            }
            case "chain" -> {
                if (t == null) return false;
                // Holds entities already struck, so no enemy is hit twice in one chain.
                List<LivingEntity> chain = new ArrayList<>();
                Vec3 from = f.getEyePosition();
                // Number of jumps: griffin's 4 becomes 5 when awakened.
                int n = (int) a.a + (awakened(f) ? 1 : 0);
                LivingEntity cur = t;
                for (int i = 0; i < n && cur != null; i++) {
                    // Each jump deals 15 % less than the one before: multipliers 1.0, 0.85, 0.7225
                    // and 0.614 for the first four links.
                    hurt(f, level, cur, base * a.b * Math.pow(0.85, i), bastion);
                    chain.add(cur);
                    fx(level, "chain", a.el, null, from, cur.getBoundingBox().getCenter(), 0.3, 500, -1);
                    level.sendParticles(a.el.particle, cur.getX(), cur.getY() + 1, cur.getZ(), 8, 0.3, 0.4, 0.3, 0.05);
                    from = cur.getBoundingBox().getCenter();
                    LivingEntity nx = null;
                    // 64 is 8 squared, matching the 8-block search, so only candidates closer than
                    // that replace it.
                    double best = 64;
                    for (Mob e : enemies(f, level, cur.position(), 8)) {
                        if (chain.contains(e)) continue;
                        double d = e.distanceToSqr(cur);
                        if (d < best) {
                            best = d;
                            nx = e;
                        }
                    }
                    // The chain ends early when no unhit enemy lies within 8 blocks of the last
                    // one struck.
                    cur = nx;
                }
                sound(level, f, a.el, 1f, 1.3f);
            }
            case "charge", "multicharge" -> {
                // a is the dash count only for multicharge; a plain charge always dashes once.
                int n = a.type.equals("multicharge") ? (int) a.a : 1;
                List<Mob> hit = enemies(f, level, f.position(), 14);
                // The target goes first, as in volley; here the empty check comes after the
                // reorder.
                if (t instanceof Mob tm && hit.remove(tm)) hit.add(0, tm);
                if (hit.isEmpty()) return false;
                for (int i = 0; i < Math.min(n, hit.size()); i++) {
                    Mob e = hit.get(i);
                    // Dashes are spaced 12 ticks apart. The first runs immediately because later
                    // runs zero-delay actions inline. For example, rampage dashes at 0, 12 and 24
                    // ticks.
                    later(level, i * 12, () -> {
                        // The enemy or the familiar may have died while the dash was queued.
                        if (!e.isAlive() || !f.isAlive()) return;
                        Vec3 behind = f.position();
                        Vec3 dir = e.position().subtract(f.position()).normalize();
                        // Lands 1.2 blocks short of the enemy, on the side facing the familiar's
                        // starting point, at the enemy's height.
                        Vec3 land = e.position().add(dir.scale(-1.2));
                        f.teleportTo(land.x, e.getY(), land.z);
                        hurt(f, level, e, base * a.b, bastion);
                        apply(f, e, a.effectId, 4);
                        // Knockback points away from where the familiar started, not from its
                        // landing spot.
                        push(e, e.position().subtract(behind), 1.0);
                        fx(level, "beam", a.el, null, behind.add(0, 0.6, 0), land.add(0, 0.6, 0), 0.5, 400, -1);
                        sound(level, f, a.el, 1f, 0.8f);
                    });
                }
            }
            case "pull", "collapse" -> {
                List<Mob> hit = enemies(f, level, f.position(), a.a * sc);
                if (hit.isEmpty() || !manual && hit.size() < 2 && t == null) return false;
                Vec3 c = f.position();
                for (Mob e : hit) {
                    Vec3 d = c.subtract(e.position());
                    if (d.lengthSqr() > 1) {
                        // Pull speed grows by 0.28 per block of distance, capped at 1.3, plus a
                        // 0.2 lift. An enemy 3 blocks away gets 0.84, and one 6 blocks away gets
                        // the cap. Enemies within one block are not moved.
                        e.setDeltaMovement(d.normalize().scale(Math.min(1.3, d.length() * 0.28)).add(0, 0.2, 0));
                        // Flags the velocity change so it is sent to clients.
                        e.hurtMarked = true;
                    }
                    apply(f, e, a.effectId, 3);
                    // pull deals damage immediately; collapse only applies its effect now and
                    // deals damage when it implodes.
                    if (a.type.equals("pull")) hurt(f, level, e, base * a.b, bastion);
                }
                fx(level, "vortex", a.el, c.add(0, 0.8, 0), null, null, a.a * sc, a.type.equals("collapse") ? 1600 : 1000, -1);
                sound(level, f, a.el, 1f, 0.6f);
                // The implosion comes 30 ticks (1.5 s) later. It is centred on wherever the
                // familiar then stands, with radius 4.5 × scale and the same base × b damage.
                if (a.type.equals("collapse")) later(level, 30, () -> {
                    if (!f.isAlive()) return;
                    for (Mob e : enemies(f, level, f.position(), 4.5 * sc)) {
                        hurt(f, level, e, base * a.b, bastion);
                        push(e, e.position().subtract(f.position()), 1.2);
                    }
                    fx(level, "nova", a.el, f.position().add(0, 0.8, 0), null, null, 5.0 * sc, 900, -1);
                    level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, f.getX(), f.getY() + 0.8, f.getZ(), 1, 0, 0, 0, 0);
                    if (a.el == El.SCULK)
                        level.playSound(null, f.getX(), f.getY(), f.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.NEUTRAL, 1.5f, 0.8f);
                    else sound(level, f, a.el, 1.5f, 0.6f);
                });
            }
            case "zone" -> {
                // Centred on the target's feet, or else on the nearest enemy within 10 blocks. The
                // centre then stays fixed for all pulses.
                Vec3 c = t != null ? t.position() : null;
                if (c == null) {
                    List<Mob> hit = enemies(f, level, f.position(), 10);
                    if (hit.isEmpty()) return false;
                    c = hit.get(0).position();
                }
                Vec3 cc = c;
                // One pulse per second: the id check gives salarion_sun 8 pulses and every other
                // zone 5. The first pulse runs at once.
                int ticks = (a.id.endsWith("_sun") ? 8 : 5);
                for (int i = 0; i < ticks; i++)
                    later(level, i * 20, () -> {
                        for (Mob e : enemies(f, level, cc, a.a * sc)) {
                            hurt(f, level, e, base * a.b, bastion);
                            apply(f, e, a.effectId, 2);
                            // Slowness zones also apply 30 ticks of Slowness IV each pulse, on top
                            // of apply's 2 s of Slowness II, so enemies are held between pulses.
                            if ("slowness".equals(a.effectId))
                                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 3), f);
                        }
                        ring(level, a.el, cc, a.a * sc);
                    });
                // The visual depends on the element: roots for nature, a pillar for sun and a
                // circle otherwise. It lasts one second per pulse.
                fx(level, a.el == El.NATURE ? "roots" : (a.el == El.SUN ? "pillar" : "circle"), a.el, cc, null, null, a.a * sc, ticks * 1000, -1);
                sound(level, f, a.el, 1f, 0.7f);
            }
            case "storm", "blades" -> {
                List<Mob> pool0 = enemies(f, level, f.position(), 12);
                // Same cast threshold as nova, over a fixed 12-block pool.
                if (pool0.isEmpty() || !manual && pool0.size() < 2 && t == null) return false;
                // Hit count, plus one when awakened.
                int n = (int) a.a + (awakened(f) ? 1 : 0);
                for (int i = 0; i < n; i++)
                    later(level, a.type.equals("blades") ? i * 5 : i * 14, () -> {
                        // Each strike searches again around the familiar's current position and
                        // picks one enemy at random, so the same enemy may be struck more than
                        // once.
                        List<Mob> pool = enemies(f, level, f.position(), 12);
                        if (pool.isEmpty()) return;
                        Mob e = pool.get(level.getRandom().nextInt(pool.size()));
                        hurt(f, level, e, base * a.b, bastion);
                        apply(f, e, a.effectId, 3);
                        // The visual drops from 6 blocks above the victim.
                        Vec3 top = e.position().add(0, 6, 0);
                        fx(level, a.type.equals("blades") ? "spear" : (a.el == El.STORM ? "bolt" : "beam"), a.el, null, top, e.position().add(0, 0.5, 0), 0.5, 500, -1);
                        level.sendParticles(a.el.particle, e.getX(), e.getY() + 0.5, e.getZ(), 14, 0.4, 0.4, 0.4, 0.05);
                        if (a.el == El.STORM)
                            level.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.NEUTRAL, 0.8f, 1.3f);
                        else sound(level, e, a.el, 0.8f, 1.1f);
                    });
            }
            case "mark" -> {
                if (t == null) return false;
                St st = st(f);
                // A familiar holds only one mark, so a new mark replaces the previous target and
                // bonus.
                st.markTarget = t.getId();
                // Duration is a seconds converted to ticks: 8 s becomes 160.
                st.markUntil = level.getGameTime() + (long) (20 * a.a);
                st.markBonus = a.b;
                t.addEffect(new MobEffectInstance(MobEffects.GLOWING, (int) (20 * a.a), 0), f);
                // The halo follows the marked entity through its id for the mark's duration.
                fx(level, "halo", a.el, t.position().add(0, t.getBbHeight() + 0.3, 0), null, null, 0.8, (int) (1000 * a.a), t.getId());
                sound(level, t, a.el, 1f, 1.4f);
            }
            case "empower" -> {
                // An automatic cast needs a target or any enemy within 10 blocks.
                if (!manual && t == null && enemies(f, level, f.position(), 10).isEmpty()) return false;
                St st = st(f);
                st.empowerUntil = level.getGameTime() + (long) (20 * a.a);
                st.empowerBonus = a.b;
                // The fixed ids make a recast replace these modifiers. endEmpower removes them
                // once tick sees the expiry.
                mod(f, Attributes.SCALE, EMP_SCALE, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
                mod(f, Attributes.MOVEMENT_SPEED, EMP_SPEED, 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
                // Gives Resistance III when b is about zero and Resistance II otherwise.
                f.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, (int) (20 * a.a), a.b <= 0.01 ? 2 : 1), f);
                if ("taunt".equals(a.effectId))
                    for (Mob e : enemies(f, level, f.position(), 10)) e.setTarget(f);
                fx(level, "aura", a.el, f.position(), null, null, 1.4, (int) (1000 * a.a), f.getId());
                level.sendParticles(a.el.particle, f.getX(), f.getY() + 1, f.getZ(), 30, 0.6, 0.8, 0.6, 0.06);
                sound(level, f, a.el, 1.4f, 0.6f);
            }
            // ── защитки ──────────────────────────────────────
            case "barrier" -> {
                // The owner must be within 20 blocks of the familiar.
                if (owner == null || f.distanceToSqr(owner) > 20 * 20) return false;
                // An automatic cast waits until the owner is at or below 70 % health, or an enemy
                // is within 8 blocks of them.
                if (!manual && owner.getHealth() > owner.getMaxHealth() * 0.7f
                        && enemies(f, level, owner.position(), 8).isEmpty())
                    return false;
                // Absorption lasts b seconds at amplifier a, plus one when awakened. For example,
                // bastion's oath gives amplifier 2 for 200 ticks, or 3 when awakened.
                owner.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, (int) (20 * a.b), (int) a.a + (awakened(f) ? 1 : 0)), f);
                owner.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, (int) (20 * Math.min(6, a.b)), 0), f);
                // Phoenix barriers also heal 4 × scale.
                if (a.el == El.PHOENIX) owner.heal((float) (4 * sc));
                fx(level, "dome", a.el, owner.position(), null, null, 1.3, 1200, owner.getId());
                sound(level, owner, a.el, 1f, 1.2f);
            }
            case "taunt" -> {
                if (owner == null) return false;
                List<Mob> provoked = new ArrayList<>();
                // Collects enemies in a box around the owner's block that are already targeting
                // the owner. An automatic cast needs at least one of them.
                for (Mob e : level.getEntitiesOfClass(Mob.class, new AABB(owner.blockPosition()).inflate(a.a),
                        e -> e instanceof Enemy && e.getTarget() == owner))
                    provoked.add(e);
                if (provoked.isEmpty() && !manual) return false;
                for (Mob e : enemies(f, level, owner.position(), a.a)) {
                    // A manual taunt redirects every enemy near the owner; an automatic one
                    // redirects only those targeting the owner.
                    if (manual || e.getTarget() == owner) e.setTarget(f);
                }
                fx(level, "ring", a.el, f.position(), null, null, a.a * 0.6, 700, -1);
                sound(level, f, a.el, 1f, 0.7f);
            }
            case "dome" -> {
                if (owner == null) return false;
                // An automatic cast needs two or more enemies within a blocks of the familiar, or
                // the owner at or below half health.
                if (!manual && enemies(f, level, f.position(), a.a).size() < 2 && owner.getHealth() > owner.getMaxHealth() * 0.5f)
                    return false;
                // The dome's centre is fixed at cast time, and later pulses use this point even if
                // the familiar moves.
                Vec3 c = f.position();
                // One pulse per second for b seconds.
                int ticks = (int) a.b;
                for (int i = 0; i < ticks; i++)
                    later(level, i * 20, () -> {
                        // A box query followed by a squared-distance check keeps the effect
                        // spherical. Every player inside gets Resistance II for 30 ticks, which
                        // overlaps the next pulse.
                        for (Player p : level.getEntitiesOfClass(Player.class, new AABB(c, c).inflate(a.a * sc)))
                            if (p.distanceToSqr(c) <= a.a * a.a * sc * sc)
                                p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 30, 1, true, true), f);
                        // Enemies inside the dome are pushed away from its centre each second.
                        for (Mob e : enemies(f, level, c, a.a * sc))
                            push(e, e.position().subtract(c), 0.9);
                    });
                fx(level, "dome", a.el, c, null, null, a.a * sc, ticks * 1000, -1);
                sound(level, f, a.el, 1.2f, 0.6f);
            }
            case "heal_area", "grove" -> {
                if (owner == null) return false;
                // grove centres on the familiar and heal_area on the owner. The centre stays fixed
                // for all pulses.
                Vec3 c = a.type.equals("grove") ? f.position() : owner.position();
                boolean needs = false;
                // An automatic cast needs at least one player in the box below 85 % health.
                for (Player p : level.getEntitiesOfClass(Player.class, new AABB(c, c).inflate(a.a * sc)))
                    if (p.getHealth() < p.getMaxHealth() * 0.85f) needs = true;
                if (!manual && !needs) return false;
                // grove heals 1 × scale per second for b seconds; heal_area heals b × scale once.
                // For example, an awakened lantern guide heals 7.5 in one pulse.
                int ticks = a.type.equals("grove") ? (int) a.b : 1;
                double heal = a.type.equals("grove") ? 1.0 * sc : a.b * sc;
                for (int i = 0; i < ticks; i++)
                    later(level, i * 20, () -> {
                        // Heals every player and every familiar inside the box, not only the owner
                        // and this familiar.
                        for (Player p : level.getEntitiesOfClass(Player.class, new AABB(c, c).inflate(a.a * sc)))
                            p.heal((float) heal);
                        for (FamiliarEntity fam : level.getEntitiesOfClass(FamiliarEntity.class, new AABB(c, c).inflate(a.a * sc)))
                            fam.heal((float) heal);
                        // A slowness effect id adds 30 ticks of Slowness IV to enemies in the
                        // sphere on each pulse.
                        if ("slowness".equals(a.effectId))
                            for (Mob e : enemies(f, level, c, a.a * sc))
                                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 3), f);
                        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, c.x, c.y + 0.5, c.z, 12, a.a * 0.4, 0.4, a.a * 0.4, 0);
                    });
                // Shows roots for grove and a halo for heal_area, lasting at least one second.
                fx(level, a.type.equals("grove") ? "roots" : "halo", a.el, c, null, null, a.a * sc, Math.max(1, ticks) * 1000, -1);
                sound(level, f, a.el, 1f, 1.2f);
            }
            default -> {
                // Unknown types cast nothing and start no cooldown; this includes passive-only
                // types such as onhit or rage.
                return false;
            }
        }
        // Every successful cast reports the ability id to clients.
        FamiliarServer.fx(f, "ability", a.id);
        return true;
    }

    /**
     * Bastion's species id switches off all damage from hurt and from onHit's bonus hit.
     */
    static boolean isBastion(FamiliarEntity f) {
        return "bastion".equals(f.speciesId);
    }

    /** Живые враги (или текущая цель фамильяра) в радиусе, ближние первыми. */
    static List<Mob> enemies(FamiliarEntity f, ServerLevel level, Vec3 c, double r) {
        // A box query followed by an exact sphere test. A mob that is not an Enemy qualifies only
        // when it is the familiar's current target. Familiars are never included, and
        // FamiliarServer.safeTarget has the final say.
        List<Mob> out = new ArrayList<>(level.getEntitiesOfClass(Mob.class, new AABB(c, c).inflate(r),
                e -> e.isAlive()
                        && (e instanceof Enemy || e == f.getTarget())
                        && !(e instanceof FamiliarEntity)
                        && e.distanceToSqr(c) <= r * r
                        && FamiliarServer.safeTarget(f, e)));
        // Sorts nearest first; callers rely on this for fallback targets and for the order of
        // volleys and charges. The result is a new ArrayList, so callers may reorder it.
        out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(c)));
        return out;
    }

    private static void hurt(FamiliarEntity f, ServerLevel level, LivingEntity target, double amount, boolean bastion) {
        // Zero or negative amounts deal nothing.
        if (bastion || amount <= 0) return; // Бастион урона не наносит
        target.hurtServer(level, f.damageSources().mobAttack(f), (float) amount);
        // Records the game tick of the familiar's latest hit, keyed by the victim's entity id.
        f.hits.put(target.getId(), level.getGameTime());
    }

    /**
     * fire ignites the target for the given seconds. slowness is applied at amplifier 1 (Slowness
     * II) and any other known effect at 0. Unknown ids do nothing.
     */
    private static void apply(FamiliarEntity f, LivingEntity target, String effect, int seconds) {
        if (effect == null) return;
        if (effect.equals("fire")) {
            target.igniteForSeconds(seconds);
            return;
        }
        Holder<MobEffect> e = effect(effect);
        if (e != null) target.addEffect(new MobEffectInstance(e, seconds * 20, effect.equals("slowness") ? 1 : 0), f);
    }

    /**
     * Maps the string ids used in kits to vanilla effects. Returns null for null and for ids such
     * as fire or legacy keys, and callers treat null as no effect.
     */
    static Holder<MobEffect> effect(String id) {
        if (id == null) return null;
        return switch (id) {
            case "slowness" -> MobEffects.SLOWNESS;
            case "weakness" -> MobEffects.WEAKNESS;
            case "wither" -> MobEffects.WITHER;
            case "poison" -> MobEffects.POISON;
            case "darkness" -> MobEffects.DARKNESS;
            case "blindness" -> MobEffects.BLINDNESS;
            case "glowing" -> MobEffects.GLOWING;
            case "haste" -> MobEffects.HASTE;
            case "strength" -> MobEffects.STRENGTH;
            case "regeneration" -> MobEffects.REGENERATION;
            case "fire_resistance" -> MobEffects.FIRE_RESISTANCE;
            case "night_vision" -> MobEffects.NIGHT_VISION;
            case "speed" -> MobEffects.SPEED;
            case "resistance" -> MobEffects.RESISTANCE;
            default -> null;
        };
    }

    /**
     * Ignores directions shorter than 0.01 blocks, where normalizing would give no usable
     * direction. Otherwise it pushes horizontally with the given strength and a fixed 0.25 lift,
     * then flags the entity so the velocity is sent to clients.
     */
    private static void push(LivingEntity e, Vec3 from, double power) {
        if (from.lengthSqr() < 1e-4) return;
        Vec3 d = from.normalize().scale(power);
        e.push(d.x, 0.25, d.z);
        e.hurtMarked = true;
    }

    /**
     * Builds a client fx JSON with LegacyServer.fxo from the type, the element color and a
     * lifetime in milliseconds. It adds p as a point, a and b as segment ends, r as radius, and e
     * as an entity id to follow when it is not negative. The JSON is sent around p, or around a
     * when p is null.
     */
    private static void fx(ServerLevel level, String type, El el, Vec3 p, Vec3 a, Vec3 b, double r, int ms, int ent) {
        JsonObject j = LegacyServer.fxo(type, el.color, ms);
        if (p != null) j.add("p", LegacyServer.ja(p));
        if (a != null) j.add("a", LegacyServer.ja(a));
        if (b != null) j.add("b", LegacyServer.ja(b));
        j.addProperty("r", r);
        if (ent >= 0) j.addProperty("e", ent);
        LegacyServer.fx(level, p != null ? p : a, j);
    }

    /**
     * Places 24 dust particles 15 degrees apart on a circle of radius r, just above c.
     */
    private static void ring(ServerLevel level, El el, Vec3 c, double r) {
        for (int i = 0; i < 24; i++) {
            double ang = i * Math.PI / 12;
            level.sendParticles(el.dust(1.2f), c.x + Math.cos(ang) * r, c.y + 0.15, c.z + Math.sin(ang) * r, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Plays the element's sound at the entity's position with no excluded player, so every nearby
     * listener hears it.
     */
    private static void sound(ServerLevel level, Entity at, El el, float vol, float pitch) {
        level.playSound(null, at.getX(), at.getY(), at.getZ(), el.sound, SoundSource.NEUTRAL, vol, pitch);
    }

    /**
     * Delays of zero or less run immediately in the caller, which is why the first pulse of zones,
     * domes, storms and charges lands in the same tick as the cast. Otherwise the due time is
     * taken from the given level's clock.
     */
    private static void later(ServerLevel level, int ticks, Runnable r) {
        if (ticks <= 0) {
            r.run();
            return;
        }
        LATER.add(new Object[]{level.getGameTime() + ticks, level, r});
    }

    /**
     * Runs queued actions that are due, comparing each entry against the clock of its own level.
     */
    static void serverTick(MinecraftServer server) {
        if (LATER.isEmpty()) return;
        // Iterates a copy, so running actions may queue new entries and removal during the loop is
        // harmless. Entries added now wait for the next call.
        for (Object[] t : new ArrayList<>(LATER)) {
            ServerLevel lv = (ServerLevel) t[1];
            if (lv.getGameTime() >= (long) t[0]) {
                // Each entry is removed before it runs, so an action that throws is never retried.
                LATER.remove(t);
                try {
                    ((Runnable) t[2]).run();
                } catch (Throwable th) {
                    // A failure is logged as a warning, and the remaining due actions still run.
                    AdminServer.LOG.warn("[fam kit] {}", th.toString());
                }
            }
        }
    }

    /**
     * Removes the modifier with this id, then adds a transient one unless the amount is zero, so
     * passing 0 only removes. An entity without this attribute is ignored.
     */
    private static void mod(LivingEntity e, Holder<Attribute> attr, Identifier id, double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = e.getAttribute(attr);
        if (inst == null) return;
        inst.removeModifier(id);
        if (Math.abs(amount) > 1e-6) inst.addTransientModifier(new AttributeModifier(id, amount, op));
    }

    /**
     * Clears the empower fields, so onHit and onHurt stop applying them, and removes both
     * modifiers. The Resistance effect from the cast simply runs out by its own duration.
     */
    private static void endEmpower(FamiliarEntity f, St st) {
        st.empowerUntil = 0;
        st.empowerBonus = 0;
        mod(f, Attributes.SCALE, EMP_SCALE, 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        mod(f, Attributes.MOVEMENT_SPEED, EMP_SPEED, 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }
}
