// Stands in for the server's website: a plain stand-in HTTP server on 127.0.0.1 that checks the mod's HMAC
// signature, keeps accounts in memory and answers each endpoint and action the mod calls from that state.
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Requests flow through handle. A GET skips the signature and is answered from the skins map. Any
 * other method must pass the timestamp, nonce and HMAC check before dispatch. dispatch picks a
 * handler from the endpoint file plus the action, runs it under the instance lock and changes the
 * in-memory players, titles, familiar grants and pass state. A player is found by uuid or else by
 * case-insensitive name, and is made on first sight, so any request naming an unknown player
 * creates an account. Repeats are recognised through stored event ids, report batch ids, used
 * nonces and the refs map of earlier replies keyed by trade, legacy or give reference. Each JSON
 * reply, refusals and 401s included, is added to the log that log() and requests() read back.
 */
public final class Website {
    /** One request the site received: endpoint file, action, request JSON, reply JSON and HTTP status. */
    public record Request(String endpoint, String action, JsonObject request, JsonObject reply, int status) {}

    // ── catalogue ────────────────────────────────────────────────────────────────────────────
    private static final String[] RARITY = {"", "Обычный", "Редкий", "Эпический", "Мифический", "Легендарный", "Вечный"};
    private static final String[] RARITY_COLOR = {"#9AA2AC", "#9AA2AC", "#62AAF3", "#B08AFF", "#F28FC1", "#E8BB69", "#6FFFE9"};

    /** stat is the name NearServer tracks; a null stat means only an admin grants it. */
    private record Ach(String id, String name, String category, String path, int level, int rarity,
                       String stat, long target, String unit, String title) {
        String condition() { return stat == null ? "Выдаётся администрацией." : "Цель: " + target + " " + unit + "."; }
    }
    private static final List<Ach> ACHS = List.of(
            new Ach("miner_I", "Шахтёр I", "Пути", "Шахтёр", 1, 1, "blocks_mined", 10, "блоков", "miner"),
            new Ach("builder_I", "Строитель I", "Пути", "Строитель", 1, 2, "blocks_placed", 10, "блоков", null),
            new Ach("wanderer_I", "Странник I", "Пути", "Странник", 1, 2, "distance_m", 100, "м", null),
            new Ach("time_keeper_I", "Хранитель времени I", "Пути", "Хранитель времени", 1, 1, "play_seconds", 600, "с", null),
            new Ach("monster_hunter_I", "Охотник на монстров I", "Пути", "Охотник", 1, 3, "hostile_kills", 5, "мобов", "hunter"),
            new Ach("legend_of_deep", "Легенда глубин", "Особые", null, 0, 5, null, 0, null, "legend"));
    /** Ingest stat field → the stat name used in paths. */
    private static final Map<String, String> STATS = Map.of("play_time_seconds", "play_seconds",
            "distance_blocks", "distance_m", "blocks_mined", "blocks_mined", "blocks_placed", "blocks_placed",
            "mobs_killed", "hostile_kills");
    private static final String[][] ROLES = {{"miner", "Шахтёр"}, {"builder", "Строитель"}, {"warrior", "Воин"},
            {"farmer", "Фермер"}, {"explorer", "Исследователь"}, {"hunter", "Охотник"}, {"alchemist", "Алхимик"},
            {"defender", "Защитник"}, {"trader", "Торговец"}, {"fisher", "Рыбак"}, {"engineer", "Инженер"},
            {"survivor", "Выживальщик"}, {"decorator", "Декоратор"}, {"adventurer", "Искатель приключений"},
            {"universal", "Универсал"}, {"custom", "Своя роль"}};

    // The pass season: 5 levels of 100 XP; XP comes from quests and from achievements by rarity.
    private static final int LEVELS = 5, XP_PER_LEVEL = 100, PREMIUM_SHARDS = 500, PREMIUM_RUB = 299;
    private static final int[] ACH_XP = {0, 20, 40, 60, 80, 100};
    private record Reward(int level, String track, String type, String ref, int amount, String name) {}
    private static final List<Reward> REWARDS = List.of(
            new Reward(1, "free", "item", "minecraft:bread", 8, "8× хлеб"),
            new Reward(1, "premium", "cosmetic", "trail_sculk", 1, "След скалка"),
            new Reward(2, "free", "case", "unified", 1, "Единый кейс фамильяров"),
            new Reward(2, "premium", "item", "minecraft:diamond", 2, "2× алмаз"),
            new Reward(3, "free", "cosmetic", "join_basic", 1, "Появление душ"),
            new Reward(3, "premium", "cos_case", "effects", 1, "Кейс эффектов"),
            new Reward(3, "plus", "cosmetic", "skin_shield_guardian", 1, "Щит стража"),
            new Reward(4, "free", "item", "minecraft:gold_ingot", 16, "16× золотой слиток"),
            new Reward(4, "premium", "case", "unified", 1, "Единый кейс фамильяров"),
            new Reward(5, "free", "cos_case", "skins", 1, "Кейс обликов"),
            new Reward(5, "premium", "cosmetic", "aura_sparks", 1, "Аура искр"),
            new Reward(5, "plus", "item", "minecraft:diamond", 8, "8× алмаз"));
    /** A counter ending in ':' sums every counter with that prefix. */
    private record Quest(String id, String period, String title, String desc, String counter, int amount, int xp) {}
    private static final List<Quest> QUESTS = List.of(
            new Quest("d_mine", "daily", "Добытчик", "Добудь 20 руды, камня или брёвен.", "mine_natural", 20, 40),
            new Quest("d_walk", "daily", "Путник", "Пройди 500 м.", "walk", 500, 30),
            new Quest("w_kill", "weekly", "Гроза монстров", "Убей 15 враждебных мобов.", "kill_hostile", 15, 80),
            new Quest("w_place", "weekly", "Зодчий", "Поставь 100 блоков.", "place", 100, 60),
            new Quest("s_biome", "season", "Первооткрыватель", "Побывай в 5 биомах.", "biome:", 5, 100),
            new Quest("s_boss", "season", "Убийца иссушителя", "Победи иссушителя.", "boss:minecraft:wither", 1, 200));

    // The familiar case: odds by rarity 1..5 and the species of each rarity.
    private static final String CASE_CODE = "unified", CASE_NAME = "Единый кейс фамильяров";
    private static final int[] CASE_ODDS = {0, 0, 60, 27, 10, 3};
    private static final String[][] CASE_POOL = {{}, {}, {"bastion", "moss_golem", "dead_traveler"},
            {"tavraks", "brambleback"}, {"ekhorn", "fenaris"}, {"morgul", "aurelion"}};
    private static final Map<String, String> COS_CASES = new TreeMap<>(Map.of("effects", "Кейс эффектов", "skins", "Кейс обликов"));
    private record Cosmetic(String id, String name, String slot, String kind, int rarity) {}
    private static final List<Cosmetic> COSMETICS = List.of(
            new Cosmetic("trail_sculk", "След скалка", "trail", "effects", 2),
            new Cosmetic("aura_sparks", "Аура искр", "aura", "effects", 3),
            new Cosmetic("join_basic", "Появление душ", "join", "effects", 2),
            new Cosmetic("kill_souls", "Души поверженных", "kill", "effects", 3),
            new Cosmetic("kill_sound_victory", "Победный звук", "killsound", "effects", 2),
            new Cosmetic("skin_sword", "Классический клинок", "skin_sword", "skins", 3),
            new Cosmetic("skin_shield_guardian", "Щит стража", "skin_shield", "skins", 4));
    private static final String[][] SLOTS = {{"trail", "След"}, {"aura", "Аура"}, {"join", "Появление"},
            {"kill", "Убийство"}, {"killsound", "Звук убийства"}, {"skin_sword", "Меч"}, {"skin_shield", "Щит"}};

    /** Familiar settings the site hands out (the mod's own defaults) and their hash. */
    private static final JsonObject FAM_SETTINGS = obj("xp_base", 20, "xp_mult", 6, "xp_exp", 1.5,
            "respawn_seconds", 300, "xp_per_hour_cap", 1800, "lvl_cost_base", 1000, "lvl_cost_step", 175,
            "farm_soft", 40, "farm_hard", 90);
    private static final String FAM_HASH = "site-" + Integer.toHexString(FAM_SETTINGS.toString().hashCode());

    // ── state ────────────────────────────────────────────────────────────────────────────────
    private static final class Title {
        int id, bright, rarity = 1; boolean unique; String kind = "normal", status = "active";
        String code, name, color = "#D8A36C", color2 = "", frame = "angle", icon = "", fx = "shine", description = "";
        boolean exclusive() { return kind.equals("exclusive"); }
        String key() { return exclusive() ? "ct_" + id : code; }
    }
    /** A player's hold on a title; color/fx are the player's own style for it. */
    private static final class Own {
        String source, grantedBy, color, fx; Long expires; boolean permanent; long lastEdit; int edits;
        JsonObject perms = new JsonObject();
        boolean expired() { return !permanent && expires != null && expires < now(); }
    }
    private record Case(long id, String code) {}
    private record Delivery(long id, String item, int count) {}

    private static final class Player {
        String uuid = "", name = "", registered = Instant.now().toString();
        long account, balance; boolean donor, premium, plus, noticeSeen, qDismissed;
        final Map<String, Long> owned = new LinkedHashMap<>(), stats = new HashMap<>();  // achievement → unlocked at
        final List<JsonObject> unlocks = new ArrayList<>();                                 // sent in polls until acked
        final Map<Integer, Own> titles = new LinkedHashMap<>(); Integer active;
        JsonObject qRaw, qHide, order;
        int passXp, notedLevel; final Map<String, Integer> quests = new HashMap<>();
        final Set<String> claimed = new HashSet<>(); final Map<String, String> results = new HashMap<>();
        final List<Case> cases = new ArrayList<>(), cosCases = new ArrayList<>();
        final Set<String> cosmetics = new LinkedHashSet<>(); final Map<String, String> equipped = new LinkedHashMap<>();
        final List<Delivery> deliveries = new ArrayList<>();                                // pass items not yet delivered
    }

    private final String secret;
    private HttpServer server;
    private final List<Request> log = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> nonces = new HashSet<>(), events = new HashSet<>(), batches = new HashSet<>();
    private final Map<String, JsonObject> refs = new HashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final Map<Integer, Title> titles = new LinkedHashMap<>();
    private final List<JsonObject> studioLog = new ArrayList<>(), famGrants = new ArrayList<>();
    private final List<String> famRevokes = new ArrayList<>();
    private final Map<String, Object[]> skins = new HashMap<>();
    private final Random rng = new Random(7);
    private long seq = 1000;
    private int titleSeq;

    public Website(String secret) {
        this.secret = secret;
        addTitle("miner", "Шахтёр", "#9AA2AC", 1, "normal", "Награда пути шахтёра.");
        addTitle("hunter", "Охотник", "#B08AFF", 3, "normal", "Награда пути охотника.");
        addTitle("legend", "Легенда глубин", "#E8BB69", 5, "normal", "Награда за «Легенду глубин».").unique = true;
        addTitle("founder", "Основатель", "#6FFFE9", 6, "exclusive", "Эксклюзивный титул основателя.").unique = true;
    }

    private Title addTitle(String code, String name, String color, int rarity, String kind, String desc) {
        Title t = new Title();
        t.id = ++titleSeq; t.code = code; t.name = name; t.color = color; t.rarity = rarity; t.kind = kind; t.description = desc;
        titles.put(t.id, t);
        return t;
    }

    // ── lifecycle and the test's API ─────────────────────────────────────────────────────────
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }
    public int port() { return server.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port(); }
    public void stop() { if (server != null) server.stop(0); }
    /** Every request received so far, in order. */
    public List<Request> log() { synchronized (log) { return new ArrayList<>(log); } }
    /** Requests to one endpoint file (e.g. "ingame_pass.php"), of one action or of any (null). */
    public List<Request> requests(String endpoint, String action) {
        return log().stream().filter(r -> r.endpoint().equals(endpoint)
                && (action == null || action.equals(r.action()))).toList();
    }

    public synchronized void setBalance(String uuidOrName, long balance) { find(uuidOrName).balance = balance; }
    public synchronized long balance(String uuidOrName) { return find(uuidOrName).balance; }
    public synchronized boolean premium(String uuidOrName) { return find(uuidOrName).premium; }
    public synchronized boolean owns(String uuidOrName, String achievementId) {
        return find(uuidOrName).owned.containsKey(achievementId);
    }
    /** The site's own admin gives a familiar: the grant goes out in each familiar sync until the game acks it. */
    public synchronized String adminGiveFamiliar(String uuidOrName, String species) {
        Player p = find(uuidOrName);
        String grant = "site_admin_" + (++seq);
        famGrants.add(obj("grant", grant, "species", species, "uuid", p.uuid, "nick", p.name, "source", "site",
                "account", p.account, "case", false));
        return grant;
    }
    /** The site's own admin revokes a familiar grant: sent in each sync until acked. */
    public synchronized void revokeFamiliar(String grant) { famRevokes.add(grant); }
    /** A custom skin (PNG bytes) for a name, served from this site; null removes it. */
    public synchronized void setSkin(String username, byte[] png, boolean slim) {
        if (png == null) skins.remove(username.toLowerCase(Locale.ROOT));
        else skins.put(username.toLowerCase(Locale.ROOT), new Object[]{png, slim});
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────────────────────
    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET")) { get(ex, path); return; }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String file = path.startsWith("/api/") ? path.substring(5) : path;
            JsonObject req;
            try { req = JsonParser.parseString(body).getAsJsonObject(); } catch (Exception e) { req = obj("raw", body); }
            String action = str(req, "action");
            if (!signed(ex, body)) { reply(ex, 401, file, action, req, obj("error", "bad signature")); return; }
            JsonObject out;
            int status = 200;
            synchronized (this) {
                try {
                    out = dispatch(file, action, req);
                    if (out == null) { status = 404; out = obj("error", "no such endpoint"); }
                } catch (Exception e) { status = 400; out = obj("error", "bad request: " + e); }
            }
            reply(ex, status, file, action, req, out);
        }
    }

    /** As CalrarelHttp signs: hex HMAC-SHA256(secret, ts + "\n" + nonce + "\n" + body); a fresh ts and an unused nonce. */
    private boolean signed(HttpExchange ex, String body) {
        var h = ex.getRequestHeaders();
        String ts = h.getFirst("X-Calrarel-Timestamp"), nonce = h.getFirst("X-Calrarel-Nonce");
        String sig = h.getFirst("X-Calrarel-Signature");
        if (ts == null || nonce == null || sig == null || secret == null || secret.isEmpty()) return false;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] want = HexFormat.of().formatHex(mac.doFinal((ts + "\n" + nonce + "\n" + body)
                    .getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
            if (!MessageDigest.isEqual(want, sig.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))) return false;
            if (Math.abs(now() - Long.parseLong(ts)) > 300) return false;
            synchronized (nonces) { return nonces.add(nonce); }
        } catch (Exception e) { return false; }
    }

    /** Unsigned GETs: /api/skin.php?username= and the skin PNGs it points at. */
    private void get(HttpExchange ex, String path) throws IOException {
        String query = Objects.requireNonNullElse(ex.getRequestURI().getRawQuery(), ""), name = "";
        for (String kv : query.split("&"))
            if (kv.startsWith("username=")) name = URLDecoder.decode(kv.substring(9), StandardCharsets.UTF_8);
        String key = path.equals("/api/skin.php") ? name.toLowerCase(Locale.ROOT)
                : path.startsWith("/skins/") && path.endsWith(".png") ? path.substring(7, path.length() - 4) : null;
        Object[] skin;
        synchronized (this) { skin = key == null ? null : skins.get(key); }
        if (path.equals("/api/skin.php")) {
            reply(ex, 200, "skin.php", "", obj("username", name), skin == null ? obj("has_custom_skin", false)
                    : obj("has_custom_skin", true, "skin_url", url() + "/skins/" + key + ".png",
                            "model", (Boolean) skin[1] ? "slim" : "wide"));
        } else if (skin != null) {
            byte[] png = (byte[]) skin[0];
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
        } else reply(ex, 404, path, "", new JsonObject(), obj("error", "not found"));
    }

    private void reply(HttpExchange ex, int status, String file, String action, JsonObject req, JsonObject out)
            throws IOException {
        log.add(new Request(file, action, req, out, status));
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private JsonObject dispatch(String file, String action, JsonObject b) {
        return switch (file + " " + action) {
            case "achievements_ingest.php " -> ingest(b);
            case "ingame_bridge.php poll" -> poll(b);
            case "ingame_bridge.php ack" -> ack(b);
            case "server_health.php " -> ok("events", arr(b, "events").size());
            case "ingame_trade.php transfer" -> transfer(b);
            case "ingame_familiars.php sync" -> famSync(b);
            case "ingame_familiars.php level_up" -> levelUp(b);
            case "ingame_legacy.php upgrade" -> legacyUpgrade(b);
            case "ingame_legacy.php mirror" -> ok("stored", arr(b, "records").size());
            default -> switch (file) {
                case "ingame_menu.php" -> menu(action, b);
                case "ingame_admin.php" -> admin(action, b);
                case "ingame_pass.php" -> pass(action, b);
                case "ingame_titles.php" -> studio(action, b);
                case "achievements_ingest.php", "ingame_bridge.php", "server_health.php", "ingame_trade.php",
                     "ingame_familiars.php", "ingame_legacy.php" -> obj("error", "unknown action");
                default -> null;
            };
        };
    }

    // ── achievements: ingest, poll, ack, admin ───────────────────────────────────────────────
    private JsonObject ingest(JsonObject b) {
        JsonArray results = new JsonArray();
        for (JsonElement el : arr(b, "events")) {
            JsonObject ev = el.getAsJsonObject();
            String id = str(ev, "event_id"), status = "applied";
            if (!events.add(id)) status = "duplicate";
            else if (!str(ev, "type").equals("stats") || !ev.has("player") || !ev.has("stats")) status = "ignored";
            else {
                Player p = who(ev, "player", "name");
                JsonObject st = ev.getAsJsonObject("stats");
                for (var m : STATS.entrySet())
                    if (st.has(m.getKey())) p.stats.merge(m.getValue(), st.get(m.getKey()).getAsLong(), Math::max);
                for (Ach a : ACHS)
                    if (a.stat() != null && !p.owned.containsKey(a.id()) && stat(p, a) >= a.target()) unlock(p, a);
            }
            results.add(obj("event_id", id, "status", status));
        }
        return ok("results", results);
    }

    /** Owning an achievement brings its title and pass XP, and an unlock the polls carry until acked. */
    private void unlock(Player p, Ach a) {
        p.owned.put(a.id(), now());
        String reward = "";
        Title t = a.title() == null ? null : byCode(a.title());
        if (t != null && !p.titles.containsKey(t.id)) {
            Own o = new Own();
            o.source = "Достижение"; o.grantedBy = "achievement"; o.permanent = true;
            p.titles.put(t.id, o);
            reward = " · Награда: титул «" + t.name + "»";
        }
        p.passXp += ACH_XP[Math.min(5, a.rarity())];
        p.unlocks.add(obj("uid", ++seq, "achievement_id", a.id(), "name", a.name() + reward, "rarity", a.rarity()));
    }

    private JsonObject poll(JsonObject b) {
        boolean progress = bool(b, "progress");
        JsonArray out = new JsonArray();
        for (JsonElement el : arr(b, "players")) {
            Player p = player(str(el.getAsJsonObject(), "uuid"), str(el.getAsJsonObject(), "name"));
            JsonObject e = obj("uuid", p.uuid, "name", p.name, "status", "ok", "donor", p.donor);
            for (var f : activeLook(p).entrySet())
                e.add(f.getKey().equals("name") ? "title" : "title_" + f.getKey(), f.getValue());
            JsonArray unlocks = new JsonArray();
            p.unlocks.forEach(u -> unlocks.add(u.deepCopy()));
            e.add("unlocks", unlocks);
            if (progress) {
                JsonArray paths = new JsonArray();
                for (Ach a : ACHS)
                    if (a.stat() != null && !p.owned.containsKey(a.id()))
                        paths.add(obj("id", a.id(), "path", a.path(), "stat", a.stat(), "name", a.name(),
                                "rarity", a.rarity(), "target", a.target(), "value", stat(p, a)));
                e.add("paths", paths);
            }
            out.add(e);
        }
        return obj("players", out);
    }

    private JsonObject ack(JsonObject b) {
        Set<Long> ids = new HashSet<>();
        arr(b, "ids").forEach(el -> ids.add(el.getAsLong()));
        int before = players.stream().mapToInt(p -> p.unlocks.size()).sum();
        players.forEach(p -> p.unlocks.removeIf(u -> ids.contains(u.get("uid").getAsLong())));
        return ok("acked", before - players.stream().mapToInt(p -> p.unlocks.size()).sum());
    }

    private JsonObject admin(String action, JsonObject b) {
        Player t = who(b, "target", "name");
        String id = str(b, "id"), msg = "";
        Ach a = ACHS.stream().filter(x -> x.id().equals(id)).findFirst().orElse(null);
        if (!action.matches("list|grant|revoke")) return obj("error", "unknown action");
        if (!action.equals("list") && a == null) msg = "Нет достижения «" + id + "».";
        else if (action.equals("grant") && t.owned.containsKey(id)) msg = "У " + t.name + " уже есть «" + a.name() + "».";
        else if (action.equals("grant")) {
            unlock(t, a);
            msg = "Достижение «" + a.name() + "» выдано " + t.name + ".";
        } else if (action.equals("revoke") && t.owned.remove(id) == null) msg = "У " + t.name + " нет «" + a.name() + "».";
        else if (action.equals("revoke")) {
            t.unlocks.removeIf(u -> str(u, "achievement_id").equals(id));
            msg = "Достижение «" + a.name() + "» забрано у " + t.name + ".";
        }
        JsonArray list = new JsonArray();
        for (Ach x : ACHS)
            list.add(obj("id", x.id(), "name", x.name(), "group", x.category(), "rarity", x.rarity(),
                    "rarity_name", RARITY[x.rarity()], "color", RARITY_COLOR[x.rarity()], "owned", t.owned.containsKey(x.id())));
        return ok("message", msg, "achievements", list);
    }

    // ── player menu ──────────────────────────────────────────────────────────────────────────
    private JsonObject menu(String action, JsonObject b) {
        Player p = who(b, "player", "name");
        switch (action) {
            case "all": return all(p);
            case "set_title": case "set_title_style": {
                String key = str(b, "key");
                Title t = titles.values().stream().filter(x -> x.key().equals(key)).findFirst().orElse(null);
                Own o = t == null ? null : p.titles.get(t.id);
                if (key.isEmpty() && action.equals("set_title")) p.active = null;
                else if (o == null || o.expired() || t.status.equals("blocked")) return obj("ok", false, "reason", "not_owned");
                else if (action.equals("set_title")) p.active = t.id;
                else if (t.exclusive()) return obj("ok", false, "reason", "not_customizable");
                else if (!str(b, "color").matches("#[0-9A-Fa-f]{6}") || !str(b, "fx").matches("none|shine|pulse|rainbow"))
                    return obj("ok", false, "reason", "bad_style");
                else { o.color = str(b, "color").toUpperCase(Locale.ROOT); o.fx = str(b, "fx"); }
                return ok("title", activeLook(p), "titles", titleList(p));
            }
            case "q_status": return ok("prompt", p.qRaw == null && !p.qDismissed);
            case "q_dismiss": p.qDismissed = true; return ok();
            case "q_get": {
                JsonArray roles = new JsonArray();
                for (String[] r : ROLES) roles.add(obj("key", r[0], "name", r[1]));
                return ok("q", q(p, false), "roles", roles);
            }
            case "q_save": return qSave(p, b.getAsJsonObject("q"));
            case "public_profile": {
                Player t = byName(str(b, "target"));
                if (t == null) return obj("ok", false, "message", "not_found");
                return ok("profile", obj("name", t.name, "donor", t.donor, "title", activeLook(t), "q", q(t, true),
                        "registered", t.registered, "achievements", obj("owned", t.owned.size(), "total", ACHS.size())));
            }
            case "ts_edit": return tsEdit(p, str(b, "key"), b.getAsJsonObject("design"));
            default: return obj("error", "unknown action");
        }
    }

    private JsonObject all(Player p) {
        JsonArray achs = new JsonArray(), byRarity = new JsonArray(), paths = new JsonArray();
        JsonObject last = null, rarest = null;
        long lastAt = -1;
        for (Ach a : ACHS) {
            Long at = p.owned.get(a.id());
            JsonArray rewards = new JsonArray();
            Title reward = a.title() == null ? null : byCode(a.title());
            if (reward != null) rewards.add("Титул «" + reward.name + "»");
            rewards.add("+" + ACH_XP[Math.min(5, a.rarity())] + " XP пропуска");
            achs.add(obj("id", a.id(), "name", a.name(), "category", a.category(), "level", a.level(), "owned", at != null,
                    "hidden", a.stat() == null && at == null, "unique", a.rarity() >= 5, "description", a.condition(),
                    "condition", a.condition(), "rewards", rewards, "unlocked_at", at == null ? "" : iso(at),
                    "rarity", rarity(a.rarity())));
            if (at != null && at >= lastAt) { lastAt = at; last = obj("id", a.id(), "name", a.name(), "at", iso(at)); }
            if (at != null && (rarest == null || a.rarity() > rarest.getAsJsonObject("rarity").get("level").getAsInt()))
                rarest = obj("id", a.id(), "name", a.name(), "rarity", rarity(a.rarity()));
            if (a.path() != null)
                paths.add(obj("name", a.path(), "level", at == null ? 0 : a.level(), "value", stat(p, a),
                        "next", at == null ? a.target() : null, "unit", a.unit()));
        }
        for (int r = 1; r <= 6; r++) {
            int lv = r, total = (int) ACHS.stream().filter(a -> a.rarity() == lv).count();
            if (total == 0) continue;
            JsonObject o = rarity(r);
            o.addProperty("owned", ACHS.stream().filter(a -> a.rarity() == lv && p.owned.containsKey(a.id())).count());
            o.addProperty("total", total);
            byRarity.add(o);
        }
        JsonArray list = titleList(p);
        JsonObject profile = obj("name", p.name, "balance", p.balance, "donor", p.donor, "registered", p.registered,
                "title", activeLook(p), "titles", list.size(),
                "achievements", obj("owned", p.owned.size(), "total", ACHS.size(), "last", last, "rarest", rarest,
                        "by_rarity", byRarity),
                "q", q(p, false), "paths", paths);
        return obj("linked", true, "profile", profile, "titles", list, "achievements", achs);
    }

    /** The questionnaire in the raw/hide shape and the profile shape; publicOnly keeps only fields not hidden. */
    private JsonObject q(Player p, boolean publicOnly) {
        JsonObject out = publicOnly ? new JsonObject() : obj("completed", p.qRaw != null,
                "raw", p.qRaw == null ? new JsonObject() : p.qRaw.deepCopy(),
                "hide", p.qHide == null ? new JsonObject() : p.qHide.deepCopy());
        if (p.qRaw == null) return out;
        String code = str(p.qRaw, "role");
        String role = code.equals("custom") ? str(p.qRaw, "role_custom")
                : Arrays.stream(ROLES).filter(r -> r[0].equals(code)).map(r -> r[1]).findFirst().orElse("");
        for (String f : new String[]{"role", "real_name", "age", "story"})
            if (!publicOnly || !bool(p.qHide, f)) out.addProperty(f, f.equals("role") ? role : str(p.qRaw, f));
        return out;
    }

    private JsonObject qSave(Player p, JsonObject in) {
        String name = str(in, "real_name").trim(), age = str(in, "age").trim(), story = str(in, "story");
        String role = str(in, "role"), custom = str(in, "role_custom").trim();
        JsonObject errors = new JsonObject();
        if (name.length() > 40) errors.addProperty("real_name", "Имя — не длиннее 40 символов.");
        if (!age.isEmpty() && !age.matches("[1-9][0-9]?")) errors.addProperty("age", "Возраст — число от 1 до 99.");
        if (story.length() > 600) errors.addProperty("story", "Рассказ — не длиннее 600 символов.");
        if (Arrays.stream(ROLES).noneMatch(r -> r[0].equals(role))) errors.addProperty("role", "Выбери роль из списка.");
        else if (role.equals("custom") && (custom.length() < 2 || custom.length() > 30))
            errors.addProperty("role_custom", "Своя роль — 2–30 символов.");
        if (errors.size() > 0) return obj("ok", false, "errors", errors);
        p.qRaw = obj("real_name", name, "age", age, "story", story, "role", role,
                "role_custom", role.equals("custom") ? custom : "");
        p.qHide = obj("real_name", bool(in, "hide_name"), "age", bool(in, "hide_age"), "story", bool(in, "hide_story"),
                "role", bool(in, "hide_role"));
        return ok("q", q(p, false));
    }

    // ── titles: the menu's list, owner edits, the studio ─────────────────────────────────────
    private static JsonObject look(Title t, Own o) {
        return obj("name", t.name, "color", o != null && o.color != null ? o.color : t.color, "color2", t.color2,
                "frame", t.frame, "icon", t.icon, "fx", o != null && o.fx != null ? o.fx : t.fx, "bright", t.bright);
    }
    private static boolean usable(Title t, Own o) { return t != null && o != null && !o.expired() && t.status.equals("active"); }
    private JsonObject activeLook(Player p) {
        Title t = p.active == null ? null : titles.get(p.active);
        Own o = p.active == null ? null : p.titles.get(p.active);
        return usable(t, o) ? look(t, o)
                : obj("name", "", "color", "#8FFBEE", "color2", "", "frame", "angle", "icon", "", "fx", "none", "bright", 0);
    }

    /** The player's usable titles as the menu lists them; studio grants carry their studio block. */
    private JsonArray titleList(Player p) {
        JsonArray out = new JsonArray();
        p.titles.forEach((id, o) -> {
            Title t = titles.get(id);
            if (!usable(t, o)) return;
            JsonObject look = look(t, o), row = look.deepCopy();
            row.addProperty("key", t.key());
            row.addProperty("description", t.description);
            row.add("rarity", rarity(t.rarity));
            row.addProperty("source", o.source);
            row.addProperty("active", id.equals(p.active));
            row.addProperty("customizable", !t.exclusive());
            row.add("look", look);
            if (!o.grantedBy.equals("achievement"))
                row.add("studio", obj("exclusive", t.exclusive(), "permanent", o.permanent,
                        "expires", o.expires == null ? "" : iso(o.expires), "perms", o.perms.deepCopy(),
                        "editable", t.exclusive() && (o.edits == 0 || bool(o.perms, "reedit")), "wait_seconds", waitSeconds(o)));
            out.add(row);
        });
        return out;
    }
    private static long waitSeconds(Own o) {
        return o.edits == 0 ? 0 : Math.max(0, o.lastEdit + num(o.perms, "cooldown_min") * 60L - now());
    }

    /** The owner restyles an exclusive title, within the perms the studio granted. */
    private JsonObject tsEdit(Player p, String key, JsonObject design) {
        Title t = key.matches("ct_\\d{1,9}") ? titles.get(Integer.parseInt(key.substring(3))) : null;
        Own o = t == null ? null : p.titles.get(t.id);
        if (o == null || o.expired()) return fail("Этот титул тебе не принадлежит.");
        if (!t.exclusive()) return fail("Этот титул нельзя настраивать.");
        if (t.status.equals("blocked")) return fail("Титул заблокирован.");
        if (o.edits > 0 && !bool(o.perms, "reedit")) return fail("Повторная настройка этого титула запрещена.");
        if (waitSeconds(o) > 0) return fail("Следующая настройка — через " + (waitSeconds(o) / 60 + 1) + " мин.");
        String[][] rules = {{"name", "name", "название"}, {"color", "color", "цвет"}, {"color2", "gradient", "градиент"},
                {"icon", "symbols", "символ"}, {"fx", "anim", "анимацию"}};
        JsonObject cur = look(t, null), next = cur.deepCopy();
        for (String[] r : rules) {
            if (design.has(r[0]) && !str(design, r[0]).equals(str(cur, r[0])) && !bool(o.perms, r[1]))
                return fail("Нет права менять " + r[2] + ".");
        }
        for (String f : new String[]{"name", "color", "color2", "frame", "icon", "fx", "bright"})
            if (design.has(f)) next.add(f, design.get(f));
        String name = str(next, "name").trim();
        int max = num(o.perms, "max_len") > 0 ? num(o.perms, "max_len") : 24;
        if (name.isEmpty() || name.codePointCount(0, name.length()) > max) return fail("Название — от 1 до " + max + " символов.");
        if (!str(next, "color").matches("#[0-9A-Fa-f]{6}") || !str(next, "color2").matches("(#[0-9A-Fa-f]{6})?")
                || !str(next, "frame").matches("angle|square|guillemet|star|diamond|none")
                || !str(next, "fx").matches("none|shine|pulse|wave|flow|rainbow"))
            return fail("Неверные параметры оформления.");
        t.name = name; t.color = str(next, "color"); t.color2 = str(next, "color2"); t.frame = str(next, "frame");
        t.icon = str(next, "icon"); t.fx = str(next, "fx"); t.bright = Math.max(-1, Math.min(1, num(next, "bright")));
        o.edits++;
        o.lastEdit = now();
        studioLog(p.name, "оформил свой титул «" + t.name + "»");
        return ok("message", "Титул сохранён.", "active", t.id == Objects.requireNonNullElse(p.active, -1),
                "look", look(t, o), "titles", titleList(p));
    }

    private JsonObject studio(String action, JsonObject b) {
        String actor = b.has("actor") ? str(b.getAsJsonObject("actor"), "name") : "Console";
        Title t = b.has("id") ? titles.get(b.get("id").getAsInt()) : null;
        switch (action) {
            case "list": return ok("titles", studioList());
            case "log": {
                JsonArray out = new JsonArray();
                for (int i = studioLog.size() - 1; i >= 0; i--) out.add(studioLog.get(i));
                return ok("log", out);
            }
            case "donor_list": {
                JsonArray out = new JsonArray();
                players.stream().filter(p -> p.donor).forEach(p -> out.add(obj("name", p.name)));
                return ok("donors", out);
            }
            case "donor_set": {
                Player p = who(b, "target", "name");
                p.donor = bool(b, "on");
                studioLog(actor, (p.donor ? "выдал кристалл донатера " : "забрал кристалл донатера у ") + p.name);
                return ok("message", (p.donor ? "Кристалл донатера выдан " : "Кристалл донатера снят: ") + p.name + ".",
                        "affected", p.name);
            }
            case "save": return studioSave(actor, b.getAsJsonObject("title"));
            case "get": case "delete": case "status": case "grant": case "revoke": break;
            default: return fail("Неизвестное действие.");
        }
        if (t == null) return fail("Титул не найден.");
        if (action.equals("get")) return ok("title", studioTitle(t), "owners", owners(t));
        if (action.equals("delete")) {
            titles.remove(t.id);
            for (Player p : players) {
                p.titles.remove(t.id);
                if (Objects.equals(p.active, t.id)) p.active = null;
            }
            studioLog(actor, "удалил титул «" + t.name + "»");
            return ok("message", "Титул «" + t.name + "» удалён.", "titles", studioList());
        }
        if (action.equals("status")) {
            if (!str(b, "status").matches("active|blocked")) return fail("Неверный статус.");
            t.status = str(b, "status");
            boolean blocked = t.status.equals("blocked");
            studioLog(actor, (blocked ? "заблокировал" : "разблокировал") + " титул «" + t.name + "»");
            return ok("message", blocked ? "Титул заблокирован." : "Титул разблокирован.", "title", studioTitle(t),
                    "titles", studioList());
        }
        if (!b.has("target")) return fail("Укажи игрока.");
        Player p = who(b, "target", "name");
        String msg;
        if (action.equals("revoke")) {
            if (p.titles.remove(t.id) == null) return fail("У " + p.name + " нет этого титула.");
            if (Objects.equals(p.active, t.id)) p.active = null;
            msg = "Титул «" + t.name + "» забран у " + p.name + ".";
        } else {
            if (usable(t, p.titles.get(t.id))) return fail("У " + p.name + " уже есть этот титул.");
            Player holder = players.stream().filter(x -> x != p && x.titles.containsKey(t.id)
                    && !x.titles.get(t.id).expired()).findFirst().orElse(null);
            if (t.unique && holder != null) return fail("Уникальный титул уже у игрока " + holder.name + ".");
            Own o = new Own();
            o.source = "Студия"; o.grantedBy = actor; o.permanent = bool(b, "permanent");
            int days = num(b, "days");
            if (!o.permanent && days > 0) o.expires = now() + days * 86400L;
            if (t.exclusive()) o.perms = b.has("perms") ? b.getAsJsonObject("perms").deepCopy()
                    : obj("name", true, "color", true, "gradient", true, "symbols", true, "anim", true, "reedit", true,
                            "max_len", 24, "cooldown_min", 0);
            p.titles.put(t.id, o);
            msg = "Титул «" + t.name + "» выдан " + p.name + (o.permanent ? " навсегда" : days > 0 ? " на " + days + " дн" : "") + ".";
        }
        studioLog(actor, msg);
        return ok("message", msg, "affected", p.name, "title", studioTitle(t), "owners", owners(t), "titles", studioList());
    }

    private JsonObject studioSave(String actor, JsonObject in) {
        if (in == null) return fail("Нет данных титула.");
        Title t = in.has("id") ? titles.get(in.get("id").getAsInt()) : null;
        String name = str(in, "name").trim(), code = str(in, "code");
        if (in.has("id") && t == null) return fail("Титул не найден.");
        if (name.isEmpty() || name.length() > 32) return fail("Название — от 1 до 32 символов.");
        if (!str(in, "color").matches("#[0-9A-Fa-f]{6}")) return fail("Цвет — в виде #RRGGBB.");
        if (str(in, "description").length() > 240) return fail("Описание — не длиннее 240 символов.");
        if (t == null && !code.matches("[a-z0-9_]{2,32}")) return fail("ID — 2–32 символа: a-z, 0-9, _.");
        if (t == null && byCode(code) != null) return fail("Титул с ID «" + code + "» уже есть.");
        boolean created = t == null;
        if (created) t = addTitle(code, name, "#D8A36C", 1, "normal", "");
        t.name = name;
        t.color = str(in, "color");
        t.color2 = str(in, "color2").matches("#[0-9A-Fa-f]{6}") ? str(in, "color2") : "";
        if (str(in, "frame").matches("angle|square|guillemet|star|diamond|none")) t.frame = str(in, "frame");
        if (str(in, "fx").matches("none|shine|pulse|wave|flow|rainbow")) t.fx = str(in, "fx");
        t.icon = str(in, "icon");
        t.bright = Math.max(-1, Math.min(1, num(in, "bright")));
        t.description = str(in, "description");
        if (in.has("rarity")) t.rarity = Math.max(1, Math.min(6, num(in, "rarity")));
        if (in.has("kind")) t.kind = str(in, "kind").equals("exclusive") ? "exclusive" : "normal";
        t.unique = t.exclusive() || bool(in, "is_unique");
        studioLog(actor, (created ? "создал" : "изменил") + " титул «" + t.name + "»");
        return ok("message", created ? "Титул «" + t.name + "» создан." : "Титул сохранён.", "title", studioTitle(t),
                "titles", studioList());
    }

    private JsonObject studioTitle(Title t) {
        JsonObject o = look(t, null);
        for (var kv : obj("id", t.id, "code", t.code, "description", t.description, "rarity", t.rarity, "kind", t.kind,
                "is_unique", t.unique, "status", t.status, "owners", owners(t).size()).entrySet()) o.add(kv.getKey(), kv.getValue());
        return o;
    }
    private JsonArray studioList() {
        JsonArray a = new JsonArray();
        titles.values().forEach(t -> a.add(studioTitle(t)));
        return a;
    }
    private JsonArray owners(Title t) {
        JsonArray a = new JsonArray();
        for (Player p : players) {
            Own o = p.titles.get(t.id);
            if (o != null) a.add(obj("name", p.name, "expired", o.expired(), "permanent", o.permanent,
                    "expires_at", o.expires == null ? "" : iso(o.expires), "granted_by", o.grantedBy));
        }
        return a;
    }
    private void studioLog(String actor, String text) {
        studioLog.add(obj("at", Instant.now().toString(), "text", actor + ": " + text));
    }

    // ── pass, cases, cosmetics ───────────────────────────────────────────────────────────────
    private JsonObject pass(String action, JsonObject b) {
        if (action.equals("report")) return report(b);
        if (action.equals("admin_cases")) {
            JsonArray cases = new JsonArray(), cos = new JsonArray();
            cases.add(obj("code", CASE_CODE, "name", CASE_NAME));
            COS_CASES.forEach((k, v) -> cases.add(obj("code", "cos:" + k, "name", v)));
            COSMETICS.forEach(c -> cos.add(obj("id", c.id(), "name", c.name(), "slot", c.slot())));
            return ok("cases", cases, "cosmetics", cos);
        }
        Player p = who(b, "player", "nick");
        if (action.startsWith("admin_give")) {
            String nonce = "give:" + str(b, "nonce");
            if (refs.containsKey(nonce)) return refs.get(nonce);
            JsonObject out = adminGive(p, action, b);
            if (!nonce.equals("give:")) refs.put(nonce, out);
            return out;
        }
        long item = b.has("item") ? b.get("item").getAsLong() : -1;
        String msg = null;
        switch (action) {
            case "view": break;
            case "notice_seen": p.noticeSeen = true; break;
            case "claim": {
                String err = claim(p, num(b, "level"), str(b, "track"));
                if (err != null) return fail(err);
                msg = "Награда получена: " + p.results.get(num(b, "level") + ":" + str(b, "track")) + ".";
                break;
            }
            case "claim_all": {
                int n = 0;
                for (Reward r : REWARDS) if (claim(p, r.level(), r.track()) == null) n++;
                if (n == 0) return fail("Забирать пока нечего.");
                msg = "Получено наград: " + n + ".";
                break;
            }
            case "equip": {
                String slot = str(b, "slot"), id = str(b, "cosmetic");
                Cosmetic c = cosmetic(id);
                if (Arrays.stream(SLOTS).noneMatch(s -> s[0].equals(slot))) return fail("Нет такого слота.");
                if (id.isEmpty()) { p.equipped.remove(slot); msg = "Слот очищен."; break; }
                if (c == null || !p.cosmetics.contains(id) || !c.slot().equals(slot)) return fail("Эта косметика тебе не принадлежит.");
                p.equipped.put(slot, id);
                msg = "Надето: " + c.name() + ".";
                break;
            }
            case "open_case": {
                Case c = p.cases.stream().filter(x -> x.id() == item).findFirst().orElse(null);
                if (c == null) return fail("Кейс не найден.");
                p.cases.remove(c);
                int roll = rng.nextInt(100), r = 1;
                while (r < 5 && roll >= CASE_ODDS[r]) roll -= CASE_ODDS[r++];
                String species = CASE_POOL[r][rng.nextInt(CASE_POOL[r].length)];
                JsonArray pool = new JsonArray();
                Arrays.stream(CASE_POOL).flatMap(Arrays::stream).forEach(pool::add);
                JsonObject out = withState(p, "Из кейса выпал фамильяр: " + species + ".");
                out.add("grant", obj("species", species, "key", "site_case_" + c.id(), "account", p.account, "pool", pool));
                return out;
            }
            case "open_cos_case": {
                Case c = p.cosCases.stream().filter(x -> x.id() == item).findFirst().orElse(null);
                if (c == null) return fail("Кейс не найден.");
                List<Cosmetic> left = COSMETICS.stream()
                        .filter(x -> x.kind().equals(c.code()) && !p.cosmetics.contains(x.id())).toList();
                if (left.isEmpty()) return fail("Всё из этого кейса у тебя уже есть.");
                Cosmetic got = left.get(rng.nextInt(left.size()));
                p.cosCases.remove(c);
                p.cosmetics.add(got.id());
                JsonObject out = withState(p, "Из кейса выпало: " + got.name() + ".");
                out.add("cos_open", obj("kind", c.code(), "name", got.name(), "rarity", got.rarity(), "shards", 0, "repeat", false));
                return out;
            }
            case "buy_premium": {
                if (p.premium) return fail("Премиум уже активен.");
                if (p.balance < PREMIUM_SHARDS) return fail(notEnough(PREMIUM_SHARDS, p.balance));
                p.balance -= PREMIUM_SHARDS;
                p.premium = true;
                msg = "Премиум-пропуск куплен за " + PREMIUM_SHARDS + " ◈.";
                break;
            }
            case "premium_order": {
                if (p.premium) return fail("Премиум уже активен.");
                if (p.order == null) p.order = obj("price", PREMIUM_RUB, "code", "CP-" + (++seq), "user_paid", false);
                msg = "Заказ оформлен, код платежа " + str(p.order, "code") + ".";
                break;
            }
            case "premium_paid": {
                // The stand-in never confirms a payment: the order only records that the player says they paid.
                if (p.order == null) return fail("Сначала оформи заказ.");
                p.order.addProperty("user_paid", true);
                msg = "Отметили оплату — администратор проверит перевод.";
                break;
            }
            default: return obj("error", "unknown action");
        }
        return action.equals("view") ? passState(p) : withState(p, msg);
    }

    private JsonObject adminGive(Player p, String action, JsonObject b) {
        String code = str(b, "case");
        switch (action) {
            case "admin_give_cosmetic": {
                Cosmetic c = cosmetic(str(b, "cosmetic"));
                if (c == null) return fail("Нет такой косметики.");
                boolean added = p.cosmetics.add(c.id());
                return ok("new", added, "message", added ? "выдано" : "уже была у игрока");
            }
            case "admin_give_case":
                if (!code.equals(CASE_CODE)) return fail("Нет кейса «" + code + "».");
                p.cases.add(new Case(++seq, code));
                return ok("message", "«" + CASE_NAME + "» выдан " + p.name + ".");
            case "admin_give_cos_case":
                if (!COS_CASES.containsKey(code)) return fail("Нет кейса «" + code + "».");
                p.cosCases.add(new Case(++seq, code));
                return ok("message", "«" + COS_CASES.get(code) + "» выдан " + p.name + ".");
            default: return obj("error", "unknown action");
        }
    }

    private static int level(Player p) { return Math.min(LEVELS, p.passXp / XP_PER_LEVEL); }

    /** null when the reward was taken; otherwise why it can't be. */
    private String claim(Player p, int lvl, String track) {
        Reward r = REWARDS.stream().filter(x -> x.level() == lvl && x.track().equals(track)).findFirst().orElse(null);
        String key = lvl + ":" + track;
        if (r == null) return "Такой награды нет.";
        if (p.claimed.contains(key)) return "Награда уже получена.";
        if (track.equals("premium") && !p.premium) return "Нужен премиум-пропуск.";
        if (track.equals("plus") && !p.plus) return "Нужен Premium Plus.";
        if (lvl > level(p)) return "Сначала достигни уровня " + lvl + ".";
        switch (r.type()) {
            case "item" -> p.deliveries.add(new Delivery(++seq, r.ref(), r.amount()));
            case "cosmetic" -> p.cosmetics.add(r.ref());
            case "case" -> p.cases.add(new Case(++seq, r.ref()));
            default -> p.cosCases.add(new Case(++seq, r.ref()));
        }
        p.claimed.add(key);
        p.results.put(key, r.name());
        return null;
    }

    private JsonObject withState(Player p, String message) {
        JsonObject out = passState(p);
        out.addProperty("ok", true);
        if (message != null) out.addProperty("message", message);
        return out;
    }

    private JsonObject passState(Player p) {
        int lvl = level(p);
        JsonObject levels = new JsonObject();
        for (Reward r : REWARDS) {
            String key = r.level() + ":" + r.track();
            String state = p.claimed.contains(key) ? "claimed" : r.track().equals("premium") && !p.premium ? "premium"
                    : r.track().equals("plus") && !p.plus ? "plus" : r.level() <= lvl ? "available" : "locked";
            JsonObject card = obj("type", r.type(), "ref", r.ref(), "amount", r.amount(), "name", r.name(),
                    "desc", switch (r.type()) {
                        case "item" -> "Предмет придёт в инвентарь на сервере.";
                        case "cosmetic" -> "Косметика: надень её в R → Пропуск → Косметика.";
                        default -> "Кейс: открой его в R → Кейсы.";
                    },
                    "art", r.type().equals("item") ? "gift" : r.type().equals("cosmetic") ? "crown" : "chest",
                    "available", true, "state", state);
            if (r.type().equals("case")) card.add("odds", odds());
            if (p.results.containsKey(key)) card.addProperty("result", p.results.get(key));
            if (!levels.has("" + r.level())) levels.add("" + r.level(), new JsonObject());
            levels.getAsJsonObject("" + r.level()).add(r.track(), card);
        }
        JsonArray quests = new JsonArray();
        for (Quest q : QUESTS) {
            int prog = Math.min(q.amount(), p.quests.getOrDefault(q.id(), 0));
            quests.add(obj("id", q.id(), "period", q.period(), "title", q.title(), "desc", q.desc(),
                    "amount", q.amount(), "progress", prog, "xp", q.xp(), "done", prog >= q.amount()));
        }
        JsonObject achXp = new JsonObject();
        for (int r = 1; r <= 5; r++) achXp.addProperty("" + r, ACH_XP[r]);
        JsonObject buy = obj("tier", p.plus ? 2 : p.premium ? 1 : 0, "on_sale", true, "premium_shards", PREMIUM_SHARDS,
                "balance", p.balance, "premium", p.premium, "price", PREMIUM_RUB,
                "pay", obj("ready", false, "card", "", "card_digits", "", "holder", "", "bank", "",
                        "note", "Реквизиты для перевода на этом сайте не настроены."));
        if (p.order != null) buy.add("order", p.order.deepCopy());
        JsonArray cases = new JsonArray(), cosCases = new JsonArray(), owned = new JsonArray();
        p.cases.forEach(c -> cases.add(obj("id", c.id(), "code", c.code(), "name", CASE_NAME, "odds", odds())));
        p.cosCases.forEach(c -> cosCases.add(obj("id", c.id(), "kind", c.code(), "name", COS_CASES.get(c.code()))));
        COSMETICS.stream().filter(c -> p.cosmetics.contains(c.id())).forEach(c -> owned.add(
                obj("id", c.id(), "name", c.name(), "slot", c.slot(), "kind", c.kind(), "works", true)));
        JsonObject slots = new JsonObject();
        for (String[] s : SLOTS) slots.addProperty(s[0], s[1]);
        long seasonEnd = now() / 86400 * 86400 + 30 * 86400L;
        return obj("level", lvl, "now", now(), "need", lvl >= LEVELS ? 0 : XP_PER_LEVEL,
                "into", lvl >= LEVELS ? 0 : p.passXp % XP_PER_LEVEL, "premium", p.premium, "plus", p.plus,
                "notice_seen", p.noticeSeen,
                "season", obj("name", "CALRAREL PASS — Сезон эха", "subtitle", "Тестовый сезон", "levels", LEVELS,
                        "xp_per_level", XP_PER_LEVEL, "premium_shards", PREMIUM_SHARDS, "price", PREMIUM_RUB,
                        "ends", seasonEnd, "test", true, "ach_xp", achXp,
                        "notice", "Это тестовый сезон: награды и задания могут меняться."),
                "levels", levels, "quests", quests, "buy", buy, "cases", cases, "cos_cases", cosCases,
                "cosmetics", obj("equipped", equipped(p), "slots", slots, "owned", owned));
    }
    private static JsonObject odds() {
        JsonObject o = new JsonObject();
        for (int r = 1; r <= 5; r++) o.addProperty("" + r, CASE_ODDS[r]);
        return o;
    }
    private static JsonObject equipped(Player p) {
        JsonObject o = new JsonObject();
        p.equipped.forEach(o::addProperty);
        return o;
    }

    /** Activity counters move quests (and pass XP); the reply carries level notes, item deliveries, cosmetics. */
    private JsonObject report(JsonObject b) {
        for (JsonElement el : arr(b, "delivered")) {
            long id = el.getAsJsonObject().get("id").getAsLong();
            players.forEach(p -> p.deliveries.removeIf(d -> d.id() == id));
        }
        boolean fresh = batches.add(str(b, "batch"));
        Map<Player, JsonArray> done = new HashMap<>();
        if (fresh) for (JsonElement el : arr(b, "players")) {
            Player p = player(str(el.getAsJsonObject(), "uuid"), str(el.getAsJsonObject(), "nick"));
            JsonObject counters = el.getAsJsonObject().getAsJsonObject("counters");
            for (Quest q : QUESTS) {
                int before = p.quests.getOrDefault(q.id(), 0), add = 0;
                if (before >= q.amount()) continue;
                for (var c : counters.entrySet())
                    if (q.counter().endsWith(":") ? c.getKey().startsWith(q.counter()) : c.getKey().equals(q.counter()))
                        add += c.getValue().getAsInt();
                p.quests.put(q.id(), before + add);
                if (before + add < q.amount()) continue;
                p.passXp += q.xp();
                done.computeIfAbsent(p, k -> new JsonArray()).add(q.title());
            }
        }
        JsonArray notes = new JsonArray(), deliveries = new JsonArray();
        for (Player p : players) {
            JsonArray completed = done.getOrDefault(p, new JsonArray());
            if (!completed.isEmpty() || level(p) != p.notedLevel)
                notes.add(obj("uuid", p.uuid, "completed", completed, "from", p.notedLevel, "to", level(p)));
            p.notedLevel = level(p);
            p.deliveries.forEach(d -> deliveries.add(obj("uuid", p.uuid, "id", d.id(), "count", d.count(), "item", d.item())));
        }
        JsonObject cosmetics = new JsonObject();
        for (JsonElement el : arr(b, "online")) {
            Player p = player(str(el.getAsJsonObject(), "uuid"), str(el.getAsJsonObject(), "nick"));
            cosmetics.add(p.uuid, equipped(p));
        }
        return ok("duplicate", !fresh, "notes", notes, "deliveries", deliveries, "cosmetics", cosmetics);
    }

    // ── shards: transfers, legacy upgrades, familiars ────────────────────────────────────────
    private JsonObject transfer(JsonObject b) {
        String ref = "trade:" + str(b, "ref");
        if (refs.containsKey(ref)) return refs.get(ref);
        Player from = who(b, "from", "nick"), to = who(b, "to", "nick");
        long amount = b.get("amount").getAsLong();
        JsonObject out;
        if (from == to) out = fail("Нельзя перевести самому себе.");
        else if (amount < 1 || amount > 10_000_000) out = fail("Сумма — от 1 до 10 000 000 ◈.");
        else if (from.balance < amount) out = fail("Недостаточно Осколков Эха: на балансе " + from.balance + " ◈.");
        else {
            from.balance -= amount;
            to.balance += amount;
            out = ok("message", "Переведено " + amount + " ◈ игроку " + to.name + ".", "balance", from.balance);
        }
        if (out.get("ok").getAsBoolean()) refs.put(ref, out); // a refusal may be retried once paid
        return out;
    }

    private JsonObject legacyUpgrade(JsonObject b) {
        String ref = "legacy:" + str(b, "ref");
        if (refs.containsKey(ref)) return refs.get(ref);
        Player p = who(b, "player", "nick");
        long amount = b.get("amount").getAsLong();
        JsonObject out;
        if (amount < 0) out = fail("Неверная сумма.");
        else if (p.balance < amount) out = fail(notEnough(amount, p.balance));
        else {
            p.balance -= amount;
            out = ok("balance", p.balance, "message", "Списано " + amount + " ◈.");
        }
        if (out.get("ok").getAsBoolean()) refs.put(ref, out); // a refusal may be retried once paid
        return out;
    }

    private JsonObject levelUp(JsonObject b) {
        Player p = who(b, "player", "name");
        int from = num(b, "from");
        long cost = num(FAM_SETTINGS, "lvl_cost_base") + (long) (from - 1) * num(FAM_SETTINGS, "lvl_cost_step");
        String why = num(b, "xp") < num(b, "need") ? "Не хватает опыта фамильяра."
                : p.balance < cost ? notEnough(cost, p.balance) : null;
        if (why != null) return obj("ok", false, "cost", cost, "balance", p.balance, "message", why);
        p.balance -= cost;
        return ok("cost", cost, "balance", p.balance, "message", "Фамильяр повышен до " + (from + 1) + " ур.");
    }

    private JsonObject famSync(JsonObject b) {
        for (JsonElement el : arr(b, "ack")) {
            String a = el.getAsString();
            if (a.startsWith("revoke:")) famRevokes.remove(a.substring(7));
            else famGrants.removeIf(g -> str(g, "grant").equals(a));
        }
        JsonArray grants = new JsonArray(), revokes = new JsonArray();
        famGrants.forEach(g -> grants.add(g.deepCopy()));
        famRevokes.forEach(revokes::add);
        JsonObject out = ok("grants", grants, "revokes", revokes);
        if (!FAM_HASH.equals(str(b, "defs_hash"))) out.add("defs", obj("settings", FAM_SETTINGS.deepCopy(), "hash", FAM_HASH));
        return out;
    }

    // ── players ──────────────────────────────────────────────────────────────────────────────
    /** The account for a uuid, or else for a name; made on first sight (every player has an account). */
    private Player player(String uuid, String name) {
        Player p = players.stream().filter(x -> !uuid.isEmpty() && x.uuid.equals(uuid)).findFirst()
                .orElse(players.stream().filter(x -> !name.isEmpty() && x.name.equalsIgnoreCase(name)
                        && (uuid.isEmpty() || x.uuid.isEmpty())).findFirst().orElse(null));
        if (p == null) {
            p = new Player();
            p.account = players.size() + 1L;
            players.add(p);
        }
        if (!uuid.isEmpty()) p.uuid = uuid;
        if (!name.isEmpty()) p.name = name;
        return p;
    }
    private Player who(JsonObject b, String field, String nameKey) {
        JsonObject o = b.getAsJsonObject(field);
        return player(str(o, "uuid"), str(o, nameKey));
    }
    private Player byName(String name) {
        return players.stream().filter(x -> x.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }
    private Player find(String uuidOrName) {
        return uuidOrName.matches("[0-9a-fA-F-]{36}") ? player(uuidOrName, "") : player("", uuidOrName);
    }
    private Title byCode(String code) {
        return titles.values().stream().filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
    private static Cosmetic cosmetic(String id) {
        return COSMETICS.stream().filter(c -> c.id().equals(id)).findFirst().orElse(null);
    }
    private static long stat(Player p, Ach a) { return p.stats.getOrDefault(a.stat(), 0L); }

    // ── JSON helpers ─────────────────────────────────────────────────────────────────────────
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement e ? e
                    : v instanceof Number n ? new JsonPrimitive(n) : v instanceof Boolean x ? new JsonPrimitive(x)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }
    private static JsonObject ok(Object... kv) {
        JsonObject o = obj("ok", true);
        obj(kv).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }
    /** A refusal in the shape every caller reads ({"ok":false,"message"}); an "error" field would make CalrarelHttp throw. */
    private static JsonObject fail(String message) { return obj("ok", false, "message", message); }
    private static String notEnough(long need, long balance) {
        return "Не хватает Осколков Эха: нужно " + need + " ◈, на балансе " + balance + " ◈.";
    }
    private static JsonObject rarity(int r) { return obj("level", r, "name", RARITY[r], "color", RARITY_COLOR[r]); }
    private static String str(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }
    private static boolean bool(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean();
    }
    private static int num(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsInt() : 0;
    }
    private static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }
    private static long now() { return Instant.now().getEpochSecond(); }
    private static String iso(long sec) { return Instant.ofEpochSecond(sec).toString(); }
}
