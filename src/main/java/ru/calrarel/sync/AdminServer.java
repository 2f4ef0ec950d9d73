/*
 * Runs the server side of an in-game admin panel: it loads the admin list from a JSON file in the
 * loader config directory, receives serverbound JSON requests, checks rights on the server thread
 * and carries out each action. Most actions run vanilla commands with suppressed output. Case,
 * cosmetic and achievement actions post to a web endpoint on one background thread, then come back
 * to the server thread to reply. Every reply is a full snapshot of players, familiar species,
 * cases, cosmetics, daytime and weather, sent on the clientbound State channel. A tick countdown
 * disconnects non-op players whose client cannot receive that channel. ADMINS, CHECK, CASES and
 * COSMETICS are shared across threads, and the code locks each one on itself wherever it reads or
 * writes it.
 */
package ru.calrarel.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CALRAREL: server side of the live admin menu. It checks the clientbound channel, builds
 * the player list, receives player actions and applies them with rights checks.
 */
public final class AdminServer implements ModInitializer {
    static final Logger LOG = LoggerFactory.getLogger("CALRAREL Admin");
    /**
     * Pretty printing only affects the admins file written by save; network payloads are built
     * with JsonObject.toString and stay compact.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Player-name shape of 1 to 16 letters, digits or underscores; handle checks the requested
     * target against it before any lookup, so a non-matching string never reaches getPlayerByName
     * or a command line.
     */
    private static final Pattern NICK = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /**
     * Namespaced id such as minecraft:diamond: a lowercase namespace of up to 64 chars, a colon,
     * then a path of up to 128 chars that may also hold slashes. A give value without a colon, or
     * with spaces or uppercase, is refused before a command is built.
     */
    private static final Pattern ITEM = Pattern.compile("[a-z0-9_.\\-]{1,64}:[a-z0-9_./\\-]{1,128}");


    /** Admin-panel accounts. OPs have every capability automatically. */
    static final Map<UUID, String> ADMINS = new LinkedHashMap<>();
    /**
     * Set in onInitialize just before load, so load and save must not run earlier.
     */
    private static Path file;
    /** Kick players without the client mod after a short grace period. */
    static boolean requireClientMod = true;
    /**
     * Players awaiting the client-mod check, mapped to ticks left; the join handler fills it and
     * the end-of-tick handler drains it, and both lock the map.
     */
    private static final Map<UUID, Integer> CHECK = new HashMap<>();
    /**
     * CALRAREL: separate thread for web calls so the game tick does not wait for the site.
     */
    private static final ExecutorService WEB =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                // A single worker, so web requests run one at a time in submission order; each
                // result is handed back through server.execute before any player is touched.
                Thread t = new Thread(r, "CALRAREL-Admin-Web");
                // Daemon, so a pending or stuck request does not keep the JVM alive at shutdown.
                t.setDaemon(true);
                return t;
            });
    /** Cosmetic cases. Seeded immediately and refreshed from the site after admin opens. */
    static final Map<String, String> CASES = new LinkedHashMap<>(Map.of(
            "unified", "Кейс фамильяров",
            "cos:effects", "Кейс эффектов",
            "cos:skins", "Кейс скинов"));

    /**
     * Epoch millis of the last refresh attempt; it starts at 0, so the first refreshCases call
     * always passes the throttle.
     */
    private static volatile long casesAt;

    /** Cosmetics: code -> { name, slot }. Filled from the site. */
    static final Map<String, String[]> COSMETICS = new LinkedHashMap<>();



    @Override
    public void onInitialize() {
        // Payload types are registered before the receiver below and before any State is sent,
        // since Fabric requires a registered type for both directions.
        PayloadTypeRegistry.serverboundPlay().register(AdminNet.Request.TYPE, AdminNet.Request.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AdminNet.State.TYPE, AdminNet.State.CODEC);

        TitleFx.init();
        Fx.register();
        MenuServer.registerPayloads();
        MenuServer.init();
        // A failure here, even a linkage error, is only logged, and initialization goes on.
        try {
            NiksServer.registerPayloads();
            NiksServer.init();
        } catch (Throwable t) {
            LOG.warn("NIKS not initialised: {}", t.toString());
        }
        {try{LegacyServer.registerPayloads();LegacyServer.init();TradeServer.init();}catch(Throwable __t){LOG.error("CALRAREL legacy (abilities) not initialised",__t);}}
        // These calls have no guard, so an exception here aborts onInitialize before the admins
        // file and the receivers below are set up.
        Eternal.registerPayload();
    Eternal.init();
        Invite.register();
        try { PassServer.init(); } catch (Throwable t) { LOG.error("CALRAREL PASS not initialised", t); }
        try { FamiliarServer.init(); } catch (Throwable t) { LOG.error("Familiars not initialised", t); }

        file = FabricLoader.getInstance().getConfigDir().resolve("calrarel-admins.json");
        // With no file present, the defaults stay: an empty ADMINS and requireClientMod true.
        load();

        // ---- actions from the admin panel ---------------------------------------------------
        ServerPlayNetworking.registerGlobalReceiver(AdminNet.Request.TYPE, (req, ctx) -> {
            ServerPlayer player = ctx.player();
            var server = ctx.server();
            // The request is handled as a queued server task; any exception becomes a log line
            // plus an error status sent back to the sender, instead of reaching the networking
            // layer.
            server.execute(() -> {
                try {
                    handle(server, player, req.json());
                } catch (Exception e) {
                    LOG.warn("Admin action failed: {}", e.toString());
                    send(server, player, "Ошибка: " + e.getMessage(), false);
                }
            });
        });

        // ---- client mod check: wait 5 seconds after join --------------------------------------
        // Gives the client time to register its channels before the check.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            synchronized (CHECK) {
                // Each join starts or restarts the countdown; a rejoin replaces the earlier entry
                // for that UUID.
                CHECK.put(handler.getPlayer().getUUID(), 100); // 100 ticks = 5 seconds
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // While the requirement is off, the countdown is frozen: entries are neither
            // decremented nor removed.
            if (!requireClientMod) return;
            synchronized (CHECK) {
                var it = CHECK.entrySet().iterator();
                while (it.hasNext()) {
                    var e = it.next();
                    // Worked example: 100 is stored on join, ticks 1 to 99 store 99 down to 1, and
                    // on tick 100 t is 0, so the entry is removed and checked, about five seconds
                    // at 20 ticks per second.
                    int t = e.getValue() - 1;
                    if (t > 0) {
                        e.setValue(t);
                        continue;
                    }
                    // The entry is removed before the checks, so each join is checked exactly
                    // once, even if the player has left or is an op.
                    it.remove();
                    ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                    if (p == null || isOp(server, p)) continue;
                    // canSend is true only when the client has declared the State channel; a
                    // client without it is disconnected with the styled message below.
                    if (!ServerPlayNetworking.canSend(p, AdminNet.State.TYPE)) {
                        LOG.info("{} joined without CALRAREL Sync 0.5 — asked to update through the launcher",
                                p.getGameProfile().name());
                        p.connection.disconnect(Component.empty()
                                .append(Component.literal("CALRAREL обновился!\n\n")
                                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                                .append(Component.literal("Закрой игру и запусти её заново через лаунчер CALRAREL —\n" +
                                                "он сам обновит сборку и уберёт лишние моды.\n\n")
                                        .withStyle(ChatFormatting.WHITE))
                                .append(Component.literal("game-site.example").withStyle(ChatFormatting.GRAY)));
                    }
                }
            }
        });
    // ---- title studio commands -------------------------------------------------------------
    TitleStudioServer.registerCommands();
    // ---- /admin: opens the same panel even without a keybind -----------------------------
        CommandRegistrationCallback.EVENT.register((disp, reg, env) ->
                disp.register(Commands.literal("admin")
                        .requires(s -> s.getPlayer() != null && canUse(s.getServer(), s.getPlayer()))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayer();
                            // An empty message with open true asks the client to open the panel on
                            // a fresh snapshot; the requires predicate hides the command from
                            // anyone canUse rejects.
                            if (p != null) send(c.getSource().getServer(), p, "", true);
                            return 1;
                        })));
        LOG.info("CALRAREL admin menu ready ({} admins)", ADMINS.size());
    }

    // ---- rights ---------------------------------------------------------------------------

    public static boolean isAdmin(UUID uuid) {
        // All reads and writes of ADMINS lock it, since the receiver, the file code and the
        // snapshot builder all use it.
        synchronized (ADMINS) {
            return ADMINS.containsKey(uuid);
        }
    }

    static boolean isOp(MinecraftServer server, ServerPlayer p) {
        try {
            // Any exception counts as not-op, so a failed lookup denies op-only actions instead of
            // allowing them.
            return server.getPlayerList().isOp(new NameAndId(p.getGameProfile()));
        } catch (Exception e) {
            return false;
        }
    }

    /** Can the player open the panel: server op or listed in calrarel-admins.json. */
    static boolean canUse(MinecraftServer server, ServerPlayer p) {
        // Ops pass without being listed, and listed admins pass without being ops.
        return isOp(server, p) || isAdmin(p.getUUID());
    }

    // ---- storage --------------------------------------------------------------------------

    private static void load() {
        try {
            if (!Files.isRegularFile(file)) return;
            // The whole file is parsed at once; a root that is not an object throws and is logged
            // below.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.has("require_client_mod")) {
                // The key is optional; when absent, the current value stays.
                requireClientMod = root.get("require_client_mod").getAsBoolean();
            }
            synchronized (ADMINS) {
                // Entries are inserted one by one, so a malformed entry keeps the ones before it
                // and drops the rest; a repeated UUID keeps the last name, and a missing name
                // becomes an empty string.
                for (var el : root.getAsJsonArray("admins")) {
                    JsonObject o = el.getAsJsonObject();
                    ADMINS.put(UUID.fromString(o.get("uuid").getAsString()), o.has("name") ? o.get("name").getAsString() : "");
                }
            }
        } catch (Exception e) {
            // Failures are only logged, and the server runs with whatever was read so far.
            LOG.error("Cannot read calrarel-admins.json: {}", e.toString());
        }
    }

    private static void save() {
        try {
            JsonArray arr = new JsonArray();
            // The map is copied into JSON under the lock, and the disk write happens after the
            // lock is released.
            synchronized (ADMINS) {
                ADMINS.forEach((uuid, name) -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("uuid", uuid.toString());
                    o.addProperty("name", name);
                    arr.add(o);
                });
            }
            JsonObject root = new JsonObject();
            root.addProperty("require_client_mod", requireClientMod);
            root.add("admins", arr);
            // Writing to a sibling .tmp file and then moving it over the target means a failed
            // write leaves the previous file in place.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // A failed save is only logged; the in-memory change stays in effect until restart.
            LOG.error("Cannot save calrarel-admins.json: {}", e.toString());
        }
    }

    // ---- actions --------------------------------------------------------------------------

    private static void handle(MinecraftServer server, ServerPlayer me, String json) {
        // Rights are checked again on every request, because the client can send any action
        // whether or not the panel is open.
        if (!canUse(server, me)) {
            MenuServer.notify(me, "error", "Недостаточно прав для выполнения действия.");
            LOG.warn("[admin] {} sent an admin action without rights", me.getGameProfile().name());
            return;
        }
        // Malformed JSON or a non-object root throws here, and the receiver turns it into an error
        // status.
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        String action = str(o, "action");

        // open and refresh differ only in the open flag of the reply.
        if (action.equals("open") || action.equals("refresh")) {
            send(server, me, "", action.equals("open"));
            return;
        }
        if (action.equals("world")) {
            world(server, me, str(o, "value"));
            return;
        }
        if (action.equals("invite")) {
            send(server, me, "Приглашение отправлено: " + Invite.send(server, me), false);
            return;
        }
        String targetNick = str(o, "target");
        // An invalid name and an offline player get the same reply; every action past this point
        // needs an online target.
        ServerPlayer t = NICK.matcher(targetNick).matches() ? server.getPlayerList().getPlayerByName(targetNick) : null;
        if (t == null) {
            send(server, me, "Игрок не в сети.", false);
            return;
        }
        // Commands are built from profile names the server already holds, never from the raw
        // target string in the request.
        String tn = t.getGameProfile().name();
        String me_ = me.getGameProfile().name();
        // The rest of the action picks the achievement operation, so ach_grant calls achievements
        // with grant and the request value as the id.
        if (action.startsWith("ach_")) { achievements(server, me, t, action.substring(4), str(o, "value")); return; }

        String did;
        switch (action) {
            case "heal" -> {
                // Syntax is effect give target effect seconds amplifier hideParticles, so this is
                // one second of instant health at amplifier 20 with no particles, followed by
                // removing poison and wither.
                run(server, "effect give " + tn + " minecraft:instant_health 1 20 true");
                run(server, "effect clear " + tn + " minecraft:poison");
                run(server, "effect clear " + tn + " minecraft:wither");
                did = tn + " вылечен";
            }
            case "feed" -> {
                run(server, "effect give " + tn + " minecraft:saturation 1 40 true");
                did = tn + " накормлен";
            }
            case "tp_to" -> { // me -> target
                run(server, "tp " + me_ + " " + tn);
                did = "Ты телепортирован к " + tn;
            }
            case "tp_here" -> { // target -> me
                run(server, "tp " + tn + " " + me_);
                did = tn + " телепортирован к тебе";
            }
            case "clear" -> {
                run(server, "clear " + tn);
                did = "Инвентарь " + tn + " очищен";
            }
            case "give" -> {
                String item = str(o, "value");
                // The count is clamped to 1 through 6400: a missing count gives 1, 0 or -5 gives
                // 1, and 10000 gives 6400; a non-numeric count throws and reaches the receiver's
                // catch.
                int count = Math.max(1, Math.min(6400, o.has("count") ? o.get("count").getAsInt() : 1));
                if (!ITEM.matcher(item).matches()) {
                    send(server, me, "Неверный предмет.", false);
                    return;
                }
                run(server, "give " + tn + " " + item + " " + count);
                // The status text drops the minecraft: prefix, so minecraft:diamond with count 3
                // reads as diamond × 3.
                did = "Выдано " + tn + ": " + item.replace("minecraft:", "") + " × " + count;
            }
            case "gamemode" -> {
                // Lowercased with the root locale, so Creative is accepted; matches needs the
                // whole string to be one of the four modes.
                String m = str(o, "value").toLowerCase(Locale.ROOT);
                if (!m.matches("survival|creative|adventure|spectator")) {
                    send(server, me, "Неизвестный режим.", false);
                    return;
                }
                run(server, "gamemode " + m + " " + tn);
                did = tn + ": режим «" + modeName(m) + "»";
            }
            case "kick" -> {
                run(server, "kick " + tn + " Отключён администратором");
                did = tn + " отключён с сервера";
            }
            case "fam_give" -> {
                String fid = str(o, "value");
                // The id must be a key in the species config; grant returns ok on success, and any
                // other string is shown to the admin as the reason.
                FamiliarDefs.Species sp = FamiliarDefs.cfg.species.get(fid);
                if (sp == null) { send(server, me, "Нет такого фамильяра: " + fid, false); return; }
                String res = FamiliarServer.grant(t.getUUID(), tn, fid, "admin", "panel:" + UUID.randomUUID(), 0L, true);
                if (!res.equals("ok")) { send(server, me, "Не выдано: " + res, false); return; }
                FamiliarStore.log("admin panel give " + fid + " → " + tn + " by " + me_);
                did = "Выдан фамильяр «" + sp.name + "» игроку " + tn;
            }
            case "case_give" -> {
                // Give a real case through the site endpoint, not locally.
                String cs = str(o, "value");
                // Worked example: cos:skins gives isCos true, art skins and action
                // admin_give_cos_case, while unified gives art unified and admin_give_case; art
                // must be 2 to 32 lowercase letters, digits or underscores.
                boolean isCos = cs.startsWith("cos:");
                String art = isCos ? cs.substring(4) : cs;
                // The HTTP null check here also covers the later use inside the worker task.
                if (!art.matches("[a-z0-9_]{2,32}") || CalrarelSync.HTTP == null) {
                    send(server, me, CalrarelSync.HTTP == null
                            ? "Связь с сайтом не настроена." : "Неверный кейс.", false);
                    return;
                }
                JsonObject req = new JsonObject();
                req.addProperty("action", isCos ? "admin_give_cos_case" : "admin_give_case");
                req.addProperty("case", art);
                req.addProperty("kind", art);
                req.addProperty("admin", me_);
                // A random UUID without hyphens, 32 hex characters, is created fresh for each
                // request.
                req.addProperty("nonce", UUID.randomUUID().toString().replace("-", ""));
                JsonObject tp = new JsonObject();
                tp.addProperty("nick", tn); tp.addProperty("uuid", t.getUUID().toString());
                req.add("player", tp);
                // The callback captures only UUIDs and looks both players up again, because either
                // one may have left before the site answers.
                UUID meUuid = me.getUUID(), tuuid = t.getUUID();
                WEB.submit(() -> {
                    JsonObject r = null;
                    // Any exception leaves r null, which the callback reports as site unavailable.
                    try { r = CalrarelSync.HTTP.post("ingame_pass.php", req); } catch (Exception ignored) {}
                    JsonObject fr = r;
                    server.execute(() -> {
                        ServerPlayer a = server.getPlayerList().getPlayer(meUuid);
                        // Success needs an ok field that is true; a site message, when present,
                        // replaces the default texts.
                        boolean ok = fr != null && fr.has("ok") && fr.get("ok").getAsBoolean();
                        String msg = fr == null ? "Сайт недоступен, попробуй позже."
                                : fr.has("message") ? fr.get("message").getAsString()
                                : ok ? "Кейс выдан." : "Ошибка сайта.";
                        if (ok) {
                            LOG.info("[admin] {}: case_give {} → {}", me_, art, tn);
                            ServerPlayer ti = server.getPlayerList().getPlayer(tuuid);
                            // The target is notified only if still online.
                            if (ti != null)
                                MenuServer.notify(ti, "ok", "Тебе выдан " + caseName(cs) + "! Открой его: R → Кейсы.");
                        }
                        if (a != null) send(server, a, ok ? "«" + caseName(cs) + "» выдан игроку " + tn
                                : "Кейс не выдан: " + msg, false);
                    });
                });
                // The admin gets an in-progress status right away, and the final result arrives
                // later as a separate snapshot; this path skips the shared log line at the end of
                // handle.
                send(server, me, "Выдаю кейс " + tn + "…", false);
                return;
            }
            case "cos_give" -> {
                String cosId = str(o, "value");
                // A cosmetic id must be 2 to 40 lowercase letters, digits or underscores.
                if (!cosId.matches("[a-z0-9_]{2,40}") || CalrarelSync.HTTP == null) {
                    send(server, me, CalrarelSync.HTTP == null
                            ? "Связь с сайтом не настроена." : "Неверная косметика.", false);
                    return;
                }
                JsonObject req = new JsonObject();
                req.addProperty("action", "admin_give_cosmetic");
                req.addProperty("cosmetic", cosId);
                req.addProperty("admin", me_);
                JsonObject tp = new JsonObject();
                tp.addProperty("nick", tn); tp.addProperty("uuid", t.getUUID().toString());
                req.add("player", tp);
                UUID meUuid = me.getUUID(), tuuid = t.getUUID();
                WEB.submit(() -> {
                    JsonObject r = null;
                    try { r = CalrarelSync.HTTP.post("ingame_pass.php", req); } catch (Exception ignored) {}
                    JsonObject fr = r;
                    server.execute(() -> {
                        ServerPlayer a = server.getPlayerList().getPlayer(meUuid);
                        boolean ok = fr != null && fr.has("ok") && fr.get("ok").getAsBoolean();
                        String msg = fr == null ? "Сайт недоступен, попробуй позже."
                                : fr.has("message") ? fr.get("message").getAsString() : "";
                        String cname = cosmeticName(cosId);
                        if (ok) {
                            LOG.info("[admin] {}: cos_give {} → {}", me_, cosId, tn);
                            ServerPlayer ti = server.getPlayerList().getPlayer(tuuid);
                            // The target is notified only when the site marks the cosmetic as new,
                            // so giving an item the player already owns informs only the admin.
                            if (ti != null && fr.has("new") && fr.get("new").getAsBoolean())
                                MenuServer.notify(ti, "ach", "Тебе выдана косметика «" + cname + "»! Включи её: R → Пропуск → Косметика.");
                        }
                        if (a != null) send(server, a, ok ? "«" + cname + "» → " + tn + ": " + msg
                                : "Не выдано: " + msg, false);
                    });
                });
                send(server, me, "Выдаю косметику " + tn + "…", false);
                return;
            }
            case "admin_grant", "admin_revoke" -> {

                // Changing the admin list needs a real op, even though canUse already let listed
                // admins through.
                if (!isOp(server, me)) { send(server, me, "Выдавать админку может только оп сервера.", false); return; }
                boolean grant = action.equals("admin_grant");
                synchronized (ADMINS) {
                    // A repeated grant overwrites the stored name; revoking a non-admin changes
                    // nothing but still saves and messages the target.
                    if (grant) ADMINS.put(t.getUUID(), tn);
                    else ADMINS.remove(t.getUUID());
                }
                save();
                // Resending the permission level makes the client rebuild its command tree, so
                // /admin's requires predicate applies at once.
                server.getPlayerList().sendPlayerPermissionLevel(t); // show or hide /admin immediately
                t.sendSystemMessage(Component.literal(grant
                        ? "✦ Тебе выдали права администратора CALRAREL. Меню: /admin или клавиша F6."
                        : "Права администратора CALRAREL сняты."));
                did = grant ? tn + " теперь администратор" : tn + " больше не администратор";
                LOG.info("{} {} admin rights for {}", me_, grant ? "granted" : "revoked", tn);
            }
            default -> {
                send(server, me, "Неизвестное действие.", false);
                return;
            }
        }
        // Only cases that set did reach this point; cases that return early do their own
        // messaging.
        LOG.info("[admin] {}: {} → {}", me_, action, tn);
        send(server, me, did, false);
    }

    /** World control: time and weather, in place of another visit to the command console. */
    private static void world(MinecraftServer server, ServerPlayer me, String v) {
        String did;
        // Time values are ticks in a 24000-tick day: morning 0, day 1000, noon 6000, sunset 12000,
        // night 13000, midnight 18000.
        switch (v) {
            case "morning" -> {
                run(server, "time set 0");
                did = "Время: утро";
            }
            case "day" -> {
                run(server, "time set 1000");
                did = "Время: день";
            }
            case "noon" -> {
                run(server, "time set 6000");
                did = "Время: полдень";
            }
            case "sunset" -> {
                run(server, "time set 12000");
                did = "Время: закат";
            }
            case "night" -> {
                run(server, "time set 13000");
                did = "Время: ночь";
            }
            case "midnight" -> {
                run(server, "time set 18000");
                did = "Время: полночь";
            }
            case "clear" -> {
                run(server, "weather clear");
                did = "Погода: ясно";
            }
            case "rain" -> {
                run(server, "weather rain");
                did = "Погода: дождь";
            }
            case "thunder" -> {
                run(server, "weather thunder");
                did = "Погода: гроза";
            }
            case "freeze", "unfreeze" -> {
                // Worked example: freeze gives on false and runs time pause plus advance_time
                // false, while unfreeze runs time resume plus advance_time true.
                boolean on = v.equals("unfreeze");
                run(server, on ? "time resume" : "time pause");
                run(server, "gamerule advance_time " + on);
                did = on ? "Смена дня и ночи включена" : "Время остановлено";
            }
            case "weather_lock", "weather_unlock" -> {
                // weather_lock sets advance_weather to false and weather_unlock sets it to true.
                boolean on = v.equals("weather_unlock");
                run(server, "gamerule advance_weather " + on);
                did = on ? "Смена погоды включена" : "Погода закреплена";
            }
            default -> {
                send(server, me, "Неизвестное действие.", false);
                return;
            }
        }
        LOG.info("[admin] {}: world {}", me.getGameProfile().name(), v);
        send(server, me, did, false);
    }

    /**
     * CALRAREL: achievement control. The request goes to the site; the result is returned
     * to the menu.
     */
    private static void achievements(MinecraftServer server, ServerPlayer me, ServerPlayer target,
                                     String action, String id) {
        // action is the suffix after ach_; only list, grant and revoke are accepted.
        if (!action.matches("list|grant|revoke")) {
            send(server, me, "Неизвестное действие.", false); return;
        }
        // list ignores the id, while grant and revoke need an id of 1 to 48 letters, digits or
        // underscores.
        if (!action.equals("list") && !id.matches("[A-Za-z0-9_]{1,48}")) {
            send(server, me, "Неверное достижение.", false); return;
        }
        // The client is read once into a local, so the worker uses the same instance that passed
        // this null check.
        CalrarelHttp http = CalrarelSync.HTTP;
        if (http == null) { send(server, me, "Связь с сайтом не настроена.", false); return; }

        JsonObject o = new JsonObject();
        o.addProperty("action", action);
        JsonObject tp = new JsonObject();
        tp.addProperty("name", target.getGameProfile().name());
        tp.addProperty("uuid", target.getUUID().toString());
        o.add("target", tp);
        JsonObject adm = new JsonObject();
        adm.addProperty("name", me.getGameProfile().name());
        adm.addProperty("uuid", me.getUUID().toString());
        o.add("actor", adm);
        if (!action.equals("list")) o.addProperty("id", id);

        String tn = target.getGameProfile().name();
        UUID meUuid = me.getUUID();
        // Changes are logged before the request, so they appear in the log even if the site then
        // fails.
        if (!action.equals("list"))
            LOG.info("[admin] {}: achievement {} {} → {}", me.getGameProfile().name(), action, id, tn);

        WEB.submit(() -> {
            JsonObject resp = null; String err = null;
            // The exception message is kept so the error text can be shown to the admin.
            try { resp = http.post("ingame_admin.php", o); }
            catch (Exception e) { err = e.getMessage(); }
            final JsonObject fr = resp; final String ferr = err;
            server.execute(() -> {
                ServerPlayer a = server.getPlayerList().getPlayer(meUuid);
                // If the admin has left, the response is dropped.
                if (a == null) return;
                JsonObject out = new JsonObject();
                out.addProperty("target", tn);
                // A missing achievements array becomes an empty list, so the client always gets a
                // list field.
                if (fr != null && fr.has("achievements"))
                    out.add("list", fr.getAsJsonArray("achievements"));
                else out.add("list", new JsonArray());
                // A transport error containing 404 is replaced with a fixed hint; any other error
                // text is shown as is.
                String msg = ferr != null
                        ? "Сайт не ответил: " + (ferr.contains("404") ? "загрузи на сайт архив v160" : ferr)
                        : (fr.has("message") ? fr.get("message").getAsString() : "");
                // The error field is set only when the request threw, not when the site returned a
                // message.
                if (ferr != null) out.addProperty("error", msg);
                sendWith(server, a, msg, out);
            });
        });
    }

    private static void run(MinecraftServer server, String command) {
        // Runs as the server's own command source with feedback suppressed; command success is not
        // checked, so callers report their status regardless.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), command);
    }

    private static String str(JsonObject o, String key) {
        // A missing key or JSON null gives an empty string; numbers come back as text, while
        // arrays or objects make getAsString throw.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String modeName(String m) {
        // Only called after gamemode validation, so the default branch stands for survival.
        return switch (m) {
            case "creative" -> "Творческий";
            case "adventure" -> "Приключение";
            case "spectator" -> "Наблюдатель";
            default -> "Выживание";
        };
    }


    /** Cosmetic name for admin menu actions. */
    static String cosmeticName(String code) {
        synchronized (COSMETICS) {
            String[] c = COSMETICS.get(code);
            // Unknown codes fall back to the code itself; element 0 of the stored array is the
            // name.
            return c == null ? code : c[0];
        }
    }

    /** Case name as known from the site, or the code itself. */
    static String caseName(String code) {
        synchronized (CASES) { return CASES.getOrDefault(code, code); }
    }

    /** Update case and cosmetic names from the site endpoint, throttled to once per five minutes. */
    static void refreshCases() {
        long now = System.currentTimeMillis();
        // Example: a call at time T passes and stores T, and a call at T plus four minutes returns
        // at once; casesAt is set before the request, so a failed fetch also waits the full five
        // minutes.
        if (CalrarelSync.HTTP == null || now - casesAt < 5 * 60_000L) return;
        casesAt = now;
        WEB.submit(() -> {
            try {
                JsonObject q = new JsonObject();
                q.addProperty("action", "admin_cases");
                JsonObject r = CalrarelSync.HTTP.post("ingame_pass.php", q);
                // A missing or empty cases array keeps the current map, including the seeded
                // defaults.
                if (r != null && r.has("cases") && r.get("cases").isJsonArray()
                        && !r.getAsJsonArray("cases").isEmpty()) {
                    // The new map is built outside the lock and swapped in under it, so readers
                    // never see a half-filled map.
                    var fresh = new java.util.LinkedHashMap<String, String>();
                    for (var el : r.getAsJsonArray("cases")) {
                        JsonObject o = el.getAsJsonObject();
                        fresh.put(o.get("code").getAsString(), o.get("name").getAsString());
                    }
                    synchronized (CASES) {
                        CASES.clear(); CASES.putAll(fresh);
                    }
                }
                // Unlike cases, cosmetics are replaced even by an empty array.
                if (r != null && r.has("cosmetics") && r.get("cosmetics").isJsonArray()) {
                    LinkedHashMap<String, String[]> fc = new LinkedHashMap<>();
                    for (var el : r.getAsJsonArray("cosmetics")) {
                        JsonObject o = el.getAsJsonObject();
                        // Each entry needs id, name and slot; a missing field throws, which keeps
                        // the old cosmetics map, though the cases swap above has already happened.
                        fc.put(o.get("id").getAsString(), new String[]{o.get("name").getAsString(), o.get("slot").getAsString()});
                    }
                    synchronized (COSMETICS) { COSMETICS.clear(); COSMETICS.putAll(fc); }
                }
            } catch (Exception e) { LOG.warn("Admin case list: {}", e.toString()); }
        });
    }

    /** Send admin state with a status message; `open` asks the client to open the panel. */
    static void send(MinecraftServer server, ServerPlayer to, String message, boolean open) {
        // A plain status reply carries no achievement block.
        sendWith(server, to, message, open, null);
    }

    /** Same as send, with an achievement block. */
    static void sendWith(MinecraftServer server, ServerPlayer to, String message, JsonObject ach) {
        sendWith(server, to, message, false, ach);
    }

    /**
     * Each call builds the whole panel state again instead of sending a delta.
     */
    static void sendWith(MinecraftServer server, ServerPlayer to, String message, boolean open, JsonObject ach) {
        // A client without the State channel gets only a chat warning, and no snapshot is built.
        if (!ServerPlayNetworking.canSend(to, AdminNet.State.TYPE)) {
            to.sendSystemMessage(Component.literal("⚠ У тебя старая версия мода CALRAREL Sync. Закрой игру и зайди "
                    + "через лаунчер CALRAREL — он обновит сборку.").withStyle(ChatFormatting.GOLD));
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("open", open);
        o.addProperty("message", message);
        // Tells the client whether the recipient is an op, the same test that gates admin_grant
        // and admin_revoke.
        o.addProperty("op", isOp(server, to));
        o.addProperty("me", to.getGameProfile().name());

        JsonArray players = new JsonArray();
        // Adds one row for each online player, including the recipient.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            JsonObject row = new JsonObject();
            row.addProperty("uuid", p.getUUID().toString());
            row.addProperty("name", p.getGameProfile().name());
            row.addProperty("mode", p.gameMode().getName());
            row.addProperty("hp", Math.round(p.getHealth()));
            row.addProperty("maxhp", Math.round(p.getMaxHealth()));
            row.addProperty("food", p.getFoodData().getFoodLevel());
            // Only the path of the dimension id is sent, so minecraft:overworld becomes overworld.
            row.addProperty("dim", p.level().dimension().identifier().getPath());
            // Flooring rounds negative coordinates down: x of -0.5 is sent as -1.
            row.addProperty("x", (int) Math.floor(p.getX()));
            row.addProperty("y", (int) Math.floor(p.getY()));
            row.addProperty("z", (int) Math.floor(p.getZ()));
            row.addProperty("op", isOp(server, p));
            row.addProperty("admin", isAdmin(p.getUUID()));
            players.add(row);
        }
        o.add("players", players);

        // Species for the familiar picker.
        JsonArray sp = new JsonArray();
        // Any error leaves the species list partial or empty, and the snapshot is still sent.
        try {
            for (FamiliarDefs.Species s : FamiliarDefs.cfg.species.values()) {
                // Disabled species and those listed in REMOVED are left out of the picker.
                if (!s.enabled || FamiliarStore.REMOVED.contains(s.id)) continue;
                JsonObject so = new JsonObject();
                so.addProperty("id", s.id);
                so.addProperty("name", s.name);
                so.addProperty("rarity", s.rarity);
                sp.add(so);
            }
        } catch (Throwable ignored) {}
        o.add("species", sp);

        // Cases for the dedicated tab. Server fills them initially and updates names from the site.
        JsonArray caseArr = new JsonArray();
        synchronized (CASES) {
            for (var e : CASES.entrySet()) {
                JsonObject co = new JsonObject();
                co.addProperty("code", e.getKey());
                co.addProperty("name", e.getValue());
                caseArr.add(co);
            }
        }
        o.add("cases", caseArr);
        JsonArray cosArr = new JsonArray();
        synchronized (COSMETICS) {
            for (var e : COSMETICS.entrySet()) {
                JsonObject co = new JsonObject();
                co.addProperty("id", e.getKey());
                co.addProperty("name", e.getValue()[0]);
                co.addProperty("slot", e.getValue()[1]);
                cosArr.add(co);
            }
        }
        o.add("cosmetics", cosArr);

        // Each send triggers a refresh, and the throttle makes most calls return at once; new
        // names appear in a later snapshot, not in this one.
        refreshCases();
// Time and weather for the buttons. Daytime is normalized from 0 to 24000.
        try {
            var level = server.overworld();
            // Example: a clock time of 30000 is sent as 6000.
            o.addProperty("daytime", level.getOverworldClockTime() % 24000L);
            // Thunder is checked first, so a thundering world reports thunder rather than rain.
            o.addProperty("weather", level.isThundering() ? "thunder" : level.isRaining() ? "rain" : "clear");
        } catch (Throwable ignored) {}

        if (ach != null) o.add("ach", ach);
        // The snapshot travels as one compact JSON string inside the State payload.
        ServerPlayNetworking.send(to, new AdminNet.State(o.toString()));
    }
}
