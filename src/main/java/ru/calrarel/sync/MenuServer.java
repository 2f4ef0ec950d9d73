/*
 * Serves the in-game player menu over two custom payload channels: clients send small JSON
 * requests on menu_req and get JSON replies and toast notices back on the wider menu_data channel.
 * Each request is parsed on the server thread and dispatched by its action field. Local data such
 * as stats and login times is answered at once. Website calls run on one background worker and
 * return to the server thread through server.execute before they touch players or send anything.
 * Shared per-player state lives in static concurrent maps: a 30-second cache of site replies,
 * rate-limit timestamps, an in-flight flag, and join times that are saved to a JSON file in the
 * config directory.
 */
package ru.calrarel.sync;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Меню игрока.
 *
 * Сервер собирает что может сам (счётчики, даты) и отдельным запросом
 * берёт с сайта состояние профиля.
 *
 * Открытие панели не блокирует тред: сначала отвечаем локальными
 * данными мгновенно, сайт догоняет отдельно.
 */
public final class MenuServer {

    /**
     * Holder of static state and handlers only, so it is never instantiated.
     */
    private MenuServer() {}

    /**
     * One daemon worker thread, so website requests run one at a time in the order submitted,
     * never on the server thread, and do not keep the JVM alive at shutdown.
     */
    private static final ExecutorService WEB = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CALRAREL-Menu-Web"); t.setDaemon(true); return t;
    });

    /** Кэш ответа сайта на игрока. */
    private static final Map<UUID, Cached> CACHE = new ConcurrentHashMap<>();
    /** Время последнего действия игрока — анти-спам. */
    private static final Map<UUID, Long> LAST_ACTION = new ConcurrentHashMap<>();
    /** Кто сейчас ждёт сайт — чтобы не плодить запросы. */
    private static final Map<UUID, Boolean> LOADING = new ConcurrentHashMap<>();

    /** Первый, предыдущий и текущий вход игроков на сервер. */
    private static final Map<String, long[]> SEEN = new ConcurrentHashMap<>();
    /**
     * Set by init before any join handler can run; saveSeen rewrites this file. Each SEEN value is
     * keyed by UUID string and holds three millisecond timestamps: first join, previous join (0 if
     * none) and current join.
     */
    private static Path seenFile;

    /**
     * at is System.currentTimeMillis at store time; handle treats an entry younger than 30000 ms
     * as fresh, and sendTitle keeps the original at when it patches site.
     */
    private record Cached(long at, JsonObject site) {}

    /**
     * Client-to-server request whose whole body is one JSON string, limited by its codec to 2048
     * characters; the action field inside picks the handler in handle.
     */
    public record Req(String json) implements CustomPacketPayload {
        public static final Type<Req> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("calrarel_sync", "menu_req"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Req> CODEC =
                StreamCodec.composite(ByteBufCodecs.stringUtf8(2048), Req::json, Req::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Широкий канал: меню несёт данные целиком. */
    public record Data(String json) implements CustomPacketPayload {
        public static final Type<Data> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("calrarel_sync", "menu_data"));
        /**
         * 1 << 20 allows up to 1,048,576 characters, so a full menu with site data fits in one
         * packet.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Data> CODEC =
                StreamCodec.composite(ByteBufCodecs.stringUtf8(1 << 20), Data::json, Data::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Declares both payload types with their codecs, the request as serverbound and the data as
     * clientbound; this has to happen before init registers the receiver and before send is used.
     */
    static void registerPayloads() {
        PayloadTypeRegistry.serverboundPlay().register(Req.TYPE, Req.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Data.TYPE, Data.CODEC);
    }

    /**
     * Loads saved join times, then hooks join, disconnect and the request receiver. Entries are
     * put one by one, so a malformed file logs a warning and keeps any entries read before the bad
     * one.
     */
    static void init() {
        seenFile = FabricLoader.getInstance().getConfigDir().resolve("calrarel-players.json");
        try {
            if (Files.exists(seenFile)) {
                JsonObject j = JsonParser.parseString(Files.readString(seenFile, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                for (var e : j.entrySet()) {
                    JsonArray a = e.getValue().getAsJsonArray();
                    // A stored array needs at least two numbers; a missing third one becomes 0,
                    // e.g. [1000, 0] loads as {1000, 0, 0}.
                    SEEN.put(e.getKey(), new long[]{a.get(0).getAsLong(), a.get(1).getAsLong(),
                            a.size() > 2 ? a.get(2).getAsLong() : 0L});
                }
            }
        } catch (Exception e) {
            AdminServer.LOG.warn("calrarel-players.json: {}", e.toString());
        }

        // Shifts the join times on every join: stored {1000, 0, 5000} and a join at 9000 give
        // {1000, 5000, 9000}; a first join at 9000 gives {9000, 0, 9000}. The whole file is
        // rewritten right away.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            String uid = handler.getPlayer().getUUID().toString();
            long now = System.currentTimeMillis();
            long[] s = SEEN.get(uid);
            if (s == null) s = new long[]{now, 0, now};
            else { s[1] = s[2]; s[2] = now; }
            SEEN.put(uid, s);
            saveSeen();
            // Чуть позже спрашиваем сайт, нужно ли напомнить об анкете.
            UUID pid = handler.getPlayer().getUUID();
            // The player is looked up again by UUID when the delayed task runs, because they may
            // have left. The site is asked only for authenticated players whose client has the
            // menu channel, and q_prompt is sent only when the reply has prompt set to true.
            Later.run(800, () -> {
                ServerPlayer p = server.getPlayerList().getPlayer(pid);
                if (p == null || !NiksServer.authenticated(p)) return;
                if (!ServerPlayNetworking.canSend(p, Data.TYPE)) return;
                siteCall(server, p, "q_status", null, (pl, resp) -> {
                    if (resp != null && resp.has("prompt") && resp.get("prompt").getAsBoolean()) {
                        JsonObject n = new JsonObject();
                        n.addProperty("type", "q_prompt");
                        send(pl, n);
                    }
                });
            });
        });
        // Drops the cached site reply and the in-flight flag on leave, so the next join starts a
        // fresh load; rate-limit timestamps and join times are kept.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            CACHE.remove(handler.getPlayer().getUUID());
            LOADING.remove(handler.getPlayer().getUUID());
        });

        // Network callback: the work is moved onto the server thread. Any exception there,
        // including a payload that is not a JSON object, is logged and answered with a generic
        // error toast.
        ServerPlayNetworking.registerGlobalReceiver(Req.TYPE, (payload, ctx) -> {
            ServerPlayer p = ctx.player();
            MinecraftServer server = ctx.server();
            server.execute(() -> {
                try {
                    handle(server, p, JsonParser.parseString(payload.json()).getAsJsonObject());
                } catch (Exception e) {
                    AdminServer.LOG.warn("Menu request from {}: {}", p.getGameProfile().name(), e.toString());
                    notify(p, "error", "Не удалось выполнить действие.");
                }
            });
        });
    }

    /**
     * Serializes every entry as a three-number array and overwrites the file; a write failure is
     * only logged, and the in-memory map stays the source of truth.
     */
    private static void saveSeen() {
        try {
            JsonObject j = new JsonObject();
            for (var e : SEEN.entrySet()) {
                JsonArray a = new JsonArray();
                for (long v : e.getValue()) a.add(v);
                j.add(e.getKey(), a);
            }
            Files.writeString(seenFile, new Gson().toJson(j), StandardCharsets.UTF_8);
        } catch (Exception e) { AdminServer.LOG.warn("calrarel-players.json save: {}", e.toString()); }
    }

    /** Анти-спам: не чаще интервала. */
    private static boolean rateLimited(ServerPlayer p, long ms) {
        // One timestamp per player is shared by every throttled action, so actions with different
        // intervals limit each other; a rejected call does not move the timestamp. Example: last
        // allowed action at 10000, a refresh at 12000 with 4000 ms is refused, and one at 14000
        // passes and stores 14000.
        long now = System.currentTimeMillis();
        Long last = LAST_ACTION.get(p.getUUID());
        if (last != null && now - last < ms) return true;
        LAST_ACTION.put(p.getUUID(), now);
        return false;
    }

    private static void handle(MinecraftServer server, ServerPlayer p, JsonObject j) {
        // A missing action becomes the empty string and falls to the default error toast; a
        // non-string action throws and is caught by the receiver.
        String action = j.has("action") ? j.get("action").getAsString() : "";
        switch (action) {
            // open reuses a fresh cache entry; refresh skips the cache, is throttled to once per 4
            // s, and shows a success toast when the site answers.
            case "open", "refresh" -> {
                // Мгновенно — локальное и то, что уже было в кэше.
                boolean force = action.equals("refresh");
                if (force && rateLimited(p, 4000)) {
                    notify(p, "info", "Подожди пару секунд перед обновлением.");
                    return;
                }
                JsonObject out = local(server, p);
                Cached c = CACHE.get(p.getUUID());
                // Example: cached at 100000, an open at 125000 is 25000 ms old and fresh; at
                // 131000 it is stale and the site is asked again.
                boolean fresh = c != null && !force && System.currentTimeMillis() - c.at < 30_000;
                if (fresh) {
                    out.add("site", c.site);
                    send(p, out);
                    return;
                }
                // The client gets the local part marked loading right away; loadSite later sends a
                // second, complete menu message with the site part.
                out.addProperty("loading", true);
                send(p, out);
                loadSite(server, p, force);
            }
            case "set_title" -> {
                if (rateLimited(p, 1500)) { notify(p, "info", "Слишком часто — подожди секунду."); return; }
                String key = j.has("key") ? j.get("key").getAsString() : "";
                // Ключ ограничен снаружи тоже: игрок не впишет ничего постороннего.
                if (!key.isEmpty() && !key.matches("[A-Za-z0-9_]{1,64}")) {
                    notify(p, "error", "Неизвестный титул.");
                    return;
                }
                setTitle(server, p, key);
            }
            case "set_title_style" -> {
                if (rateLimited(p, 1500)) { notify(p, "info", "Слишком часто — подожди секунду."); return; }
                String key = j.has("key") ? j.get("key").getAsString() : "";
                String color = j.has("color") ? j.get("color").getAsString() : "";
                String fx = j.has("fx") ? j.get("fx").getAsString() : "";
                // Unlike set_title, the key must be non-empty; color must be # plus six hex
                // digits, and fx must be one of the four listed effects.
                if (!key.matches("[A-Za-z0-9_]{1,64}") || !color.matches("#[0-9A-Fa-f]{6}")
                        || !fx.matches("none|shine|pulse|rainbow")) {
                    notify(p, "error", "Неверные параметры стиля.");
                    return;
                }
                // Only the checked color and fx go into extra, which sendTitle copies into the
                // request body.
                JsonObject merge = new JsonObject();
                merge.addProperty("color", color);
                merge.addProperty("fx", fx);
                sendTitle(server, p, "set_title_style", key, merge);
            }

            // ── Анкета ────────────────────────────────────────────
            case "q_get" -> {
                // Throttled silently; the reply forwards the questionnaire and, when present, the
                // role list, and any failed or missing reply becomes an error toast.
                if (rateLimited(p, 800)) return;
                siteCall(server, p, "q_get", null, (pl, resp) -> {
                    if (resp == null || !resp.has("ok") || !resp.get("ok").getAsBoolean()) {
                        notify(pl, "error", "Не удалось загрузить анкету.");
                        return;
                    }
                    JsonObject out = new JsonObject();
                    out.addProperty("type", "q");
                    out.add("q", resp.get("q"));
                    if (resp.has("roles")) out.add("roles", resp.get("roles"));
                    send(pl, out);
                });
            }
            case "q_save" -> {
                if (rateLimited(p, 2000)) { notify(p, "info", "Слишком часто — подожди пару секунд."); return; }
                if (!j.has("q") || !j.get("q").isJsonObject()) {
                    notify(p, "error", "Неверные данные анкеты."); return;
                }
                // Only the five text fields and four hide flags are copied, and other keys are
                // dropped. Text must be a JSON primitive, so a number such as age 17 becomes the
                // string "17". Any one value over 700 characters rejects the whole save before the
                // site is called.
                JsonObject raw = j.getAsJsonObject("q");
                // Чистка на сервере: только известные поля, слишком длинный текст отклоняем.
                JsonObject q = new JsonObject();
                for (String f : new String[]{"real_name", "age", "story", "role", "role_custom"}) {
                    if (raw.has(f) && raw.get(f).isJsonPrimitive()) {
                        String v = raw.get(f).getAsString();
                        if (v.length() > 700) { notify(p, "error", "Слишком длинный текст."); return; }
                        q.addProperty(f, v);
                    }
                }
                for (String f : new String[]{"hide_name", "hide_age", "hide_story", "hide_role"}) {
                    if (raw.has(f) && raw.get(f).isJsonPrimitive())
                        q.addProperty(f, raw.get(f).getAsBoolean());
                }
                JsonObject payload = new JsonObject();
                payload.add("q", q);
                siteCall(server, p, "q_save", payload, (pl, resp) -> {
                    JsonObject out = new JsonObject();
                    if (resp != null && resp.has("ok") && resp.get("ok").getAsBoolean()) {
                        out.addProperty("type", "q_saved");
                        out.add("q", resp.get("q"));
                        send(pl, out);
                        // The cached site reply is dropped after a save, so the next open loads
                        // the profile anew.
                        CACHE.remove(pl.getUUID());
                        notify(pl, "ok", "Анкета сохранена — она уже видна на сайте.");
                    } else {
                        out.addProperty("type", "q_error");
                        if (resp != null && resp.has("errors")) out.add("errors", resp.get("errors"));
                        send(pl, out);
                        // A null reply means the request itself failed; a reply that was not ok
                        // means the site rejected fields, and its errors are forwarded.
                        notify(pl, "error", resp == null
                                ? "Сайт недоступен — анкета не сохранена."
                                : "Проверь поля анкеты.");
                    }
                });
            }
            case "q_dismiss" -> {
                // Fire-and-forget: a throttled dismiss is dropped without a toast, and the
                // callback ignores the reply.
                if (!rateLimited(p, 3000)) siteCall(server, p, "q_dismiss", null,
                        (pl, r) -> { /* не зависит от ответа */ });
            }

            // ── Публичный профиль игрока по нику ──────────────────
            case "public_profile" -> {
                if (rateLimited(p, 1200)) { notify(p, "info", "Подожди секунду."); return; }
                String target = j.has("target") ? j.get("target").getAsString() : "";
                // Nicknames are checked locally as 3 to 16 letters, digits or underscores before
                // any site call.
                if (!target.matches("[A-Za-z0-9_]{3,16}")) {
                    notify(p, "error", "Ник: 3–16 латинских букв, цифр или _.");
                    return;
                }
                JsonObject payload = new JsonObject();
                payload.addProperty("target", target);
                siteCall(server, p, "public_profile", payload, (pl, resp) -> {
                    JsonObject out = new JsonObject();
                    out.addProperty("type", "public_profile");
                    // A failure still answers public_profile, without a profile, so the open
                    // profile screen stops waiting and can search again.
                    if (resp == null) { send(pl, out); notify(pl, "error", "Сайт недоступен."); return; }
                    if (!resp.has("ok") || !resp.get("ok").getAsBoolean()) {
                        send(pl, out);
                        notify(pl, "error", "Игрок «" + target + "» не найден.");
                        return;
                    }
                    out.add("profile", resp.get("profile"));
                    send(pl, out);
                });
            }

            // Фамильяр и pass — свои обработчики.
            case "fam" -> FamiliarServer.onMenu(server, p, j);
            case "pass" -> {
                if (!rateLimited(p, 400)) PassServer.onMenu(server, p, j);
            }
            // Студия титулов.
            case "ts_admin" -> {
                // The studio admin action has the shortest interval here, 150 ms, and shows a
                // toast when refused.
                if (rateLimited(p, 150)) { notify(p, "info", "Слишком часто — подожди секунду."); return; }
                TitleStudioServer.admin(server, p, j);
            }
            case "ts_edit" -> {
                if (rateLimited(p, 2000)) { notify(p, "info", "Слишком часто — подожди пару секунд."); return; }
                TitleStudioServer.ownerEdit(server, p, j);
            }
            case "admin" -> {
                // Rights are checked again here, not only by whether the client shows the admin
                // entry, and a refused attempt is logged by player name.
                if (!AdminServer.canUse(server, p)) {
                    notify(p, "error", "Недостаточно прав для выполнения действия.");
                    AdminServer.LOG.warn("[menu] {} tried to open the admin panel without rights",
                            p.getGameProfile().name());
                    return;
                }
                AdminServer.send(server, p, "", true);
            }
            default -> notify(p, "error", "Неизвестное действие.");
        }
    }

    // ── Данные ────────────────────────────────────────────────────

    /** Локальная часть — приходит мгновенно, до любого похода на сайт. */
    private static JsonObject local(MinecraftServer server, ServerPlayer p) {
        // Builds the menu message from server-side data only, so it costs no network call. The
        // admin flag tells the client whether to offer the admin panel.
        JsonObject out = new JsonObject();
        out.addProperty("type", "menu");
        out.addProperty("admin", AdminServer.canUse(server, p));
        out.addProperty("name", p.getGameProfile().name());

        JsonObject st = new JsonObject();
        // Throwable is caught so a failing stats lookup adds an error flag instead of failing the
        // whole menu; the join times below are still added.
        try {
            net.minecraft.stats.ServerStatsCounter s = p.getStats();

            // Play time is sent as raw ticks, and the client converts it.
            st.addProperty("play_ticks",
                    s.getValue(net.minecraft.stats.Stats.CUSTOM
                            .get(net.minecraft.stats.Stats.PLAY_TIME)));
            st.addProperty("deaths",
                    s.getValue(net.minecraft.stats.Stats.CUSTOM
                            .get(net.minecraft.stats.Stats.DEATHS)));
            st.addProperty("mob_kills",
                    s.getValue(net.minecraft.stats.Stats.CUSTOM
                            .get(net.minecraft.stats.Stats.MOB_KILLS)));
            st.addProperty("player_kills",
                    s.getValue(net.minecraft.stats.Stats.CUSTOM
                            .get(net.minecraft.stats.Stats.PLAYER_KILLS)));
            // Counts the current session too: a player who has left 4 times gets 5.
            st.addProperty("sessions",
                    s.getValue(net.minecraft.stats.Stats.CUSTOM
                            .get(net.minecraft.stats.Stats.LEAVE_GAME)) + 1);
            st.addProperty("jumps",
                    s.getValue(net.minecraft.stats.Stats.CUSTOM
                            .get(net.minecraft.stats.Stats.JUMP)));

            // Movement stats are kept in centimetres per mode of travel; their int values are
            // summed into a long, so the total cannot overflow int.
            long cm = 0;
            for (var k : new net.minecraft.resources.Identifier[]{
                    net.minecraft.stats.Stats.WALK_ONE_CM, net.minecraft.stats.Stats.SPRINT_ONE_CM,
                    net.minecraft.stats.Stats.CROUCH_ONE_CM, net.minecraft.stats.Stats.SWIM_ONE_CM,
                    net.minecraft.stats.Stats.WALK_ON_WATER_ONE_CM,
                    net.minecraft.stats.Stats.WALK_UNDER_WATER_ONE_CM, net.minecraft.stats.Stats.FLY_ONE_CM,
                    net.minecraft.stats.Stats.AVIATE_ONE_CM, net.minecraft.stats.Stats.CLIMB_ONE_CM,
                    net.minecraft.stats.Stats.BOAT_ONE_CM, net.minecraft.stats.Stats.HORSE_ONE_CM,
                    net.minecraft.stats.Stats.MINECART_ONE_CM, net.minecraft.stats.Stats.STRIDER_ONE_CM,
                    net.minecraft.stats.Stats.HAPPY_GHAST_ONE_CM,
                    net.minecraft.stats.Stats.NAUTILUS_ONE_CM}) {
                cm += s.getValue(net.minecraft.stats.Stats.CUSTOM.get(k));
            }
            st.addProperty("distance_cm", cm);

            // Kill counts for four bosses, keyed by display labels that the client can show as
            // they are.
            JsonObject bosses = new JsonObject();
            bosses.addProperty("Дракон Края", s.getValue(
                    net.minecraft.stats.Stats.ENTITY_KILLED.get(net.minecraft.world.entity.EntityTypes.ENDER_DRAGON)));
            bosses.addProperty("Иссушитель", s.getValue(
                    net.minecraft.stats.Stats.ENTITY_KILLED.get(net.minecraft.world.entity.EntityTypes.WITHER)));
            bosses.addProperty("Хранитель (Варден)", s.getValue(
                    net.minecraft.stats.Stats.ENTITY_KILLED.get(net.minecraft.world.entity.EntityTypes.WARDEN)));
            bosses.addProperty("Древний страж", s.getValue(
                    net.minecraft.stats.Stats.ENTITY_KILLED.get(net.minecraft.world.entity.EntityTypes.ELDER_GUARDIAN)));
            st.add("bosses", bosses);
        } catch (Throwable e) {
            AdminServer.LOG.warn("Menu stats: {}", e.toString());
            st.addProperty("error", true);
        }

        // Join times come from SEEN; previous_login is left out while it is 0, which is the case
        // on a first join.
        long[] s = SEEN.get(p.getUUID().toString());
        if (s != null) {
            st.addProperty("tracked_since", s[0]);
            if (s[1] > 0) st.addProperty("previous_login", s[1]);
            st.addProperty("this_login", s[2]);
        }
        out.add("stats", st);
        return out;
    }

    /** Тело запроса к сайту: действие и игрок. */
    private static JsonObject body(ServerPlayer p, String action) {
        // Every site request carries the action plus the player's name and UUID, and callers add
        // their own fields to this object.
        JsonObject b = new JsonObject();
        b.addProperty("action", action);
        JsonObject who = new JsonObject();
        who.addProperty("name", p.getGameProfile().name());
        who.addProperty("uuid", p.getUUID().toString());
        b.add("player", who);
        return b;
    }

    private static void loadSite(MinecraftServer server, ServerPlayer p, boolean force) {
        // Without a configured HTTP client, the error is sent at once as the site part of a full
        // menu, so the client's loading state ends.
        CalrarelHttp http = CalrarelSync.HTTP;
        UUID id = p.getUUID();
        if (http == null) {
            JsonObject out = local(server, p);
            out.add("site", err("Связь с сайтом не настроена на сервере."));
            send(p, out);
            return;
        }
        // putIfAbsent makes the flag a per-player lock: a second open during a load sends only the
        // local part with loading set and starts no new request, and the single reply, once it
        // comes, is sent to the player.
        if (LOADING.putIfAbsent(id, true) != null) return;
        JsonObject body = body(p, "all");

        WEB.submit(() -> {
            JsonObject site;
            boolean ok = true;
            try {
                site = http.post("ingame_menu.php", body);
            } catch (Exception e) {
                ok = false;
                String m = String.valueOf(e.getMessage());
                AdminServer.LOG.warn("Menu site load for {}: {}", p.getGameProfile().name(), m);
                // The error text depends only on whether the exception message contains 404;
                // String.valueOf turns a null message into "null", so contains cannot throw.
                site = err(m.contains("404")
                        ? "На сайте ещё нет меню игрока — нужен архив сайта v172."
                        : "Сайт CALRAREL сейчас недоступен. Попробуй позже.");
            }
            // Effectively final copies so the server-thread lambda can capture the result.
            boolean fOk = ok;
            JsonObject fSite = site;
            server.execute(() -> {
                // The flag is cleared before anything that could return early, so a player who
                // already left does not block later loads.
                LOADING.remove(id);
                // Кэшируем только удачный ответ.
                if (fOk) CACHE.put(id, new Cached(System.currentTimeMillis(), fSite));
                // The player is looked up again by UUID, and local data is rebuilt then, so the
                // reply uses the current player object and up-to-date stats.
                ServerPlayer cur = server.getPlayerList().getPlayer(id);
                if (cur == null) return;
                JsonObject out = local(server, cur);
                out.add("site", fSite);
                send(cur, out);
                if (!fOk) notify(cur, "error", "Не удалось загрузить данные профиля.");
                else if (force) notify(cur, "ok", "Данные профиля обновлены.");
            });
        });
    }

    /** Поставить активный титул или снять его пустым ключом. */
    private static void setTitle(MinecraftServer server, ServerPlayer p, String key) {
        // A null extra means the body has only action, player and key.
        sendTitle(server, p, "set_title", key, null);
    }

    /** Запись титула или его стиля на сайт. */
    private static void sendTitle(MinecraftServer server, ServerPlayer p, String action, String key, JsonObject extra) {
        // Without HTTP it fails with a toast and sends no title_result.
        CalrarelHttp http = CalrarelSync.HTTP;
        UUID id = p.getUUID();
        if (http == null) {
            notify(p, "error", "Связь с сайтом не настроена на сервере.");
            return;
        }
        JsonObject body = body(p, action);
        body.addProperty("key", key);
        // Extra entries are added after key, so a same-named entry would replace what is already
        // in the body.
        if (extra != null) for (var e : extra.entrySet()) body.add(e.getKey(), e.getValue());
        boolean isStyle = action.equals("set_title_style");
        WEB.submit(() -> {
            JsonObject r = null;
            String err = null;
            try { r = http.post("ingame_menu.php", body); }
            catch (Exception e) { err = String.valueOf(e.getMessage()); }
            JsonObject fr = r;
            String fErr = err;
            server.execute(() -> {
                ServerPlayer cur = server.getPlayerList().getPlayer(id);
                if (cur == null) return;
                JsonObject out = new JsonObject();
                out.addProperty("type", "title_result");
                // Success needs ok set to true and a title object with a name; an empty name means
                // the title was removed, which picks the removed-title toast.
                if (fr != null && fr.has("ok") && fr.get("ok").getAsBoolean()) {
                    JsonObject t = fr.getAsJsonObject("title");
                    String name = t.get("name").getAsString();
                    // Применяем титул к игроку сразу.
                    try {
                        // Applied at once so the new title is visible without waiting for a menu
                        // reload; an apply failure is only logged, and the player still gets the
                        // success reply.
                        TitleFx.apply(server, cur, TitleLook.of(t, false), TitleFx.isDonor(id));
                    } catch (Exception e) {
                        AdminServer.LOG.warn("Title apply: {}", e.toString());
                    }
                    // Кэш обновляем тут же — меню перерисуется без похода на сайт.
                    Cached c = CACHE.get(id);
                    if (c != null) {
                        // A deep copy is patched and stored under the old timestamp, so the cached
                        // object is not changed in place and the title change does not extend
                        // cache freshness.
                        JsonObject site = c.site.deepCopy();
                        if (fr.has("titles")) site.add("titles", fr.get("titles"));
                        if (site.has("profile"))
                            site.getAsJsonObject("profile").add("title", t);
                        CACHE.put(id, new Cached(c.at, site));
                    }
                    out.addProperty("ok", true);
                    out.add("title", t);
                    if (fr.has("titles")) out.add("titles", fr.get("titles"));
                    send(cur, out);
                    notify(cur, "ok", isStyle ? "Стиль титула сохранён."
                            : (name.isEmpty() ? "Активный титул снят." : "Титул «" + name + "» установлен."));
                    AdminServer.LOG.info("[menu] {} set title '{}'", cur.getGameProfile().name(), key);
                } else {
                    // The toast is picked in order: ownership reason, non-customizable reason, a
                    // request that threw, then a generic failure.
                    String reason = fr != null && fr.has("reason") ? fr.get("reason").getAsString() : "";
                    out.addProperty("ok", false);
                    send(cur, out);
                    notify(cur, "error", reason.equals("not_owned")
                            ? "Этот титул тебе не принадлежит."
                            : reason.equals("not_customizable")
                                ? "Этот титул нельзя настраивать."
                            : fErr != null ? "Сайт недоступен — титул не изменён."
                                           : "Не удалось установить титул.");
                }
            });
        });
    }

    // ── Публичный вызов сайта ─────────────────────────────────────

    /**
     * Запрос к сайту вне главного потока. Колбэк вызывается на главном
     * потоке, если игрок ещё на сервере; при ошибке сайта ответ — null.
     */
    static void siteCall(MinecraftServer server, ServerPlayer p, String action, JsonObject extra,
                         BiConsumer<ServerPlayer, JsonObject> done) {
        // Without HTTP the player gets an error toast and done is never called; every other path
        // calls done on the server thread unless the player has left.
        CalrarelHttp http = CalrarelSync.HTTP;
        UUID id = p.getUUID();
        if (http == null) {
            notify(p, "error", "Связь с сайтом не настроена на сервере.");
            return;
        }
        JsonObject body = body(p, action);
        // Caller fields are merged over the base body just as in sendTitle.
        if (extra != null) for (var e : extra.entrySet()) body.add(e.getKey(), e.getValue());
        WEB.submit(() -> {
            JsonObject r = null;
            try { r = http.post("ingame_menu.php", body); }
            catch (Exception e) {
                AdminServer.LOG.warn("Menu {} for {}: {}", action, p.getGameProfile().name(),
                        String.valueOf(e.getMessage()));
            }
            JsonObject fr = r;
            server.execute(() -> {
                ServerPlayer cur = server.getPlayerList().getPlayer(id);
                if (cur == null) return;
                // Exceptions from a callback are logged with the action name, so one faulty
                // handler cannot break the server task.
                try { done.accept(cur, fr); }
                catch (Exception e) { AdminServer.LOG.warn("Menu {} callback: {}", action, e.toString()); }
            });
        });
    }

    /** Сбросить кэш ответа сайта для игрока. */
    static void forget(UUID id) { CACHE.remove(id); }

    /**
     * Has the same ok/error shape the client reads from a failed site reply, so local and remote
     * failures render alike.
     */
    private static JsonObject err(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        o.addProperty("error", msg);
        return o;
    }

    /**
     * Skips clients that have not registered the data channel, so players without the menu are
     * never sent it; send errors are only logged.
     */
    static void send(ServerPlayer p, JsonObject o) {
        try {
            if (ServerPlayNetworking.canSend(p, Data.TYPE))
                ServerPlayNetworking.send(p, new Data(o.toString()));
        } catch (Exception e) { AdminServer.LOG.warn("Menu send: {}", e.toString()); }
    }

    /**
     * Current time as an ISO-8601 UTC string, as Instant.toString gives it.
     */
    static String now() { return Instant.now().toString(); }

    /**
     * A toast is an ordinary data message of type toast; the kind values used here are ok, info
     * and error.
     */
    static void notify(ServerPlayer p, String kind, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "toast");
        o.addProperty("kind", kind);
        o.addProperty("text", text);
        send(p, o);
    }
}
