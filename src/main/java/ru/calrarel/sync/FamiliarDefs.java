/*
 * Holds the familiar catalog and balance settings as one mutable static Config. It starts from
 * hard-coded defaults and is replaced by load from a JSON file in the Fabric config directory.
 * load patches a parsed file with missing defaults, hands the result to Springtrap.install and
 * Springtrap.register, and writes it back. applySite merges an admin-site message into the same
 * object, saves it and registers it again. The numeric helpers (need, cost, stage, maxHealth,
 * damage, scale, killXp) read the current cfg on every call, so their results change as soon as
 * load or applySite replaces or edits it.
 */
package ru.calrarel.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Каталог видов, способностей и игровой баланс — конфиг calrarel-familiars.json. Дефолты
 * записываются в файл; админ-сайт может прислать свою версию (applySite), она сохраняется
 * в тот же файл вместе с {@code site_hash}.
 */
final class FamiliarDefs {

  private FamiliarDefs() {}

  /**
   * Shared serializer for the config file: pretty printing keeps the file readable, and with HTML
   * escaping off, characters such as < and = stay literal in names and descriptions instead of
   * becoming unicode escapes.
   */
  static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

  /**
   * Gson maps these field names directly onto JSON keys, which is why they are snake_case; fields
   * missing from the file keep the initializer values shown here.
   */
  static final class Config {
    int version = 1;
    /**
     * site_hash and site_rev are set together by applySite when the message carries a hash;
     * siteHashToSend returns the hash only while site_rev still equals DEFS_REV, so raising
     * DEFS_REV stops a stored hash from being sent.
     */
    String site_hash = "";
    int site_rev = 0;

    // ── Прогрессия
    int max_level = 30;
    /**
     * Together with xp_mult and xp_exp this feeds need(); applySite clamps the three to 1..1000,
     * 0..1000 and 0.5..3.
     */
    double xp_base = 20.0;
    double xp_mult = 6.0;
    double xp_exp = 1.5; // xp_base + xp_mult * level^xp_exp
    /**
     * Keyed by entity type id. load falls back to the whole default map only when the file's map
     * is null or empty, and applySite adds or overwrites single keys without removing any.
     */
    Map<String, Integer> kill_xp = new LinkedHashMap<>();
    /**
     * Used by killXp for hostile mobs that have no kill_xp entry; applySite never changes it.
     */
    int xp_default_hostile = 6;
    int participation_seconds = 15;
    int farm_window_minutes = 10;
    /**
     * applySite clamps farm_soft to 1..1000 and farm_hard to 2..2000 independently; the other farm
     * and spot fields change only through the file.
     */
    int farm_soft = 40;
    int farm_hard = 90;
    double farm_soft_factor = 0.25;
    int spot_radius = 10;
    int spot_limit = 25;
    double spot_factor = 0.15;
    int xp_per_hour_cap = 1800;
    int lvl_cost_base = 1000; // стоимость повышения до level+1 = base + (level-1)*step (или override)
    int lvl_cost_step = 175;
    /**
     * Keys are level numbers as strings ("5", not 5) because cost() looks them up with
     * String.valueOf(level); an entry replaces the formula for that one level and is floored at 0.
     */
    Map<String, Integer> lvl_cost_override = new LinkedHashMap<>();
    int respawn_seconds = 300;
    /**
     * Read through unlockLevel, which clamps the index to 0..4, so five entries are needed; load
     * replaces any array shorter than five with these defaults.
     */
    int[] unlock_levels = {1, 10, 20, 25, 30};

    // ── Сила / стадии
    int health_bonus_level = 5;   // до этого уровня HP ×1.0
    /**
     * stage() returns 1 from this level and 2 from evolution2_level; evolution2 is checked first,
     * so equal values would jump straight to stage 2.
     */
    int evolution1_level = 15;
    int evolution2_level = 30;
    double leash_distance = 28.0;
    double follow_start = 6.0;
    double follow_stop = 2.5;
    int fx_distance = 48;

    // ── Каталог
    Map<String, Ability> abilities = new LinkedHashMap<>();
    Map<String, Species> species = new LinkedHashMap<>();
  }

  /**
   * A catalog entry referenced by id from Species.abilities. applySite edits only name, desc and
   * cooldown of entries already present, so kind and slot come from the defaults or the file.
   */
  static final class Ability {
    String id;
    String name;
    String kind;     // attack | defense | support
    String desc;
    int cooldown;
    String slot;
    Ability() {}
    /**
     * The defaults pass the cooldown as cd; slot stays null here, and abilityJson then omits it.
     */
    Ability(String id, String name, String kind, int cd, String desc) {
      this.id = id; this.name = name; this.kind = kind; this.cooldown = cd; this.desc = desc;
    }
  }

  /**
   * Holds level-1 base stats that maxHealth, damage and scale multiply. applySite builds fresh
   * instances and clamps every number, while entries read from the file are taken as written.
   */
  static final class Species {
    String id;
    String name;
    String desc;
    int rarity; // 1..5
    double health = 20;
    double damage = 4;
    double speed = 0.30;
    double size = 1.0;
    List<String> abilities = new ArrayList<>(); // id способностей, с сайта — не больше 5
    List<String> parts = new ArrayList<>();     // части визуала: crystals, horns, tip
    String texture;                              // ключ текстуры
    String sound = "warden";
    boolean enabled = true;      // false — вид выключен
  }

  /**
   * Texture keys accepted for site-sent species outside FIXED_LOOK; any other value, including a
   * missing one, becomes sculk_mite in applySite.
   */
  static final Set<String> TEXTURES = Set.of("sculk_mite","whisperer","resonator","echo_hunter",
      "deep_warden","krab","styx_fish","tree_monster_small","reindeer","dragon_fire","dragon_ice",
      "dragon_forest","dragon_aether","dragon_nether","dragon_water","dragon_ghost",
      "bastion","tavraks","aurelion","ekhorn","salarion","fenaris","morgul",
      "brambleback","the_entity","fire_dragon","dead_traveler","peridot_scout","skeleton_lord",
      "irritator","sculken_raven","abyssal_warden","lantern_wraith","elderbark_treant","stormfeather_griffin","moss_golem");

  /** Виды с собственным обликом: их текстура всегда равна id, выбор сайта игнорируется. */
  static final Set<String> FIXED_LOOK = Set.of("bastion","tavraks","aurelion","ekhorn","salarion","fenaris","morgul",
      "brambleback","the_entity","fire_dragon","dead_traveler","peridot_scout","skeleton_lord",
      "irritator","sculken_raven","abyssal_warden","lantern_wraith","elderbark_treant","stormfeather_griffin","moss_golem");

  /** Текстуры базовых моделей. */
  static final Set<String> BASE_MODEL_TEXTURES = Set.of("sculk_mite","whisperer","resonator","echo_hunter","deep_warden");
  /** Ревизия дефолтов: хэш сайта, полученный при другой ревизии, не отправляется. */
  static final int DEFS_REV = 56;

  /**
   * Initialized to defaults at class load, so the helpers work before load() runs; load and
   * applySite later replace or mutate it, and every helper reads it again on each call.
   */
  static Config cfg = defaults();
  /**
   * Resolved once from the Fabric config directory; load and save both use this path.
   */
  static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("calrarel-familiars.json");

  static void load() {
    try {
      // When the file is missing, the else branch installs the defaults and writes them out,
      // creating the file.
      if (Files.exists(FILE)) {
        // The file is parsed, then patched: each catalog or table that comes back null or empty is
        // replaced as a whole by the default one, so an empty species map still yields the full
        // default catalog.
        Config c = GSON.fromJson(Files.readString(FILE), Config.class);
        Config d = defaults();
        if (c.abilities == null || c.abilities.isEmpty()) c.abilities = d.abilities;
        if (c.species == null || c.species.isEmpty()) c.species = d.species;
        if (c.kill_xp == null || c.kill_xp.isEmpty()) c.kill_xp = d.kill_xp;
        // With fewer than five unlock levels, unlockLevel would index past the end, so a short
        // array is swapped for the default one.
        if (c.unlock_levels == null || c.unlock_levels.length < 5) c.unlock_levels = d.unlock_levels;
        // Недостающие дефолтные способности дополняются поштучно (правки значений сохраняются).
        for (Map.Entry<String, Ability> e : d.abilities.entrySet()) c.abilities.putIfAbsent(e.getKey(), e.getValue());
        // Эти виды добавляются из дефолтов, если их нет в файле.
        for (String id : new String[]{"brambleback","the_entity","fire_dragon","dead_traveler","peridot_scout","skeleton_lord","irritator","sculken_raven","abyssal_warden","lantern_wraith","elderbark_treant","stormfeather_griffin","moss_golem"}) {
          // Only ids absent from the file are added, so an edited copy of one of these species is
          // kept as written; ids without a default entry are ignored.
          if (d.species.containsKey(id) && !c.species.containsKey(id)) c.species.put(id, d.species.get(id));
        }
        // Dropped from any loaded file; defaults() has no entry with this id, so nothing brings it
        // back.
        c.species.remove("entangled");
        // Виды dragon_* всегда выключены.
        for (Species s : c.species.values()) if (s != null && s.id != null && s.id.startsWith("dragon_")) s.enabled = false;
        // The patched config goes live before install and save run, so both see it; save rewrites
        // the file including the added defaults.
        cfg = c;
        Springtrap.install(cfg);
        save();
      } else {
        cfg = defaults();
        Springtrap.install(cfg);
        save();
      }
    } catch (Exception e) {
      AdminServer.LOG.warn("calrarel-familiars.json: {} — defaults are used", e.toString());
      cfg = defaults();
    }
    // Runs on every path, including the fallback, so register always receives the config that is
    // live after load.
    Springtrap.register(cfg);
  }

  static void save() {
    try {
      // Writes the whole live config over the file; a failure is only logged, and the in-memory
      // config stays in effect.
      Files.writeString(FILE, GSON.toJson(cfg));
    } catch (Exception e) {
      AdminServer.LOG.warn("calrarel-familiars.json save: {}", e.toString());
    }
  }

  static Species species(String id) {
    // A null id returns null without touching the map; an unknown id also returns null.
    return id == null ? null : cfg.species.get(id);
  }

  static Ability ability(String id) {
    // An unknown id returns null.
    return cfg.abilities.get(id);
  }

  /** XP до следующего уровня: xp_base + xp_mult * level^xp_exp; на максимуме 0. */
  static int need(int level) {
    // With defaults: need(4) = round(20 + 6 * 4^1.5) = round(20 + 48) = 68, need(1) = 26, and
    // need(30) = 0 because 30 is max_level.
    return level >= cfg.max_level ? 0 : (int) Math.round(cfg.xp_base + cfg.xp_mult * Math.pow(level, cfg.xp_exp));
  }

  static int cost(int level) {
    if (level >= cfg.max_level) return 0;
    // Override keys are strings, so the level is converted with String.valueOf; a null map means
    // no overrides.
    Integer o = cfg.lvl_cost_override == null ? null : cfg.lvl_cost_override.get(String.valueOf(level));
    // With defaults and no override: cost(1) = 1000 and cost(5) = 1000 + 4 * 175 = 1700. A
    // negative override or a negative formula result is returned as 0.
    return o != null ? Math.max(0, o) : Math.max(0, cfg.lvl_cost_base + (level - 1) * cfg.lvl_cost_step);
  }

  /** Сумма стоимостей уровней от fromLevel до max_level. */
  static long costToMax(int fromLevel) {
    long s = 0;
    // Sums cost(l) from fromLevel up to max_level - 1, so a fromLevel at or above max_level gives
    // 0. The sum is a long because 29 costs at the clamped maximums would exceed the int range.
    // With defaults and no overrides, costToMax(1) = 29 * 1000 + 175 * 406 = 100050.
    for (int l = fromLevel; l < cfg.max_level; l++) s += cost(l);
    return s;
  }

  static long xpToMax(int fromLevel) {
    long s = 0;
    // Same loop over need(l); with defaults, xpToMax(29) is just need(29) = round(20 + 6 * 29^1.5)
    // = 957.
    for (int l = fromLevel; l < cfg.max_level; l++) s += need(l);
    return s;
  }

  static int stage(int level) {
    // With defaults, level 14 gives 0, level 15 gives 1 and level 30 gives 2.
    return level >= cfg.evolution2_level ? 2 : (level >= cfg.evolution1_level ? 1 : 0);
  }

  static int unlockLevel(int index) {
    // The index is clamped before the array is read, so unlockLevel(-1) reads entry 0 (1 by
    // default) and unlockLevel(7) reads entry 4 (30 by default).
    return cfg.unlock_levels[Math.max(0, Math.min(4, index))];
  }

  /** Множитель силы: +0.02 за уровень после первого и +0.25 за каждую единицу бонуса. */
  static double power(int level, int bonus) {
    // Example: power(10, 1) = 1 + 0.02 * 9 + 0.25 = 1.43; level 1 with no bonus gives exactly 1.0.
    return 1.0 + 0.02 * (level - 1) + 0.25 * bonus;
  }

  /** Максимум HP с учётом уровня, бонуса health_bonus_level и стадии. */
  static double maxHealth(Species sp, int level) {
    int st = stage(level);
    // Multiplies four factors: base health, +3.5% per level after the first, ×1.15 from
    // health_bonus_level on, and +10% per stage. For health 20 at level 15 this is 20 * 1.49 *
    // 1.15 * 1.10 ≈ 37.70; at level 4 it is 20 * 1.105 = 22.1.
    return sp.health * (1.0 + 0.035 * (level - 1)) * (level >= cfg.health_bonus_level ? 1.15 : 1.0)
        * (1.0 + 0.10 * st);
  }

  /** Урон с учётом уровня и стадии. */
  static double damage(Species sp, int level) {
    // Adds +3% per level after the first and +10% per stage; base damage 4 at level 30 gives 4 *
    // 1.87 * 1.2 = 8.976.
    return sp.damage * (1.0 + 0.03 * (level - 1)) * (1.0 + 0.10 * stage(level));
  }

  /** Размер модели: +12% за каждую стадию. */
  static double scale(Species sp, int level) {
    // Level acts only through the stage, so size changes only at evolution levels: size 1.0
    // becomes 1.12 at stage 1 and 1.24 at stage 2.
    return sp.size * (1.0 + 0.12 * stage(level));
  }

  /** Хэш сайта, если он получен при текущей ревизии дефолтов, иначе пустая строка. */
  static String siteHashToSend() {
    // A null hash, or one stored under another revision (for example site_rev 55 against 56),
    // gives an empty string.
    return cfg.site_hash != null && cfg.site_rev == FamiliarDefs.DEFS_REV ? cfg.site_hash : "";
  }

  static void applySite(JsonObject m) {
    // The local shadows the static field but points to the same object, so every edit below
    // changes the live config directly; only the species map is replaced as a whole.
    Config cfg = FamiliarDefs.cfg;
    if (m.has("abilities") && m.get("abilities").isJsonArray()) {
      for (var el : m.getAsJsonArray("abilities")) {
        JsonObject o = el.getAsJsonObject();
        // str returns an empty string for a missing id, which matches no key, so such entries are
        // skipped as well.
        Ability a = cfg.abilities.get(str(o, "id"));
        if (a == null) continue;
        // Сайт меняет только названия, описания и кулдауны известных способностей.
        if (!str(o, "name").isEmpty()) a.name = str(o, "name").substring(0, Math.min(40, str(o, "name").length()));
        if (!str(o, "desc").isEmpty()) a.desc = str(o, "desc").substring(0, Math.min(240, str(o, "desc").length()));
        // Cooldown is clamped to 2..600, so 1 becomes 2 and 900 becomes 600.
        if (o.has("cooldown")) a.cooldown = Math.max(2, Math.min(600, o.get("cooldown").getAsInt()));
      }
    }
    if (m.has("species") && m.get("species").isJsonArray()) {
      // Виды, которых нет в присланном наборе, выключаются, но остаются в конфиге.
      LinkedHashMap<String, Species> kept = new LinkedHashMap<>();
      for (var el : m.getAsJsonArray("species")) {
        JsonObject o = el.getAsJsonObject();
        String id = str(o, "id");
        // Ids that are not 2..32 lowercase letters, digits or underscores are ignored; a later
        // entry with the same id replaces the earlier one in kept.
        if (!id.matches("[a-z0-9_]{2,32}")) continue;
        Species s = new Species();
        s.id = id;
        s.name = str(o, "name");
        s.desc = str(o, "desc");
        // clamp uses the given default when a key is missing, null or not a number, then limits
        // the value: a speed of 0.5 becomes 0.40, and a size of 0.3 becomes 0.6.
        s.rarity = (int) clamp(o, "rarity", 1, 1, 5);
        s.health = clamp(o, "health", 20, 1, 1024);
        s.damage = clamp(o, "damage", 4, 0.5, 999);
        s.speed = clamp(o, "speed", 0.30, 0.2, 0.40);
        s.size = clamp(o, "size", 1.0, 0.6, 1.6);
        // FIXED_LOOK species keep their id as texture whatever the site sends; any other species
        // must name a TEXTURES entry or gets sculk_mite.
        s.texture = FIXED_LOOK.contains(id) ? id
            : (TEXTURES.contains(str(o, "texture")) ? str(o, "texture") : "sculk_mite");
        // Enabled unless the site sends false, and never for dragon_ ids, matching the rule load
        // applies.
        s.enabled = (!o.has("enabled") || o.get("enabled").getAsBoolean()) && !id.startsWith("dragon_");
        // Only ability ids present in the catalog are taken, in the order sent, up to five.
        if (o.has("abilities")) for (var a : o.getAsJsonArray("abilities")) if (cfg.abilities.containsKey(a.getAsString()) && s.abilities.size() < 5) s.abilities.add(a.getAsString());
        // Parts other than crystals, horns and tip are dropped.
        if (o.has("parts")) for (var p : o.getAsJsonArray("parts")) if (Set.of("crystals","horns","tip").contains(p.getAsString())) s.parts.add(p.getAsString());
        // A species with no name or no usable ability is not kept; if it existed before, the loop
        // below carries its old entry over, disabled.
        if (s.name.isEmpty() || s.abilities.isEmpty()) continue;
        kept.put(id, s);
      }
      // Existing species missing from kept are appended disabled, so their saved data remains; if
      // the sent array yields nothing, every existing species ends up disabled.
      for (var curr : cfg.species.entrySet()) if (!kept.containsKey(curr.getKey())) { curr.getValue().enabled = false; kept.put(curr.getKey(), curr.getValue()); }
      // The map is replaced only when kept has entries, which fails only if both the message and
      // the current catalog supply none.
      if (!kept.isEmpty()) cfg.species = kept;
    }
    if (m.has("settings") && m.get("settings").isJsonObject()) {
      JsonObject g = m.getAsJsonObject("settings");
      // Each setting keeps its current value when absent or unparsable and is clamped otherwise;
      // for int fields, the cast after clamping drops any fraction.
      cfg.xp_base = clamp(g, "xp_base", cfg.xp_base, 1, 1000);
      cfg.xp_mult = clamp(g, "xp_mult", cfg.xp_mult, 0, 1000);
      cfg.xp_exp = clamp(g, "xp_exp", cfg.xp_exp, 0.5, 3);
      cfg.respawn_seconds = (int) clamp(g, "respawn_seconds", cfg.respawn_seconds, 10, 3600);
      cfg.xp_per_hour_cap = (int) clamp(g, "xp_per_hour_cap", cfg.xp_per_hour_cap, 0, 100000);
      cfg.lvl_cost_base = (int) clamp(g, "lvl_cost_base", cfg.lvl_cost_base, 0, 10000000);
      cfg.lvl_cost_step = (int) clamp(g, "lvl_cost_step", cfg.lvl_cost_step, 0, 10000000);
      if (g.has("lvl_cost_override") && g.get("lvl_cost_override").isJsonObject()) {
        // A sent override object replaces all earlier overrides, even when none of its entries are
        // valid.
        cfg.lvl_cost_override = new LinkedHashMap<>();
        // Принимаются только уровни 1..29; неверные ключи и значения пропускаются.
        for (var en : g.getAsJsonObject("lvl_cost_override").entrySet()) {
          // A key such as "05" is stored as "5", matching the String.valueOf lookup in cost;
          // values are clamped to 0..10000000.
          try { int l = Integer.parseInt(en.getKey()); if (l >= 1 && l < 30) cfg.lvl_cost_override.put(String.valueOf(l), Math.max(0, Math.min(10000000, en.getValue().getAsInt()))); } catch (Exception ignored) {}
        }
      }
      cfg.farm_soft = (int) clamp(g, "farm_soft", cfg.farm_soft, 1, 1000);
      cfg.farm_hard = (int) clamp(g, "farm_hard", cfg.farm_hard, 2, 2000);
      // kill_xp is merged: sent keys that match the pattern are added or overwritten with a value
      // in 0..1000, and keys not sent stay as they were.
      if (g.has("kill_xp") && g.get("kill_xp").isJsonObject()) for (var en : g.getAsJsonObject("kill_xp").entrySet()) if (en.getKey().matches("[a-z0-9_.:-]{3,64}")) cfg.kill_xp.put(en.getKey(), Math.max(0, Math.min(1000, en.getValue().getAsInt())));
    }
    if (m.has("hash")) {
      // site_rev is stamped with the current DEFS_REV, so siteHashToSend returns this hash until
      // the defaults revision changes.
      cfg.site_hash = str(m, "hash");
      cfg.site_rev = FamiliarDefs.DEFS_REV;
    }
    // Saves and registers after every call, even when the message changed nothing.
    save();
    Springtrap.register(cfg);
  }

  /**
   * A missing key and a JSON null both read as an empty string, which the callers above treat as
   * absent.
   */
  private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

  private static double clamp(JsonObject o, String k, double def, double lo, double hi) {
    // Any parse error returns def, and a present value is forced into lo..hi.
    try { return o.has(k) && !o.get(k).isJsonNull() ? Math.max(lo, Math.min(hi, o.get(k).getAsDouble())) : def; } catch (Exception e) { return def; }
  }

  /**
   * Copies the fields into a new JsonObject; slot is written only when set.
   */
  static JsonObject abilityJson(Ability a) {
    JsonObject o = new JsonObject();
    o.addProperty("id", a.id);
    o.addProperty("name", a.name);
    o.addProperty("kind", a.kind);
    o.addProperty("desc", a.desc);
    o.addProperty("cooldown", a.cooldown);
    if (a.slot != null) o.addProperty("slot", a.slot);
    return o;
  }

  static JsonArray speciesList() {
    JsonArray a = new JsonArray();
    for (Species s : cfg.species.values()) {
      // Species whose id is in FamiliarStore.REMOVED are left out; disabled species are still
      // listed.
      if (FamiliarStore.REMOVED.contains(s.id)) continue;
      JsonObject o = new JsonObject();
      o.addProperty("id", s.id);
      o.addProperty("name", s.name);
      o.addProperty("rarity", s.rarity);
      a.add(o);
    }
    // The array of id, name and rarity objects goes through Springtrap.withoutExclusive before it
    // is returned.
    return Springtrap.withoutExclusive(a);
  }

  // ─── Дефолты
  static Config defaults() {
    // Each call builds fresh instances, so load can adopt the returned maps without sharing
    // objects with the previous live config.
    Config c = new Config();
    add(c, new Ability("echo_strike","Эхо-удар","attack",8,"Следующий укус бьёт звуковой волной: дополнительный урон и отбрасывание."));
    add(c, new Ability("sculk_snare","Скалковые путы","attack",12,"Опутывает цель: замедление на несколько секунд."));
    add(c, new Ability("sonic_pulse","Звуковой импульс","attack",14,"Волна по всем враждебным мобам рядом с фамильяром."));
    add(c, new Ability("deep_shield","Щит глубин","defense",45,"Когда у владельца меньше половины здоровья — даёт ему поглощение урона."));
    add(c, new Ability("taunt","Зов бездны","defense",20,"Мобы, напавшие на владельца, переключаются на фамильяра."));
    add(c, new Ability("life_pulse","Пульс жизни","support",25,"Лечит владельца и самого фамильяра."));
    add(c, new Ability("echolocation","Эхолокация","support",30,"Подсвечивает враждебных мобов вокруг на несколько секунд."));

    // The sp arguments are id, name, rarity, desc, health, damage, speed, size, abilities and
    // parts.
    add(c, sp("sculk_mite","Скалкоед",1,"Маленький обитатель глубин. Цепкий и упрямый.",20,4,0.31,0.85,
        List.of("echo_strike"),List.of()));
    add(c, sp("whisperer","Шептун",2,"Слышит шаги врагов задолго до встречи.",21,3.8,0.31,0.90,
        List.of("sculk_snare","deep_shield"),List.of("tip")));
    add(c, sp("resonator","Резонатор",3,"Его тело гудит, отражая звук бездны.",20,4.0,0.30,1.00,
        List.of("sonic_pulse","taunt","life_pulse"),List.of("crystals")));
    add(c, sp("echo_hunter","Ловец эха",4,"Охотник, идущий по следу звука.",20,4.0,0.32,1.00,
        List.of("echolocation","echo_strike","deep_shield","life_pulse"),List.of("horns","tip")));
    add(c, sp("deep_warden","Хранитель глубин",5,"Младший страж древнего города. Однажды он станет настоящим хранителем.",21,4.0,0.30,1.05,
        List.of("sonic_pulse","sculk_snare","deep_shield","life_pulse","echolocation"),List.of("crystals","horns","tip")));

    // Abilities can be added after species that reference them; each map keeps insertion order,
    // which is the order written to the file.
    add(c, new Ability("redstone_quake", "Редстоун-толчок", "attack", 16, "Удар о землю: враги рядом отброшены и замедлены, по земле бежит красная волна."));
    add(c, new Ability("bull_charge", "Таранный рывок", "attack", 12, "Рывок к цели: тяжёлый удар и сильное отбрасывание."));
    add(c, new Ability("divine_blade", "Небесный клинок", "attack", 18, "Золотой разрез по трём ближайшим врагам; часть урона лечит владельца."));
    add(c, new Ability("sculk_resonance", "Резонанс скалка", "attack", 20, "Звуковая волна скалка: урон по области, враги погружаются во тьму и замедляются."));
    add(c, new Ability("flame_nova", "Огненная нова", "attack", 16, "Кольцо пламени поджигает и ранит врагов вокруг; владелец получает огнестойкость."));
    add(c, new Ability("phoenix_feather", "Перо феникса", "support", 90, "Когда у владельца мало здоровья — сильное лечение, регенерация и огнестойкость."));
    add(c, new Ability("abyss_roar", "Рёв бездны", "attack", 24, "Рёв из глубин: урон по области, иссушение и слабость врагам, их отбрасывает."));

    add(c, sp("bastion","Бастион",2,"Голем из редстоуна и камня. Медленный, но непробиваемый страж хозяина.",60,7,0.27,1.0,
        List.of("redstone_quake","deep_shield"),List.of()));
    add(c, sp("tavraks","Тавракс",3,"Минотавр-гладиатор с боевым молотом. Врывается в толпу врагов.",55,9,0.31,1.0,
        List.of("bull_charge","taunt","echo_strike"),List.of()));
    add(c, sp("ekhorn","Эхорн",4,"Голем древнего города. Его тело резонирует со скалком.",70,10,0.30,1.0,
        List.of("sculk_resonance","sculk_snare","echolocation","deep_shield"),List.of()));
    add(c, sp("fenaris","Фенарис",4,"Страж пламени феникса. Поднимает хозяина из пепла.",60,10,0.32,1.0,
        List.of("phoenix_feather","echo_strike","life_pulse","deep_shield"),List.of()));
    add(c, sp("aurelion","Аурелион",5,"Воплощение войны в золотых доспехах. Парит над полем боя.",80,13,0.32,1.0,
        List.of("divine_blade","deep_shield","sonic_pulse","life_pulse","echolocation"),List.of()));
    add(c, sp("salarion","Саларион",5,"Огненный дух в короне из лучей. Там, где он проходит, плавится камень.",70,14,0.31,1.0,
        List.of("flame_nova","echo_strike","taunt","life_pulse","sonic_pulse"),List.of()));
    add(c, sp("morgul","Моргул",5,"Бестия Бездны: аметистовые шипы, костяная пасть и ярость глубин.",90,14,0.30,1.0,
        List.of("abyss_roar","taunt","sculk_snare","sonic_pulse","deep_shield"),List.of()));

    add(c, new Ability("bramble_burst","Взрыв терний","attack",14,"Из земли вырываются горящие тернии: урон по области, враги замедлены и подожжены."));
    add(c, new Ability("screamer","Скример","attack",30,"Сущность исчезает и появляется прямо перед врагом с жутким криком: сильный урон, враги в ужасе бегут, их ослепляет тьма."));
    add(c, sp("brambleback","Шипоспин",3,"Пылающий лесной зверь, обросший корнями и терниями. Рвёт врагов когтями.",55,9,0.31,1.0,
        List.of("bramble_burst","taunt","life_pulse"),List.of()));
    add(c, sp("the_entity","Сущность",5,"Трёхглазый дьявол из тьмы. Никто не видел, как он двигается, — только как он появляется.",85,14,0.33,1.0,
        List.of("screamer","sculk_snare","sonic_pulse","deep_shield"),List.of()));
    add(c, sp("fire_dragon","Пламенный дракон",5,"Последний дракон старого мира. Парит над хозяином и выжигает всё живое вокруг.",85,14,0.33,1.0,
        List.of("flame_nova","sonic_pulse","deep_shield","life_pulse","echolocation"),List.of()));

    add(c, sp("dead_traveler","Мёртвый странник",2,"Скелет путника, так и не дошедшего до цели. Щит и меч всё ещё при нём.",50,7,0.30,1.0,
        List.of("echo_strike","deep_shield"),List.of()));
    add(c, sp("peridot_scout","Перидотовый разведчик",3,"Хищник из зелёного кристалла. Чует добычу за десятки блоков.",55,9,0.33,1.0,
        List.of("echolocation","echo_strike","taunt"),List.of()));
    add(c, sp("skeleton_lord","Костяной лорд",5,"Владыка мёртвых в кристальной короне. Его посох отбрасывает целые отряды.",85,13,0.31,1.0,
        List.of("sonic_pulse","sculk_snare","deep_shield","life_pulse","taunt"),List.of()));

    add(c, sp("irritator","Раздражитель",5,"Длиннорукий кошмар из темноты. Если он тебя заметил — уже поздно.",80,14,0.34,1.0,
        List.of("screamer","sculk_snare","echo_strike","deep_shield"),List.of()));
    add(c, sp("sculken_raven","Скалковый ворон",3,"Вестник глубин. Кружит над хозяином и клюёт врагов в самое уязвимое место.",45,9,0.34,1.0,
        List.of("echolocation","sculk_snare","echo_strike"),List.of()));
    add(c, sp("abyssal_warden","Страж Бездны",5,"Древний хранитель затопленных глубин. Его рёв слышен сквозь толщу камня.",95,14,0.29,1.0,
        List.of("abyss_roar","sonic_pulse","deep_shield","taunt","sculk_resonance"),List.of()));
    add(c, sp("lantern_wraith","Фонарный призрак",4,"Дух с вечным фонарём. Освещает путь хозяину и сжигает тех, кто встанет на нём.",60,10,0.32,1.0,
        List.of("flame_nova","life_pulse","echolocation","deep_shield"),List.of()));
    add(c, sp("elderbark_treant","Древокор",4,"Старейшее дерево леса, решившее пойти за тобой. Удар корнями сотрясает землю.",75,10,0.28,1.0,
        List.of("redstone_quake","taunt","life_pulse","deep_shield"),List.of()));
    add(c, sp("stormfeather_griffin","Грозовой грифон",4,"Полуорёл-полулев из грозовых облаков. Пикирует на врагов быстрее молнии.",65,11,0.34,1.0,
        List.of("bull_charge","echo_strike","sonic_pulse","echolocation"),List.of()));
    add(c, sp("moss_golem","Моховой голем",2,"Каменный страж, заросший мхом. Медленный, но принимает удары на себя.",65,7,0.28,1.0,
        List.of("taunt","deep_shield"),List.of()));

    // KILL_XP: ключи — id типов сущностей («minecraft:…»).
    for (String[] e : new String[][]{
      {"minecraft:zombie","5"},{"minecraft:husk","5"},{"minecraft:drowned","5"},
      {"minecraft:zombie_villager","5"},{"minecraft:zombified_piglin","5"},
      {"minecraft:skeleton","7"},{"minecraft:stray","7"},{"minecraft:bogged","7"},
      {"minecraft:wither_skeleton","12"},
      {"minecraft:spider","6"},{"minecraft:cave_spider","6"},
      {"minecraft:creeper","10"},{"minecraft:slime","3"},{"minecraft:magma_cube","3"},
      {"minecraft:silverfish","1"},{"minecraft:endermite","1"},
      {"minecraft:phantom","8"},{"minecraft:enderman","12"},{"minecraft:witch","20"},
      {"minecraft:vindicator","20"},{"minecraft:evoker","20"},{"minecraft:pillager","8"},
      {"minecraft:ravager","20"},{"minecraft:blaze","15"},{"minecraft:ghast","15"},
      {"minecraft:piglin_brute","20"},
      {"minecraft:hoglin","12"},{"minecraft:zoglin","12"},{"minecraft:guardian","10"},
      {"minecraft:shulker","12"},{"minecraft:breeze","20"},{"minecraft:creaking","15"},
      {"minecraft:elder_guardian","100"},{"minecraft:warden","100"},
      {"minecraft:wither","100"},{"minecraft:ender_dragon","100"},
      {"minecraft:vex","2"},{"minecraft:villager","0"},{"minecraft:iron_golem","0"}}) {
      // Each value is parsed from its string pair; the keys are the namespaced ids that killXp
      // looks up.
      c.kill_xp.put(e[0], Integer.parseInt(e[1]));
    }
    return c;
  }

  /**
   * A later add with the same id replaces the earlier entry, in both overloads.
   */
  private static void add(Config c, Ability a) { c.abilities.put(a.id, a); }
  private static void add(Config c, Species s) { c.species.put(s.id, s); }
  private static Species sp(String id, String name, int rarity, String desc, double hp, double dmg, double spd,
                            double size, List<String> abilities, List<String> parts) {
    Species s = new Species();
    s.id = id; s.name = name; s.rarity = rarity; s.desc = desc;
    s.health = hp; s.damage = dmg; s.speed = spd; s.size = size;
    s.abilities = new ArrayList<>(abilities); s.parts = new ArrayList<>(parts);
    // The texture defaults to the id in lower case, so each default species uses its own texture
    // key.
    s.texture = id.toLowerCase(Locale.ROOT);
    return s;
  }

  /** Название редкости. */
  static String rarityName(int rarity) {
    // Rarity values outside 1..5 map to "?".
    switch (rarity) {
      case 1: return "Обычный";
      case 2: return "Редкий";
      case 3: return "Эпический";
      case 4: return "Мифический";
      case 5: return "Легендарный";
      default: return "?";
    }
  }

  /** Цвет редкости (RGB). */
  static int rarityColor(int rarity) {
    // Values outside 1..5 get the same color as rarity 1.
    switch (rarity) {
      case 1: return 0xD8E4E2;
      case 2: return 0x6FB6FF;
      case 3: return 0xB08AFF;
      case 4: return 0xE8BB69;
      case 5: return 0x5EF0DC;
      default: return 0xD8E4E2;
    }
  }

  /** XP фамильяру за убийство моба; моба нет в kill_xp — враждебным xp_default_hostile, прочим 0. */
  static int killXp(String mobKey, boolean hostile) {
    // With defaults, a zombie gives 5, an unlisted hostile mob gives 6 and an unlisted passive mob
    // gives 0.
    Integer x = cfg.kill_xp.get(mobKey);
    // A negative value read from the file is returned as 0.
    if (x != null) return Math.max(0, x);
    return hostile ? cfg.xp_default_hostile : 0;
  }
}
