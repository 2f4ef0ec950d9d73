package ru.calrarel.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;

/**
 * MOB POWER SCALING — герои с легендой и «Глубокая ночь» делают окружающих монстров
 * опаснее: здоровье, урон, броня и скорость растут по тирам (ур. 10/20/30). Узнаваемые
 * боссы — исключены. Настройки — в calrarel-mobs.json. Фамильяры и свои сущности
 * (calrarel_fx / niks_*) — не попадают в выборку (см. eligible). За победу над усиленным
 * мобом выпадает бонус-опыт.
 */
public final class MobPower {
    private MobPower() {}

    /** calrarel-mobs.json — границы и числа масштабирования мобов. */
    static final class Config {
        boolean enabled = true;
        /** Радиус вокруг игрока, в котором мобы усиливаются. */
        double radius = 40;
        /** Как часто сканировать (тики). */
        int scan_interval_ticks = 40;
        /** Сколько секунд мобу нужно «успокоиться» вдали от хиро, чтобы сбросить усиление. */
        int calm_seconds = 60;
        /** Множители здоровья по тирам 1–4. */
        double[] health = {1.5, 2.0, 2.5, 3.0};
        /** Множители урона по тирам 1–4. */
        double[] damage = {1.2, 1.4, 1.6, 1.8};
        /** Броня (прибавка очков) по тирам 1–4. */
        double[] armor = {2.0, 4.0, 6.0, 8.0};
        /** Скорость (прирост базы, например 0.08 = +8%) по тирам 1–4. */
        double[] speed = {0.0, 0.05, 0.08, 0.12};
        /** Сопротивление отбрасыванию (прибавка KNOCKBACK_RESISTANCE) по тирам 1–4. */
        double[] knockback_resistance = {0.0, 0.1, 0.2, 0.3};
        /** Доп. опыт за убийство усиленного моба по тирам 1–4. */
        int[] bonus_xp = {3, 6, 10, 15};
        /** Глубокая ночь — множитель здоровья/урона (поверх тира). */
        double event_health = 1.5;
        double event_damage = 1.25;
        /** Доп. опыт за убийство моба, усиленного «Глубокой ночью». */
        int event_bonus_xp = 5;
        /** Виды, которые НЕ масштабируются (реестровые id). */
        List<String> excluded = List.of(
                "minecraft:wither", "minecraft:ender_dragon", "minecraft:warden",
                "minecraft:elder_guardian");
        /** Спавн-множитель: при естественном спавне рядом с хиро присоединяются
         * доп. мобы (1 = выкл). */
        int spawn_multiplier = 5;
        /** В каком радиусе от хиро дублируются спавны. */
        double spawn_radius = 64;
        /** Потолок доп.-мобов на одного хиро. */
        int extra_cap_per_hero = 60;
        /** Через сколько секунд вдали от всех игроков доп.-моб исчезает. */
        int extra_despawn_seconds = 45;
        /** Виды, которые не дублируются при спавне. */
        List<String> no_multiply = List.of("minecraft:phantom", "minecraft:warden",
                "minecraft:wither", "minecraft:ender_dragon", "minecraft:elder_guardian");
    }

    /**
     * Not final, because load replaces the whole object.
     */
    static Config cfg = new Config();

    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("calrarel-mobs.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Идентификаторы наших модификаторов атрибутов (add_multiplied/add_value — заменяются). */
    private static final Identifier HP = Identifier.fromNamespaceAndPath("calrarel_sync", "mob_power_hp");
    private static final Identifier DMG = Identifier.fromNamespaceAndPath("calrarel_sync", "mob_power_dmg");
    private static final Identifier ARM = Identifier.fromNamespaceAndPath("calrarel_sync", "mob_power_armor");
    private static final Identifier SPD = Identifier.fromNamespaceAndPath("calrarel_sync", "mob_power_speed");
    private static final Identifier KB = Identifier.fromNamespaceAndPath("calrarel_sync", "mob_power_kb");

    /** Состояние усиления монстра (tier=0 — без усиления). */
    static final class St { int tier; boolean event; long lastNear; }

    /** Текущее состояние каждого усиленного моба (weak — не держим мёртвых). */
    static final Map<Mob, St> STATE = new WeakHashMap<>();
    /** Счётчик тиков, чтобы сканировать не каждый тик. */
    private static long ticks;

    // ── спавн-волны: при естественном спавне рядом с хиро → доп. мобы ──

    /** Помета на доп.-мобах — чтобы они сами не дублировались. */
    static final String EXTRA_TAG = "calrarel_extra";
    /** Очередь доп.-спавнов: {level, type, pos}. */
    private static final List<Object[]> SPAWN_QUEUE = new ArrayList<>();
    /** Свои доп.-мобы → момент последнего «рядом с игроком». Чтобы убирать далёких. */
    private static final Map<Mob, Long> EXTRAS = new WeakHashMap<>();

    /** Хук естественного спавна: ставит доп.-спавн в очередь. */
    public static void onNaturalSpawn(Mob spawned, ServerLevel level) {
        if (!cfg.enabled || cfg.spawn_multiplier <= 1) return;
        if (!(spawned instanceof net.minecraft.world.entity.monster.Enemy)) return;
        if (spawned.entityTags().contains(EXTRA_TAG)) return;
        var key = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(spawned.getType());
        if (cfg.no_multiply.contains(String.valueOf(key))) return;
        // Здесь только очередь; сам спавн делает spawnExtras в END_SERVER_TICK.
        synchronized (SPAWN_QUEUE) {
            // At most 200 queued requests. Spawns beyond that are dropped, not deferred.
            if (SPAWN_QUEUE.size() < 200)
                SPAWN_QUEUE.add(new Object[]{level, spawned.getType(), spawned.blockPosition()});
        }
    }

    /** END_SERVER_TICK: разобрать очередь доп.-спавнов и реально заспавнить.
     * Лимит на хиро — толпы не копятся. */
    private static void spawnExtras(MinecraftServer server) {
        List<Object[]> batch;
        // The queue is copied and cleared under the same lock, so requests added while the batch
        // runs wait for the next tick.
        synchronized (SPAWN_QUEUE) {
            if (SPAWN_QUEUE.isEmpty()) return;
            batch = new ArrayList<>(SPAWN_QUEUE);
            SPAWN_QUEUE.clear();
        }
        for (Object[] e : batch) {
            ServerLevel level = (ServerLevel) e[0];
            net.minecraft.world.entity.EntityType<?> t = (net.minecraft.world.entity.EntityType<?>) e[1];
            BlockPos pos = (BlockPos) e[2];
            // первый хиро в радиусе спавна
            ServerPlayer hero = null;
            for (ServerPlayer p : level.players()) {
                // The first matching hero in list order is used, not the nearest one.
                if (heroTier(p) > 0 && p.blockPosition().distSqr(pos) <= cfg.spawn_radius * cfg.spawn_radius) {
                    hero = p; break;
                }
            }
            if (hero == null) continue;
            // лимит на хиро: не больше extra_cap_per_hero живых доп.-мобов рядом
            int alive = 0;
            for (Mob x : EXTRAS.keySet()) {
                if (x != null && x.isAlive() && x.level() == level
                        && x.distanceToSqr(hero) < cfg.spawn_radius * cfg.spawn_radius) alive++;
            }
            // With multiplier 5, up to 4 extras are spawned per natural spawn. Near the cap this
            // becomes zero or negative, and the loop does not run.
            int toSpawn = Math.min(cfg.spawn_multiplier - 1,
                    cfg.extra_cap_per_hero - alive);
            int spawned = 0;
            // Attempts are bounded at six per wanted mob, for example 24 tries for 4 extras, so
            // bad terrain cannot loop for long.
            for (int a = 0; spawned < toSpawn && a < toSpawn * 6; a++) {
                // Offsets are −3..3 on X and Z and −1..1 on Y around the original spawn.
                BlockPos at = pos.offset(level.getRandom().nextInt(7) - 3, level.getRandom().nextInt(3) - 1,
                        level.getRandom().nextInt(7) - 3);
                BlockPos below = at.below();
                if (!level.getBlockState(below).isFaceSturdy(level, below, net.minecraft.core.Direction.UP)) continue;
                if (!level.noCollision(t.getSpawnAABB(at.getX() + 0.5, at.getY(), at.getZ() + 0.5))) continue;
                // светлые точки пропускаем, если исходный спавн был в темноте
                if (level.getMaxLocalRawBrightness(at) > 7 && level.getMaxLocalRawBrightness(pos) <= 7) continue;
                Mob m = (Mob) t.spawn(level, at,
                        net.minecraft.world.entity.EntitySpawnReason.REINFORCEMENT);
                if (m != null) {
                    m.addTag(EXTRA_TAG);
                    // Without this, vanilla random despawn could remove extras. Their lifetime is
                    // handled by despawnExtras instead.
                    m.setPersistenceRequired(); // сам по себе рандом-деспавн не тронет
                    EXTRAS.put(m, System.currentTimeMillis());
                    spawned++;
                }
            }
        }
    }

    /** Раз в ~5 сек: доп.-мобов вдали от всех игроков убираем через N секунд (discard — без
     * лута). Тех, кто рядом, освежаем. */
    private static void despawnExtras(MinecraftServer server) {
        long now = System.currentTimeMillis();
        var it = EXTRAS.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            Mob m = en.getKey();
            if (m == null || m.isRemoved() || !m.isAlive()) { it.remove(); continue; }
            boolean near = false;
            for (ServerPlayer p : ((ServerLevel) m.level()).players()) {
                // The 64-block range is fixed here and independent of spawn_radius.
                if (p.distanceToSqr(m) < 64 * 64) { near = true; break; }
            }
            if (near) { en.setValue(now); continue; }
            // discard removes the mob without drops or death events, so no bonus XP is paid.
            if (now - en.getValue() > cfg.extra_despawn_seconds * 1000L) { m.discard(); it.remove(); }
        }
    }

    static void init() {
        load();
        // Доп.-мобы, загруженные из сохранения, снова учитываются в EXTRAS.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity instanceof Mob m && m.entityTags().contains(EXTRA_TAG)) {
                // The timer restarts at load, so an extra loaded from a save gets the full
                // extra_despawn_seconds before removal.
                EXTRAS.putIfAbsent(m, System.currentTimeMillis());
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(MobPower::tick);
        // Бонус-опыт за убийство усиленного моба.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (!(entity instanceof Mob)) return;
            // Removing here both pays the bonus at most once per mob and frees the entry.
            St st = STATE.remove(entity);
            if (st == null) return;
            if (!(entity.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
            // Tier 4 and above use index 3. The event bonus adds on top, so tier 2 during Deep
            // Night gives 6 + 5 = 11 XP.
            int bonus = (st.tier > 0 ? cfg.bonus_xp[Math.min(3, st.tier - 1)] : 0)
                    + (st.event ? cfg.event_bonus_xp : 0);
            if (bonus > 0) net.minecraft.world.entity.ExperienceOrb.award(level, entity.position(), bonus);
        });
    }

    static void load() {
        try {
            if (Files.exists(FILE)) {
                Config in = GSON.fromJson(Files.readString(FILE), Config.class);
                // Gson leaves an empty file as null. Fields missing from the JSON keep the
                // defaults from Config's field initialisers.
                if (in != null) cfg = in;
            }
            // Writing back keeps the file present and lists every field, including newly added
            // ones.
            Files.writeString(FILE, GSON.toJson(cfg));
        } catch (Exception e) {
            AdminServer.LOG.warn("calrarel-mobs.json: {} — defaults are used", e.toString());
            // Any failure, including a failed write after a good read, falls back to all defaults.
            cfg = new Config();
        }
    }

    /** Тир усиления мобов возле игрока: по уровню легенды (1..4); пробуждённый владелец — 4;
     * без легенды, в спектаторе или креативе — 0. */
    static int heroTier(ServerPlayer p) {
        if (p.isSpectator() || p.isCreative()) return 0;
        // Пробуждённый владелец — тир 4.
        if (NiksServer.isOwnerEntity(p) && LegacyStore.data.niksAwakened) return 4;
        LegacyStore.Rec r = LegacyStore.get(p.getUUID());
        if (r == null || LegacyDefs.get(r.chr) == null) return 0;
        if (r.level >= 30) return 4;
        // Levels 0–9 give tier 1, 10–19 tier 2, 20–29 tier 3, and 30 or more tier 4.
        return r.level >= 20 ? 3 : r.level >= 10 ? 2 : 1;
    }

    /** Подходит ли моб под усиление (живой, без имени, вне exclusions). */
    static boolean eligible(Mob m) {
        if (!(m instanceof net.minecraft.world.entity.monster.Enemy) || !m.isAlive()
                || m.hasCustomName()) return false;
        // Приручённых (и своих familiars) — не трогаем: это наши
        if (m instanceof FamiliarEntity) return false;
        Set<String> tags = m.entityTags();
        if (tags.contains("niks_guardian") || tags.contains("niks_fx")
                || tags.contains("calrarel_fx") || tags.contains("niks_form")) return false;
        var key = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(m.getType());
        return !cfg.excluded.contains(String.valueOf(key));
    }

    private static void tick(MinecraftServer server) {
        ticks++;
        if (cfg.enabled) {
            try {
                spawnExtras(server);
                // Every 100 ticks, which is about 5 seconds at 20 ticks per second.
                if (ticks % 100 == 0) despawnExtras(server);
            } catch (Throwable t) {
                AdminServer.LOG.warn("[mob power] extras: {}", t.toString());
            }
        }
        // The floor of 10 keeps a zero or tiny scan_interval_ticks from causing modulo by zero or
        // a scan every tick.
        if (!cfg.enabled || ticks % Math.max(10, cfg.scan_interval_ticks) != 0) return;
        long now = System.currentTimeMillis();
        boolean midnight = DeepNight.active();

        // 1) Усиление — вокруг хиро (и всех игроков в «Глубокую ночь»): тир + событие.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            int tier = heroTier(p);
            if (tier == 0 && !midnight) continue;
            ServerLevel lvl = p.level();
            double r = cfg.radius;
            List<Mob> near = lvl.getEntitiesOfClass(Mob.class,
                    new AABB(p.blockPosition()).inflate(r), MobPower::eligible);
            for (Mob m : near) {
                // The AABB is a cube of half-side r, and this check trims it to a sphere of radius
                // r.
                if (m.distanceToSqr(p) > r * r) continue;
                St st = STATE.computeIfAbsent(m, k -> new St());
                // Only heroes refresh lastNear. A mob boosted only by the Deep Night event keeps
                // lastNear at 0 and tier 0, so it is never "calm" and resets only when the event
                // ends.
                if (tier > 0) st.lastNear = now;
                // The tier only rises while heroes are near. A weaker hero passing by never lowers
                // it; only the calm reset brings it back to 0.
                int want = Math.max(st.tier, tier);
                if (want != st.tier || midnight != st.event) apply(m, st, want, midnight);
                if (want >= 3 && lvl.getRandom().nextInt(3) == 0) // усиленный — тлеет осколками
                    lvl.sendParticles(ParticleTypes.SCULK_SOUL, m.getX(), m.getY() + m.getBbHeight() + 0.2,
                            m.getZ(), 1, 0.15, 0.1, 0.15, 0.01);
            }
        }

        // 2) Успокоение — усиленный моб долго без хиро рядом или событие кончилось → сброс.
        Iterator<Map.Entry<Mob, St>> it = STATE.entrySet().iterator();
        // Resets are collected first and applied after the loop, because STATE.remove inside the
        // iteration would break the iterator.
        List<Object[]> resets = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<Mob, St> en = it.next();
            Mob m = en.getKey();
            St st = en.getValue();
            if (m == null || m.isRemoved() || !m.isAlive()) { it.remove(); continue; }
            boolean calm = st.tier > 0 && (now - st.lastNear) > cfg.calm_seconds * 1000L;
            boolean endEvent = st.event && !midnight;
            // A calm reset drops the tier to 0. An event-only reset keeps the tier. Both clear the
            // event flag, and the next scan sets it again if Deep Night is still active and a
            // player is near.
            if (calm || endEvent) resets.add(new Object[]{m, st, calm ? 0 : st.tier, false});
        }
        for (Object[] r : resets) {
            Mob m = (Mob) r[0];
            St st = (St) r[1];
            apply(m, st, (int) r[2], (boolean) r[3]);
            // The entry is dropped only when nothing is left to undo, so partly reset mobs stay
            // tracked.
            if (st.tier == 0 && !st.event) STATE.remove(m);
        }
    }

    /** Пересчитать множители атрибутов моба под тир+событие (идемпотентно, без стэкинга),
     * лечим до доли здоровья, которая была (рост не должен «лечить» монстра). */
    static void apply(Mob m, St st, int tier, boolean event) {
        // Read the health share before any modifier changes, since afterwards getMaxHealth already
        // returns the new maximum. Example: 10 of 20 HP at tier 2 (health 2.0) gives max 40, and
        // health is set to 0.5 × 40 = 20.
        float ratio = m.getMaxHealth() > 0 ? m.getHealth() / m.getMaxHealth() : 1f;
        // Clamps tier 0 and anything above 4 into 0..3. The tier > 0 checks below keep tier 0 from
        // picking up tier 1 values.
        int idx = Math.max(0, Math.min(3, tier - 1)); // tier 1..4 → индекс 0..3
        double hp = (tier > 0 ? cfg.health[idx] : 1.0) * (event ? cfg.event_health : 1.0);
        double dmg = (tier > 0 ? cfg.damage[idx] : 1.0) * (event ? cfg.event_damage : 1.0);
        // ADD_MULTIPLIED_TOTAL multiplies by (1 + amount), so a factor is passed as factor − 1.
        // Tier 4 plus event is 3.0 × 1.5 = 4.5, so the amount is 3.5 and a 20 HP mob reaches 90.
        mod(m, Attributes.MAX_HEALTH, HP, hp - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        mod(m, Attributes.ATTACK_DAMAGE, DMG, dmg - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        mod(m, Attributes.ARMOR, ARM, tier > 0 ? cfg.armor[idx] : 0.0, AttributeModifier.Operation.ADD_VALUE);
        mod(m, Attributes.MOVEMENT_SPEED, SPD, tier > 0 ? cfg.speed[idx] : 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        mod(m, Attributes.KNOCKBACK_RESISTANCE, KB, tier > 0 ? cfg.knockback_resistance[idx] : 0.0,
                AttributeModifier.Operation.ADD_VALUE);
        // лечим пропорционально сохранённой доле, но не убиваем (мин. 1 хп)
        m.setHealth(Math.max(1f, ratio * m.getMaxHealth()));
        st.tier = tier;
        st.event = event;
    }

    private static void mod(LivingEntity e, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr,
            Identifier id, double amount, AttributeModifier.Operation op) {
        var inst = e.getAttribute(attr);
        if (inst == null) return;
        // Removing by id first makes apply repeatable: a re-apply replaces the modifier instead of
        // stacking a second one.
        inst.removeModifier(id);
        // A zero amount leaves no modifier at all, so tier 0 without the event returns the
        // attribute to its plain value.
        if (Math.abs(amount) > 1e-6) inst.addTransientModifier(new AttributeModifier(id, amount, op));
    }
}
