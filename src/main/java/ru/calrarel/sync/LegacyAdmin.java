/*
 * Serves the server side of an admin window for legacy data: it registers a client-to-server
 * request payload and a server-to-client reply payload. Each request is parsed on the server
 * thread and checked against AdminServer.canUse. Its action fields are then validated and turned
 * into a calrarel-legacy command that runs as the requesting player. Every reply carries a kind
 * ("ok", "err" or "list") and an optional message. Most replies also carry a fresh snapshot of the
 * Niks flag, the character catalogue and the known players, built from LegacyStore and the online
 * player list.
 */
package ru.calrarel.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Админка «Наследие»: сервер читает LegacyStore и выполняет команды calrarel-legacy
 * (grant/revoke/niks) через commands.performPrefixedCommand.
 * Доступ проверяется через AdminServer.canUse.
 */
public final class LegacyAdmin implements ModInitializer {
    /**
     * Both payload types are registered here, before the receiver. The receiver is called off the
     * server thread, so the work is handed to server.execute. Any parse or handling exception is
     * logged and returned as an "err" reply without a snapshot.
     */
    @Override public void onInitialize() {
        PayloadTypeRegistry.clientboundPlay().register(Msg.TYPE, Msg.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Req.TYPE, Req.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(Req.TYPE, (req, ctx) -> {
            var sp = ctx.player();
            var server = ctx.server();
            server.execute(() -> {
                try {
                    // getAsJsonObject throws when the body is valid JSON but not an object, for
                    // example "[1]", and that lands in the catch below.
                    handle(server, sp, JsonParser.parseString(req.json()).getAsJsonObject());
                } catch (Exception e) {
                    AdminServer.LOG.warn("[legacy-admin] request failed: {}", e.toString());
                    reply(sp, "err", "Ошибка запроса: " + e.getMessage(), null);
                }
            });
        });
    }

    /** Защита инъекции в команду: только слово из букв/цифр/_ либо явно пусто. */
    private static boolean valid(String s, boolean allowEmpty) {
        // null is always rejected, and empty is accepted only with allowEmpty. Anything else must
        // be 1–24 ASCII letters, digits or underscores, so nothing can add extra words to the
        // command: "Steve_1" passes, while "a b" and "x;y" fail.
        if (s == null) return false;
        return s.isEmpty() ? allowEmpty : s.matches("[A-Za-z0-9_]{1,24}");
    }

    private static void handle(MinecraftServer server, ServerPlayer admin, JsonObject o) {
        // The rights check comes first, so a player without rights never receives a snapshot.
        if (!AdminServer.canUse(server, admin)) {
            reply(admin, "err", "Нет прав администратора.", null);
            return;
        }
        // A missing "a" means "list", and a missing nick or chr becomes empty, which grant and
        // revoke then reject.
        String a = o.has("a") ? o.get("a").getAsString() : "list";
        String nick = o.has("nick") ? o.get("nick").getAsString() : "";
        String chr = o.has("chr") ? o.get("chr").getAsString() : "";
        String who = admin.getGameProfile().name();

        String command = null;
        String msg = null;
        switch (a) {
            case "grant" -> {
                // chr has to be a catalogue key and also pass valid, because it is concatenated
                // into the command text.
                if (!valid(nick, false) || !LegacyDefs.CHARS.containsKey(chr) || !valid(chr, false)) {
                    reply(admin, "err", "Неверный ник или персонаж.", snapshot(server));
                    return;
                }
                // The name lookup limits grant to players who are currently on the server.
                if (server.getPlayerList().getPlayerByName(nick) == null) {
                    reply(admin, "err", nick + " не в сети — выдать наследие можно только онлайн-игроку.",
                            snapshot(server));
                    return;
                }
                command = "calrarel-legacy grant " + nick + " " + chr;
                msg = "выдано наследие " + chr + " → " + nick;
            }
            case "revoke" -> {
                if (!valid(nick, false)) {
                    reply(admin, "err", "Неверный ник.", snapshot(server));
                    return;
                }
                command = "calrarel-legacy revoke " + nick;
                msg = "снято наследие у " + nick + " (копия в config/calrarel_backups)";
            }
            case "niks" -> {
                // An absent or false "on" sends 0.
                boolean on = o.has("on") && o.get("on").getAsBoolean();
                command = "calrarel-legacy niks " + (on ? 1 : 0);
                msg = "силы Никса: " + (on ? "пробуждены" : "НЕ пробуждены (церемония его включит)");
            }
            case "list" -> {
                reply(admin, "list", null, snapshot(server));
                return;
            }
            default -> {
                reply(admin, "err", "Неизвестное действие.", null);
                return;
            }
        }
        // Only grant, revoke and niks reach this point, and each of them has set both command and
        // msg. The command runs with the admin's own command source, so the command's permission
        // checks apply to that player.
        try {
            server.getCommands().performPrefixedCommand(admin.createCommandSourceStack(), command);
            AdminServer.LOG.info("[admin] {}: legacy {} ({})", who, a, command);
            reply(admin, "ok", msg, snapshot(server));
        } catch (Exception e) {
            reply(admin, "err", "Команда не выполнилась: " + e.getMessage(), snapshot(server));
        }
    }

    /** Слепок для окна: огонёк Никса, каталог персов и все известные игроки (онлайн + из LegacyStore). */
    private static JsonObject snapshot(MinecraftServer server) {
        JsonObject r = new JsonObject();
        // The snapshot starts with the global Niks flag, which is taken straight from the store.
        r.addProperty("niks", LegacyStore.data.niksAwakened);
        JsonArray chars = new JsonArray();
        for (var e : LegacyDefs.CHARS.entrySet()) {
            JsonObject c = new JsonObject();
            c.addProperty("id", e.getKey());
            // String.valueOf turns a null name or legacy field into the text "null" instead of
            // leaving the property out.
            c.addProperty("name", String.valueOf(e.getValue().name));
            c.addProperty("legacy", String.valueOf(e.getValue().legacy));
            chars.add(c);
        }
        r.add("chars", chars);

        // Keys are lowercased nicks, so the same nick in a different case is merged. Insertion
        // order puts online players first, in player-list order, followed by offline records.
        Map<String, JsonObject> players = new LinkedHashMap<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            JsonObject j = new JsonObject();
            String nick = p.getGameProfile().name();
            j.addProperty("nick", nick);
            j.addProperty("online", true);
            fill(j, LegacyStore.get(p.getUUID()));
            // Only online entries get scarletBaron.
            j.addProperty("scarletBaron", NiksServer.isOwner(p));
            players.put(nick.toLowerCase(), j);
        }
        // офлайн-игроки, о которых знает LegacyStore, но кто сейчас не зашёл
        for (LegacyStore.Rec rec : LegacyStore.data.players.values()) {
            // Records without a nick are skipped, and so are nicks already added as online, so no
            // player is listed twice.
            if (rec == null || rec.nick == null) continue;
            if (players.containsKey(rec.nick.toLowerCase())) continue;
            JsonObject j = new JsonObject();
            j.addProperty("nick", rec.nick);
            j.addProperty("online", false);
            fill(j, rec);
            players.put(rec.nick.toLowerCase(), j);
        }
        JsonArray arr = new JsonArray();
        players.values().forEach(arr::add);
        r.add("players", arr);
        return r;
    }

    private static void fill(JsonObject j, LegacyStore.Rec rec) {
        // A record counts only when its chr is non-empty. Otherwise the defaults "", 0, false and
        // "" are written, so every player object has the same keys.
        boolean has = rec != null && rec.chr != null && !rec.chr.isEmpty();
        j.addProperty("chr", has ? rec.chr : "");
        j.addProperty("level", has ? rec.level : 0);
        j.addProperty("test", has && rec.test);
        j.addProperty("grant", has && rec.grant != null ? rec.grant : "");
    }

    private static void reply(ServerPlayer to, String kind, String msg, JsonObject snap) {
        // k and msg are written into the snapshot object itself. This is harmless because snapshot
        // builds a new object on every call.
        JsonObject o = snap != null ? snap : new JsonObject();
        o.addProperty("k", kind);
        if (msg != null) o.addProperty("msg", msg);
        // A failed send is only logged, and the admin gets no reply.
        try { ServerPlayNetworking.send(to, new Msg(o.toString())); }
        catch (Exception e) { AdminServer.LOG.warn("[legacy-admin] send: {}", e.toString()); }
    }

    /** Клиент → сервер: действие (грант/отзыв/тумблер Никса/обновить). */
    public record Req(String json) implements CustomPacketPayload {
        public static final Type<Req> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("calrarel_sync", "lgadm_req"));
        /**
         * The request JSON is limited to 512 characters by the codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Req> CODEC =
                StreamCodec.composite(ByteBufCodecs.stringUtf8(512), Req::json, Req::new);

        @Override public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Сервер → клиент: снимок (и/или сообщение результата). */
    public record Msg(String json) implements CustomPacketPayload {
        public static final Type<Msg> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("calrarel_sync", "lgadm"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Msg> CODEC =
                StreamCodec.composite(ByteBufCodecs.stringUtf8(256 * 1024), Msg::json, Msg::new);

        @Override public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
