/*
 * Builds a fixed catalog of legacy characters at class initialisation: their abilities, per-rank
 * ability parameters and trials. It also holds the numeric rules for rank costs, XP, level caps,
 * stages and energy. The static blocks run in textual order: PARAM first gets readable labels for
 * parameter keys, then six characters are registered in CHARS through add. NIKS is built
 * separately and never enters CHARS. Each Ab keeps one array per parameter key, indexed by rank,
 * and text puts the clamped value for a rank into the description through num. Lookups go through
 * get and byNick, or through cer and cerByNick, which also recognise NIKS.
 */
package ru.calrarel.sync;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Набор персонажей наследия и их способностей.
 * Каждой способности заданы КЛЮЧЕВЫЕ ПАРАМЕТРЫ ПО УРОВНЯМ (1..maxRank): урон, кулдаун,
 * радиус, длительность и т.д. — значение по текущему рангу подставляется во
 * {плейсхолдеры} в описании.
 */
final class LegacyDefs {
    /**
     * Everything here is static, and the private constructor keeps instances from being created
     * outside the class.
     */
    private LegacyDefs() {}

    /* ─────── модель ─────── */

    static final class Ab {
        /**
         * desc carries {key} placeholders that text resolves. find returns the first ability whose
         * id matches, so a duplicate id within one character would hide the later ability.
         */
        final String id, name, desc, lore;
        /**
         * Only 'U' and 'P' are tested explicitly. cost and kindName treat any other char as
         * active, while castables takes only 'A' and 'U'. A kind outside A/U/P would therefore be
         * priced as active but never listed as castable.
         */
        final char kind;                      // A актив, U ульт, P пассив
        /**
         * In every definition below, maxRank is 5 for actives and 3 for passives and ultimates.
         * That equals the last index of the matching COST_ table. unlock is stored as given and is
         * not read anywhere in this class.
         */
        final int maxRank, unlock;
        /**
         * One array per parameter key, where index 0 is rank 1. Insertion order is kept, so text
         * substitutes placeholders in definition order. An array of length 1 means the same value
         * at every rank.
         */
        final Map<String, double[]> p = new LinkedHashMap<>();

        /**
         * Only stores the arguments. Parameters are attached afterwards with p, which is why each
         * definition is followed by p calls on the returned Ab.
         */
        Ab(String id, char kind, String name, int unlock, int maxRank, String desc, String lore) {
            this.id = id; this.kind = kind; this.name = name; this.unlock = unlock;
            this.maxRank = maxRank; this.desc = desc; this.lore = lore;
        }
        /**
         * Registers the array for key k, replacing any earlier one, and returns this so calls can
         * be chained. The varargs array itself is stored, so its length decides how many distinct
         * rank values the key has.
         */
        Ab p(String k, double... v) { p.put(k, v); return this; }
        /** Значение параметра на ранге (1-based). */
        double v(String k, int rank) {
            // A key that was never set, or one whose array is empty, yields 0 instead of throwing.
            double[] a = p.get(k); if (a == null || a.length == 0) return 0;
            // Clamps rank into 1..length before converting it to a 0-based index. Example with
            // vir_bolt cd {8, 7.5, 7, 6.5, 6}: rank 2 gives index 1 → 7.5. Rank 9 clamps to index
            // 4 → 6, and rank 0 or a negative rank clamps to index 0 → 8. A one-element array such
            // as cost 25 returns 25 at any rank.
            int i = Math.max(0, Math.min(a.length - 1, rank - 1));
            return a[i];
        }
        /**
         * Picks the table by kind and indexes it by the rank number itself, not rank-1, so entries
         * 0 and 1 are 0 and the first paid step is rank 2. An active costs 300 at rank 2 and 3000
         * at rank 5; an ultimate costs 6000 at rank 3. Ranks past the end of the table return 0.
         * rank must not be negative.
         */
        int cost(int rank) { int[] t = kind == 'U' ? COST_ULT : (kind == 'P' ? COST_PASSIVE : COST_ACTIVE); return rank < t.length ? t[rank] : 0; }
        /**
         * Uses the same kind test as cost, so any kind other than U or P is labelled active.
         */
        String kindName() { return kind == 'U' ? "Ультимейт" : (kind == 'P' ? "Пассивная" : "Активная"); }
        /** Описание с подставленными значениями параметров для ранга. */
        String text(int rank) {
            // desc itself is never modified, because String.replace returns a new string each
            // time.
            String r = desc;
            // Each key k replaces every "{k}" with num of its clamped value. For vir_bolt at rank
            // 2: {dmg} → "7,5", {chain} → "2", {range} → "24". Keys with no placeholder in desc,
            // such as cd or cost, change nothing. A placeholder with no matching key stays in the
            // output literally.
            for (String k : p.keySet()) r = r.replace("{" + k + "}", num(v(k, rank)));
            return r;
        }
    }
    /**
     * Pairs a counter name with a goal count and an xp amount. The counters used here are either
     * plain names such as ability_kills or heal_allies, or prefixed forms: casts:<ability id> and
     * kills:<namespaced entity id>.
     */
    record Trial(String id, String name, String desc, String counter, int goal, int xp) {}
    /**
     * A character's display strings, three integer values, and ordered lists of abilities and
     * trials that are filled after construction.
     */
    static final class Char {
        final String id, nick, name, title, legacy, elements, message, origin;
        /**
         * Each is given here as a six-digit hexadecimal literal, which hex turns into a #RRGGBB
         * string.
         */
        final int c1, c2, c3;
        /**
         * Both lists are mutable and filled through ab and trials.add. Their order is declaration
         * order, which castables preserves in its output.
         */
        final List<Ab> abs = new ArrayList<>(); final List<Trial> trials = new ArrayList<>();
        /**
         * Set to true only for NIKS, right after it is constructed.
         */
        boolean ceremonyOnly;                  // доступен только через церемонию (Никс)
        Char(String id, String nick, String name, String title, String legacy, String elements, int c1, int c2, int c3, String origin, String message) {
            this.id = id; this.nick = nick; this.name = name; this.title = title; this.legacy = legacy; this.elements = elements;
            this.c1 = c1; this.c2 = c2; this.c3 = c3; this.origin = origin; this.message = message;
        }
        /**
         * Appends the ability and returns the same object, so the caller keeps a handle for adding
         * parameters.
         */
        Ab ab(Ab a) { abs.add(a); return a; }
        /**
         * Linear scan by exact, case-sensitive id. Returns the first match, or null when the
         * character has no such ability.
         */
        Ab find(String aid) { for (Ab a : abs) if (a.id.equals(aid)) return a; return null; }
        /**
         * Builds a new list on each call: all actives in declaration order, then all ultimates,
         * with passives left out. For vir this gives vir_bolt, vir_step, vir_feathers, vir_storm.
         */
        List<Ab> castables() { // сначала активки, затем ульты
            List<Ab> r = new ArrayList<>(); for (Ab a : abs) if (a.kind == 'A') r.add(a);
            for (Ab a : abs) if (a.kind == 'U') r.add(a); return r;
        }
    }

    /* ─────── классы ─────── */

    static final Map<String, Char> CHARS = new LinkedHashMap<>();
    /**
     * Has a label for each of the 22 parameter keys used by the abilities below, kept in this
     * insertion order.
     */
    static final Map<String, String> PARAM = new LinkedHashMap<>(); // ключ → читаемая подпись
    /**
     * A blank final assigned exactly once in the second static block. Since it is never put into
     * CHARS, get and byNick never return it; only cer and cerByNick reach it.
     */
    static final Char NIKS;
    static {
        PARAM.put("dmg", "Урон"); PARAM.put("chain", "Доп. цели"); PARAM.put("range", "Дальность, блоков");
        PARAM.put("radius", "Радиус, блоков"); PARAM.put("dur", "Длительность, с"); PARAM.put("heal", "Лечение, ед.");
        PARAM.put("shield", "Поглощение, ед."); PARAM.put("cd", "Перезарядка, с"); PARAM.put("cost", "Энергия");
        PARAM.put("speed", "Скорость, %"); PARAM.put("reduce", "Снижение урона, %"); PARAM.put("every", "Каждый N-й удар");
        PARAM.put("tick", "Урон в секунду"); PARAM.put("root", "Обездвиживание, с"); PARAM.put("chance", "Шанс, %");
        PARAM.put("reflect", "Отражение урона"); PARAM.put("regen", "Бонус энергии, %"); PARAM.put("hp", "Здоровье, ед.");
        PARAM.put("atk", "Сила атаки, %"); PARAM.put("rearm", "Восстановление, мин"); PARAM.put("lifesteal", "Вампиризм, %");
        PARAM.put("fall", "Защита от падения, %");
    }

    static {
        // ===== Вир — Архиепископ Тьмы =====
        Char vir = add(new Char("vir", "StormRaven", "Вир", "Архиепископ Тьмы", "Наследие Тёмного Собора",
                "Тьма и электричество", 0x6A2BD9, 0x3FA9FF, 0x14081F,
                "Последний архиепископ Тёмного Собора. Его вера — не свет свечей, а грозовая тьма, в которой рождаются молнии. Вороны собора служат ему глазами.",
                "«Вир — Архиепископ Тьмы. Древняя магия вновь подчиняется твоей воле»"));
        // Each character adds two passives, then three actives, then one ultimate, and castables
        // output follows this list order.
        Ab vir1 = vir.ab(new Ab("vir_veil", 'P', "Покров Ворона", 1, 3, "Пока Вир стоит в темноте (освещённость 7 и ниже) или идёт ночь, он движется на {speed}% быстрее и получает на {reduce}% меньше урона от монстров. Бонус включается и выключается сам, его видно в панели как «действует».", "Вороны Тёмного Собора укрывают своего архиепископа крыльями: в сумерках его не так просто ранить."));
        // Three values per key for a 3-rank passive. At rank 2, text renders {speed} as 12 and
        // {reduce} as 15.
        vir1.p("speed", 8, 12, 16); vir1.p("reduce", 10, 15, 20);
        Ab vir2 = vir.ab(new Ab("vir_static", 'P', "Статический заряд", 12, 3, "Каждый {every}-й удар оружием по монстру высвобождает разряд: цель и ещё один враг рядом (до 5 блоков) получают {dmg} урона электричеством.", "Молнии, которыми Вир повелевает, копятся в его теле и срываются с кончиков пальцев при каждом ударе."));
        // every stays at 4 for ranks 1 and 2 and drops to 3 only at rank 3.
        vir2.p("every", 4, 4, 3); vir2.p("dmg", 3, 4, 5);
        Ab vir3 = vir.ab(new Ab("vir_bolt", 'A', "Молния Архиепископа", 1, 5, "Вир вытягивает руку, и с неё срывается молния. Она бьёт первого монстра по направлению взгляда на расстоянии до {range} блоков и наносит {dmg} урона. Затем она перескакивает на ближайших врагов в радиусе 6 блоков (дополнительных целей: {chain}), каждый получает 60% урона. Все поражённые оглушены на 1 с (сильное замедление). Это магия, а не настоящая молния: подожгов и разрушений нет.", "Первое заклинание, которому Вира научили в соборе. Тогда разряд едва зажигал свечу, теперь он раскалывает строй врагов."));
        // chain goes 1, 2, 2, 3, 3 across the five ranks, so some rank-ups change only the damage,
        // range, cooldown or cost.
        vir3.p("dmg", 6, 7.5, 9, 10.5, 12); vir3.p("chain", 1, 2, 2, 3, 3);
        vir3.p("range", 24, 24, 26, 28, 30); vir3.p("cd", 8, 7.5, 7, 6.5, 6); vir3.p("cost", 20, 20, 20, 18, 18);
        Ab vir4 = vir.ab(new Ab("vir_step", 'A', "Теневой шаг", 5, 5, "Вир растворяется в тени и появляется в {range} блоках впереди, в ближайшем безопасном месте. На месте исчезновения остаётся облако тьмы радиусом 3 блока: монстры в нём ослеплены и замедлены на {dur} с.", "Тьма собора открывает дорогу тому, кто ей служит. Для Вира тень — не укрытие, а коридор."));
        // cost has a single value, so v returns 25 at every rank while the other keys vary.
        vir4.p("range", 8, 9, 10, 11, 12); vir4.p("dur", 3, 3, 4, 4, 5); vir4.p("cd", 14, 13, 12, 11, 10); vir4.p("cost", 25);
        Ab vir5 = vir.ab(new Ab("vir_feathers", 'A', "Буря чёрных перьев", 10, 5, "Вокруг Вира на 3 с поднимается вихрь заряженных вороньих перьев. Каждые 0,5 с все монстры в радиусе {radius} блоков получают {tick} урона и ослабление.", "Вороны собора жертвуют перьями, чтобы защитить хозяина. Каждое перо несёт в себе искру его грозы."));
        vir5.p("radius", 6, 6, 7, 7, 8); vir5.p("tick", 2, 2.5, 3, 3.5, 4); vir5.p("cd", 20, 18, 17, 15, 14); vir5.p("cost", 35, 35, 32, 32, 30);
        Ab vir6 = vir.ab(new Ab("vir_storm", 'U', "Гроза Тёмного Собора", 20, 3, "Вир призывает над собой грозу на {dur} с. Каждую секунду вертикальная молния бьёт ближайшего монстра в радиусе 14 блоков и наносит {dmg} урона. Пока гроза длится, Вир получает Сопротивление I и Скорость II. Это магия: огня и разрушений нет.", "Гроза, которая когда-то обрушила купол Тёмного Собора. Теперь она приходит на зов того, кто выжил под его обломками."));
        vir6.p("dur", 8, 10, 12); vir6.p("dmg", 10, 13, 16); vir6.p("cd", 180, 150, 120); vir6.p("cost", 80);
        // Each character below lists three trials with xp 1500, 2500 and 4000 in that order. Here
        // the counter ability_kills has goal 30.
        vir.trials.add(new Trial("vir_t1", "Первый разряд", "Победи 30 монстров способностями наследия.", "ability_kills", 30, 1500));
        vir.trials.add(new Trial("vir_t2", "Служба в темноте", "Победи 60 враждебных монстров ночью.", "night_kills", 60, 2500));
        vir.trials.add(new Trial("vir_t3", "Гнев небес", "Одержи победу над боссом: Иссушителем, Драконом Края, Хранителем или Древним стражем.", "boss_kills", 1, 4000));

        // ===== Бард Песков — Странница Миров =====
        Char bard = add(new Char("bard", "DuneWalker", "Бард Песков", "Странница Миров", "Наследие Песчаных Врат",
                "Природа и энергия Энда", 0xE2B860, 0x9B5DE5, 0x2ECC71,
                "Странница, прошедшая между мирами больше раз, чем помнит сама. Пески стёрли половину её памяти, но эндермены до сих пор узнают её шаги.",
                "«Бард Песков — Странница миров. Даже сквозь забвение твоя история продолжает жить»"));
        Ab b1 = bard.ab(new Ab("bard_memory", 'P', "Память странницы", 1, 3, "Когда Бард получает смертельный урон, она не погибает: остаётся с 8 ед. здоровья (4 сердца), получает Сопротивление II на 4 с и переносится на несколько блоков в сторону. Срабатывает раз в {rearm} мин.", "Забвение уже пыталось забрать её историю. Миры отпускают странницу, даже когда смерть стоит рядом."));
        // A single key with three ranks: text renders {rearm} as 10, 8 or 6, the minutes named in
        // the PARAM label.
        b1.p("rearm", 10, 8, 6);
        Ab b2 = bard.ab(new Ab("bard_pollen", 'P', "Пыльца песков", 12, 3, "Пока Бард стоит на песке, траве, земле или мху, её энергия восстанавливается на {regen}% быстрее, а каждые 10 с она получает короткую регенерацию.", "Природа помнит её лучше, чем она помнит себя. Земля под ногами отдаёт ей силу."));
        b2.p("regen", 50, 75, 100);
        Ab b3 = bard.ab(new Ab("bard_vortex", 'A', "Песчаный вихрь", 1, 5, "Вокруг Барда на 3 с поднимается песчаный вихрь радиусом {radius} блоков. Он притягивает монстров к центру, каждые 0,5 с наносит им {tick} урона и замедляет.", "Песок пустынь, через которые она шла много лет, послушно встаёт стеной по одному движению её руки."));
        b3.p("radius", 4, 4.5, 5, 5.5, 6); b3.p("tick", 1.5, 2, 2.5, 3, 3.5); b3.p("cd", 10, 9, 8.5, 8, 7); b3.p("cost", 20);
        Ab b4 = bard.ab(new Ab("bard_step", 'A', "Шаг сквозь миры", 5, 5, "Бард переносится в точку, куда смотрит, на расстояние до {range} блоков, как эндермен, но без урона и без жемчуга. Союзники рядом с точкой прибытия получают Скорость I на 5 с.", "Переходы между мирами для неё так же привычны, как шаги по песку. Эндермены считают её своей."));
        b4.p("range", 16, 18, 20, 22, 24); b4.p("cd", 12, 11, 10, 9, 8); b4.p("cost", 25);
        Ab b5 = bard.ab(new Ab("bard_roots", 'A', "Корни изначального сада", 10, 5, "Из земли вокруг Барда вырываются магические корни в радиусе {radius} блоков. Монстры получают {dmg} урона и обездвижены на {root} с. Союзники в том же радиусе лечатся на {heal} ед.", "Семена, которые она несла из погибшего мира, наконец нашли землю, где могут прорасти."));
        b5.p("radius", 5, 5, 5.5, 6, 6.5); b5.p("dmg", 4, 5, 6, 7, 8); b5.p("root", 2, 2.5, 3, 3.5, 4); b5.p("heal", 2, 3, 4, 5, 6); b5.p("cd", 18, 17, 15, 14, 13); b5.p("cost", 35, 35, 32, 32, 30);
        Ab b6 = bard.ab(new Ab("bard_gate", 'U', "Врата Забытых Миров", 20, 3, "Бард открывает портал в точке перед собой на {dur} с. Каждую секунду монстры в радиусе 6 блоков затягиваются к вратам и получают {tick} урона. Союзники рядом с вратами получают Регенерацию II и Сопротивление I.", "Те самые врата, через которые она когда-то ушла из своего мира. Теперь она открывает их по своей воле."));
        b6.p("dur", 6, 8, 10); b6.p("tick", 5, 7, 9); b6.p("cd", 180, 150, 120); b6.p("cost", 80);
        // The suffix after casts: is the id of an ability defined above, here bard_step.
        bard.trials.add(new Trial("bard_t1", "Песчаная тропа", "Используй «Шаг сквозь миры» 40 раз.", "casts:bard_step", 40, 1500));
        // kills: counters carry a namespaced entity id after the prefix, with goal 25 here.
        bard.trials.add(new Trial("bard_t2", "Голос Энда", "Победи 25 эндерменов.", "kills:minecraft:enderman", 25, 2500));
        bard.trials.add(new Trial("bard_t3", "Сквозь забвение", "Победи 20 шалкеров в городах Края.", "kills:minecraft:shulker", 20, 4000));

        // ===== Азраил — Падший Архангел =====
        Char az = add(new Char("azrael", "LightWarden", "Азраил", "Падший Архангел", "Наследие Милосердного Света",
                "Свет, жизнь и милосердие", 0xF7F3E8, 0xF5C542, 0x9AD8FF,
                "Архангел, отказавшийся забирать жизни. За это его лишили небес, но не света. С тех пор его крылья сломаны, а милосердие стало его оружием.",
                "«Азраил — Падший Архангел. Истинная сила заключается не в смерти, а в сохранении жизни»"));
        Ab az1 = az.ab(new Ab("az_mercy", 'P', "Милосердие Падшего", 1, 3, "Каждые 4 с Азраил и все игроки в радиусе 8 блоков восстанавливают по {heal} ед. здоровья. Это работает постоянно, даже в бою.", "Свет, который остался в нём после падения, тихо лечит всех, кто стоит рядом."));
        // Fractional values come out with a comma decimal separator: rank 2 renders {heal} as
        // "0,75".
        az1.p("heal", 0.5, 0.75, 1);
        Ab az2 = az.ab(new Ab("az_feather", 'P', "Небесное перо", 12, 3, "Азраил получает на {fall}% меньше урона от падения. Когда его здоровье падает ниже 30%, он получает {shield} ед. поглощения. Срабатывает раз в 90 с.", "Обломки крыльев не дают ему летать, но всё ещё ловят ветер и закрывают от удара."));
        az2.p("fall", 50, 75, 100); az2.p("shield", 4, 6, 8);
        Ab az3 = az.ab(new Ab("az_ray", 'A', "Луч милосердия", 1, 5, "Азраил посылает луч света на расстояние до {range} блоков. Если луч попадает в игрока, тот восстанавливает {heal} ед. здоровья, а с него снимаются отравление, иссушение, слабость, замедление и слепота. Если в монстра — тот получает {dmg} урона, нежить получает двойной урон.", "Один и тот же свет исцеляет живых и упокаивает тех, кто должен был давно уйти."));
        az3.p("range", 20); az3.p("heal", 4, 5, 6, 7, 8); az3.p("dmg", 5, 6, 7, 8, 9); az3.p("cd", 8, 7.5, 7, 6.5, 6); az3.p("cost", 20);
        Ab az4 = az.ab(new Ab("az_wings", 'A', "Крылья хранителя", 5, 5, "Азраил взмывает вверх на несколько блоков и плавно опускается (медленное падение на 4 с). Он и союзники в радиусе 6 блоков получают {shield} ед. поглощения на 10 с.", "На одно мгновение сломанные крылья вспоминают, каково это — поднимать его к небу."));
        az4.p("shield", 4, 4, 6, 6, 8); az4.p("cd", 16, 15, 13, 12, 11); az4.p("cost", 25);
        Ab az5 = az.ab(new Ab("az_halo", 'A', "Нимб правосудия", 10, 5, "Над Азраилом на 5 с вспыхивает нимб. Каждую секунду монстры в радиусе {radius} блоков получают {tick} урона, начинают светиться и ослабевают. Нежить получает двойной урон.", "Нимб — последнее, что осталось от его небесного сана. Тьма в его свете не прячется."));
        az5.p("radius", 5, 5, 5.5, 6, 6.5); az5.p("tick", 2, 2.5, 3, 3.5, 4); az5.p("cd", 20, 18, 17, 15, 14); az5.p("cost", 30);
        Ab az6 = az.ab(new Ab("az_rebirth", 'U', "Возрождение Света", 20, 3, "От Азраила расходится волна света радиусом {radius} блоков. Союзники восстанавливают {heal} ед. здоровья, с них снимаются все негативные эффекты, они получают Регенерацию II на 8 с и Сопротивление II на 6 с. Монстров отбрасывает, они получают {dmg} урона, нежить — двойной.", "Свет, который не разрушает, а возвращает. Ради этой силы он и отказался от неба."));
        az6.p("radius", 12, 14, 16); az6.p("heal", 10, 14, 20); az6.p("dmg", 8, 11, 14); az6.p("cd", 240, 200, 160); az6.p("cost", 80);
        az.trials.add(new Trial("az_t1", "Первое исцеление", "Вылечи союзникам 100 ед. здоровья.", "heal_allies", 100, 1500));
        az.trials.add(new Trial("az_t2", "Упокоение", "Победи 50 представителей нежити.", "undead_kills", 50, 2500));
        az.trials.add(new Trial("az_t3", "Хранитель жизни", "Вылечи союзникам 600 ед. здоровья.", "heal_allies", 600, 4000));

        // ===== Мира — Хранительница Болот =====
        Char mira = add(new Char("mira", "MarshKeeper", "Мира", "Хранительница Болот", "Наследие Древней Топи",
                "Вода и природная магия", 0x2E9E5B, 0x2EC4B6, 0x5BC0EB,
                "Хранительница древних болот, которую выбрал дух первой лягушки. Пока её сердце бьётся, топи не высохнут, а их жители не останутся без защиты.",
                "«Мира — Хранительница Болот. Сама природа признаёт тебя своей защитницей»"));
        Ab mi1 = mira.ab(new Ab("mira_breath", 'P', "Дыхание болот", 1, 3, "Под водой Мира дышит и плавает быстрее (подводное дыхание и грация дельфина). В воде или под дождём она восстанавливает {heal} ед. здоровья каждые 3 с.", "Болото — её дом. Вода не может ей навредить, она только лечит."));
        mi1.p("heal", 0.5, 0.75, 1);
        Ab mi2 = mira.ab(new Ab("mira_skin", 'P', "Шкура жабы", 12, 3, "Мира прыгает выше (прыгучесть I), получает на {fall}% меньше урона от падения и не может быть отравлена.", "Дар духа-покровителя: кожа, которой не страшен яд, и лапы, которые не боятся высоты."));
        mi2.p("fall", 50, 75, 100);
        Ab mi3 = mira.ab(new Ab("mira_spear", 'A', "Болотная стрела", 1, 5, "Мира выпускает копьё из сжатой воды на расстояние до {range} блоков. Первый монстр на пути получает {dmg} урона, отбрасывается и замедляется на 3 с.", "Первое, чему учит болото: вода бывает тише травы и острее стали."));
        mi3.p("range", 20); mi3.p("dmg", 5, 6, 7, 8, 9); mi3.p("cd", 7, 6.5, 6, 5.5, 5); mi3.p("cost", 18);
        Ab mi4 = mira.ab(new Ab("mira_leap", 'A', "Прыжок древней жабы", 5, 5, "Мира прыгает далеко вперёд, как древняя жаба. При приземлении она поднимает волну радиусом {radius} блоков: монстры получают {dmg} урона и подбрасываются вверх. Урона от падения при этом нет.", "Дух лягушки щедро делится с ней своими прыжками."));
        mi4.p("radius", 4, 4, 4.5, 4.5, 5); mi4.p("dmg", 4, 5, 6, 7, 8); mi4.p("cd", 12, 11, 10, 9, 8); mi4.p("cost", 22);
        Ab mi5 = mira.ab(new Ab("mira_lily", 'A', "Кувшинковый щит", 10, 5, "Вокруг Миры на 5 с поднимается купол из воды и кувшинок. Она и союзники в радиусе 5 блоков получают {shield} ед. поглощения, а монстры внутри купола замедляются.", "Кувшинки болот закрывают её так же, как закрывают от солнца лягушачью икру."));
        mi5.p("shield", 6, 8, 10, 12, 14); mi5.p("cd", 22, 20, 19, 17, 16); mi5.p("cost", 30);
        Ab mi6 = mira.ab(new Ab("mira_spirit", 'U', "Дух древней лягушки", 20, 3, "За спиной Миры на {dur} с встаёт дух древней лягушки и вызывает магический дождь. Каждую секунду монстры в радиусе 10 блоков получают {tick} урона и замедляются. Союзники восстанавливают 1 ед. здоровья в секунду, а сама Мира получает Силу I.", "Сам покровитель болот приходит на её зов. Его голос помнит время, когда суши ещё не было."));
        mi6.p("dur", 10, 12, 14); mi6.p("tick", 3, 4, 5); mi6.p("cd", 180, 150, 120); mi6.p("cost", 80);
        mira.trials.add(new Trial("mira_t1", "Под дождём", "Победи 40 монстров, стоя в воде или под дождём.", "wet_kills", 40, 1500));
        mira.trials.add(new Trial("mira_t2", "Очищение вод", "Победи 30 утопленников.", "kills:minecraft:drowned", 30, 2500));
        mira.trials.add(new Trial("mira_t3", "Страж глубин", "Победи Древнего стража в океанском монументе.", "kills:minecraft:elder_guardian", 1, 4000));

        // ===== Иван Князев — Чумной Доктор =====
        Char iv = add(new Char("ivan", "MaskHealer", "Иван Князев", "Чумной Доктор", "Наследие Великого Делания",
                "Алхимия и медицина", 0x2F5D3A, 0xC0392B, 0xD4A017,
                "Врач, прошедший через чумной год. Он видел, как алхимия убивает, и решил заставить её спасать. Маска со стеклянными глазами давно стала его лицом.",
                "«Иван Князев — Чумной Доктор. Даже перед лицом смерти ты продолжаешь искать спасение»"));
        Ab iv1 = iv.ab(new Ab("ivan_immune", 'P', "Иммунитет доктора", 1, 3, "Иван не подвержен отравлению, голоду и тошноте. Иссушение на нём длится не дольше {dur} с.", "Годы среди чумных больных и ядовитых паров сделали его тело крепче любой брони."));
        iv1.p("dur", 3, 2, 1);
        Ab iv2 = iv.ab(new Ab("ivan_medic", 'P', "Полевой лекарь", 12, 3, "Если здоровье союзника в радиусе 10 блоков падает ниже 30%, Иван автоматически бросает ему лечебную мазь: союзник восстанавливает {heal} ед. Срабатывает раз в {cd} с.", "Руки врача действуют раньше, чем он успевает подумать."));
        // This passive also uses cd as a placeholder in its description, so text substitutes it
        // too: at rank 3, {cd} becomes 40 and {heal} becomes 8.
        iv2.p("heal", 4, 6, 8); iv2.p("cd", 60, 50, 40);
        Ab iv3 = iv.ab(new Ab("ivan_flask", 'A', "Чумная колба", 1, 5, "Иван бросает колбу в точку, куда смотрит (до 18 блоков). На месте разбитой колбы на 5 с остаётся ядовитое облако радиусом {radius} блоков. Монстры в нём отравлены, ослаблены и каждую секунду получают {tick} урона. На союзников облако не действует.", "Состав, который когда-то разносил чуму. Теперь Иван точно знает, против кого его направить."));
        iv3.p("radius", 3, 3.5, 4, 4.5, 5); iv3.p("tick", 1, 1.25, 1.5, 1.75, 2); iv3.p("cd", 9, 8, 7.5, 7, 6); iv3.p("cost", 20);
        Ab iv4 = iv.ab(new Ab("ivan_elixir", 'A', "Эликсир исцеления", 5, 5, "Иван распыляет эликсир. Он и союзники в радиусе 6 блоков восстанавливают {heal} ед. здоровья, с них снимаются отравление, иссушение и замедление.", "Лекарство, рецепт которого стоил ему трёх лет и одной сожжённой лаборатории."));
        iv4.p("heal", 4, 5, 6, 7, 8); iv4.p("cd", 15, 14, 12, 11, 10); iv4.p("cost", 25);
        Ab iv5 = iv.ab(new Ab("ivan_transmute", 'A', "Трансмутация", 10, 5, "На 6 с каждый удар Ивана возвращает ему {lifesteal}% нанесённого урона в виде здоровья, а цель получает иссушение на 2 с.", "Основа алхимии: ничто не исчезает бесследно. Чужая сила становится его жизнью."));
        iv5.p("lifesteal", 30, 35, 40, 45, 50); iv5.p("cd", 20, 18, 17, 15, 14); iv5.p("cost", 30);
        Ab iv6 = iv.ab(new Ab("ivan_opus", 'U', "Великое Делание", 20, 3, "Иван раскрывает золотой круг трансмутации радиусом {radius} блоков на 8 с. Монстры внутри каждую секунду получают {tick} урона. Союзники внутри получают Регенерацию III и Сопротивление I, с них снимаются негативные эффекты. Когда круг гаснет, союзники получают {shield} ед. поглощения.", "Вершина алхимии: превращение яда в лекарство и смерти в жизнь."));
        iv6.p("radius", 8, 10, 12); iv6.p("tick", 3, 4, 5); iv6.p("shield", 8, 12, 16); iv6.p("cd", 200, 170, 140); iv6.p("cost", 80);
        iv.trials.add(new Trial("ivan_t1", "Точный диагноз", "Победи 40 монстров способностями наследия.", "ability_kills", 40, 1500));
        iv.trials.add(new Trial("ivan_t2", "Врачебный долг", "Вылечи союзникам 200 ед. здоровья.", "heal_allies", 200, 2500));
        iv.trials.add(new Trial("ivan_t3", "Против чумы", "Победи 15 ведьм.", "kills:minecraft:witch", 15, 4000));

        // ===== Уриель — Последний Наследник =====
        Char uri = add(new Char("uriel", "ChainHeir", "Уриель", "Последний Наследник", "Наследие Утраченного Королевства",
                "Кхемия и призыв демонов", 0xF0A830, 0x1ABC9C, 0x5B2C83,
                "Последний потомок королевства, павшего от собственной кхемии. Три демона — Катенах, Гульфагор и Вителас — связаны договором с его родом и ждут его слова.",
                "«Уриель — Последний Наследник. Наследие погибшего королевства пробуждается вновь»"));
        Ab ur1 = uri.ab(new Ab("uri_blood", 'P', "Кровь наследника", 1, 3, "Королевская кровь даёт Уриелю +{hp} ед. максимального здоровья и +{atk}% к силе атаки.", "Род, который удерживал в договоре трёх демонов, не мог быть слабым."));
        ur1.p("hp", 2, 3, 4); ur1.p("atk", 5, 7.5, 10);
        Ab ur2 = uri.ab(new Ab("uri_pact", 'P', "Договор Катенаха", 12, 3, "Когда Уриеля бьют вблизи, с шансом {chance}% призрачные цепи сковывают нападающего (сильное замедление на 2 с) и наносят ему {reflect} урона.", "Катенах помнит договор и не позволяет безнаказанно ранить своего господина."));
        ur2.p("chance", 15, 20, 25); ur2.p("reflect", 2, 3, 4);
        Ab ur3 = uri.ab(new Ab("uri_chains", 'A', "Цепи Катенаха", 1, 5, "Призрачные цепи хватают монстра, на которого смотрит Уриель (до {range} блоков), и подтягивают его к нему. Цель получает {dmg} урона и замедлена на 2 с.", "Первый демон договора. Его цепи выковали из клятв, которые никто не смог нарушить."));
        ur3.p("range", 16); ur3.p("dmg", 4, 5, 6, 7, 8); ur3.p("cd", 9, 8, 7.5, 7, 6); ur3.p("cost", 20);
        Ab ur4 = uri.ab(new Ab("uri_flame", 'A', "Пламя Вителаса", 5, 5, "Уриель выпускает конус рунического пламени длиной 6 блоков. Монстры в конусе получают {dmg} урона и ещё по 1 ед. в секунду в течение 3 с (руническое горение, без настоящего огня).", "Третий демон договора горит не огнём, а древними рунами. Его пламя не гаснет под дождём."));
        ur4.p("dmg", 5, 6, 7, 8, 9); ur4.p("cd", 11, 10, 9.5, 9, 8); ur4.p("cost", 25);
        Ab ur5 = uri.ab(new Ab("uri_dark", 'A', "Тьма Гульфагора", 10, 5, "Вокруг Уриеля взрывается тёмная волна радиусом {radius} блоков. Монстры получают {dmg} урона, слепоту и слабость на 4 с. Уриель забирает часть их силы и получает {shield} ед. поглощения.", "Второй демон договора питается чужой силой и щедро делится ею с хозяином."));
        ur5.p("radius", 5, 5, 5.5, 6, 6.5); ur5.p("dmg", 4, 5, 6, 7, 8); ur5.p("shield", 4, 4, 6, 6, 8); ur5.p("cd", 18, 17, 15, 14, 13); ur5.p("cost", 30);
        Ab ur6 = uri.ab(new Ab("uri_seal", 'U', "Печать Утраченного Королевства", 20, 3, "На {dur} с вокруг Уриеля кружат все три демона. Каждую секунду Катенах сковывает ближайшего монстра, Гульфагор вытягивает из него {dmg} здоровья и отдаёт Уриелю 1 ед., а Вителас обжигает всех монстров в радиусе 4 блоков на {dmg} урона.", "Печать, которой последний король пытался спасти своё королевство. Уриель закончит то, что тот не успел."));
        ur6.p("dur", 10, 12, 14); ur6.p("dmg", 3, 4, 5); ur6.p("cd", 200, 170, 140); ur6.p("cost", 80);
        uri.trials.add(new Trial("uri_t1", "Слово договора", "Победи 40 монстров способностями наследия.", "ability_kills", 40, 1500));
        uri.trials.add(new Trial("uri_t2", "Огни преисподней", "Победи 50 монстров в Незере.", "nether_kills", 50, 2500));
        uri.trials.add(new Trial("uri_t3", "Наследник трона", "Победи Иссушителя.", "kills:minecraft:wither", 1, 4000));

        // ===== Никс — Первый Носитель (не входит в CHARS) =====
        NIKS = new Char("niks", "DeepPulse", "Никс", "Первый Носитель",
                "Сила Хранителя CALRAREL", "Скалк и звук глубин", 0x5EF0DC, 0x1FC8BE, 0x0A2E33,
                "Первый носитель скалкового сердца CALRAREL. Хранитель Древнего города откликается на его шаги, а его пульс бьётся в такт глубинам.",
                "«Никс — Первый Носитель. Сердце CALRAREL бьётся вместе с твоим»");
        // NIKS gets no abilities or trials, so its castables list is empty and find returns null
        // for any id.
        NIKS.ceremonyOnly = true;
    }

    /**
     * The literal "niks" maps to NIKS and everything else is passed to get, so null or unknown ids
     * give null.
     */
    static Char cer(String c) { return "niks".equals(c) ? NIKS : get(c); }
    /**
     * The same fallback by nickname, ignoring case. A null nick fails equalsIgnoreCase here, then
     * matches nothing in byNick, so the result is null.
     */
    static Char cerByNick(String nick) { return NIKS.nick.equalsIgnoreCase(nick) ? NIKS : byNick(nick); }

    /**
     * Keys by id. A second character with the same id would replace the first in CHARS while
     * keeping the original position in iteration order.
     */
    private static Char add(Char c) { CHARS.put(c.id, c); return c; }

    /**
     * Scans CHARS in registration order and compares nicknames ignoring case, so "stormraven"
     * finds vir. Returns null when nothing matches.
     */
    static Char byNick(String nick) { for (Char c : CHARS.values()) if (c.nick.equalsIgnoreCase(nick)) return c; return null; }
    /**
     * Checks for null before the map lookup; an unknown id also gives null.
     */
    static Char get(String id) { return id == null ? null : CHARS.get(id); }

    /* ─────── экономика и вывод ─────── */

    /** Стоимость ранга по его номеру (индекс массива — ранг). */
    static final int[] COST_ACTIVE = {0, 0, 300, 700, 1500, 3000};
    /**
     * These arrays are assigned in textual order, after both static blocks, so nothing in those
     * blocks may call cost. Each table has maxRank + 1 entries for its kind, with indexes 0 and 1
     * free.
     */
    static final int[] COST_ULT = {0, 0, 2500, 6000};
    static final int[] COST_PASSIVE = {0, 0, 800, 2000};

    /**
     * Grows by 60 per level: level 1 → 100, level 2 → 160, level 30 → 1840.
     */
    static int xpFor(int level) { return 100 + 60 * (level - 1); }
    /** Потолок уровня в зависимости от стадии наследия. */
    static int levelCap(int stage) { return stage >= 2 ? 30 : stage == 1 ? 20 : 10; }
    /** Стадия наследия 0..3 → 1..4. */
    static int stage(int stageRaw) { return 1 + Math.max(0, Math.min(3, stageRaw)); }
    /**
     * Only 1, 2 and 3 have their own labels. 4 and any other value, including 0, fall to the
     * default "IV" label. stage never returns a value outside 1..4: raw -2 → 1 and raw 7 → 4.
     */
    static String stageName(int st) {
        switch (st) { case 1: return "I · Пробуждение"; case 2: return "II · Осознание";
            case 3: return "III · Восхождение"; default: return "IV · Полное наследие"; }
    }
    /**
     * Adds 10 per level: level 1 → 100, level 30 → 390.
     */
    static int maxEnergy(int level) { return 100 + 10 * (level - 1); }

    /**
     * Equals the highest value levelCap returns, which it gives for stage 2 or more. levelCap
     * gives 10 for stage 0 or below and 20 for stage 1.
     */
    static final int MAX_LEVEL = 30;

    /**
     * Formats a parameter value for display with a comma as the decimal separator and no trailing
     * zeros.
     */
    static String num(double v) {
        // Values within 1e-6 of an integer print as that integer, so 8.0 → "8" and 9.0000001 →
        // "9".
        if (Math.abs(v - Math.rint(v)) < 1e-6) return String.valueOf((long) Math.rint(v));
        // Locale.ROOT fixes the dot as the separator so the next steps can find it: 7.5 → "7.50",
        // 1.25 → "1.25".
        String s = String.format(Locale.ROOT, "%.2f", v);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        // Once trailing zeros are stripped, "7.50" becomes "7.5" and then "7,5"; 0.75 ends as
        // "0,75".
        return s.replace('.', ',');
    }

    /**
     * Masks off the bits above 24 and pads to six uppercase hex digits: 0x6A2BD9 → "#6A2BD9",
     * 0x0A2E33 → "#0A2E33".
     */
    static String hex(int rgb) { return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF); }
}
