/*
 * Connects in-game admin commands and title-studio menu messages to the site's titles endpoint.
 * Chat commands under the calrarel root handle donor status, achievement-effect previews and
 * opening the studio. Menu messages go through admin or ownerEdit, which copy only allowed fields
 * into a new JSON request. The site's answer always comes back on the server thread: call posts on
 * a single web thread, and ownerEdit goes through MenuServer.siteCall. A successful change ends in
 * afterChange, which flags the sync loop, updates the donor crystal and clears the affected
 * player's cached menu state.
 */
package ru.calrarel.sync;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class TitleStudioServer {

    private TitleStudioServer() {}

    /**
     * A single thread runs the site posts one at a time, in the order they were submitted, so two
     * edits can't race each other on the site. Making it a daemon thread keeps a pending request
     * from holding the JVM open at shutdown.
     */
    private static final ExecutorService WEB = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CALRAREL-Titles-Web");
        t.setDaemon(true);
        return t;
    });

    /**
     * Whitelist of menu operations passed on as the site "action". An op that is missing or not
     * listed here is turned away in admin before any request is built.
     */
    private static final Set<String> OPS = Set.of("list", "get", "save", "delete", "status", "grant", "revoke", "log", "donor_set", "donor_list", "player");

    /**
     * Subset of OPS that changes site data. Only these ops are logged and passed to afterChange;
     * list, get, log, donor_list and player are read-only.
     */
    private static final Set<String> CHANGES = Set.of("save", "delete", "status", "grant", "revoke", "donor_set");

    /**
     * Builds the command tree each time the dispatcher fires the registration event. A source with
     * no player, such as the console, passes the admin check; a player must pass
     * AdminServer.canUse.
     */
    static void registerCommands() {
        // The check sits on each branch: the dispatcher merges every "calrarel" root into the first
        // one registered and keeps that node's requirement, not this one.
        Predicate<CommandSourceStack> admin = src -> src.getPlayer() == null
                || AdminServer.canUse(src.getServer(), src.getPlayer());
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, env) ->
                dispatcher.register(literal("calrarel")
                        .then(literal("donor").requires(admin)
                                .then(literal("give").then(nickArg().executes(c -> donorCommand(c.getSource(),
                                        StringArgumentType.getString(c, "player"), true))))
                                .then(literal("remove").then(nickArg().executes(c -> donorCommand(c.getSource(),
                                        StringArgumentType.getString(c, "player"), false))))
                                .then(literal("list").executes(c -> donorList(c.getSource()))))
                        .then(literal("achievement").requires(admin)
                                .then(literal("test")
                                        .then(argument("level", IntegerArgumentType.integer(1, 5))
                                                .executes(c -> fxTest(c.getSource(), IntegerArgumentType.getInteger(c, "level"), null))
                                                .then(argument("player", StringArgumentType.word())
                                                        .suggests((c, b) -> {
                                                            // Suggestions offer online player names only. The
                                                            // typed value is still run through fxTest's
                                                            // character filter, so any text is accepted here.
                                                            for (var p : c.getSource().getServer().getPlayerList().getPlayers())
                                                                b.suggest(p.getGameProfile().name());
                                                            return b.buildFuture();
                                                        })
                                                        .executes(c -> fxTest(c.getSource(), IntegerArgumentType.getInteger(c, "level"),
                                                                StringArgumentType.getString(c, "player"))))))
                                .then(literal("progress-test")
                                        .executes(c -> progressTest(c.getSource(), 950, 1000, 3))
                                        .then(argument("value", IntegerArgumentType.integer(0))
                                                .then(argument("target", IntegerArgumentType.integer(1))
                                                        .executes(c -> progressTest(c.getSource(),
                                                                IntegerArgumentType.getInteger(c, "value"),
                                                                IntegerArgumentType.getInteger(c, "target"), 3))
                                                        .then(argument("rarity", IntegerArgumentType.integer(1, 5))
                                                                .executes(c -> progressTest(c.getSource(),
                                                                        IntegerArgumentType.getInteger(c, "value"),
                                                                        IntegerArgumentType.getInteger(c, "target"),
                                                                        IntegerArgumentType.getInteger(c, "rarity"))))))
                                )).then(literal("titles").requires(admin)
                                .executes(c -> {
                                    // The studio itself is a client screen, so this branch only
                                    // sends a ts_open message to the player. The console has no
                                    // client to open it on and gets a failure.
                                    ServerPlayer sp = c.getSource().getPlayer();
                                    if (sp == null) {
                                        c.getSource().sendFailure(Component.literal("Студия титулов открывается только в игре."));
                                        return 0;
                                    }
                                    JsonObject msg = new JsonObject();
                                    msg.addProperty("type", "ts_open");
                                    MenuServer.send(sp, msg);
                                    return 1;
                                }))
        ));
    }

    /**
     * Without a nick the ceremony targets the caller. A nick is stripped to letters, digits and
     * underscore before lookup, so "Ste ve!" becomes "Steve".
     */
    private static int fxTest(CommandSourceStack src, int level, String nick) {
        ServerPlayer sp = nick == null ? src.getPlayer()
                : src.getServer().getPlayerList().getPlayerByName(nick.replaceAll("[^A-Za-z0-9_]", ""));
        if (sp == null) {
            src.sendFailure(Component.literal(nick == null
                    ? "Укажи игрока: /calrarel achievement test <уровень> <ник>" : "Игрок не в сети."));
            return 0;
        }
        // Index 0 is a filler entry, so a level maps straight to its slot. The argument's 1–5
        // range keeps ids[level] in bounds, e.g. level 3 gives "miner_III".
        String[] ids = {"", "time_keeper_I", "wanderer_II", "miner_III", "builder_IV", "monster_hunter_V"};
        String[] names = {"", "Тест: обычное", "Тест: редкое", "Тест: эпическое", "Тест: мифическое", "Тест: легендарное"};
        AchFxServer.start(src.getServer(), sp, ids[level], names[level], level, true);
        // The reveal packet goes only to clients that registered that channel; others see just the
        // server-side ceremony started above.
        if (ServerPlayNetworking.canSend(sp, RevealPayload.TYPE))
            ServerPlayNetworking.send(sp, new RevealPayload(ids[level], names[level], level));
        // The true flag also echoes the message to other operators, since the command runs a
        // visible effect on another player.
        src.sendSuccess(() -> Component.literal("Тестовая церемония уровня " + level
                        + " для " + sp.getGameProfile().name() + " — достижение не выдаётся.")
                .withStyle(ChatFormatting.GRAY), true);
        return 1;
    }

    /**
     * With no arguments the command shows 950 of 1000 at rarity 3. The value is clamped to the
     * target, so value 1200 with target 1000 displays 1000/1000.
     */
    private static int progressTest(CommandSourceStack src, int value, int target, int rarity) {
        ServerPlayer sp = src.getPlayer();
        if (sp == null) {
            src.sendFailure(Component.literal("Тест показывается только в игре."));
            return 0;
        }
        NearServer.test(sp, Math.min(value, target), target, rarity);
        src.sendSuccess(() -> Component.literal("Показано тестовое уведомление «Достижение близко» — реальный прогресс не изменён.")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * A greedy string takes the rest of the line, spaces included. donorCommand then strips
     * everything but letters, digits and underscore, so "Steve 2" becomes "Steve2".
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> nickArg() {
        return argument("player", StringArgumentType.greedyString())
                .suggests((c, b) -> {
                    for (var p : c.getSource().getServer().getPlayerList().getPlayers())
                        b.suggest(p.getGameProfile().name());
                    return b.buildFuture();
                });
    }

    private static String actorName(CommandSourceStack src) {
        return src.getPlayer() != null ? src.getPlayer().getGameProfile().name() : "Console";
    }

    private static JsonObject actor(String name, UUID uuid) {
        JsonObject a = new JsonObject();
        // Any name that is not a valid 3–16 character nick is sent as "Console", so the site
        // receives either a real nick or that label.
        a.addProperty("name", name.matches("[A-Za-z0-9_]{3,16}") ? name : "Console");
        if (uuid != null) a.addProperty("uuid", uuid.toString());
        return a;
    }

    /**
     * The nick is cleaned first and then checked for length. "a-b" becomes "ab" and is refused for
     * being shorter than 3. The command returns 1 at once; the real outcome reaches the sender
     * later through the callback.
     */
    private static int donorCommand(CommandSourceStack src, String nick, boolean give) {
        String clean = nick == null ? "" : nick.replaceAll("[^A-Za-z0-9_]", "");
        if (!clean.matches("[A-Za-z0-9_]{3,16}")) {
            src.sendFailure(Component.literal("Ник: 3–16 латинских букв, цифр или _."));
            return 0;
        }
        MinecraftServer server = src.getServer();
        JsonObject req = new JsonObject();
        req.addProperty("action", "donor_set");
        req.add("actor", actor(actorName(src), src.getPlayer() != null ? src.getPlayer().getUUID() : null));
        req.add("target", target(server, clean));
        req.addProperty("on", give);
        // The log line is written before the site answers, so it records the attempt even when the
        // site later refuses it or does not reply.
        AdminServer.LOG.info("[titles] {}: donor {} {}", actorName(src), give ? "give" : "remove", clean);
        call(server, req, resp -> {
            if (resp == null) {
                src.sendFailure(Component.literal("Сайт CALRAREL не ответил — статус не изменён."));
                return;
            }
            // When the site sends no message, "Готово." is used on success. On failure that same
            // default is what the sender sees.
            String msg = resp.has("message") ? resp.get("message").getAsString() : "Готово.";
            if (resp.has("ok") && resp.get("ok").getAsBoolean()) {
                src.sendSuccess(() -> Component.literal(msg).withStyle(ChatFormatting.AQUA), true);
                afterChange(server, req, resp);
            } else {
                src.sendFailure(Component.literal(msg));
            }
        });
        return 1;
    }

    /**
     * A reply that lacks a "donors" array is treated the same as no reply. An empty array prints
     * the "nobody yet" text, and the count shows 0.
     */
    private static int donorList(CommandSourceStack src) {
        MinecraftServer server = src.getServer();
        JsonObject req = new JsonObject();
        req.addProperty("action", "donor_list");
        req.add("actor", actor(actorName(src), null));
        call(server, req, resp -> {
            if (resp == null || !resp.has("donors")) {
                src.sendFailure(Component.literal("Сайт CALRAREL не ответил."));
                return;
            }
            JsonArray arr = resp.getAsJsonArray("donors");
            StringBuilder names = new StringBuilder();
            for (var je : arr) {
                if (names.length() > 0) names.append(", ");
                // Each donor entry must be an object with a "name" field. An entry without one
                // throws inside the callback, and call catches and logs that exception.
                names.append(je.getAsJsonObject().get("name").getAsString());
            }
            src.sendSuccess(() -> Component.empty()
                            .append(TitleLook.crystalStatic())
                            .append(Component.literal(" Донаторы (" + arr.size() + "): ")
                                    .withStyle(ChatFormatting.AQUA))
                            .append(Component.literal(
                                            arr.isEmpty() ? "пока никого" : names.toString())
                                    .withStyle(ChatFormatting.WHITE)),
                    false);
        });
        return 1;
    }

    /**
     * Handles one studio message from a client. It checks rights, whitelists the op, validates the
     * target, copies the allowed fields, posts the request and sends the site's reply back to the
     * same player.
     */
    static void admin(MinecraftServer server, ServerPlayer sp, JsonObject msg) {
        if (!AdminServer.canUse(server, sp)) {
            MenuServer.notify(sp, "error", "Недостаточно прав для выполнения действия.");
            AdminServer.LOG.warn("[titles] {} sent a title-studio action without rights", sp.getGameProfile().name());
            return;
        }
        // A missing op becomes "", which OPS does not contain, so it falls into the unknown-action
        // error.
        String op = msg.has("op") ? msg.get("op").getAsString() : "";
        if (!OPS.contains(op)) {
            MenuServer.notify(sp, "error", "Неизвестное действие.");
            return;
        }
        JsonObject req = new JsonObject();
        req.addProperty("action", op);
        req.add("actor", actor(sp.getGameProfile().name(), sp.getUUID()));
        if (msg.has("id")) req.addProperty("id", msg.get("id").getAsInt());
        // Unlike the chat commands, the target is not cleaned here. One character outside the
        // pattern rejects the whole request before anything is sent.
        if (msg.has("target")) {
            String target = msg.get("target").getAsString();
            if (!target.matches("[A-Za-z0-9_]{3,16}")) {
                MenuServer.notify(sp, "error", "Ник: 3–16 латинских букв, цифр или _.");
                return;
            }
            req.add("target", target(server, target));
        }
        // Only primitive values are copied for these fields. An object or array under one of these
        // names is dropped without an error.
        for (String f : new String[]{"status", "days", "permanent", "on", "limit"}) {
            if (msg.has(f) && msg.get(f).isJsonPrimitive()) req.add(f, msg.get(f));
        }
        if (msg.has("title") && msg.get("title").isJsonObject()) req.add("title", msg.getAsJsonObject("title"));
        if (msg.has("perms") && msg.get("perms").isJsonObject()) req.add("perms", msg.getAsJsonObject("perms"));
        // The log names the target JSON when present, otherwise "#" plus the id, otherwise
        // nothing.
        if (CHANGES.contains(op))
            AdminServer.LOG.info("[titles] {}: {} {}", sp.getGameProfile().name(), op,
                    req.has("target") ? req.get("target").toString()
                            : req.has("id") ? "#" + req.get("id") : "");
        // Only the UUID is kept for the callback, and the player is looked up again when the reply
        // arrives. If the admin has logged out by then, the reply is discarded.
        UUID uuid = sp.getUUID();
        call(server, req, resp -> {
            ServerPlayer target = server.getPlayerList().getPlayer(uuid);
            if (target == null) return;
            // The reply is a copy of the site response with type and op added. A null response
            // becomes an empty object that is then marked as failed.
            JsonObject reply = resp == null ? new JsonObject() : resp.deepCopy();
            reply.addProperty("type", "ts");
            reply.addProperty("op", op);
            if (resp == null) {
                reply.addProperty("ok", false);
                reply.addProperty("message", "Сайт CALRAREL не ответил — изменения не сохранены.");
            }
            MenuServer.send(target, reply);
            String message = reply.has("message") ? reply.get("message").getAsString() : "";
            boolean ok = reply.has("ok") && reply.get("ok").getAsBoolean();
            // A toast appears only when there is message text. Its style follows the ok flag, so a
            // reply with a message but no ok shows as an error.
            if (!message.isEmpty()) MenuServer.notify(target, ok ? "ok" : "error", message);
            // afterChange receives the request as sent, so it can read donor_set's target and "on"
            // flag, plus the reply's "affected" name.
            if (ok && CHANGES.contains(op)) afterChange(server, req, reply);
        });
    }

    /**
     * Lets a player restyle one custom title. The key must be "ct_" followed by 1–9 digits, such
     * as "ct_42", and design must be a JSON object.
     */
    static void ownerEdit(MinecraftServer server, ServerPlayer sp, JsonObject msg) {
        String key = msg.has("key") ? msg.get("key").getAsString() : "";
        if (!key.matches("ct_\\d{1,9}") || !msg.has("design") || !msg.get("design").isJsonObject()) {
            MenuServer.notify(sp, "error", "Неверные данные титула.");
            return;
        }
        JsonObject in = msg.getAsJsonObject("design");
        JsonObject design = new JsonObject();
        // Each listed string field is copied if it is a primitive; other types are skipped. A
        // single value longer than 64 characters rejects the whole edit.
        for (String f : new String[]{"name", "color", "color2", "frame", "icon", "fx"}) {
            if (in.has(f) && in.get(f).isJsonPrimitive()) {
                String value = in.get(f).getAsString();
                if (value.length() > 64) {
                    MenuServer.notify(sp, "error", "Слишком длинное значение.");
                    return;
                }
                design.addProperty(f, value);
            }
        }
        // bright is forwarded as an int. A non-numeric primitive makes getAsInt throw before any
        // request is sent.
        if (in.has("bright") && in.get("bright").isJsonPrimitive())
            design.addProperty("bright", in.get("bright").getAsInt());
        JsonObject req = new JsonObject();
        req.addProperty("key", key);
        req.add("design", design);
        // siteCall sends the "ts_edit" action and gives the callback the player to answer along
        // with the response.
        MenuServer.siteCall(server, sp, "ts_edit", req, (target, resp) -> {
            JsonObject reply = resp == null ? new JsonObject() : resp.deepCopy();
            reply.addProperty("type", "ts_edit");
            // ok is computed here and written over any "ok" the site sent, so a null or malformed
            // response always reaches the client as false.
            boolean ok = resp != null && resp.has("ok") && resp.get("ok").getAsBoolean();
            if (resp == null) reply.addProperty("message", "Сайт CALRAREL не ответил — титул не сохранён.");
            reply.addProperty("ok", ok);
            MenuServer.send(target, reply);
            MenuServer.notify(target, ok ? "ok" : "error", ok
                    ? "Титул сохранён — его уже видят в TAB и чате."
                    : (reply.has("message") ? reply.get("message").getAsString() : "Не удалось сохранить титул."));
            if (ok) {
                // The player's cached menu data is forgotten so the next menu load shows the new
                // design.
                MenuServer.forget(target.getUUID());
                // The new look is applied in game only when the site reports this title as active
                // and includes a "look"; otherwise the save just waits until the title is worn.
                if (resp.has("active") && resp.get("active").getAsBoolean() && resp.has("look"))
                    TitleFx.apply(server, target,
                            TitleLook.of(resp.getAsJsonObject("look"), false),
                            TitleFx.isDonor(target.getUUID()));
                AdminServer.LOG.info("[titles] {} restyled {}", target.getGameProfile().name(), key);
            }
        });
    }

    /**
     * The target always carries the name as given. If that player is online, the profile's own
     * spelling and UUID replace it, so the site can match by UUID.
     */
    private static JsonObject target(MinecraftServer server, String name) {
        JsonObject t = new JsonObject();
        t.addProperty("name", name);
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) {
            t.addProperty("name", online.getGameProfile().name());
            t.addProperty("uuid", online.getUUID().toString());
        }
        return t;
    }

    private static void afterChange(MinecraftServer server, JsonObject req, JsonObject resp) {
        // Setting POKE asks CalrarelSync to sync soon instead of waiting for its regular schedule.
        CalrarelSync.POKE = true;
        // A donor change shows as the TAB crystal at once instead of after the next poll.
        if (req.get("action").getAsString().equals("donor_set") && req.has("on") && req.has("target")) {
            ServerPlayer donor = server.getPlayerList().getPlayerByName(req.getAsJsonObject("target").get("name").getAsString());
            if (donor != null) TitleFx.setDonor(server, donor, req.get("on").getAsBoolean());
        }
        if (resp.has("affected")) {
            // The site may name one affected player, and their cached menu data is cleared only if
            // they are online.
            ServerPlayer affected = server.getPlayerList().getPlayerByName(resp.get("affected").getAsString());
            if (affected != null) MenuServer.forget(affected.getUUID());
        }
    }

    // Posts to the site on the web thread and hands the result (or null) back on the server thread.
    private static void call(MinecraftServer server, JsonObject req, Consumer<JsonObject> then) {
        // With no HTTP client the callback still runs with null, queued on the server thread
        // rather than inline, so callers always see the same asynchronous order.
        CalrarelHttp http = CalrarelSync.HTTP;
        if (http == null) {
            server.execute(() -> then.accept(null));
            return;
        }
        WEB.submit(() -> {
            JsonObject resp = null;
            try {
                resp = http.post("ingame_titles.php", req);
            } catch (Exception e) {
                AdminServer.LOG.warn("[titles] site call {}: {}", req.get("action"), e.getMessage());
            }
            // The response is copied into an effectively final local so the server-thread lambda
            // can capture it.
            JsonObject result = resp;
            server.execute(() -> {
                // An exception from the callback is logged here, so a bad reply does not escape
                // into the server's task queue.
                try {
                    then.accept(result);
                } catch (Exception e) {
                    AdminServer.LOG.warn("[titles] callback: {}", e.toString());
                }
            });
        });
    }
}
